/*
 * Shows a colour-picker dialog that combines a hue control (HueView), a saturation/value square
 * (ColorView), a list of preset colours and, optionally, a transparency slider into one ARGB
 * colour. Every control writes its result into the new-colour button, whose background and
 * black-or-white text act as the preview. Tapping that button passes colorview's colour to the
 * OnColorChangedListener, with the slider's alpha added in alpha mode, and then dismisses the
 * dialog. The last-colour button passes the default colour back unchanged. The slider stores
 * inverted alpha: progress 0 is opaque and 255 is fully transparent.
 */
package de.meldalor.rcoidpro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

class ColorPickerDialog2 extends Dialog {




    /**
     * Callback that receives the chosen colour once, just before the dialog dismisses itself.
     */
    interface OnColorChangedListener {
        void colorChanged(int color);
    }


    /**
     * When true the dialog shows the transparency slider and puts its alpha into colours;
     * otherwise colours come out opaque from ColorView.
     */
    private boolean mAlpha = false;
    private int mInitialColor;
    /**
     * Colour shown on and returned by the last-colour button; its alpha is passed back intact.
     */
    private int mDefaultColor;
    private OnColorChangedListener mListener;

    /**
     * Preset colours shown as swatches in the list, kept as a private shallow copy made in the
     * constructors, so later changes to the caller's list do not reach the adapter.
     */
    private ArrayList<Integer>ColorArray;

    public ColorPickerDialog2(Context context) {
        super(context);
    }

    public ColorPickerDialog2(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Only this constructor and the next one set the listener and the preset list that onCreate
     * and the button handlers rely on.
     */
    ColorPickerDialog2(Context context, OnColorChangedListener listener,
                       int initialColor, int defaultColor,ArrayList<Integer>ColorArray) {
        super(context);

        mListener = listener;
        mInitialColor = initialColor;
        mDefaultColor = defaultColor;
        mAlpha = false;
        this.ColorArray=(ArrayList<Integer>) ColorArray.clone();

    }




    ColorPickerDialog2(Context context, OnColorChangedListener listener,
                       int initialColor, int defaultColor, boolean isAlpha,ArrayList<Integer>ColorArray) {
        super(context);

        mListener = listener;
        mInitialColor = initialColor;
        mDefaultColor = defaultColor;
        mAlpha = isAlpha;
        this.ColorArray=(ArrayList<Integer>) ColorArray.clone();

    }


    public ColorPickerDialog2(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Picks black or white text by summing R, G and B (0..765), scaling the sum by alpha/255 and
     * comparing it with 382. Opaque grey 128,128,128 scores 384 and gets black, while opaque
     * 100,100,100 scores 300 and gets white. White at alpha 128 scores about 384 and gets black,
     * and a fully transparent colour scores 0 and gets white.
     */
    private int textColorFromBgColor(int bg_color ){

        float colorscore=Color.red(bg_color)+Color.blue(bg_color)+Color.green(bg_color);
        colorscore*=Color.alpha(bg_color)/255.0f;

        if(colorscore>255+127)return Color.BLACK;
        return Color.WHITE;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_color_picker);

        final HueView mHueView = (HueView)findViewById(R.id.hueView1);
        final ImageView imagealpharaster = (ImageView) findViewById(R.id.image_alpha_raster);
        final SeekBar mAlphaSeekBar = (SeekBar)findViewById(R.id.seekBar1);
        final ColorView colorview= (ColorView)findViewById(R.id.colorView1);
        ListView listView = (ListView)findViewById(R.id.listView1);

        final Button mNewColorButton =(Button)findViewById(R.id.btn_new_color);

        // ArrayAdapter fills text1 with Integer.toString of each colour, so getView parses that
        // decimal text back into the int and uses it for both text and background, which leaves a
        // plain swatch row. For example, Color.RED appears as the text -65536. setMaxLines(1)
        // keeps each row one line high.
        ArrayAdapter<Integer> adapter=new ArrayAdapter<Integer>(getContext(),android.R.layout.simple_list_item_1,this.ColorArray)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view= super.getView(position, convertView, parent);
                TextView tv=(TextView)view.findViewById(android.R.id.text1);
                tv.setTextColor(Integer.parseInt(tv.getText().toString()));
                tv.setBackgroundColor(Integer.parseInt(tv.getText().toString()));
                tv.setMaxLines(1);
                return view;
            }
        };

        listView.setAdapter(adapter);





        // Picking a preset moves the square to that colour, previews it and sets the hue control
        // to its hue. The preview takes the preset as it is, alpha included, but the slider is not
        // moved, so the colour reported on tapping still uses the slider's alpha.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                colorview.SetMainColor(ColorArray.get(i));
                colorview.invalidate();
                mNewColorButton.setBackgroundColor(ColorArray.get(i));
                mNewColorButton.setTextColor(textColorFromBgColor(ColorArray.get(i)));

                float[]array=new float[3];
                Color.colorToHSV(ColorArray.get(i),array);
                mHueView.setCurrentHueAngle(array[0]);
                mHueView.invalidate();


            }
        });



        // The hue control starts at the initial colour's hue, which is index 0 of the HSV array.
        float []tmpa={0.0f,0.0f,0.0f};
        Color.colorToHSV(mInitialColor,tmpa);
        mHueView.setCurrentHueAngle(tmpa[0]);

        mHueView.setOnHueChangedListener(new HueView.OnHueChangedListener() {
            @Override
            public void hueChanged(float currentAngle) {
                // SetHue keeps ColorView's saturation and value, so only the hue of the preview
                // changes; in alpha mode the preview alpha is 255 minus the slider progress.
                colorview.SetHue(currentAngle);
                colorview.invalidate();

                Button btn_current_color=(Button)findViewById(R.id.btn_new_color);
                if(mAlpha){
                    btn_current_color.setBackgroundColor(Color.argb(255-mAlphaSeekBar.getProgress(),Color.red(colorview.getColor()),Color.green(colorview.getColor()),Color.blue(colorview.getColor())));
                    btn_current_color.setTextColor(textColorFromBgColor(Color.argb(255-mAlphaSeekBar.getProgress(),Color.red(colorview.getColor()),Color.green(colorview.getColor()),Color.blue(colorview.getColor()))));

                }
                else
                {
                    btn_current_color.setBackgroundColor(colorview.getColor());
                    btn_current_color.setTextColor(textColorFromBgColor(colorview.getColor()));

                }


            }
        });


        // Loads the hue, saturation and value of the initial colour into the square; ColorView
        // drops alpha, so the slider carries it instead.
        colorview.SetMainColor(mInitialColor);
        colorview.setOnColorChangedListener(new ColorView.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                // ColorView hands over an opaque colour, so in alpha mode the slider's alpha is
                // put back before previewing.
                if(mAlpha){
                    mNewColorButton.setBackgroundColor(Color.argb(255 - mAlphaSeekBar.getProgress(),Color.red(color),Color.green(color),Color.blue(color)));
                    mNewColorButton.setTextColor(textColorFromBgColor(Color.argb(255 - mAlphaSeekBar.getProgress(),Color.red(color),Color.green(color),Color.blue(color))));

                }else {
                    mNewColorButton.setBackgroundColor(color);
                    mNewColorButton.setTextColor(textColorFromBgColor(color));
                }
            }
        });

        TextView tv=(TextView)findViewById(R.id.tv_transparenz);
        if(mAlpha)
            tv.setVisibility(View.VISIBLE);
        else
            tv.setVisibility(View.GONE);

        /*
        * alpha seek bar
        */
        if(mAlpha) {
            // Example: an initial alpha of 192 gives progress 63 and a raster opacity of 63/255,
            // about 0.25. The raster grows more visible as the colour grows more transparent, the
            // same mapping onProgressChanged uses.
            mAlphaSeekBar.setProgress(255 - Color.alpha(mInitialColor));
            imagealpharaster.setAlpha(1.0f-(Color.alpha(mInitialColor)/255f));

            mAlphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    imagealpharaster.setAlpha(progress/255f);
                    Button newColorButton=(Button)findViewById(R.id.btn_new_color);
                    // Reads the RGB back from the button's ColorDrawable and replaces only its
                    // alpha. This depends on the background always being set with
                    // setBackgroundColor, which happens below, before the user can drag.
                    int tmpcolor = ((ColorDrawable)newColorButton.getBackground()).getColor();
                    newColorButton.setBackgroundColor(Color.argb(255 - progress,Color.red(tmpcolor),Color.green(tmpcolor),Color.blue(tmpcolor)));
                    newColorButton.setTextColor(textColorFromBgColor((((ColorDrawable)(newColorButton.getBackground())).getColor())));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }else
        {
            // Outside alpha mode both the slider and the raster image are removed from the layout.
            mAlphaSeekBar.setVisibility(View.GONE);
            imagealpharaster.setVisibility(View.GONE);
        }


        /*
        * Btn_new_color
        */


        Button newColorButton=(Button)findViewById(R.id.btn_new_color);
        // The preview starts at the initial colour, alpha included.
        newColorButton.setBackgroundColor(mInitialColor);
        newColorButton.setTextColor(textColorFromBgColor(mInitialColor));
        newColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alpha mode combines colorview's RGB with 255 minus the slider progress, so
                // progress 63 gives alpha 192; the listener is called before dismiss.
                if(mAlpha){
                    int tmpcolor = colorview.getColor();
                    int alphasliderprogress = mAlphaSeekBar.getProgress();
                    mListener.colorChanged(Color.argb(255 - alphasliderprogress,Color.red(tmpcolor),Color.green(tmpcolor),Color.blue(tmpcolor)));

                }else
                    mListener.colorChanged(colorview.getColor());
                ColorPickerDialog2.this.dismiss();
            }
        });

        Button mLastColorButton = (Button)findViewById(R.id.btn_last_color);
        // Outside alpha mode this button shows the default colour forced opaque, though its click
        // still reports mDefaultColor with its original alpha.
        if(mAlpha)
            mLastColorButton.setBackgroundColor(mDefaultColor);
        else
            mLastColorButton.setBackgroundColor(Color.rgb(Color.red(mDefaultColor),Color.green(mDefaultColor),Color.blue(mDefaultColor)));
        mLastColorButton.setTextColor(textColorFromBgColor(mDefaultColor));
        mLastColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.colorChanged(mDefaultColor);
                ColorPickerDialog2.this.dismiss();
            }
        });


    }



}
