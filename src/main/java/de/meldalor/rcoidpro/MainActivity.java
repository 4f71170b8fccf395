/*
 * Runs the remote control: it loads a remote file into a list of screens (RasterLayout) holding
 * keys (RcGrafik), shows one screen at a time, and switches screens with the seek bar. Touches on
 * keys go through onKeyTouch, which, depending on myApplication's mode, sends what a key holds or
 * edits the remote. Sending is handed to the IrdaServiceThreat started in onCreate, whose
 * FeedbackHandler shows its status. Any edit sets myApp.file_changed, and saveRemote writes the
 * remote back in the same order readRemote reads it, also on pause or before another remote opens.
 * Saving the remote named WIDGET_FILE also renders its screens to PNG files and tells the
 * home-screen widget to update.
 */
package de.meldalor.rcoidpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The remote: screens (RasterLayouts) of keys (RcGrafik) that send IR codes, network requests,
 * macros and Tasker tasks, and the editor of the modes that myApplication.setMode switches.
 */
public class MainActivity extends Activity {
	/**
	 * Intent action that makes onCreate render the widget remote's pictures and finish without
	 * showing anything.
	 */
	static final String LOAD_WIDGET_PICS = "de.MeldaLor.LOAD_WIDGET_PICS";
	/**
	 * Name of the remote whose screens saveRemote also renders as widget pictures.
	 */
	static final String WIDGET_FILE = "\u2022Widget\u2022";
	static final String PREFS = "de.MeldaLor.RCoidPro";
	/**
	 * File format version written into each remote; readRemote refuses a file that declares a
	 * higher one.
	 */
	static final int SLOW_VERSION_CODE = 11;
	/** Reference units per pixel: a display 720 pixels wide (short side) has a divisor of 1. */
	private static final float REFERENCE_WIDTH = 720f;
	private static final int LOCATION_PERMISSION_REQUEST = 2;
	// menu entries below 100 are the modes they switch to
	private static final int MENU_OPEN = 101;
	private static final int MENU_NETWORK_DEVICES = 102;
	private static final int MENU_NEW_SCREEN = 103;
	private static final int MENU_NEW_KEY = 104;
	private static final int MENU_PASTE = 105;

	/**
	 * Shared application state: the current mode, the resolution divisor, the file-settings values
	 * and the clipboard.
	 */
	public myApplication myApp;
	public MySeekBar sb;
	/**
	 * Keys selected in MODE_SELECT_ELEMENTS, keyed by their child index on the current screen; the
	 * value's alpha of 0.5 marks the selection.
	 */
	public HashMap<Integer, RcGrafik> selectedElements = new HashMap<Integer, RcGrafik>();
	/**
	 * Key whose MakroList receives the ids of keys tapped in MODE_RECORD_MAKRO; null outside that
	 * mode.
	 */
	public RcGrafik rcGrafikRecordingMakro = null;
	public IrdaServiceThreat irdaServiceThreat;
	/**
	 * Device kept across starts by saveGlobalIrSender; newRemote gives each new remote a copy of
	 * it as the device sending all IR.
	 */
	public NetworkDevice globalIrSenderDevice = null;
	public String filename;
	/**
	 * Screens of the open remote, in seek bar order; index 0 is the first shown after loading.
	 */
	ArrayList<RasterLayout> tastenfelder = new ArrayList<RasterLayout>();
	ArrayList<NetworkDevice> networkDevices = new ArrayList<NetworkDevice>();
	/**
	 * Index into tastenfelder of the screen attached to tastenfeldPlace.
	 */
	private int aktuellesTastenfeld = 0;
	private FrameLayout tastenfeldPlace;
	private Button locationPermissionButton = null;
	/**
	 * Raw touch position and selection position at the start of a drag in MODE_MOVE_SELECTION;
	 * each MOVE is measured against both.
	 */
	private PointF moveStart = null;
	private Point moveStartSelectionPos = null;

	/**
	 * Shows the feedback messages of IrdaServiceThreat.
	 */
	static class FeedbackHandler extends Handler {
		/**
		 * A weak reference, so queued messages do not keep a finished activity reachable; messages
		 * after it is collected are dropped.
		 */
		private final WeakReference<MainActivity> mActivity;

		FeedbackHandler(MainActivity activity) {
			// Bound to the main looper, so messages posted from the sending thread update the
			// TextView on the UI thread.
			super(Looper.getMainLooper());
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			if (activity == null) return;
			TextView feedback = (TextView) activity.findViewById(R.id.textView_feedback);
			switch (msg.what) {
				case IrdaServiceThreat.SHOW_FEEDBACK:
					feedback.setText(R.string.ir_sent);
					break;
				case IrdaServiceThreat.SHOW_NETWORK_FEEDBACK:
					feedback.setText(R.string.network_running);
					break;
				case IrdaServiceThreat.SHOW_NETWORK_ERROR:
					feedback.setText(activity.getString(R.string.network_error, msg.obj));
					break;
				// Hide messages return here so that the setVisibility(VISIBLE) below is skipped.
				default:	// HIDE_FEEDBACK, HIDE_NETWORK_FEEDBACK
					feedback.setVisibility(View.GONE);
					return;
			}
			feedback.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (myApplication) getApplication();
		myApp.mainActivity = this;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Scales pixel sizes to reference units on the short side; a 1080x1920 display gives
		// 720/1080 ≈ 0.667, so 150 pixels are kept as 100 units.
		myApp.ResolutionDivisor = REFERENCE_WIDTH / Math.min(dm.widthPixels, dm.heightPixels);
		// The long side, which is the height in landscape.
		myApp.landscape_height_pixels = Math.max(dm.widthPixels, dm.heightPixels);
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		// ROTATION_0 is portrait, ROTATION_180 reversed portrait, and both 90 and 270 count as
		// landscape.
		myApp.orientation = rotation == Surface.ROTATION_0 ? myApplication.PORTRAIT
				: rotation == Surface.ROTATION_180 ? myApplication.PORTRAIT_REVERSE : myApplication.LANDSCAPE;

		setContentView(R.layout.activity_main);
		sb = (MySeekBar) findViewById(R.id.mySeekBar1);
		tastenfeldPlace = (FrameLayout) findViewById(R.id.Tastenfelder);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user that reach a different index switch screens; programmatic
				// setProgress2 calls made by showTastenfeld are ignored here.
				if (fromUser && sb.getProgress2() != aktuellesTastenfeld) showTastenfeld(sb.getProgress2());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release the bar snaps back to the screen actually shown.
				sb.setProgress2(aktuellesTastenfeld);
			}
		});

		irdaServiceThreat = new IrdaServiceThreat(this);
		irdaServiceThreat.handler = new FeedbackHandler(this);
		irdaServiceThreat.start();
		// Read once at start, before any remote opens, so that openRemote can give a new remote
		// this device.
		globalIrSenderDevice = readGlobalIrSender();

		Intent intent = getIntent();
		// The widget path: opening and saving the widget remote renders its pictures through
		// saveRemote's WIDGET_FILE check, then the activity ends with RESULT_OK.
		if (LOAD_WIDGET_PICS.equals(intent.getAction())) {
			openRemote(WIDGET_FILE);
			saveRemote();	// makes the pictures
			setResult(RESULT_OK);
			finish();
			return;
		}
		// A VIEW intent whose file loads opens that file; otherwise, or when it is refused, the
		// last opened remote from the preferences opens, or the default name the first time.
		if (!(Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
				&& loadRemote(new File(intent.getData().getPath()))))
			openRemote(getSharedPreferences(PREFS, 0).getString("lastFile", getString(R.string.default_filename)));
		myApp.setMode(myApplication.MODE_NORMAL);
	}

	@Override
	protected void onPause() {
		// Unchanged remotes are not rewritten, so pausing is cheap when nothing was edited.
		if (myApp.file_changed) saveRemote();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The flag is set before notify so the woken thread sees it; notify must be called while
		// holding the thread object's monitor, hence the synchronized block.
		irdaServiceThreat.comeToEnd = true;
		synchronized (irdaServiceThreat) {
			irdaServiceThreat.notify();		// ends a thread that waits for a command
		}
		// A newer instance may already have registered itself; only clear the reference when it
		// still points here.
		if (myApp.mainActivity == this) myApp.mainActivity = null;
		super.onDestroy();
	}

	// ********************************************************************************************
	// remote files

	static File rcoidDir() {
		// Remote files and the widget's .Widget folder live in this directory on external storage.
		return new File(Environment.getExternalStorageDirectory().getPath() + "/RCoid/");
	}

	static File remoteFile(String name) {
		return new File(rcoidDir(), name + ".rcf");
	}

	/**
	 * Version of the installed app; 0 when the package cannot be found, so files older than format
	 * 141 that carry a positive version are then refused as too new.
	 */
	private int versionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Opens the remote of that name, after saving the current one if it changed; a name without a
	 * file starts a new remote. A refused file keeps the remote shown, or starts a new one when
	 * none is shown yet.
	 */
	void openRemote(String name) {
		// Saving first keeps edits to the current remote, because loading or creating replaces the
		// screen and device lists.
		if (myApp.file_changed && filename != null) saveRemote();
		// Three cases: no file gives a new remote; a refused file with no remote shown yet
		// (filename null) gives a new one; a refused file with a remote shown leaves it in place.
		if (!remoteFile(name).exists() || (!loadRemote(remoteFile(name)) && filename == null)) newRemote(name);
	}

	/**
	 * A new remote with one empty screen. The global IR sender, if one is kept, is its device
	 * sending all IR.
	 */
	void newRemote(String name) {
		// Starts a device list of its own; the copy of the global sender is added with sendAllIR
		// set.
		networkDevices = new ArrayList<NetworkDevice>();
		if (globalIrSenderDevice != null) {
			NetworkDevice sender = copyOf(globalIrSenderDevice);
			sender.sendAllIR = true;
			networkDevices.add(sender);
		}
		tastenfelder = new ArrayList<RasterLayout>();
		// A remote always has at least one screen, since showRemote shows index 0.
		tastenfelder.add(newTastenfeld());
		showRemote(name);
	}

	/**
	 * Loads a remote file; a file that is no remote or that a newer app wrote is refused with a
	 * message, and the remote shown before stays.
	 */
	boolean loadRemote(File file) {
		// Strips the .rcf extension for the title, for example "Living.rcf" becomes "Living";
		// other names stay whole.
		String name = file.getName().endsWith(".rcf") ? file.getName().substring(0, file.getName().length() - 4) : file.getName();
		try (InputStream in = new FileInputStream(file)) {
			// readRemote assigns the new lists only at its end, so any exception below leaves the
			// previous remote in memory.
			readRemote(in);
		} catch (FileToNewException e) {
			Toast.makeText(this, getString(R.string.file_to_new, name), Toast.LENGTH_LONG).show();
			return false;
		} catch (FileDemagedException | IOException | ClassNotFoundException | ClassCastException e) {
			Toast.makeText(this, getString(R.string.file_demaged, name), Toast.LENGTH_LONG).show();
			return false;
		}
		// Reached only after a full read, so filename and lastFile change only for accepted files.
		showRemote(name);
		return true;
	}

	private void showRemote(String name) {
		// Clearing file_changed here marks the just loaded or created remote as saved; callers
		// that want it written set the flag again afterwards.
		filename = name;
		myApp.file_changed = false;
		getSharedPreferences(PREFS, 0).edit().putString("lastFile", name).apply();
		setTitle(name);
		// Selection indices belong to the old screens, so they are dropped.
		selectedElements.clear();
		// The seek bar ranges over screen indices, for example 0 to 2 for three screens.
		sb.setMax2(tastenfelder.size() - 1);
		showTastenfeld(0);
	}

	/**
	 * Reads a remote file as RCoidProWidgetProvider.loadButtonsFromInputStream does. The remote is
	 * taken only once the whole file is read.
	 */
	private void readRemote(InputStream inputStream) throws IOException, ClassNotFoundException, FileDemagedException, FileToNewException {
		// Deserialisation only resolves classes that isRemoteFileClass accepts; any other class
		// name raises InvalidClassException, which loadRemote reports as a damaged file.
		ObjectInputStream in = new ObjectInputStream(inputStream) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!RCoidProWidgetProvider.isRemoteFileClass(desc.getName())) throw new InvalidClassException(desc.getName(), "Unexpected class in remote file");
				return super.resolveClass(desc);
			}
		};
		// The header string must match exactly or the file is not a remote.
		if (!"RCoid Remote File".equals(in.readObject())) throw new FileDemagedException();
		int fileVersion = in.readInt();
		int slowVersion = 0;
		// From format 141 on, a second integer gives the file format version checked against
		// SLOW_VERSION_CODE; older files are judged by their app version code instead.
		if (fileVersion >= 141) {
			slowVersion = in.readInt();
			if (slowVersion > SLOW_VERSION_CODE) throw new FileToNewException();
		} else if (fileVersion > versionCode()) throw new FileToNewException();
		// The current settings serve as defaults: files before format 111 have no settings block,
		// and setFileSettings then writes the current values back unchanged.
		int[] settings = fileSettings();
		if (fileVersion >= 111)
			for (int i = 0; i < settings.length; i++) settings[i] = in.readInt();
		ArrayList<NetworkDevice> devices = new ArrayList<NetworkDevice>();
		// Device records exist only from file format 2 on; older files load with no network
		// devices.
		if (slowVersion >= 2) {
			int n = in.readInt();
			for (int i = 0; i < n; i++) devices.add(readNetworkDevice(in, slowVersion));
		}
		int nOfScreens = in.readInt();
		ArrayList<RasterLayout> screens = new ArrayList<RasterLayout>();
		float rd = myApp.ResolutionDivisor;
		// The file stores the screen count minus one, so the loop runs inclusively: a stored 2
		// reads three screens, indices 0 to 2.
		for (int i = 0; i <= nOfScreens; i++) {
			RasterLayout tf = newTastenfeld();
			tf.bezeichnung = (String) in.readObject();
			tf.setBackgroundColor(in.readInt());
			tf.m_bRaster = in.readBoolean();
			float[] raster = new float[4];
			// File format 1 and later store the grid as floats in reference units, older files as
			// integers.
			for (int r = 0; r < 4; r++) raster[r] = slowVersion >= 1 ? in.readFloat() : in.readInt();
			// Reference units are turned back into this display's pixels: with a divisor of 0.667,
			// a stored 100 becomes a grid of 150 pixels.
			tf.setRasterX(Math.round(raster[0] / rd));
			tf.setRasterY(Math.round(raster[1] / rd));
			tf.setRasterXOffset(Math.round(raster[2] / rd));
			tf.setRasterYOffset(Math.round(raster[3] / rd));
			tf.m_bPercent = in.readBoolean();
			int nOfButtons = in.readInt();
			// Each key reads its own record, given both versions and the divisor for its sizes.
			for (int j = 0; j < nOfButtons; j++) tf.addView(new RcGrafik(this, in, fileVersion, slowVersion, rd));
			screens.add(tf);
		}
		// Only here, after the whole file is read, do settings, devices and screens change.
		setFileSettings(settings);
		networkDevices = devices;
		tastenfelder = screens;
	}

	/**
	 * The settings of myApplication that a remote file keeps in its header.
	 */
	private int[] fileSettings() {
		// Six values whose order is the file order; readRemote reads them and writeRemote writes
		// them in exactly this sequence.
		return new int[]{myApp.showWidgetEdge, myApp.DisplayOffsetX, myApp.DisplayOffsetY, myApp.swypeDistanceH, myApp.swypeDistanceV, myApp.move_Dist};
	}

	private void setFileSettings(int[] s) {
		myApp.showWidgetEdge = s[0];
		myApp.DisplayOffsetX = s[1];
		myApp.DisplayOffsetY = s[2];
		myApp.swypeDistanceH = s[3];
		myApp.swypeDistanceV = s[4];
		myApp.move_Dist = s[5];
	}

	/**
	 * One device record as NetworkDevice.writeToFile wrote it: its type id, then its fields.
	 */
	static NetworkDevice readNetworkDevice(ObjectInputStream in, int slowVersion) throws IOException, ClassNotFoundException, FileDemagedException {
		// The type id chooses the constructor, which reads the rest of that record; an unknown id
		// marks the file as damaged.
		switch (in.readInt()) {
			case NetworkDevice.NET_DEV_JBMLMPRO:
				return new JBMediaLightManagerPro(in, slowVersion);
			case NetworkDevice.NET_DEV_JBMLMAIR:
				return new JBMediaLightManagerAir(in, slowVersion);
			case NetworkDevice.NET_DEV_ESP8266:
				return new Esp8266(in, slowVersion);
			case NetworkDevice.NET_DEV_URL:
				return new NetworkDeviceUrl(in, slowVersion);
			default:
				throw new FileDemagedException();
		}
	}

	/**
	 * Builds a new device of the same type from nd; any type id other than the three listed
	 * becomes a NetworkDeviceUrl.
	 */
	static NetworkDevice copyOf(NetworkDevice nd) {
		switch (nd.getDeviceTypeId()) {
			case NetworkDevice.NET_DEV_JBMLMPRO:
				return new JBMediaLightManagerPro(nd);
			case NetworkDevice.NET_DEV_JBMLMAIR:
				return new JBMediaLightManagerAir(nd);
			case NetworkDevice.NET_DEV_ESP8266:
				return new Esp8266(nd);
			default:
				return new NetworkDeviceUrl(nd);
		}
	}

	/**
	 * Writes the remote, and for the widget's remote its pictures.
	 */
	void saveRemote() {
		File file = remoteFile(filename);
		// Creates the RCoid directory on the first save.
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			writeRemote(out);
		} catch (IOException e) {
			Log.e("RCoid", "saveRemote", e);
			Toast.makeText(this, getString(R.string.file_not_saved, filename), Toast.LENGTH_LONG).show();
			return;
		}
		myApp.file_changed = false;
		// Widget pictures are rendered only after the file was written.
		if (WIDGET_FILE.equals(filename)) makeWidgetPictures();
	}

	/**
	 * Must mirror readRemote field by field: header, app version, file format version, the six
	 * settings, the devices, then the screen count minus one followed by each screen.
	 */
	private void writeRemote(ObjectOutputStream out) throws IOException {
		float rd = myApp.ResolutionDivisor;
		out.writeObject("RCoid Remote File");
		out.writeInt(versionCode());
		out.writeInt(SLOW_VERSION_CODE);
		for (int setting : fileSettings()) out.writeInt(setting);
		out.writeInt(networkDevices.size());
		for (NetworkDevice nd : networkDevices) nd.writeToFile(out);
		out.writeInt(tastenfelder.size() - 1);
		for (RasterLayout tf : tastenfelder) {
			out.writeObject(tf.bezeichnung);
			out.writeInt(tf.getBackgroundcolor());
			out.writeBoolean(tf.m_bRaster);
			// Pixel sizes are stored in reference units, for example a 150 pixel grid with a
			// divisor of 0.667 is written as 100.
			out.writeFloat(tf.getRasterX() * rd);
			out.writeFloat(tf.getRasterY() * rd);
			out.writeFloat(tf.getRasterXOffset() * rd);
			out.writeFloat(tf.getRasterYOffset() * rd);
			out.writeBoolean(tf.m_bPercent);
			out.writeInt(tf.getChildCount());
			// Every child of a screen is an RcGrafik; each key writes its own record.
			for (int j = 0; j < tf.getChildCount(); j++) ((RcGrafik) tf.getChildAt(j)).writeToFile(out, rd);
		}
	}

	/**
	 * Draws each screen of the open widget remote into .Widget/Widget<i>.png, stores what the
	 * widget needs to place its keys and asks it to update.
	 */
	void makeWidgetPictures() {
		File dir = new File(rcoidDir(), ".Widget");
		dir.mkdirs();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Falls back to the display size when the screen area has not been laid out, as on the
		// LOAD_WIDGET_PICS path inside onCreate.
		int width = tastenfeldPlace.getWidth() > 0 ? tastenfeldPlace.getWidth() : dm.widthPixels;
		int height = tastenfeldPlace.getHeight() > 0 ? tastenfeldPlace.getHeight() : dm.heightPixels;
		// One picture per screen index; afterwards the deleting loop starts at the screen count
		// and stops at the first missing file, so with 2 screens left and 4 pictures before,
		// Widget2.png and Widget3.png go.
		for (int i = 0; i < tastenfelder.size(); i++) {
			RasterLayout tf = tastenfelder.get(i);
			// Only the shown screen is attached to a window, so each screen is measured and laid
			// out here to give its keys positions and sizes.
			tf.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			tf.layout(0, 0, width, height);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// the keys without the editor's marks
			tf.getBackground().draw(canvas);
			// Each key is drawn at its own position and turned around its centre by its rotation,
			// matching how it appears on screen.
			for (int j = 0; j < tf.getChildCount(); j++) {
				View key = tf.getChildAt(j);
				canvas.save();
				canvas.translate(key.getLeft(), key.getTop());
				canvas.rotate(key.getRotation(), key.getWidth() / 2f, key.getHeight() / 2f);
				key.draw(canvas);
				canvas.restore();
			}
			try (FileOutputStream out = new FileOutputStream(new File(dir, "Widget" + i + ".png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				Log.e("RCoid", "makeWidgetPictures", e);
			}
			// Frees the pixel memory at once, since one full-size bitmap is made per screen.
			bitmap.recycle();
		}
		// pictures of screens that are gone
		for (int i = tastenfelder.size(); new File(dir, "Widget" + i + ".png").delete(); i++) ;
		// commit writes synchronously, so these values are stored before the update broadcast goes
		// out.
		getSharedPreferences(PREFS, 0).edit()
				.putFloat("ResolutionDivisor", myApp.ResolutionDivisor)
				.putInt("orientation", myApp.orientation)
				.putInt("landscape_height_pixels", myApp.landscape_height_pixels)
				.commit();
		Intent update = new Intent(this, RCoidProWidgetProvider.class);
		update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Targets every placed instance of RCoidProWidgetProvider.
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, RCoidProWidgetProvider.class)));
		sendBroadcast(update);
	}

	// ********************************************************************************************
	// screens

	RasterLayout newTastenfeld() {
		RasterLayout tf = new RasterLayout(this);
		tf.setBackground(new GradientDrawable());
		tf.setDefaultValues();
		// A touch on the empty area of a screen can drag the selection; outside
		// MODE_MOVE_SELECTION moveSelection returns false and the touch is not consumed.
		tf.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return moveSelection(event);
			}
		});
		return tf;
	}

	void showTastenfeld(int index) {
		// Only one screen is attached at a time; the others are kept in tastenfelder.
		tastenfeldPlace.removeAllViews();
		aktuellesTastenfeld = index;
		tastenfeldPlace.addView(tastenfelder.get(index), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		sb.setProgress2(index);
		sb.invalidate();
	}

	public RasterLayout getCurrentTastenfeld() {
		return tastenfelder.get(aktuellesTastenfeld);
	}

	public int getAktuellesTastenfeld() {
		return aktuellesTastenfeld;
	}

	public void redrawAllViews() {
		RasterLayout tf = getCurrentTastenfeld();
		for (int i = 0; i < tf.getChildCount(); i++) tf.getChildAt(i).invalidate();
		tf.invalidate();
		sb.invalidate();
	}

	/**
	 * Searches every screen in order and returns the first key with that id, or null, so macros
	 * can call keys on other screens.
	 */
	RcGrafik findKey(int buttonID) {
		for (RasterLayout tf : tastenfelder)
			for (int i = 0; i < tf.getChildCount(); i++)
				if (((RcGrafik) tf.getChildAt(i)).buttonID == buttonID) return (RcGrafik) tf.getChildAt(i);
		return null;
	}

	/**
	 * One more than the highest id across all screens; a remote without keys gives 1.
	 */
	private int nextFreeId() {
		int id = 0;
		for (RasterLayout tf : tastenfelder)
			for (int i = 0; i < tf.getChildCount(); i++) id = Math.max(id, ((RcGrafik) tf.getChildAt(i)).buttonID);
		return id + 1;
	}

	// ********************************************************************************************
	// keys

	/**
	 * A touch on a key does what the mode says.
	 */
	boolean onKeyTouch(RcGrafik key, MotionEvent event) {
		// Normal and move modes act on every touch phase; all other modes act only on ACTION_UP.
		int action = event.getActionMasked();
		RasterLayout tf = getCurrentTastenfeld();
		switch (myApp.getMode()) {
			case myApplication.MODE_NORMAL:
				if (action == MotionEvent.ACTION_DOWN) pressKey(key);
				else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) releaseKey();
				return true;
			case myApplication.MODE_MOVE_SELECTION:
				return moveSelection(event);
		}
		if (action != MotionEvent.ACTION_UP) return true;
		switch (myApp.getMode()) {
			case myApplication.MODE_EDIT:
				showEditKeyDialog(key);
				return true;
			case myApplication.MODE_DEL:
				// The key is removed right after the animation starts.
				key.startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.del_object));
				tf.removeView(key);
				break;
			case myApplication.MODE_BRING_TO_FRONT:
				key.bringToFront();
				break;
			case myApplication.MODE_BRING_IN_BACK:
				// Re-adding at index 0 makes it the first child, drawn beneath all others.
				tf.removeView(key);
				tf.addView(key, 0);
				break;
			case myApplication.MODE_RECORD_MAKRO:
				rcGrafikRecordingMakro.MakroList.add(key.buttonID);
				break;
			case myApplication.MODE_SELECT_ELEMENTS:
				// Tapping a selected key again removes it from the selection and restores full
				// opacity.
				int index = tf.indexOfChild(key);
				if (selectedElements.remove(index) != null) key.setAlpha(1);
				else {
					selectedElements.put(index, key);
					key.setAlpha(0.5f);
				}
				tf.invalidate();
				return true;
			default:
				return true;
		}
		// Reached from delete, bring to front, send to back and macro recording; editing and
		// selection return earlier without setting file_changed here.
		myApp.file_changed = true;
		tf.invalidate();
		return true;
	}

	private String irCommand(RcGrafik key, String code) {
		// Tells the sending thread which IR sender to use, for example "irHw=-1;" followed by the
		// code for the built-in emitter.
		return "irHw=" + key.irNetworkDeviceID + ";" + code;
	}

	/**
	 * A key pressed in normal mode; a key held with toggle mode 2 or 3 sends until released.
	 */
	void pressKey(RcGrafik key) {
		// Keys with folgetaste false send nothing.
		if (!key.folgetaste) return;
		if (key.makro_mode == RcGrafik.MODE_IR && !key.code1.isEmpty()
				&& (key.toggleMode == RcGrafik.REPEAT_WHILE_HELD || key.toggleMode == RcGrafik.TOGGLE_WHILE_HELD)) {
			// The toggle command is set before the send command, so it is in place when repeated
			// sending begins.
			if (key.toggleMode == RcGrafik.TOGGLE_WHILE_HELD && !key.code2.isEmpty())
				irdaServiceThreat.setPermaToggleCommand(irCommand(key, key.code2));
			// The command repeats until releaseKey clears both commands on lift or cancel.
			irdaServiceThreat.setPermaSendCommand(irCommand(key, key.code1));
		} else sendKey(key);
	}

	/**
	 * Null clears each perma command and ends repeated sending.
	 */
	void releaseKey() {
		irdaServiceThreat.setPermaSendCommand(null);
		irdaServiceThreat.setPermaToggleCommand(null);
	}

	/**
	 * Sends what the key holds once, as a press does and as a macro does for each of its keys.
	 */
	void sendKey(RcGrafik key) {
		NetworkDevice nd;
		switch (key.makro_mode) {
			case RcGrafik.MODE_IR:
				String code = key.code1;
				// TOGGLE_ON_CLICK alternates: the first press sends code1 and sets toggleState,
				// the next sends code2 and clears it; with an empty code2 every press sends code1.
				if (key.toggleMode == RcGrafik.TOGGLE_ON_CLICK && key.toggleState && !key.code2.isEmpty()) {
					code = key.code2;
					key.toggleState = false;
				} else key.toggleState = true;
				// An empty code leaves nothing to queue.
				if (!code.isEmpty()) irdaServiceThreat.addOneShotCommand(irCommand(key, code));
				break;
			case RcGrafik.MODE_MAKRO:
				for (int id : key.MakroList) {
					// The id -1 in a macro stands for a pause.
					if (id == -1) {
						irdaServiceThreat.addOneShotCommand("Pause0,5s");
						continue;
					}
					// Ids of deleted keys give null and are skipped.
					RcGrafik makroKey = findKey(id);
					// a macro does not run other macros, and loading a file ends it
					if (makroKey != null && makroKey.folgetaste && makroKey.makro_mode != RcGrafik.MODE_MAKRO) {
						sendKey(makroKey);
						// After a key that opens a file the macro stops, since its remaining ids
						// would be looked up in the newly loaded remote.
						if (makroKey.makro_mode == RcGrafik.MODE_LOAD_FILE) break;
					}
				}
				break;
			case RcGrafik.MODE_LOAD_FILE:
				openRemote(key.fileToLoad);
				break;
			case RcGrafik.MODE_NETWORK:
				// A key whose device is not in this remote sends nothing.
				nd = getNetworkDevice(key.networkDeviceID);
				if (nd != null) nd.sendHttpRequest(irdaServiceThreat, key.requestParam);
				break;
			case RcGrafik.MODE_RF:
				nd = getNetworkDevice(key.rfNetworkDeviceID);
				if (nd != null && key.radioSignal != null) nd.sendHttpRequest(irdaServiceThreat, key.radioSignal.getParam());
				break;
			case RcGrafik.MODE_TASKER:
				irdaServiceThreat.addOneShotCommand("taskerTask" + key.taskerTask);
				break;
		}
	}

	void newKey() {
		RasterLayout tf = getCurrentTastenfeld();
		RcGrafik key = new RcGrafik(this);
		key.buttonID = nextFreeId();
		key.setText(R.string.key);
		// A new key takes the first grid cell: the grid offset as position and the grid step as
		// size.
		key.setPos(tf.getRasterXOffset(), tf.getRasterYOffset());
		key.setSize(tf.getRasterX(), tf.getRasterY());
		tf.addView(key);
		myApp.file_changed = true;
		showEditKeyDialog(key);
	}

	/**
	 * Returns null for a valid code, or for an empty one when the field is optional; otherwise the
	 * check result indexes the code_check message array.
	 */
	private String codeCheckMessage(CharSequence code, boolean optional) {
		int result = IrdaServiceThreat.irdaCodeCheck(code.toString());
		if (result == IrdaServiceThreat.CODEFINE || (optional && result == IrdaServiceThreat.CODEISEMPTY)) return null;
		return getResources().getStringArray(R.array.code_check)[result];
	}

	private void watchCode(final EditText code, final boolean optional) {
		code.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A null message clears the field's error, which is what the OK button tests.
				code.setError(codeCheckMessage(s, optional));
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * The picked colour is recorded in myApp's palette and as the last chosen colour, which opens
	 * the picker next time.
	 */
	private void colourButton(final MyColorButton button, int colour, final boolean alpha) {
		button.setColor(colour);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ColorPickerDialog2(MainActivity.this, new ColorPickerDialog2.OnColorChangedListener() {
					@Override
					public void colorChanged(int color) {
						button.setColor(color);
						myApp.registerColor(color);
						myApp.lastChoosenColor = color;
					}
				}, button.getColor(), myApp.lastChoosenColor, alpha, myApp.ColorArray).show();
			}
		});
	}

	/**
	 * The edit dialog of a key; OK or "record macro" takes what it shows.
	 */
	void showEditKeyDialog(final RcGrafik key) {
		final Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.dlg_edit_key);
		dlg.setTitle(R.string.key);
		final EditText text = (EditText) dlg.findViewById(R.id.edit_text);
		final Spinner kind = (Spinner) dlg.findViewById(R.id.spinner_kind);
		final EditText code1 = (EditText) dlg.findViewById(R.id.edit_code1);
		final EditText code2 = (EditText) dlg.findViewById(R.id.edit_code2);
		final Spinner toggle = (Spinner) dlg.findViewById(R.id.spinner_toggle);
		final Spinner irDevice = (Spinner) dlg.findViewById(R.id.spinner_ir_device);
		final Spinner netDevice = (Spinner) dlg.findViewById(R.id.spinner_net_device);
		final EditText param = (EditText) dlg.findViewById(R.id.edit_param);
		final TextView line1 = (TextView) dlg.findViewById(R.id.text_line1);
		final TextView line2 = (TextView) dlg.findViewById(R.id.text_line2);
		final TextView line3 = (TextView) dlg.findViewById(R.id.text_line3);
		final EditText file = (EditText) dlg.findViewById(R.id.edit_file);
		final EditText tasker = (EditText) dlg.findViewById(R.id.edit_tasker);
		final MyColorButton background = (MyColorButton) dlg.findViewById(R.id.button_background_colour);
		final MyColorButton textColour = (MyColorButton) dlg.findViewById(R.id.button_text_colour);
		// Indexed by makro_mode, so spinner position p shows groups[p - 1]; the null entry is a
		// mode with no extra fields, and position 0 hides all of them.
		final View[] groups = {dlg.findViewById(R.id.group_ir), dlg.findViewById(R.id.button_record), dlg.findViewById(R.id.edit_file),
				dlg.findViewById(R.id.group_network), null, dlg.findViewById(R.id.edit_tasker)};

		// IR senders: the phone's emitter, the device sending all IR, then each IR network device
		final ArrayList<Long> irIds = new ArrayList<Long>(Arrays.asList(-1L, 0L));
		// Names in the same order as irIds, so a spinner position picks the id at that index: -1
		// for the built-in emitter, 0 for the device sending all IR.
		ArrayList<String> irNames = new ArrayList<String>(Arrays.asList(getString(R.string.built_in_emitter), getString(R.string.sending_all_ir)));
		ArrayList<String> netNames = new ArrayList<String>();
		for (NetworkDevice nd : networkDevices) {
			netNames.add(nd.name);
			if (nd.isAbleToSendIr()) {
				irIds.add(nd.id);
				irNames.add(nd.name);
			}
		}
		irDevice.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, irNames));
		// An id that is no longer listed gives -1, which falls back to the first entry.
		irDevice.setSelection(Math.max(0, irIds.indexOf(key.irNetworkDeviceID)));
		netDevice.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, netNames));
		// A missing device gives indexOf(null) = -1, so the first device is preselected.
		netDevice.setSelection(Math.max(0, networkDevices.indexOf(getNetworkDevice(key.networkDeviceID))));

		text.setText(key.getText());
		// Position 0 is a key that does nothing; makro_mode m appears at position m + 1.
		kind.setSelection(key.folgetaste ? key.makro_mode + 1 : 0);
		// Listeners are attached before setText, so the key's present codes are checked and marked
		// as soon as the dialog opens.
		watchCode(code1, false);
		watchCode(code2, true);
		code1.setText(key.code1);
		code2.setText(key.code2);
		// The modulo maps SEND_CODE1 to position 0, the reverse of how take stores position 0.
		toggle.setSelection(key.toggleMode % RcGrafik.SEND_CODE1);
		param.setText(key.requestParam);
		line1.setText(key.line1);
		line2.setText(key.line2);
		line3.setText(key.line3);
		file.setText(key.fileToLoad);
		tasker.setText(key.taskerTask);
		colourButton(background, key.backgroundColor, true);
		colourButton(textColour, key.textColor, false);

		kind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Hides every group except the one for the chosen kind.
				for (int mode = 0; mode < groups.length; mode++)
					if (groups[mode] != null) groups[mode].setVisibility(mode == position - 1 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		dlg.findViewById(R.id.button_choose_action).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only with a valid device selected does the device fill in the parameter and the
				// three text lines.
				if (netDevice.getSelectedItemPosition() >= 0 && netDevice.getSelectedItemPosition() < networkDevices.size())
					networkDevices.get(netDevice.getSelectedItemPosition()).generateParam(MainActivity.this, param, line1, line2, line3);
			}
		});

		// Copies every field into the key, shared by OK and by record macro.
		final Runnable take = new Runnable() {
			@Override
			public void run() {
				key.setText(text.getText().toString());
				// With position 0 the key does nothing and makro_mode keeps its earlier value.
				key.folgetaste = kind.getSelectedItemPosition() > 0;
				if (key.folgetaste) key.makro_mode = kind.getSelectedItemPosition() - 1;
				// the codes as irdaCodeCheck reads them, without the prefix that SendIRCode does not remove
				key.code1 = code1.getText().toString().trim().replaceFirst("^sendir,1:1,1,", "");
				// The optional second code is cleaned the same way.
				key.code2 = code2.getText().toString().trim().replaceFirst("^sendir,1:1,1,", "");
				// Position 0 stands for SEND_CODE1; other positions are stored as the toggle mode
				// number.
				key.toggleMode = toggle.getSelectedItemPosition() == 0 ? RcGrafik.SEND_CODE1 : toggle.getSelectedItemPosition();
				key.irNetworkDeviceID = irIds.get(irDevice.getSelectedItemPosition());
				// The network device id changes only for a network key with a valid choice;
				// otherwise the key keeps its old device.
				if (key.makro_mode == RcGrafik.MODE_NETWORK && netDevice.getSelectedItemPosition() >= 0 && netDevice.getSelectedItemPosition() < networkDevices.size())
					key.networkDeviceID = networkDevices.get(netDevice.getSelectedItemPosition()).id;
				key.requestParam = param.getText().toString();
				key.line1 = line1.getText().toString();
				key.line2 = line2.getText().toString();
				key.line3 = line3.getText().toString();
				key.fileToLoad = file.getText().toString();
				key.taskerTask = tasker.getText().toString();
				key.backgroundColor = background.getColor();
				key.textColor = textColour.getColor();
				key.applyLook();
				myApp.file_changed = true;
				dlg.dismiss();
			}
		};
		dlg.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// an IR key takes no code that a field marks as failing its check
				if (kind.getSelectedItemPosition() == RcGrafik.MODE_IR + 1 && (code1.getError() != null || code2.getError() != null)) return;
				// Other kinds ignore code errors, since their codes are not sent.
				take.run();
			}
		});
		dlg.findViewById(R.id.button_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the dialog first, so the key is a macro key before recording starts.
				take.run();
				// Recording starts with an empty list; each key tapped in MODE_RECORD_MAKRO
				// appends its id.
				key.MakroList.clear();
				rcGrafikRecordingMakro = key;
				myApp.setMode(myApplication.MODE_RECORD_MAKRO);
			}
		});
		dlg.show();
	}

	// ********************************************************************************************
	// modes

	public void leaveMakroRecordMode() {
		rcGrafikRecordingMakro = null;
		myApp.setMode(myApplication.MODE_EDIT);
	}

	public void leaveSelectElementsMode() {
		// Restores full opacity on every selected key before the selection is dropped.
		for (RcGrafik rcGrafik : selectedElements.values()) {
			rcGrafik.clearAnimation();
			rcGrafik.setAlpha(1);
		}
		selectedElements.clear();
		myApp.setMode(myApplication.MODE_EDIT);
	}

	public Point getSelectionPos() {
		return myApplication.getBoundingPos(selectedElements.values());
	}

	public Point getSelectionSize() {
		return myApplication.getBoundingSize(selectedElements.values());
	}

	/**
	 * In MODE_MOVE_SELECTION a drag on the screen or on a key moves the selected keys.
	 */
	boolean moveSelection(MotionEvent event) {
		if (myApp.getMode() != myApplication.MODE_MOVE_SELECTION) return false;
		// Raw coordinates are screen based, so moving keys under the finger does not shift the
		// reference point.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			moveStart = new PointF(event.getRawX(), event.getRawY());
			moveStartSelectionPos = getSelectionPos();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && moveStart != null) {
			// New position = start position + finger offset; starting at (100,200) with the
			// selection at (40,60), a finger at (130,190) puts the selection at (70,50), and a key
			// at (10,0) within it at (80,50).
			int x = moveStartSelectionPos.x + Math.round(event.getRawX() - moveStart.x);
			int y = moveStartSelectionPos.y + Math.round(event.getRawY() - moveStart.y);
			for (RcGrafik rcGrafik : selectedElements.values())
				rcGrafik.setPos(x + rcGrafik.posInSelection.x, y + rcGrafik.posInSelection.y);
			myApp.file_changed = true;
			getCurrentTastenfeld().invalidate();
		}
		// Every touch is consumed in move mode, including the ones on keys.
		return true;
	}

	/**
	 * Puts copies of the clipboard on the current screen, kept inside it, with ids not yet used in
	 * the remote, and adds the devices they use that the remote lacks.
	 */
	void paste() {
		for (NetworkDevice nd : myApp.multiClipboardNetworkDevices.values()) {
			// A device whose id the remote already has is not added again.
			if (getNetworkDevice(nd.id) != null) continue;
			NetworkDevice copy = copyOf(nd);
			// A pasted device keeps sendAllIR only when no device of this remote already sends all
			// IR.
			copy.sendAllIR = nd.sendAllIR && getNetworkDeviceSendingAllId() == 0;
			networkDevices.add(copy);
		}
		RasterLayout tf = getCurrentTastenfeld();
		Point pos = myApp.getClipboardPos();
		Point size = myApp.getClipboardSize();
		// Keeps the pasted group on the screen: width 720, group width 300 and x 500 give min(500,
		// 420) = 420; a group wider than the screen is placed at 0.
		pos.x = Math.max(0, Math.min(pos.x, tf.getWidth() - size.x));
		pos.y = Math.max(0, Math.min(pos.y, tf.getHeight() - size.y));
		int id = nextFreeId();
		HashMap<Integer, Integer> newIds = new HashMap<Integer, Integer>();
		ArrayList<RcGrafik> pasted = new ArrayList<RcGrafik>();
		for (RcGrafik clip : myApp.multiClipboard.values()) {
			RcGrafik key = new RcGrafik(this, clip);
			// Maps each clipboard id to its new id, so macro lists can be rewritten.
			newIds.put(clip.buttonID, id);
			key.buttonID = id++;
			key.setPos(pos.x + clip.posInSelection.x, pos.y + clip.posInSelection.y);
			tf.addView(key);
			pasted.add(key);
		}
		// macros among the pasted keys call the pasted keys
		for (RcGrafik key : pasted)
			for (int i = 0; i < key.MakroList.size(); i++)
				if (newIds.containsKey(key.MakroList.get(i))) key.MakroList.set(i, newIds.get(key.MakroList.get(i)));
		// Macro ids that point outside the clipboard keep their old values.
		myApp.file_changed = true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every opening, so it follows the current mode; modes other than
		// normal and edit get no entries.
		menu.clear();
		int mode = myApp.getMode();
		if (mode == myApplication.MODE_NORMAL) menu.add(0, myApplication.MODE_EDIT, 0, R.string.edit_mode);
		if (mode == myApplication.MODE_EDIT) {
			menu.add(0, myApplication.MODE_NORMAL, 0, R.string.normal_mode);
			menu.add(0, MENU_NEW_KEY, 0, R.string.new_key);
			menu.add(0, MENU_NEW_SCREEN, 0, R.string.new_screen);
			menu.add(0, myApplication.MODE_DEL, 0, R.string.delete);
			menu.add(0, myApplication.MODE_BRING_TO_FRONT, 0, R.string.bring_to_front);
			menu.add(0, myApplication.MODE_BRING_IN_BACK, 0, R.string.bring_in_back);
			menu.add(0, myApplication.MODE_SELECT_ELEMENTS, 0, R.string.multiselection);
			// Paste is offered only when the clipboard holds keys.
			if (!myApp.multiClipboard.isEmpty()) menu.add(0, MENU_PASTE, 0, R.string.paste);
		}
		if (mode == myApplication.MODE_NORMAL || mode == myApplication.MODE_EDIT) {
			menu.add(0, MENU_OPEN, 0, R.string.open);
			menu.add(0, MENU_NETWORK_DEVICES, 0, R.string.network_devices);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_OPEN:
				showOpenDialog();
				break;
			case MENU_NETWORK_DEVICES:
				showNetworkDevicesDialog();
				break;
			case MENU_NEW_SCREEN:
				tastenfelder.add(newTastenfeld());
				// The bar's maximum grows first, so it can reach the new screen's index.
				sb.setMax2(tastenfelder.size() - 1);
				showTastenfeld(tastenfelder.size() - 1);
				myApp.file_changed = true;
				break;
			case MENU_NEW_KEY:
				newKey();
				break;
			case MENU_PASTE:
				paste();
				break;
			default:
				// Ids below 100 are mode values and are passed to setMode as they are.
				myApp.setMode(item.getItemId());
		}
		return true;
	}

	/**
	 * Lists the remotes in the app's folder; a name typed that has no file yet starts a new one.
	 */
	void showOpenDialog() {
		final Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.dlg_open_file);
		dlg.setTitle(R.string.open);
		final ArrayList<String> names = new ArrayList<String>();
		// list returns null when the directory does not exist, which leaves the list empty.
		String[] files = rcoidDir().list();
		if (files != null)
			for (String name : files) if (name.endsWith(".rcf")) names.add(name.substring(0, name.length() - 4));
		java.util.Collections.sort(names);
		ListView list = (ListView) dlg.findViewById(R.id.listView1);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dlg.dismiss();
				openRemote(names.get(position));
			}
		});
		final EditText name = (EditText) dlg.findViewById(R.id.edit_filename);
		dlg.findViewById(R.id.button_open).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String typed = name.getText().toString().trim();
				if (typed.isEmpty()) return;
				dlg.dismiss();
				// Checked before openRemote, which creates a remote in memory but no file.
				boolean isNew = !remoteFile(typed).exists();
				openRemote(typed);
				// showRemote cleared file_changed; setting it again makes the next pause write the
				// new file.
				if (isNew) myApp.file_changed = true;
			}
		});
		dlg.show();
	}

	// ********************************************************************************************
	// network devices

	void showNetworkDevicesDialog() {
		final Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.dlg_network_devices);
		dlg.setTitle(R.string.network_devices);
		final ListView list = (ListView) dlg.findViewById(R.id.listView1);
		fillNetworkDeviceList(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are built in networkDevices order, so the row position is the device's
				// index.
				networkDevices.get(position).showEditDeviceDialog(MainActivity.this, list);
			}
		});
		View.OnClickListener add = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NetworkDevice nd;
				// The button pressed picks the device type; any other button adds a URL device.
				if (v.getId() == R.id.button_add_pro) nd = new JBMediaLightManagerPro();
				else if (v.getId() == R.id.button_add_air) nd = new JBMediaLightManagerAir();
				else if (v.getId() == R.id.button_add_esp) nd = new Esp8266();
				else nd = new NetworkDeviceUrl();
				networkDevices.add(nd);
				myApp.file_changed = true;
				fillNetworkDeviceList(list);
				nd.showEditDeviceDialog(MainActivity.this, list);
			}
		};
		for (int id : new int[]{R.id.button_add_pro, R.id.button_add_air, R.id.button_add_esp, R.id.button_add_url})
			dlg.findViewById(id).setOnClickListener(add);
		dlg.show();
	}

	public void fillNetworkDeviceList(ListView list) {
		String[] types = getResources().getStringArray(R.array.network_device_types);
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (NetworkDevice nd : networkDevices) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("line1", nd.name);
			row.put("line2", nd.ip.getIP());
			// The type names array is indexed by the device type id minus one.
			row.put("line3", types[nd.getDeviceTypeId() - 1] + (nd.sendAllIR ? ", " + getString(R.string.sends_all_ir) : ""));
			row.put("icon", R.drawable.gfx_symbol_device_network);
			rows.add(row);
		}
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.list_item_icon_text, new String[]{"line1", "line2", "line3", "icon"},
				new int[]{R.id.line1, R.id.line2, R.id.line3, R.id.icon}));
	}

	public NetworkDevice getNetworkDevice(long id) {
		for (NetworkDevice nd : networkDevices)
			if (nd.id == id) return nd;
		return null;
	}

	/**
	 * Returns the first device marked as sending all IR, or 0 when there is none.
	 */
	public long getNetworkDeviceSendingAllId() {
		for (NetworkDevice nd : networkDevices)
			if (nd.sendAllIR) return nd.id;
		return 0;
	}

	public void resetSendAllIr() {
		for (NetworkDevice nd : networkDevices) nd.sendAllIR = false;
	}

	private File globalIrSenderFile() {
		return new File(getFilesDir(), "GlobalIrSender");
	}

	/**
	 * Keeps globalIrSenderDevice across starts; a new remote starts with it.
	 */
	public void saveGlobalIrSender() {
		// Without a global sender the file is removed, so the next start reads null.
		if (globalIrSenderDevice == null) {
			globalIrSenderFile().delete();
			return;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(globalIrSenderFile()))) {
			globalIrSenderDevice.writeToFile(out);
		} catch (IOException e) {
			Log.e("RCoid", "saveGlobalIrSender", e);
		}
	}

	private NetworkDevice readGlobalIrSender() {
		if (!globalIrSenderFile().exists()) return null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(globalIrSenderFile()))) {
			// The record is read as the current file format version.
			return readNetworkDevice(in, SLOW_VERSION_CODE);
		} catch (IOException | ClassNotFoundException | FileDemagedException e) {
			Log.e("RCoid", "readGlobalIrSender", e);
			return null;
		}
	}

	public String getSSID() {
		return irdaServiceThreat.getSSID();
	}

	/**
	 * Android names the Wi-Fi only with the location permission: asks for it, and shows the name
	 * on the button once it is granted.
	 */
	public void getLocalePermission(Button buttonSetSSID) {
		locationPermissionButton = buttonSetSSID;
		// Asks only when the permission is not yet granted; the result arrives in
		// onRequestPermissionsResult.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Android passes an empty results array when the request is cancelled, hence the length
		// check.
		if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
				&& locationPermissionButton != null && getSSID() != null)
			locationPermissionButton.setText(getSSID());
	}

	public void showNoIrDialog() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.no_ir)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
