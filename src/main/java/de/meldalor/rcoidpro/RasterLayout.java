/*
 * A RelativeLayout for the remote-control editor that draws overlays on top of its child views
 * according to myApp.getMode(). It can draw a grid, the widget's portrait and landscape edges, a
 * rotation-point crosshair, and a selection box with a crosshair at its centre. The grid spacing
 * and offsets live in fields that the setters check and setDefaultValues scales by
 * myApp.ResolutionDivisor. Outside the layout editor, every constructor casts its context to
 * MainActivity, and draw reads the selection from it, so the view must be hosted by a
 * MainActivity.
 */
package de.meldalor.rcoidpro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RasterLayout extends RelativeLayout {
	
	public boolean m_bRaster=true;
	private int m_RasterX=100, m_RasterY=100, m_RasterXOffset=40, m_RasterYOffset=0;
	public boolean m_bPercent=false;
	private int backgroundcolor=0;
	public String bezeichnung="Tastenfeld";
	private MainActivity context=null;
	private myApplication myApp;
	
	public RasterLayout(Context _context) {
		super(_context);
		// In the layout-editor preview, context and myApp stay null. draw either checks myApp for
		// null or tests isInEditMode() before using it.
		if (!isInEditMode()) context=(MainActivity)_context;
		if (!isInEditMode()) myApp=(myApplication)((MainActivity)_context).getApplication();
	}
	public RasterLayout(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		if (!isInEditMode()) context=(MainActivity)_context;
		if (!isInEditMode()) myApp=(myApplication)((MainActivity)_context).getApplication(); 	
	}
	public RasterLayout(Context _context, AttributeSet _attrs, int _defStyle) {
		super(_context, _attrs, _defStyle);
		if (!isInEditMode()) context=(MainActivity)_context;
		if (!isInEditMode()) myApp=(myApplication)((MainActivity)_context).getApplication();
	}

	/**
	 * getColor(int, Theme) exists only from API 23 (M), so older devices fall back to the
	 * deprecated one-argument call.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
    private int getColorResources(int ColorResID){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return getResources().getColor(ColorResID, null);
		return getResources().getColor(ColorResID);
	}

	/**
	 * Needs myApp, so it only works outside edit mode. The pixel defaults are divided by
	 * ResolutionDivisor and truncated; for example, a divisor of 2 gives a spacing of 50 and an x
	 * offset of 20.
	 */
	public void setDefaultValues() {
		m_bRaster=true;
		m_RasterX=(int)(100/myApp.ResolutionDivisor);
		m_RasterXOffset=(int) (40/myApp.ResolutionDivisor);
		m_RasterY=(int) (100/myApp.ResolutionDivisor);
		m_RasterYOffset=0;
		m_bPercent=false;
		// Goes through the override below, so only a GradientDrawable background is actually
		// recoloured.
		setBackgroundColor(0);
		bezeichnung="Tastenfeld";
	
	}

	/**
	 * Does not call super. The colour is stored, and if the background is a GradientDrawable it
	 * becomes a gradient from the same RGB at alpha 0 to the given colour: 0xFF112233 gives
	 * {0x00112233, 0xFF112233}. Any other background is left unchanged.
	 */
	@Override
	public void setBackgroundColor(int _backgroundcolor) {
		backgroundcolor=_backgroundcolor;
		Drawable background=getBackground();
		if (background instanceof GradientDrawable){
			// gradient from the transparent colour to the opaque one
			int[] colors = {backgroundcolor & 0x00FFFFFF, backgroundcolor};
			((GradientDrawable) background).setColors(colors);
		}
	}
	public int getBackgroundcolor() {
		return backgroundcolor;
	}
	
	public int getRasterX() {
		return m_RasterX;
	}

	public int getRasterY() {
		return m_RasterY;
	}

	public int getRasterXOffset() {
		return m_RasterXOffset;
	}

	public int getRasterYOffset() {
		return m_RasterYOffset;
	}
	/**
	 * Spacings below 10 are rejected: 9 returns false and keeps the old value, while 10 is stored.
	 */
	public boolean setRasterX(int i) {
		if (i>9) {
			m_RasterX = i;
			return true;
		}
		return false;
	}

	public boolean setRasterY(int i) {
		if (i>9) {
			m_RasterY = i;
			return true;
		}
		return false;
	}

	/**
	 * Adds the spacing until the offset is positive, so zero is never kept. With a spacing of 100,
	 * -30 becomes 70, 0 becomes 100, and -250 becomes 50.
	 */
	public boolean setRasterXOffset(int i) {
		while (i<=0) i+=m_RasterX;
		m_RasterXOffset = i;
		return true;
	}

	/**
	 * Unlike the x offset, this adds the spacing once, only for negatives, and keeps zero. With a
	 * spacing of 100, -30 becomes 70 but -250 becomes -150.
	 */
	public boolean setRasterYOffset(int i) {
		if (i<0) i+=m_RasterY;
		m_RasterYOffset = i;
		return true;
	}
	
	/**
	 * In MODE_EDIT and MODE_MOVE_SELECTION the grid is drawn before super.draw(), behind the children, and again
	 * after it, over them.
	 */
	@Override 
	public void draw(Canvas _canvas) {
		// This paint is reused later for the selection box, which changes its colour and width.
		Paint _paint;
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		try {
			_paint.setColor(getColorResources(R.color.raster));
		} catch (Resources.NotFoundException e) {
			_paint.setColor(Color.parseColor("#2088cc88"));
		}		
		// myApp is null in the editor preview, so the stroke width stays unscaled there.
		if (myApp == null) _paint.setStrokeWidth(3);
		else _paint.setStrokeWidth(3 / myApp.ResolutionDivisor);
		_paint.setStyle(Paint.Style.STROKE);

		if (!isInEditMode() && (myApp.getMode() == myApplication.MODE_EDIT || myApp.getMode() == myApplication.MODE_MOVE_SELECTION)) {
			if (m_bRaster) {
				// Lines start at the offset and repeat every spacing until the canvas edge; with
				// offset 40, spacing 100 and width 350, they fall at x = 40, 140, 240 and 340.
				for (int i = m_RasterXOffset; i < _canvas.getWidth(); i += m_RasterX)
					_canvas.drawLine(i, 0, i, _canvas.getHeight(), _paint);
				for (int i = m_RasterYOffset; i < _canvas.getHeight(); i += m_RasterY)
					_canvas.drawLine(0, i, _canvas.getWidth(), i, _paint);
			}
		}
		// The children are drawn here, between the two grid passes.
		super.draw(_canvas);

		if (!isInEditMode()) {

			if (myApp.getMode() == myApplication.MODE_EDIT || myApp.getMode() == myApplication.MODE_MOVE_SELECTION) {
				// Widget edges appear only while the widget file is open. The portrait edge is the
				// min width by max height, the landscape edge the max width by min height.
				if (myApp.showWidgetEdge != myApplication.WIDGET_EDGE_NONE && "\u2022Widget\u2022.rcf".equals(myApp.mainActivity.filename + ".rcf"))
				{
					SharedPreferences settings = myApp.mainActivity.getSharedPreferences("de.MeldaLor.RCoidPro",0);
					// The edges are drawn only when the stored widget screen equals
					// getAktuellesTastenfeld(). A missing preference reads as -1.
					if (settings.getInt("OPTION_APPWIDGET_SCREEN", -1) == myApp.mainActivity.getAktuellesTastenfeld()) {
						int MIN_WIDTH= settings.getInt("OPTION_APPWIDGET_MIN_WIDTH", -1 );
						int MAX_WIDTH= settings.getInt("OPTION_APPWIDGET_MAX_WIDTH", -1 );
						int MIN_HEIGHT= settings.getInt("OPTION_APPWIDGET_MIN_HEIGHT", -1 );
						int MAX_HEIGHT= settings.getInt("OPTION_APPWIDGET_MAX_HEIGHT", -1 );

						Paint _paint2;
						_paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
						_paint2.setColor(getColorResources(R.color.orange));
						_paint2.setStrokeWidth(4 / myApp.ResolutionDivisor);
						_paint2.setStyle(Paint.Style.STROKE);

						// A value of -1 means the size was never stored, and a rectangle is
						// skipped if either of its dimensions is missing.
						if ((myApp.showWidgetEdge == myApplication.WIDGET_EDGE_PORTRAIT || myApp.showWidgetEdge == myApplication.WIDGET_EDGE_BOTH) && MIN_WIDTH != -1 && MAX_HEIGHT != -1)
							_canvas.drawRect(0, 0, MIN_WIDTH, MAX_HEIGHT, _paint2);
						if ((myApp.showWidgetEdge == myApplication.WIDGET_EDGE_LANDSCAPE || myApp.showWidgetEdge == myApplication.WIDGET_EDGE_BOTH) && MAX_WIDTH != -1 && MIN_HEIGHT != -1)
							_canvas.drawRect(0, 0, MAX_WIDTH, MIN_HEIGHT, _paint2);
					}
				}
				// The second grid pass lies over the children, so the lines stay visible above the
				// buttons.
				if (m_bRaster) {
					for (int i = m_RasterXOffset; i < _canvas.getWidth(); i += m_RasterX)
						_canvas.drawLine(i, 0, i, _canvas.getHeight(), _paint);
					for (int i = m_RasterYOffset; i < _canvas.getHeight(); i += m_RasterY)
						_canvas.drawLine(0, i, _canvas.getWidth(), i, _paint);
				}
			} else if (myApp.getMode() == myApplication.MODE_PICK_ROTATION_POINT) {

				Paint _paint2;
				_paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
				_paint2.setColor(getColorResources(R.color.orange));
				_paint2.setStrokeWidth(8 / myApp.ResolutionDivisor);
				_paint2.setStyle(Paint.Style.STROKE);
				_canvas.drawCircle(myApp.rot_X, myApp.rot_Y, 30 / myApp.ResolutionDivisor, _paint2);
				_canvas.drawLine(myApp.rot_X - 20 / myApp.ResolutionDivisor, myApp.rot_Y, myApp.rot_X + 20 / myApp.ResolutionDivisor, myApp.rot_Y, _paint2);
				_canvas.drawLine(myApp.rot_X, myApp.rot_Y - 20 / myApp.ResolutionDivisor, myApp.rot_X, myApp.rot_Y + 20 / myApp.ResolutionDivisor, _paint2);

			}
			// This is a separate if rather than an else, so MODE_MOVE_SELECTION shows both the
			// grid above and the selection box.
			if (myApp.getMode() == myApplication.MODE_SELECT_ELEMENTS || myApp.getMode() == myApplication.MODE_MOVE_SELECTION) {
					Point groesse, pos;
					groesse = context.getSelectionSize();
					pos = context.getSelectionPos();
					_paint.setColor(getColorResources(R.color.selection));
					_paint.setStrokeWidth(4 / myApp.ResolutionDivisor);
					_paint.setStyle(Paint.Style.STROKE);
					// The 4-wide stroke is centred on the path, so insetting by 2 keeps the whole
					// stroke inside the selection bounds.
					_canvas.drawRect(pos.x + 2 / myApp.ResolutionDivisor,
							 pos.y + 2 / myApp.ResolutionDivisor,
							pos.x + groesse.x - 2 / myApp.ResolutionDivisor,
							pos.y + groesse.y - 2 / myApp.ResolutionDivisor,
							_paint);
					// The centre is pos plus half the size; pos (100,50) with size (200,80) puts
					// the crosshair at (200,90).
					_canvas.drawCircle(pos.x + groesse.x / 2.0F, pos.y + groesse.y / 2.0F, 30 / myApp.ResolutionDivisor, _paint);
					_canvas.drawLine(pos.x + groesse.x / 2.0F - 20 / myApp.ResolutionDivisor,
							pos.y + groesse.y / 2.0F,
							pos.x + groesse.x / 2.0F + 20 / myApp.ResolutionDivisor,
							pos.y + groesse.y / 2.0F,
							_paint);
					_canvas.drawLine(pos.x + groesse.x / 2.0F,
							pos.y + groesse.y / 2.0F - 20 / myApp.ResolutionDivisor,
							pos.x + groesse.x / 2.0F,
							pos.y + groesse.y / 2.0F + 20 / myApp.ResolutionDivisor,
							_paint);
			}
		}
	}


}
