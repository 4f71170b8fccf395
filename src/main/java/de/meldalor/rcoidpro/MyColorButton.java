/*
 * A Button that paints a filled oval in a chosen colour behind its normal drawing; the colour is
 * red until setColor is called.
 */
package de.meldalor.rcoidpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

public class MyColorButton extends Button {

    /**
     * The oval colour, read on every draw.
     */
    private int choosenColor;

    protected Paint paint;

    public MyColorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.choosenColor = Color.RED;
        // The black set here is replaced by choosenColor at the start of every draw.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
    }

    public MyColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.choosenColor = Color.RED;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
    }

    public MyColorButton(Context context) {
        super(context);
        this.choosenColor = Color.RED;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {

        paint.setColor(choosenColor);

        // Inset 10% on each side; a 100x50 button gives (10,5)-(90,45), also on a canvas of the whole window.
        RectF rect = new RectF(0.1f * getWidth(), 0.1f * getHeight(), 0.9f * getWidth(), 0.9f * getHeight());

        canvas.drawOval(rect, paint);
        // The oval is drawn first and the button second, so the button's text and background lie
        // over it.
        super.draw(canvas);
    }

    public void setColor(int choosenColor) {
        this.choosenColor = choosenColor;
        // invalidate forces a redraw so the new colour shows at once.
        invalidate();
    }

    public int getColor() {
        return choosenColor;
    }

}
