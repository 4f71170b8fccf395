/*
 * Robolectric tests of the widget provider, its configure activity, the Locale FIRE_SETTING
 * receiver and ShineActivity. Before each test, storage is mounted, a recording IR emitter is
 * registered, two HTTP servers on free loopback ports (home and dns) start logging requests, and
 * the phone is put on a Wi-Fi named Home. widgetOf stores a widget's screen choice and then saves
 * the remote through RemoteFileTest with both ports, so keys point at these servers. IR and HTTP
 * sends finish off the main thread, so tests poll with TestSupport.waitFor. tearDown stops both
 * servers.
 */
package de.meldalor.rcoidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
	/**
	 * Expected entries of the list registerIrEmitter returns, in its frequency:pattern form.
	 */
	private static final String IR1 = "40000:100,200,300,400", IR2 = "40000:200,200,200,300";	// RemoteFileTest.IR1/IR2 sent
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Creates widgets and gives their inflated views, which shown() reads.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * The app's own preferences, so tests can set the screen choice per widget and read toggle and
	 * size values back.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFS, 0);
	/**
	 * ir is filled by the fake IR service; home receives network keys on the Home Wi-Fi, dns
	 * receives them on any other network, as the tests show.
	 */
	private List<String> ir;
	private DeviceStandIn home, dns;

	@Before
	public void setUp() throws Exception {
		// The IR service must be registered before the app first asks for it, so this runs before
		// any activity or broadcast.
		TestSupport.mountStorage();
		ir = TestSupport.registerIrEmitter();
		home = new DeviceStandIn(0, null);
		dns = new DeviceStandIn(0, null);
		wifi("Home");
	}

	@After
	public void tearDown() {
		home.stop();
		dns.stop();
	}

	/**
	 * Replaces the shadow WifiManager's connection info, so the app reads this SSID the next time
	 * it looks.
	 */
	private void wifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(1);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** A widget showing that screen of the remote that RemoteFileTest saves. */
	private int widgetOf(int screen) throws Exception {
		int id = widgets.createWidget(RCoidProWidgetProvider.class, R.layout.rcoidpro_widget_layout);
		// The choice is saved under WidgetBildschirmID plus the widget id before the remote is
		// written, then idle() drains the main looper.
		prefs.edit().putInt("WidgetBildschirmID" + id, screen).commit();
		RemoteFileTest.saveRemote(MainActivity.WIDGET_FILE, home.getPort(), dns.getPort());
		idle();
		return id;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int widgetId, int key) {
		RemoteFileTest.clickWidgetKey(app, widgetId, key);
		idle();
	}

	private void update(int widgetId) {
		// Sends the update action straight to the provider for this one widget id.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, RCoidProWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
		idle();
	}

	private boolean taskerRan(String task) {
		// Scans every broadcast sent so far, so a task counts even if other broadcasts followed
		// it.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (TaskerIntent.ACTION_TASK.equals(intent.getAction()) && task.equals(intent.getStringExtra(TaskerIntent.EXTRA_TASK_NAME))) return true;
		return false;
	}

	private static void assertViewOf(String file, Intent started) {
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// A file load shows up as a VIEW intent on the path that MainActivity.remoteFile gives for
		// the name.
		assertEquals(Uri.fromFile(MainActivity.remoteFile(file)), started.getData());
	}

	private String shown(int widgetId, int id) {
		View view = widgets.getViewFor(widgetId).findViewById(id);
		// Returns gone for any view that isn't VISIBLE, the text for a TextView, and shown for any
		// other visible view.
		return view.getVisibility() != View.VISIBLE ? "gone" : view instanceof TextView ? ((TextView) view).getText().toString() : "shown";
	}

	@Test
	public void updateShowsTheChosenPictureWithItsKeysElseLoadingOrDeleted() throws Exception {
		// Screen 1's widget hides the update text and shows a picture and two keys; a widget with
		// no stored choice shows the loading text.
		int id = widgetOf(1);
		int unchosen = widgets.createWidget(RCoidProWidgetProvider.class, R.layout.rcoidpro_widget_layout);
		assertEquals(app.getString(R.string.is_loading), shown(unchosen, R.id.update));
		assertEquals("gone", shown(id, R.id.update));
		assertTrue(((ImageView) widgets.getViewFor(id).findViewById(R.id.imageWidget1)).getDrawable() != null);
		assertEquals(2, ((android.view.ViewGroup) widgets.getViewFor(id).findViewById(R.id.Tastenfeld)).getChildCount());

		// With screen 1's picture gone, the next update shows the deleted notice over the full
		// image and resets the stored screen to -1.
		assertTrue(RemoteFileTest.picture(1).delete());
		update(id);
		assertEquals(app.getString(R.string.widget_deleted), shown(id, R.id.update));
		assertEquals("shown", shown(id, R.id.imageWidgetFull));
		assertEquals(-1, prefs.getInt("WidgetBildschirmID" + id, 0));
	}

	@Test
	public void irAndMacroKeysSendInOrder() throws Exception {
		int id = widgetOf(0);
		click(id, 0);
		// Key 0 alternates its two codes: the first click sends IR1, the second IR2, leaving
		// toggleCode false.
		click(id, 0);
		assertTrue(TestSupport.waitFor(() -> ir.size() == 2));
		assertEquals(Arrays.asList(IR1, IR2), ir);
		assertEquals(false, prefs.getBoolean("toggleCode", true));

		// macro: IR by the phone, a pause, IR by the Air, a Tasker task, then the file loads
		ir.clear();
		// The pause is checked by elapsed time, since the later steps must wait for it.
		long start = System.currentTimeMillis();
		click(id, 2);
		// The file load is already recorded after one idle(), while the IR, HTTP and Tasker steps
		// arrive later.
		assertViewOf("Other", shadowOf(app).getNextStartedActivity());
		assertTrue(TestSupport.waitFor(() -> home.requests().size() == 1 && taskerRan("Task1")));
		// At least 500 ms between click and the last step shows the pause ran before them.
		assertTrue(System.currentTimeMillis() - start >= 500);
		assertEquals(Arrays.asList(IR2), ir);
		// The Air's IR goes out as an HTTP POST to home with the code in the query, not through
		// the phone's emitter.
		assertEquals("POST /control?cmd=on,typ,ir,seq,1,dta,2,4,6,8&id=0", home.requests().get(0));

		// a key whose IR sender is no longer in the file leaves the macro's other keys working
		MainActivity main = RemoteFileTest.saveRemote(MainActivity.WIDGET_FILE, home.getPort(), dns.getPort());
		// Removing the Air device leaves its key without a sender; key 10 is changed so its send
		// can be told apart.
		main.networkDevices.remove(main.getNetworkDevice(RemoteFileTest.AIR));
		((RcGrafik) main.getCurrentTastenfeld().getChildAt(1)).code1 = RemoteFileTest.IR1;	// key 10, after the Air's key 9
		main.saveRemote();
		// The widget reloads the saved file only on update, so the edited keys take effect after
		// this.
		update(id);
		ir.clear();
		click(id, 2);
		assertTrue(TestSupport.waitFor(() -> ir.size() == 1));
		assertEquals(Arrays.asList(IR1), ir);
		// Only IR1 arrives and home still holds just the earlier request, so the orphaned step is
		// dropped while the others still run.
		assertEquals(1, home.requests().size());
	}

	@Test
	public void networkKeysToggleAndTakeTheOtherRouteOffHomeWifiTaskerKeyRunsTask() throws Exception {
		int id = widgetOf(0);
		click(id, 1);
		click(id, 1);
		assertTrue(TestSupport.waitFor(() -> home.requests().size() == 2));
		// Key 1 toggles like key 0, but over HTTP: ir=1,2,3,4 first, then ir=2,2,2,3.
		assertEquals(Arrays.asList("POST /control?cmd=on&id=0&ir=1,2,3,4", "POST /control?cmd=on&id=0&ir=2,2,2,3"), home.requests());

		// Off the Home Wi-Fi, keys 4 and 5 go to dns instead of home.
		wifi("Elsewhere");
		click(id, 4);
		click(id, 5);
		assertTrue(TestSupport.waitFor(() -> dns.requests().size() == 2));
		assertEquals(Arrays.asList("POST /lamp?on", "POST /rf?code=abc"), dns.requests());

		// The Tasker key's broadcast is seen after one idle(), without waiting for the IR thread.
		click(id, 6);
		assertTrue(taskerRan("Task1"));
	}

	@Test
	public void localePluginFiresEachAction() throws Exception {
		String url = "http://127.0.0.1:" + home.getPort() + "/";
		// Actions 0 to 4 are IR codes, a two-step macro with a Tasker task and a URL, a file load,
		// and two plain URLs; macro step 1 carries the SSID Home.
		Intent[] settings = {
				fire(0).putExtra("IRCode1", "irHw=0;" + RemoteFileTest.IR1),
				fire(1).putExtra("Makro_Size", 2).putExtra("MakroIRCode0", "taskerTask").putExtra("taskerTask0", "Task2")
						.putExtra("MakroIRCode1", url + "macro").putExtra("SSID1", "Home"),
				fire(2).putExtra("FileToLoad", "Other"),
				fire(3).putExtra("URI1", url + "three"),
				fire(4).putExtra("URI1", url + "four")};
		// All five broadcasts are sent before the single idle(), so their work runs together.
		for (Intent setting : settings) app.sendBroadcast(setting);
		idle();
		assertViewOf("Other", shadowOf(app).getNextStartedActivity());
		assertTrue(TestSupport.waitFor(() -> ir.size() == 1 && home.requests().size() == 3 && taskerRan("Task2")));
		assertEquals(IR1, ir.get(0));
		assertEquals(Arrays.asList("POST /macro", "POST /three", "POST /four"), home.requests());
	}

	private Intent fire(int action) {
		// Locale's FIRE_SETTING action aimed at the provider class, with the action number as an
		// extra.
		return new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setClass(app, RCoidProWidgetProvider.class).putExtra("action", action);
	}

	@Test
	public void optionsChangedGiveTheWidgetEdgesTheEditorDraws() throws Exception {
		int id = widgetOf(0);
		// The editor is opened on the widget's own file and switched to edit mode, where it draws
		// the widget's edges.
		MainActivity editor = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(MainActivity.remoteFile(MainActivity.WIDGET_FILE)))).setup().get();
		RemoteFileTest.menu(editor, R.string.edit_mode);
		int x = 100, y = 20;	// the right edge of the portrait rectangle, between raster lines
		// Alpha 0 here means nothing is drawn at that point before the widget has size options.
		assertEquals(0, pixel(editor, x, y) >>> 24);

		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 200);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 50);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150);
		AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
		assertEquals(150, prefs.getInt("OPTION_APPWIDGET_MAX_HEIGHT", 0));	// pixels, at density 1
		// Screen 0 is stored with the options, naming the screen whose edges the editor draws.
		assertEquals(0, prefs.getInt("OPTION_APPWIDGET_SCREEN", -1));
		// After the options arrive, the same pixel is drawn in 0xFF9900 with the alpha ignored.
		assertEquals(0xFF9900, pixel(editor, x, y) & 0xFFFFFF);
	}

	private static int pixel(MainActivity editor, int x, int y) {
		// Draws the current key field into a fresh bitmap on each call, so the value reflects the
		// latest drawing; the result is packed ARGB.
		RasterLayout screen = editor.getCurrentTastenfeld();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	@Test
	public void configureAsksForPicturesListsThemAndStoresTheChoice() throws Exception {
		int id = widgets.createWidget(RCoidProWidgetProvider.class, R.layout.rcoidpro_widget_layout);
		ConfigureActivity configure = Robolectric.buildActivity(ConfigureActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		// The progress bar shows while the activity waits for the pictures it asked for.
		assertEquals(View.VISIBLE, configure.findViewById(R.id.progressBar1).getVisibility());
		ShadowActivity.IntentForResult ask = shadowOf(configure).getNextStartedActivityForResult();
		assertEquals(MainActivity.LOAD_WIDGET_PICS, ask.intent.getAction());

		// with no •Widget•.rcf, MainActivity makes one of one empty screen and its picture
		MainActivity main = Robolectric.buildActivity(MainActivity.class, ask.intent).create().get();
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		assertTrue(MainActivity.remoteFile(MainActivity.WIDGET_FILE).exists());
		assertTrue(RemoteFileTest.picture(0).exists());
		assertTrue(!RemoteFileTest.picture(1).exists());
		assertNotEquals(0, prefs.getFloat("ResolutionDivisor", 0), 0);

		// a picture already of the thumbnail's size is shown as it is
		float density = app.getResources().getDisplayMetrics().density;
		try (FileOutputStream out = new FileOutputStream(RemoteFileTest.picture(0))) {
			Bitmap.createBitmap((int) (100 * density), (int) (200 * density), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The MainActivity result is handed back to the configure activity as the answer to its
		// request.
		shadowOf(configure).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(main).getResultIntent());
		assertEquals(View.GONE, configure.findViewById(R.id.progressBar1).getVisibility());
		// The thumbnail's bitmap must not be recycled, since it is shown as it is.
		assertFalse(((BitmapDrawable) ((ImageView) configure.findViewById(R.id.ScreenThumb0)).getDrawable()).getBitmap().isRecycled());
		assertEquals(View.GONE, configure.findViewById(R.id.ScreenThumb1).getVisibility());
		configure.findViewById(R.id.ScreenThumb0).performClick();
		// Clicking a thumbnail stores its screen index for this widget and finishes with the
		// widget id.
		assertEquals(0, prefs.getInt("WidgetBildschirmID" + id, -1));
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// Draining the looper lets the widget update that follows the choice run.
		idle();
		assertEquals("shown", shown(id, R.id.imageWidget1));
	}

	@Test
	public void shineActivityToastsAndSendsIrAndMacros() throws Exception {
		Robolectric.buildActivity(ShineActivity.class, new Intent(ShineActivity.SHOW_TOAST).putExtra("Text", "Hello")).setup();
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());

		// Each launch sends one of the two codes in turn, IRCode1 first, so two launches give
		// exactly IR1 then IR2.
		for (int i = 0; i < 2; i++)
			Robolectric.buildActivity(ShineActivity.class, new Intent(RCoidProWidgetProvider.SENDIR)
					.putExtra("IRCode1", "irHw=0;" + RemoteFileTest.IR1).putExtra("IRCode2", "irHw=0;" + RemoteFileTest.IR2)).setup();
		assertTrue(TestSupport.waitFor(() -> ir.size() == 2));
		assertEquals(Arrays.asList(IR1, IR2), ir);

		ir.clear();
		// Makro_Size 4 runs steps 0 to 3 in order: IR2, a pause, IR1, then the load of the file in
		// FileToLoad.
		Robolectric.buildActivity(ShineActivity.class, new Intent(RCoidProWidgetProvider.SEND_MAKRO).putExtra("Makro_Size", 4)
				.putExtra("MakroIRCode0", "irHw=0;" + RemoteFileTest.IR2).putExtra("MakroIRCode1", "Pause0,5s")
				.putExtra("MakroIRCode2", "irHw=0;" + RemoteFileTest.IR1).putExtra("MakroIRCode3", "LoadFile").putExtra("FileToLoad", "Other")).setup();
		assertViewOf("Other", shadowOf(app).getNextStartedActivity());
		assertTrue(TestSupport.waitFor(() -> ir.size() == 2));
		assertEquals(Arrays.asList(IR2, IR1), ir);
	}
}
