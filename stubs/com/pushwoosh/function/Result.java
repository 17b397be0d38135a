// Stand-in for the Pushwoosh push SDK (com.pushwoosh): outcome of an SDK call, either data or an
// exception (not served / service unreachable).
package com.pushwoosh.function;

import com.pushwoosh.exception.PushwooshException;

public class Result<T, E extends PushwooshException> {

    private final T mData;
    private final E mException;

    private Result(T data, E exception) {
        mData = data;
        mException = exception;
    }

    public static <T, E extends PushwooshException> Result<T, E> fromData(T data) {
        return new Result<>(data, null);
    }

    public static <T, E extends PushwooshException> Result<T, E> fromException(E exception) {
        return new Result<>(null, exception);
    }

    public boolean isSuccess() {
        return mException == null;
    }

    public T getData() {
        return mData;
    }

    public E getException() {
        return mException;
    }

    @Override
    public String toString() {
        return isSuccess() ? "Result{data=" + mData + "}" : "Result{exception=" + mException + "}";
    }
}
