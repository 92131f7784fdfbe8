/*
 * Stand-in for the DecoView arc chart library, written from Dashboard's calls under the names it
 * uses. Each added series is drawn as a ring arc over the configured angles; an event shows its
 * series and moves it to the event's value at once (delays and durations are not animated).
 */
package com.hookedonplay.decoviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.a.q;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {
	private final List<q> series = new ArrayList<q>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private float startAngle = 0, sweepAngle = 360;

	public DecoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * The arc spans totalAngle degrees with its gap centred at the bottom, turned by rotateAngle.
	 */
	public void a(int totalAngle, int rotateAngle) {
		sweepAngle = totalAngle;
		startAngle = 90 + (360 - totalAngle) / 2f + rotateAngle;
		invalidate();
	}

	/**
	 * Adds a series and returns the index that events name it by.
	 */
	public int a(q item) {
		series.add(item);
		invalidate();
		return series.size() - 1;
	}

	public void a(com.hookedonplay.decoviewlib.b.a event) {
		q item = series.get(event.index);
		item.visible = true;
		if (event.value != null) {
			item.current = Math.max(item.min, Math.min(item.max, event.value));
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Every ring's centre line is inset from the square view by the same padding, so the
		// widest ring, pushed outwards by a negative inset, still fits.
		float padding = 0, size = Math.min(getWidth(), getHeight());
		for (q item : series) {
			padding = Math.max(padding, item.lineWidth / 2 - Math.min(0, item.inset.x));
		}
		for (q item : series) {
			if (item.visible) {
				oval.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2,
						(getHeight() + size) / 2);
				oval.inset(padding + item.inset.x, padding + item.inset.y);
				paint.setColor(item.color);
				paint.setStrokeWidth(item.lineWidth);
				canvas.drawArc(oval, startAngle, sweepAngle * (item.current - item.min) / (item.max - item.min),
						false, paint);
			}
		}
	}
}
