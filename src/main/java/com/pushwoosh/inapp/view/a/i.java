/*
 * A Callback bound to a d instance and one string; process passes both, with the Result, to a
 * static method of d.
 */
package com.pushwoosh.inapp.view.a;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

final class i implements Callback {
	private final d a;
	private final String b;

	private i(final d owner, final String key) {
		this.a = owner;
		this.b = key;
	}

	public static Callback a(final d owner, final String key) {
		return new i(owner, key);
	}

	@Override
	public void process(final Result result) {
		d.access$3900(a, b, result);
	}
}
