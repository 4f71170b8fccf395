/*
 * Robolectric tests, with native graphics, of saving and opening remote files and of the home
 * screen widget built from them. saveRemote builds a two-screen remote covering each key mode and
 * each network device type, then saves it. The first test saves the widget's remote, checks the
 * pictures, reopens the file through a VIEW intent and resaves it byte for byte, then clicks each
 * widget key and compares the intent it sends. The other tests check that damaged or too new files
 * are refused, and that a typed name starts a new remote that opens again at the next start.
 */
package de.meldalor.rcoidpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteFileTest {
	static final String IR1 = "40000,4,8,12,16", IR2 = "40000,8,8,8,12";
	/**
	 * Device IDs in the order of the device array in saveRemote, assigned as PRO + i.
	 */
	static final long PRO = 11, AIR = 12, ESP = 13, URL = 14;

	@Before
	public void mount() {
		// Storage is mounted before each test builds its activities.
		TestSupport.mountStorage();
	}

	/**
	 * Makes and saves in MainActivity a remote of two screens. A device of each type at
	 * 127.0.0.1:port, home Wi-Fi "Home", other route http://localhost:dnsPort; the Pro sends all IR.
	 * Screen 0: 1 IR by the phone and 2 IR by the Pro (both toggling), 3 macro (10, pause, 9, 7, 4),
	 * 4 load file, 5 network, 6 RF, 7 Tasker, 8 a label. Screen 1 "Second": 9 IR by the Air, 10 IR
	 * by the phone.
	 */
	static MainActivity saveRemote(String name, int port, int dnsPort) throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.newRemote(name);
		NetworkDevice[] nds = {new JBMediaLightManagerPro(), new JBMediaLightManagerAir(), new Esp8266(), new NetworkDeviceUrl()};
		for (int i = 0; i < nds.length; i++) {
			// IDs 11 to 14 for the Pro, the Air, the ESP and the URL device.
			nds[i].id = PRO + i;
			nds[i].ip.setIP("127.0.0.1");
			nds[i].ipPort = port;
			nds[i].ssid = "Home";
			nds[i].otherRoute = true;
			nds[i].dnsUrl = "http://localhost";
			nds[i].dnsPort = dnsPort;
			a.networkDevices.add(nds[i]);
		}
		// The Pro is the device that sends all IR.
		nds[0].sendAllIR = true;
		key(a, 1, RcGrafik.MODE_IR, -1, IR1, IR2).toggleMode = RcGrafik.TOGGLE_ON_CLICK;
		key(a, 2, RcGrafik.MODE_IR, 0, IR1, IR2).toggleMode = RcGrafik.TOGGLE_ON_CLICK;
		// A macro of keys 10 and 9 with a pause (-1) between them, then 7 and 4.
		key(a, 3, RcGrafik.MODE_MAKRO, 0, "", "").MakroList.addAll(Arrays.asList(10, -1, 9, 7, 4));
		key(a, 4, RcGrafik.MODE_LOAD_FILE, 0, "", "").fileToLoad = "Other";
		RcGrafik k = key(a, 5, RcGrafik.MODE_NETWORK, 0, "", "");
		k.networkDeviceID = URL;
		k.requestParam = "lamp?on";
		k.line1 = "on";
		k = key(a, 6, RcGrafik.MODE_RF, 0, "", "");
		k.rfNetworkDeviceID = ESP;
		// The RF signal is read from an object stream holding one string, so one is built with
		// "abc"; the widget later sends it as rf?code=abc.
		ByteArrayOutputStream signal = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(signal)) {
			out.writeObject("abc");
		}
		k.radioSignal = new RadioSignal(new ObjectInputStream(new ByteArrayInputStream(signal.toByteArray())));
		k.setRotation(30);
		key(a, 7, RcGrafik.MODE_TASKER, 0, "", "").taskerTask = "Task1";
		// Key 8 is the label; the widget shows only keys 1 to 7.
		key(a, 8, RcGrafik.MODE_IR, 0, "", "").folgetaste = false;
		// New screens are added from edit mode, and the new screen becomes the shown one, index 1.
		menu(a, R.string.edit_mode);
		menu(a, R.string.new_screen);
		assertEquals(1, a.sb.getProgress2());
		// Screen settings a save must keep: the name, colour, grid size, offsets and m_bPercent.
		RasterLayout second = a.getCurrentTastenfeld();
		second.bezeichnung = "Second";
		second.setBackgroundColor(0xFF112233);
		second.setRasterX(30);
		second.setRasterY(40);
		second.setRasterXOffset(5);
		second.setRasterYOffset(6);
		second.m_bPercent = true;
		// Keys 9 and 10 go on the second screen because it is now shown.
		key(a, 9, RcGrafik.MODE_IR, AIR, IR1, "");
		key(a, 10, RcGrafik.MODE_IR, -1, IR2, "");
		// Besides writing the file, the widget test expects this save to write a picture per
		// screen and to update the widget.
		a.saveRemote();
		return a;
	}

	/**
	 * Positions come from the ID: x = id % 3 * 100 + 10 and y = id / 3 % 3 * 90 + 10, so key 1 is
	 * at (110, 10), key 4 at (110, 100), and key 9 wraps back to (10, 10).
	 */
	private static RcGrafik key(MainActivity a, int id, int mode, long irDevice, String code1, String code2) {
		RcGrafik k = new RcGrafik(a);
		k.buttonID = id;
		k.setText("K" + id);
		k.makro_mode = mode;
		k.irNetworkDeviceID = irDevice;
		k.code1 = code1;
		k.code2 = code2;
		k.setPos(id % 3 * 100 + 10, id / 3 % 3 * 90 + 10);
		k.setSize(80, 60);
		a.getCurrentTastenfeld().addView(k);
		return k;
	}

	/** Chooses the options menu entry of that title, as a user does. */
	static void menu(Activity a, int title) {
		RoboMenu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (a.getString(title).contentEquals(menu.getItem(i).getTitle())) {
				a.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		// Reached only when no entry in the prepared menu has that title.
		fail("no menu entry " + a.getString(title));
	}

	/**
	 * The picture of screen i of the widget remote, e.g. .Widget/Widget1.png for the second
	 * screen.
	 */
	static File picture(int i) {
		return new File(MainActivity.rcoidDir(), ".Widget/Widget" + i + ".png");
	}

	/** Action and extras of the broadcast (or activity start) a widget key makes. */
	static String clickWidgetKey(android.app.Application app, int widgetId, int index) {
		// Finds the keys inside the view the widget manager holds for that widget, and clicks the
		// key at that index through its button.
		ViewGroup keys = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.Tastenfeld);
		keys.getChildAt(index).findViewById(R.id.button).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		// A key that starts an activity is read from the next started activity, and any other key
		// from the newest broadcast.
		Intent intent = started != null ? started : shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		// Sorted by key so the string lists the extras in a fixed order; null extras are left out.
		TreeMap<String, Object> extras = new TreeMap<String, Object>();
		if (intent.getExtras() != null)
			for (String key : intent.getExtras().keySet()) if (intent.getExtras().get(key) != null) extras.put(key, intent.getExtras().get(key));
		// Keeps only the action's part after the final dot and the data's last path segment, e.g.
		// VIEW Other.rcf {}.
		return intent.getAction().replaceAll(".*\\.", "") + (intent.getData() != null ? " " + intent.getData().getLastPathSegment() : "") + " " + extras;
	}

	@Test
	public void savedRemoteLoadsBackEqualAndTheWidgetReadsItsKeys() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = widgets.createWidget(RCoidProWidgetProvider.class, R.layout.rcoidpro_widget_layout);
		// The widget shows screen 0 of the remote.
		app.getSharedPreferences(MainActivity.PREFS, 0).edit().putInt("WidgetBildschirmID" + widgetId, 0).commit();
		// The devices answer at port 8001 and their other route at 8002; the widget intents below
		// carry these.
		MainActivity saved = saveRemote(MainActivity.WIDGET_FILE, 8001, 8002);
		// Runs the pending main looper work, including the widget update.
		shadowOf(Looper.getMainLooper()).idle();

		// a picture per screen, keys drawn, and what the widget needs to place them
		assertTrue(picture(1).exists());
		RcGrafik key1 = saved.findKey(1);
		// A pixel just inside key 1 in screen 0's picture.
		assertEquals(0xFF505050, BitmapFactory.decodeFile(picture(0).getPath()).getPixel(key1.getPosX() + 2, key1.getPosY() + 2));

		// opened from a file:// VIEW intent and saved again, the remote is the same file
		File file = MainActivity.remoteFile(MainActivity.WIDGET_FILE);
		MainActivity loaded = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
		assertEquals(MainActivity.WIDGET_FILE, loaded.filename);
		// getMax2 is 1: two screens, indices 0 and 1.
		assertEquals(1, loaded.sb.getMax2());
		loaded.filename = "Copy";
		loaded.saveRemote();
		// Saved under another name, the bytes must match the original file.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(MainActivity.remoteFile("Copy").toPath()));

		// the seek bar switches screens
		long now = SystemClock.uptimeMillis();
		// A tap near the seek bar's right end picks the last screen.
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			loaded.sb.dispatchTouchEvent(MotionEvent.obtain(now, now, action, loaded.sb.getWidth() - 1, loaded.sb.getHeight() / 2f, 0));
		assertEquals("Second", loaded.getCurrentTastenfeld().bezeichnung);
		assertEquals(1, loaded.sb.getProgress2());

		// the widget, updated by the save, places keys 1 to 7 in pixels and gives each its codes
		ViewGroup keys = widgets.getViewFor(widgetId).findViewById(R.id.Tastenfeld);
		// Seven keys, 1 to 7, and each key's left padding is its x position.
		assertEquals(7, keys.getChildCount());
		assertEquals(key1.getPosX(), keys.getChildAt(0).getPaddingLeft());
		String pro = "127.0.0.1:8001/control?cmd=on&id=0&ir=", dns = "localhost:8002/";
		// Key 1, IR by the phone, broadcasts SENDIR with both toggle codes; key 2, through the
		// Pro, becomes SEND_NETWORK with a home URI and an other-route URI for each code.
		assertEquals("SENDIR {IRCode1=irHw=0;" + IR1 + ", IRCode2=irHw=0;" + IR2 + "}", clickWidgetKey(app, widgetId, 0));
		assertEquals("SEND_NETWORK {SSID=Home, URI1=http://" + pro + "1,2,3,4, URI1DNS=http://" + dns + "control?cmd=on&id=0&ir=1,2,3,4, URI2=http://"
				+ pro + "2,2,2,3, URI2DNS=http://" + dns + "control?cmd=on&id=0&ir=2,2,2,3}", clickWidgetKey(app, widgetId, 1));
		String air = "control?cmd=on,typ,ir,seq,1,dta,2,4,6,8&id=0";
		// Macro entries follow the list 10, pause, 9, 7, 4: key 10 is phone IR with no DNS entry,
		// 9 goes through the Air at home or by DNS, 7 is the Tasker task and 4 loads Other.
		assertEquals("SEND_MAKRO {FileToLoad=Other, MakroIRCode0=irHw=0;" + IR2 + ", MakroIRCode1=Pause0,5s, MakroIRCode2=http://127.0.0.1:8001/" + air
				+ ", MakroIRCode3=taskerTask, MakroIRCode4=LoadFile, MakroIRCodeDns1=Pause0,5s, MakroIRCodeDns2=http://" + dns + air
				+ ", MakroIRCodeDns3=taskerTask, MakroIRCodeDns4=LoadFile, Makro_Size=5, SSID2=Home, SSID4=Home, taskerTask3=Task1}", clickWidgetKey(app, widgetId, 2));
		// Key 4 starts a VIEW of Other.rcf instead of sending a broadcast.
		assertEquals("VIEW Other.rcf {}", clickWidgetKey(app, widgetId, 3));
		assertEquals("SEND_NETWORK {SSID=Home, URI1=http://127.0.0.1:8001/lamp?on, URI1DNS=http://" + dns + "lamp?on}", clickWidgetKey(app, widgetId, 4));
		// The RF key sends to its device's address with the signal's string as the code.
		assertEquals("SEND_NETWORK {SSID=Home, URI1=http://127.0.0.1:8001/rf?code=abc, URI1DNS=http://" + dns + "rf?code=abc}", clickWidgetKey(app, widgetId, 5));
		assertEquals("TASKER {TaskerTask=Task1}", clickWidgetKey(app, widgetId, 6));
	}

	@Test
	public void openRefusesFilesThatAreNoRemoteOrTooNew() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		String before = a.filename;
		RasterLayout screen = a.getCurrentTastenfeld();
		// The directory must exist before the two files are written into it.
		MainActivity.rcoidDir().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(MainActivity.remoteFile("Junk")))) {
			// A serialized string that is not the remote header, reported as damaged.
			out.writeObject("Shopping list");
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(MainActivity.remoteFile("Newer")))) {
			// The correct header with a version above SLOW_VERSION_CODE, reported as too new.
			out.writeObject("RCoid Remote File");
			out.writeInt(200);
			out.writeInt(MainActivity.SLOW_VERSION_CODE + 1);
		}
		String[] messages = {a.getString(R.string.file_demaged, "Junk"), a.getString(R.string.file_to_new, "Newer")};
		for (int i = 0; i < 2; i++) {
			menu(a, R.string.open);
			ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
			// The open dialog lists both files.
			assertEquals(Arrays.asList("Junk", "Newer"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
			// Each refusal shows a toast and leaves the open remote, its name and its screen
			// unchanged.
			list.performItemClick(null, i, i);
			assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
			assertEquals(before, a.filename);
			assertSame(screen, a.getCurrentTastenfeld());
		}
	}

	@Test
	public void typedNameStartsNewRemoteWithGlobalIrSenderSavedOnPauseAndOpenedAtStart() {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first activity saves the global IR sender, which later activities read at start.
		Esp8266 sender = new Esp8266();
		sender.id = ESP;
		first.globalIrSenderDevice = sender;
		first.saveGlobalIrSender();

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		menu(a, R.string.open);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_filename)).setText("Fresh");
		// A typed name with no file starts a new remote of one screen (getMax2 0), with the global
		// sender as the device sending all IR.
		dialog.findViewById(R.id.button_open).performClick();
		assertEquals("Fresh", a.filename);
		assertEquals(0, a.sb.getMax2());
		assertEquals(ESP, a.getNetworkDeviceSendingAllId());
		// The new remote is written to its file when the activity pauses.
		controller.pause();
		assertTrue(MainActivity.remoteFile("Fresh").exists());

		// A new start opens the last remote, Fresh, and again gets the global sender.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Fresh", next.filename);
		assertEquals(ESP, next.getNetworkDeviceSendingAllId());
	}
}
