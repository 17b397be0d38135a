/*
 * A Callback bound to a d instance and two strings; process forwards them with the Result to a
 * static method of d, a different one from e's.
 */
package com.pushwoosh.inapp.view.a;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

final class h implements Callback {
	private final d a;
	private final String b;
	private final String c;

	private h(final d owner, final String key, final String value) {
		this.a = owner;
		this.b = key;
		this.c = value;
	}

	public static Callback a(final d owner, final String key, final String value) {
		return new h(owner, key, value);
	}

	@Override
	public void process(final Result result) {
		d.access$4000(a, b, c, result);
	}
}
