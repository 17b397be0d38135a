/*
 * A Runnable holding an h and an Intent; running it passes both to a static method of h.
 */
package com.pushwoosh.inapp.view.b;

import android.content.Intent;

final class i implements Runnable {
	private final h a;
	private final Intent b;

	private i(final h owner, final Intent intent) {
		this.a = owner;
		this.b = intent;
	}

	public static Runnable a(final h owner, final Intent intent) {
		return new i(owner, intent);
	}

	@Override
	public void run() {
		h.access$3800(a, b);
	}
}
