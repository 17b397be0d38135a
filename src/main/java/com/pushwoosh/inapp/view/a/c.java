/*
 * A Callback that keeps an owner of type b and two strings; process hands all three, with the
 * incoming Result, to a static method of b.
 */
package com.pushwoosh.inapp.view.a;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

final class c implements Callback {
	private final b a;
	private final String b_3;
	private final String c;

	private c(final b owner, final String key, final String value) {
		this.a = owner;
		this.b_3 = key;
		this.c = value;
	}

	public static Callback a(final b owner, final String key, final String value) {
		return new c(owner, key, value);
	}

	@Override
	public void process(final Result result) {
		b.access$3800(a, b_3, c, result);
	}
}
