// Stand-in for the Pushwoosh push SDK (com.pushwoosh): receives the outcome of an asynchronous
// SDK call on the main thread (not served / service unreachable).
package com.pushwoosh.function;

import com.pushwoosh.exception.PushwooshException;

public interface Callback<T, E extends PushwooshException> {
    void process(Result<T, E> result);
}
