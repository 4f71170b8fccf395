/*
 * Holds one remote key as an Android button whose position and size live in its RelativeLayout
 * params, and moves it to and from a binary key record. The reading constructor fills the fields
 * in record order behind version checks, while writeToFile writes its fields with no checks, so
 * the two must change together. The copy constructor takes most of the same fields for another
 * activity. applyLook must run after fields change for colours, font and size to show, and each
 * touch is handed whole to MainActivity.onKeyTouch.
 */
package de.meldalor.rcoidpro;

import android.graphics.Point;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * A key on a RasterLayout. Its fields are the key record of a remote file, which
 * RCoidProWidgetProvider reads as well; a touch goes to MainActivity, which acts on it as the
 * current mode says.
 */
public class RcGrafik extends Button {
	/**
	 * Values of makro_mode; the record stores them with writeInt, so changing a number would make
	 * saved keys act as another kind.
	 */
	static final int MODE_IR = 0;
	static final int MODE_MAKRO = 1;
	static final int MODE_LOAD_FILE = 2;
	static final int MODE_NETWORK = 3;
	static final int MODE_RF = 4;
	static final int MODE_TASKER = 5;

	/**
	 * Values of toggleMode, also stored as ints; a record older than file version 5 holds a
	 * boolean instead, read as TOGGLE_ON_CLICK for true and SEND_CODE1 for false.
	 */
	static final int TOGGLE_ON_CLICK = 1;
	static final int REPEAT_WHILE_HELD = 2;
	static final int TOGGLE_WHILE_HELD = 3;
	static final int SEND_CODE1 = 4;

	/**
	 * The id that MakroList entries of other keys refer to; records before file version 106 carry
	 * none, so such keys keep 0.
	 */
	int buttonID;
	boolean folgetaste = true;                  // a key that sends; false for a plain label
	int makro_mode = MODE_IR;
	ArrayList<Integer> MakroList = new ArrayList<Integer>();    // key ids, -1 = pause of 0.5 s
	String code1 = "";
	String code2 = "";
	int toggleMode = SEND_CODE1;
	boolean toggleState = false;                // TOGGLE_ON_CLICK: code2 is next
	long irNetworkDeviceID = 0;                 // 0 = the device sending all IR, -1 = the phone's emitter
	String fileToLoad = "";
	boolean fileToLoadOption = false;           // the flag stored beside fileToLoad, kept as read
	long networkDeviceID = 0;
	String line1 = "";
	String line2 = "";
	String line3 = "";
	String requestParam = "";
	String taskerTask = "";
	int backgroundColor = 0xFF505050;
	int textColor = 0xFFFFFFFF;
	String fontFamily = "sans-serif";
	int fontStyle = Typeface.NORMAL;
	int textGravity = Gravity.CENTER;
	float textSize;                             // pixels
	long rfNetworkDeviceID = 0;
	RadioSignal radioSignal = null;
	public Point posInSelection = new Point();

	RcGrafik(MainActivity context) {
		super(context);
		// RelativeLayout params are set at once because params() casts to that type and every
		// position and size accessor goes through it; 100 by 100 pixels is the size until setSize
		// runs.
		setLayoutParams(new RelativeLayout.LayoutParams(100, 100));
		setPadding(0, 0, 0, 0);
		// Zero minimums let a small key keep the size it is given instead of the Button theme's
		// minimum.
		setMinWidth(0);
		setMinimumWidth(0);
		setMinHeight(0);
		setMinimumHeight(0);
		setAllCaps(false);
		// Starts from the theme's text size in pixels, which applyLook sets back in pixel units,
		// so nothing is scaled twice.
		textSize = getTextSize();
		applyLook();
	}

	public RcGrafik(RcGrafik other) {
		this((MainActivity) other.getContext(), other);
	}

	/**
	 * A copy of other that belongs to context, at the same place.
	 */
	RcGrafik(MainActivity context, RcGrafik other) {
		this(context);
		buttonID = other.buttonID;
		setText(other.getText());
		folgetaste = other.folgetaste;
		makro_mode = other.makro_mode;
		// A fresh list here and a fresh Point below, so editing the copy's macro or selection
		// position leaves the other key untouched; toggleState is not taken over and starts false.
		MakroList = new ArrayList<Integer>(other.MakroList);
		code1 = other.code1;
		code2 = other.code2;
		toggleMode = other.toggleMode;
		irNetworkDeviceID = other.irNetworkDeviceID;
		fileToLoad = other.fileToLoad;
		fileToLoadOption = other.fileToLoadOption;
		networkDeviceID = other.networkDeviceID;
		line1 = other.line1;
		line2 = other.line2;
		line3 = other.line3;
		requestParam = other.requestParam;
		taskerTask = other.taskerTask;
		backgroundColor = other.backgroundColor;
		textColor = other.textColor;
		fontFamily = other.fontFamily;
		fontStyle = other.fontStyle;
		textGravity = other.textGravity;
		textSize = other.textSize;
		rfNetworkDeviceID = other.rfNetworkDeviceID;
		radioSignal = other.radioSignal;
		posInSelection = new Point(other.posInSelection);
		setPos(other.getPosX(), other.getPosY());
		setSize(other.getSizeX(), other.getSizeY());
		setRotation(other.getAngle());
		applyLook();
	}

	/**
	 * Reads one key record of a remote file, in RCoidProWidgetProvider's order. Positions, sizes
	 * and the text size are stored in reference units: pixels times ResolutionDivisor.
	 */
	RcGrafik(MainActivity context, ObjectInputStream in, int fileVersion, int slowVersion, float resolutionDivisor) throws IOException, ClassNotFoundException {
		this(context);
		// Each gate skips a field that older records lack, and a skipped field keeps its default
		// from this(context); fileVersion and slowVersion count apart, and every field is read
		// only from fileVersion 115 and slowVersion 11 on.
		if (fileVersion >= 106) buttonID = in.readInt();
		setText((String) in.readObject());
		folgetaste = in.readBoolean();
		if (fileVersion >= 106) {
			makro_mode = in.readInt();
			int n = in.readInt();
			for (int k = 0; k < n; k++) MakroList.add(in.readInt());
		}
		code1 = (String) in.readObject();
		if (fileVersion >= 5) toggleMode = in.readInt();
		else toggleMode = in.readBoolean() ? TOGGLE_ON_CLICK : SEND_CODE1;
		code2 = (String) in.readObject();
		if (slowVersion >= 4) irNetworkDeviceID = in.readLong();
		if (fileVersion >= 110) {
			fileToLoad = (String) in.readObject();
			fileToLoadOption = in.readBoolean();
		}
		if (slowVersion >= 2) {
			networkDeviceID = in.readLong();
			line1 = (String) in.readObject();
			line2 = (String) in.readObject();
			line3 = (String) in.readObject();
			requestParam = (String) in.readObject();
		}
		if (slowVersion >= 11) taskerTask = (String) in.readObject();
		// Units are divided into pixels and rounded, e.g. a stored 300 with a divisor of 2 gives
		// 150 pixels; the order left, top, angle, width, height matches writeToFile.
		int left = Math.round(readUnits(in, slowVersion) / resolutionDivisor);
		int top = Math.round(readUnits(in, slowVersion) / resolutionDivisor);
		if (fileVersion >= 107) setRotation(in.readFloat());
		int width = Math.round(readUnits(in, slowVersion) / resolutionDivisor);
		int height = Math.round(readUnits(in, slowVersion) / resolutionDivisor);
		setPos(left, top);
		setSize(width, height);
		if (fileVersion >= 2) {
			backgroundColor = in.readInt();
			textColor = in.readInt();
		}
		fontFamily = (String) in.readObject();
		if (fileVersion >= 115) fontStyle = in.readInt();
		textGravity = in.readInt();
		// The text size is divided the same way but stays a float, not rounded.
		textSize = readUnits(in, slowVersion) / resolutionDivisor;
		if (slowVersion >= 7) {
			rfNetworkDeviceID = in.readLong();
			// A boolean says whether a RadioSignal record follows.
			if (in.readBoolean()) radioSignal = new RadioSignal(in);
		}
		// Only now are the colours, font and size that were read shown; the applyLook in
		// this(context) used the defaults.
		applyLook();
	}

	private static float readUnits(ObjectInputStream in, int slowVersion) throws IOException {
		// Records before slowVersion 1 hold ints, later ones floats; both come back as float.
		return slowVersion >= 1 ? in.readFloat() : in.readInt();
	}

	/**
	 * Writes the key record that the reading constructor and RCoidProWidgetProvider read.
	 */
	void writeToFile(ObjectOutputStream out, float resolutionDivisor) throws IOException {
		// Writes the newest layout with no gates, so it matches a reader given fileVersion of at
		// least 115 and slowVersion of at least 11.
		out.writeInt(buttonID);
		// The text is turned into a String for writeObject, since getText() returns a
		// CharSequence.
		out.writeObject(getText().toString());
		out.writeBoolean(folgetaste);
		out.writeInt(makro_mode);
		out.writeInt(MakroList.size());
		for (int id : MakroList) out.writeInt(id);
		out.writeObject(code1);
		out.writeInt(toggleMode);
		out.writeObject(code2);
		out.writeLong(irNetworkDeviceID);
		out.writeObject(fileToLoad);
		out.writeBoolean(fileToLoadOption);
		out.writeLong(networkDeviceID);
		out.writeObject(line1);
		out.writeObject(line2);
		out.writeObject(line3);
		out.writeObject(requestParam);
		out.writeObject(taskerTask);
		// Pixels times the divisor give reference units: 150 pixels with divisor 2 are written as
		// 300.0.
		out.writeFloat(getPosX() * resolutionDivisor);
		out.writeFloat(getPosY() * resolutionDivisor);
		out.writeFloat(getAngle());
		out.writeFloat(getSizeX() * resolutionDivisor);
		out.writeFloat(getSizeY() * resolutionDivisor);
		out.writeInt(backgroundColor);
		out.writeInt(textColor);
		out.writeObject(fontFamily);
		out.writeInt(fontStyle);
		out.writeInt(textGravity);
		out.writeFloat(textSize * resolutionDivisor);
		out.writeLong(rfNetworkDeviceID);
		// The presence flag comes first so the reader knows whether to read a RadioSignal.
		out.writeBoolean(radioSignal != null);
		if (radioSignal != null) radioSignal.writeToFile(out);
	}

	/**
	 * Shows the colours, font and text size of the fields.
	 */
	void applyLook() {
		setBackgroundColor(backgroundColor);
		setTextColor(textColor);
		setTypeface(Typeface.create(fontFamily, fontStyle));
		setGravity(textGravity);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	private RelativeLayout.LayoutParams params() {
		return (RelativeLayout.LayoutParams) getLayoutParams();
	}

	/**
	 * Position is the left and top margin in the parent RelativeLayout; setLayoutParams is called
	 * again so the change is laid out.
	 */
	void setPos(int x, int y) {
		RelativeLayout.LayoutParams lp = params();
		lp.leftMargin = x;
		lp.topMargin = y;
		setLayoutParams(lp);
	}

	void setSize(int width, int height) {
		RelativeLayout.LayoutParams lp = params();
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
	}

	public int getPosX() {
		return params().leftMargin;
	}

	public int getPosY() {
		return params().topMargin;
	}

	public int getSizeX() {
		return params().width;
	}

	public int getSizeY() {
		return params().height;
	}

	/**
	 * The angle is the view's rotation in degrees, saved between the position and the size.
	 */
	public float getAngle() {
		return getRotation();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The whole event goes to the activity and Button's own touch handling never runs, so
		// clicks and pressed states come only from what onKeyTouch does; its return value tells
		// whether the event was consumed.
		return ((MainActivity) getContext()).onKeyTouch(this, event);
	}
}
