/*
 * Stand-in for one series of the DecoView arc chart library: its colour, range, current value,
 * width and inset, built with q.a.
 */
package com.hookedonplay.decoviewlib.a;

import android.graphics.PointF;

public class q {
	public final int color;
	public final float min, max, lineWidth;
	public final PointF inset;
	public float current;
	public boolean visible;

	public enum b {
		STYLE_DONUT
	}

	private q(a builder) {
		color = builder.color;
		min = builder.min;
		max = builder.max;
		current = builder.initial;
		visible = builder.visible;
		lineWidth = builder.lineWidth;
		inset = builder.inset;
	}

	public static class a {
		private final int color;
		private float min = 0, max = 100, initial = 0, lineWidth = 30;
		private boolean visible = true;
		private PointF inset = new PointF();

		public a(int color) {
			this.color = color;
		}

		public a a(float min, float max, float initial) {
			this.min = min;
			this.max = max;
			this.initial = initial;
			return this;
		}

		public a a(boolean initialVisibility) {
			visible = initialVisibility;
			return this;
		}

		public a a(float lineWidth) {
			this.lineWidth = lineWidth;
			return this;
		}

		public a a(PointF inset) {
			this.inset = inset;
			return this;
		}

		/** Accepted; every series of this stand-in is drawn the same way. */
		public a b(boolean flag) {
			return this;
		}

		/** Accepted; every series of this stand-in is drawn the same way. */
		public a c(boolean flag) {
			return this;
		}

		/** Accepted; every series of this stand-in is drawn as a donut ring. */
		public a a(b style) {
			return this;
		}

		public q a() {
			return new q(this);
		}
	}
}
