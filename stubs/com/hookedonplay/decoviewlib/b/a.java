/*
 * Stand-in for an event of the DecoView arc chart library: it shows the series at index and,
 * built with a value, moves it to that value. Delay and duration are accepted, not animated.
 */
package com.hookedonplay.decoviewlib.b;

import com.hookedonplay.decoviewlib.a.l;

public class a {
	public final int index;
	public final Float value;

	private a(a_2 builder) {
		index = builder.index;
		value = builder.value;
	}

	public static class a_2 {
		private int index;
		private Float value;

		public a_2(l.a effect) {
		}

		public a_2(float value) {
			this.value = value;
		}

		public a_2 a(int index) {
			this.index = index;
			return this;
		}

		public a_2 a(long delay) {
			return this;
		}

		public a_2 b(long duration) {
			return this;
		}

		public a a() {
			return new a(this);
		}
	}
}
