/*
 * A SeekBar drawn as a row of dots with a ring around the selected one, working in whole steps.
 * setProgress2 and setMax2 multiply by 10 onto the underlying progress and max, and the getters
 * divide back and round. Stroke sizes are divided by the application's ResolutionDivisor, or by 2
 * in the layout editor, where no application is fetched.
 */
package de.meldalor.rcoidpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar {

    /**
     * Stays null in edit mode, so each use is guarded by isInEditMode.
     */
    protected myApplication myApp;
    private Paint paint;

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        paint.setColor(Color.WHITE);
        paint.setStyle(Style.FILL);

        // With a step max of 0, one centred dot and ring are drawn instead, which also avoids
        // dividing by zero in the dot spacing.
        if (getMax2() > 0) {
            for (int i = 0; i <= getMax2(); i++) {
                // Dots run from x = height/2 to width - height/2 with integer spacing: width 500,
                // height 100 and max 4 give spacing 100 and dots at 50, 150, ..., 450.
                canvas.drawCircle(getHeight() / 2 + i * ((getWidth() - getHeight()) / getMax2()), getHeight() / 2, getHeight() / 6, paint);
            }

            paint.setColor(Color.WHITE);
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(6f / (isInEditMode() ? 2f : myApp.ResolutionDivisor));
            // The ring radius is half the height less 4/divisor, so the 6/divisor stroke stays
            // inside the view.
            canvas.drawCircle(getHeight() / 2 + getProgress2() * ((getWidth() - getHeight()) / getMax2()), getHeight() / 2, getHeight() / 2 - 4f / (isInEditMode() ? 2f : myApp.ResolutionDivisor), paint);


        } else {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() / 6, paint);

            paint.setColor(Color.WHITE);
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(6f / (isInEditMode() ? 2f : myApp.ResolutionDivisor));
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() / 2 - 4f / (isInEditMode() ? 2f : myApp.ResolutionDivisor), paint);

        }

    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (!isInEditMode()) {
            // The context must be a MainActivity whose application is a myApplication, or the cast
            // throws ClassCastException.
            this.myApp = (myApplication) ((MainActivity) context).getApplication();
        }
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (!isInEditMode()) {
            this.myApp = (myApplication) ((MainActivity) context).getApplication();
        }
    }

    public MySeekBar(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (!isInEditMode()) {
            this.myApp = (myApplication) ((MainActivity) context).getApplication();
        }
    }


    public synchronized void setProgress2(int progress) {
        // Scales by 10, so setProgress2(3) sets raw progress 30.
        super.setProgress(progress * 10);
    }


    public synchronized int getProgress2() {
        // Rounding maps a dragged raw value to the nearest step: raw 34 gives 3, and raw 35 gives
        // 4.
        return Math.round(super.getProgress() / 10f);
    }

    public synchronized int getMax2() {
        return Math.round(super.getMax() / 10f);
    }


    public synchronized void setMax2(int i) {
        // setMax2(4) sets a raw max of 40, so dragging moves in tenths of a step.
        super.setMax(i * 10);
    }

}
