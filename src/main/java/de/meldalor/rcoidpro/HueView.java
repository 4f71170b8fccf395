/*
 * Draws a horizontal rainbow strip with a thin black vertical marker and lets the user pick a hue
 * angle from 0 to 360 by touching or dragging on it. onDraw fills the strip with a left-to-right
 * gradient and places the marker at currentAngle's share of breite. onTouchEvent turns the touch x
 * into currentAngle, redraws and notifies the listener.
 */
package de.meldalor.rcoidpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

public class HueView extends ImageView {
	public interface OnHueChangedListener {
		void hueChanged(float hue);
	}

	protected int breite = 0;
	protected float currentAngle;
	private HueView.OnHueChangedListener mListener = null;
	protected myApplication myApp = null;
	protected int dpSize = 2;
	/**
	 * Red sits at both ends, so 0 and 360 both show red; with no positions given, the seven stops
	 * are spaced evenly, 60 degrees apart.
	 */
	protected final int[] rainbowColors = new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint mSelectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected float inPixels;

	public HueView(Context context) {
		super(context);
		mSelectorPaint.setColor(Color.BLACK);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Converts dpSize from density-independent pixels to screen pixels, so 2 dp become 6 px on
		// a display with density 3.0.
		inPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, metrics);
		mSelectorPaint.setStrokeWidth(inPixels);
	}

	public HueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSelectorPaint.setColor(Color.BLACK);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		inPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, metrics);
		mSelectorPaint.setStrokeWidth(inPixels);
	}

	public HueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mSelectorPaint.setColor(Color.BLACK);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		inPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, metrics);
		mSelectorPaint.setStrokeWidth(inPixels);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// the gradient is built once, when the canvas width is first known
		if (breite == 0) {
			breite = canvas.getWidth();
			// The gradient spans x 0 to breite, and CLAMP repeats the end colors beyond that span.
			Shader shader = new LinearGradient(0, 0, breite, 0, rainbowColors, null, Shader.TileMode.CLAMP);
			mPaint.setShader(shader);
			mPaint.setStyle(Paint.Style.FILL);
		}

		int hoehe = canvas.getHeight();
		canvas.drawRect(0, 0, breite, hoehe, mPaint);
		// The marker x is the angle's share of the width, so breite 720 and currentAngle 90 give x
		// 180, the inverse of the mapping in onTouchEvent.
		canvas.drawLine(breite / 360f * currentAngle, 0, breite / 360f * currentAngle, hoehe, mSelectorPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Maps the touch x position onto 0–360 degrees across the stored width. For
				// example, breite 720 and x 180 give 90. A drag past either end stays at that end.
				currentAngle = Math.max(0, Math.min(360, event.getX() / breite * 360));
				invalidate();
				// The listener is optional, and the angle is stored and redrawn even when none is
				// set.
				if (mListener != null) {
					mListener.hueChanged(currentAngle);
				}
				// Consuming ACTION_DOWN is what makes the view receive the MOVE events that
				// follow.
				return true;
		}
		// Other actions, such as ACTION_UP, go to ImageView's own handling.
		return super.onTouchEvent(event);
	}

	public float getCurrentHueAngle() {
		return this.currentAngle;
	}

	public void setCurrentHueAngle(float hue) {
		// The value is not clamped and invalidate is not called, so the marker moves only on the
		// next draw.
		this.currentAngle = hue;
	}

	public void setOnHueChangedListener(HueView.OnHueChangedListener mListener) {
		// Replaces any earlier listener, and null stops notifications.
		this.mListener = mListener;
	}
}
