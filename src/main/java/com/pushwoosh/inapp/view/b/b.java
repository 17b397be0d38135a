/*
 * Implements a_2.a by holding an a_2 and an info object, passing both to a static method of a_2
 * when a() is called.
 */
package com.pushwoosh.inapp.view.b;

final class b implements a_2.a {
	private final a_2 a;
	private final com.pushwoosh.inapp.e.b.b b;

	private b(final a_2 view, final com.pushwoosh.inapp.e.b.b info) {
		this.a = view;
		this.b = info;
	}

	public static a_2.a a(final a_2 view, final com.pushwoosh.inapp.e.b.b info) {
		return new b(view, info);
	}

	@Override
	public void a() {
		a_2.access$3900(a, b);
	}
}
