/*
 * Draws an indeterminate spinner whose whole state is derived from the uptime elapsed since
 * construction, so each onDraw recomputes the arc from scratch. onDraw paints the background
 * circle, works out the arc's start and sweep from the grow/shrink cycle plus a steady rotation,
 * draws the arc and then invalidates itself to request the next frame. setBackgroundColour only
 * recolours the circle.
 */
package com.privano.material;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * Indeterminate material-style loading spinner: an arc that turns while it grows and shrinks,
 * drawn over a filled circle of the background colour. Each draw asks for the next one, so it
 * animates for as long as it is shown.
 */
public class MaterialProgressBar extends View
{
	//One grow-and-shrink of the arc, and one turn of the whole spinner, in ms.
	private static final long CYCLE = 1333;
	private static final long TURN = 2000;
	/**
	 * Sweeps are in degrees, so the arc grows and shrinks by 270 degrees each cycle.
	 */
	private static final float MIN_SWEEP = 10.0f;
	private static final float MAX_SWEEP = 280.0f;
	private static final int ARC_COLOUR = 0xff2196f3;

	private final Paint m_BackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint m_ArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF m_Oval = new RectF();
	/**
	 * Fixed phase origin: every view starts with a 10-degree arc whose start points straight up.
	 */
	private final long m_StartTime;

	public MaterialProgressBar(Context context)
	{
		super(context);

		m_BackgroundPaint.setStyle(Paint.Style.FILL);
		// Transparent by default, so no circle shows until setBackgroundColour is called.
		m_BackgroundPaint.setColor(Color.TRANSPARENT);

		m_ArcPaint.setStyle(Paint.Style.STROKE);
		m_ArcPaint.setStrokeCap(Paint.Cap.ROUND);
		m_ArcPaint.setColor(ARC_COLOUR);

		m_StartTime = SystemClock.uptimeMillis();
	}

	/**
	 * Colour of the circle behind the arc.
	 */
	public void setBackgroundColour(int colour)
	{
		m_BackgroundPaint.setColor(colour);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		float size = Math.min(getWidth(), getHeight());
		// Before layout the size is zero; returning here also skips the invalidate below, so
		// frames stop until something else redraws the view.
		if (size <= 0)
			return;

		float cx = getWidth() / 2.0f;
		float cy = getHeight() / 2.0f;
		float stroke = size / 12.0f;
		// The radius is inset by a full stroke width, so the stroke and its round caps stay inside
		// the circle. For example, size 120 gives stroke 10 and radius 50, so the stroke spans 45
		// to 55 from the centre.
		float radius = size / 2.0f - stroke;

		//Background.
		canvas.drawCircle(cx, cy, size / 2.0f, m_BackgroundPaint);

		//Where the arc is now.
		long t = SystemClock.uptimeMillis() - m_StartTime;
		float grow = MAX_SWEEP - MIN_SWEEP;
		float fraction = (t % CYCLE) / (float)CYCLE;
		// Each completed cycle moves the start forward by 270 degrees, where the tail ended, so
		// the next cycle grows from there without a jump.
		float start = (t / CYCLE) * grow;
		float sweep;
		if (fraction < 0.5f)
		{
			//The head runs ahead: the arc grows.
			sweep = MIN_SWEEP + grow * ease(fraction * 2.0f);
		}
		else
		{
			//The tail catches up: the arc shrinks.
			float e = ease((fraction - 0.5f) * 2.0f);
			start += grow * e;
			sweep = MAX_SWEEP - grow * e;
		}
		float rotation = (t % TURN) * 360.0f / TURN;

		m_ArcPaint.setStrokeWidth(stroke);
		m_Oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// The -90 puts angle 0 at the top. The % 360 bounds the angle, although start grows
		// without limit.
		canvas.drawArc(m_Oval, (start + rotation - 90.0f) % 360.0f, sweep, false, m_ArcPaint);

		//Next frame.
		invalidate();
	}

	//Accelerate then decelerate over 0..1.
	private static float ease(float x)
	{
		// Cosine easing: x=0 gives cos(pi)/2+0.5=0, x=0.5 gives 0.5, and x=1 gives 1.
		return (float)(Math.cos((x + 1.0) * Math.PI) / 2.0 + 0.5);
	}
}
