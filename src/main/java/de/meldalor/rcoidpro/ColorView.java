/*
 * Draws a square saturation/value field for one hue and lets touch pick a point on it, reporting
 * the resulting colour. The field is a horizontal white-to-hue gradient overlaid with a vertical
 * transparent-to-black gradient. Saturation grows left to right, value grows bottom to top, and a
 * stroked circle marks the current point. State is kept as hue, saturation and value, and getColor
 * rebuilds an opaque colour from them. Callers change the hue with SetHue or the whole colour with
 * SetMainColor, then invalidate.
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

public class ColorView extends ImageView{
    /**
     * Side length of the square in pixels. It stays 0 until the first draw takes it from the
     * canvas width, and the touch maths divides by it.
     */
    protected int breite =0;
    protected float currentHue;
    protected float currentSaturation;
    protected float currentValue;
    protected int mainColor=Color.RED;
    private OnColorChangedListener mListener=null;
    protected myApplication myApp=null;
    /**
     * Selector stroke width in dp. inPixels holds it converted for the screen, so 2dp at density 3
     * gives 6px.
     */
    protected int dpSize=2;
    protected float inPixels;

    protected Paint mMainColorWhitePaint=new Paint(Paint.ANTI_ALIAS_FLAG);//white-to-hue gradient
    protected Paint mBlackTransparentPaint=new Paint(Paint.ANTI_ALIAS_FLAG);//transparent-to-black gradient
    protected Paint mSelectorPaint=new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorView(Context context) {
        super(context);
        mSelectorPaint.setColor(Color.BLACK);
        DisplayMetrics metrics=getResources().getDisplayMetrics();
        inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, metrics);
        mSelectorPaint.setStrokeWidth(inPixels);
        mSelectorPaint.setStyle(Paint.Style.STROKE);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelectorPaint.setColor(Color.BLACK);
        DisplayMetrics metrics=getResources().getDisplayMetrics();
        inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, metrics);
        mSelectorPaint.setStrokeWidth(inPixels);
        mSelectorPaint.setStyle(Paint.Style.STROKE);
    }



    public ColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSelectorPaint.setColor(Color.BLACK);
        DisplayMetrics metrics=getResources().getDisplayMetrics();
        inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, metrics);
        mSelectorPaint.setStrokeWidth(inPixels);
        mSelectorPaint.setStyle(Paint.Style.STROKE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener)
    {
        this.mListener=listener;
    }

    public interface OnColorChangedListener{
        void colorChanged(int color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The side length and the vertical black gradient are set on the first draw only, so a
        // later size change keeps the old side length.
        if(breite==0) {
            breite=canvas.getWidth();
            mMainColorWhitePaint.setStyle(Paint.Style.FILL);
            Shader tmpshader =new LinearGradient(0,0,0,breite,Color.TRANSPARENT,0xff000000, Shader.TileMode.CLAMP);
            mBlackTransparentPaint.setShader(tmpshader);
            mBlackTransparentPaint.setStyle(Paint.Style.FILL);
        }

        float[] tmparray={currentHue,1.0f,1.0f};
        // The horizontal gradient is rebuilt on every draw because it ends at the current hue at
        // full saturation and value.
        Shader tmpshader=new LinearGradient(0,0, breite,0, Color.WHITE,Color.HSVToColor(tmparray), Shader.TileMode.CLAMP);
        mMainColorWhitePaint.setShader(tmpshader);

        canvas.drawRect(0,0, breite, breite, mMainColorWhitePaint);
        canvas.drawRect(0,0, breite, breite, mBlackTransparentPaint);
        // The marker sits at x = side*S and y = side*(1-V), with a radius of five stroke widths; S
        // 0.5 and V 0.25 on a 400px side put it at (200, 300).
        canvas.drawCircle(breite*currentSaturation,breite-breite*currentValue,5*inPixels,mSelectorPaint);
    }

    public void SetMainColor(int color){
        mainColor=color;
        float[]tmparray={0,0,0};
        // colorToHSV drops alpha, so getColor always returns an opaque colour later; for greys the
        // hue comes out as 0.
        Color.colorToHSV(color, tmparray);
        currentHue=tmparray[0];
        currentSaturation=tmparray[1];
        currentValue=tmparray[2];
    }


    public void SetHue(float h){
        currentHue=h;
        float []array={currentHue,currentSaturation,currentValue};
        mainColor=Color.HSVToColor(array);
    }

    /**
     * Computed from HSV on each call rather than returning mainColor.
     */
    public  int getColor()
    {
        float []array={currentHue,currentSaturation,currentValue};
        return(Color.HSVToColor(array));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionType=event.getAction();

        // Y is also divided by the width because the area is square. Both
        // axes are clamped to 0..1. Returning true keeps the move events coming.
        if((actionType==MotionEvent.ACTION_DOWN)||(actionType==MotionEvent.ACTION_MOVE)){
            // Example: with a 400px side, a touch at (100, 300) gives S 0.25 and V 0.25, and a
            // drag past the left edge clamps S to 0.
            currentSaturation=event.getX()/breite;
            if(currentSaturation<0)currentSaturation=0.0f;
            if(currentSaturation>1)currentSaturation=1.0f;
            currentValue=1.0f-(event.getY()/breite);
            if(currentValue<0)currentValue=0.0f;
            if(currentValue>1)currentValue=1.0f;
            invalidate();
            if(mListener!=null)mListener.colorChanged(getColor());
        }else return(super.onTouchEvent(event));

        return true;
    }
}
