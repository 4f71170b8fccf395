/*
 * Robolectric tests for the network devices: adding and editing each type through its dialogs,
 * choosing the device that sends all IR, reading a light manager's configuration, sending
 * requests, and the ESP8266 setup. Devices are pointed at DeviceStandIn objects on loopback ports,
 * and the tests check the requests each one lists. wifi() sets the phone's Wi-Fi, which decides
 * whether a device is reached at home or by its other route. Setup makes one DeviceStandIn the
 * ESP's access point through the espApAddress preference; teardown dismisses the dialogs, destroys
 * every activity that start() built and stops each DeviceStandIn. Results that arrive later are
 * polled with TestSupport.waitFor.
 */
package de.meldalor.rcoidpro;

import static de.meldalor.rcoidpro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.DeviceStandIn;

/**
 * The network devices: their dialogs, the ESP8266 setup and sending, against the loopback stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDevicesTest {
	/**
	 * Every DeviceStandIn made in a test, so tearDown can stop them all, including one restarted
	 * in the ESP test.
	 */
	private final List<DeviceStandIn> standIns = new ArrayList<DeviceStandIn>();
	/**
	 * Every activity built by start(); some tests start extra ones to read what was saved.
	 */
	private final List<ActivityController<MainActivity>> starts = new ArrayList<ActivityController<MainActivity>>();
	private MainActivity activity;
	private DeviceStandIn accessPoint;

	@Before
	public void setUp() throws Exception {
		// Wi-Fi is set before the activity starts, so the activity sees the home SSID from the
		// beginning.
		wifi("Home");
		activity = start();
		// the ESP's own access point is this stand-in in every test
		accessPoint = standIn(null);
		// Saved before any ESP dialog opens, so the ESP setup looks for its access point at this
		// loopback port.
		activity.getSharedPreferences(MainActivity.PREFS, 0).edit().putString("espApAddress", "127.0.0.1:" + accessPoint.getPort()).commit();
	}

	@After
	public void tearDown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();	// ends the ESP setup loops
		for (ActivityController<MainActivity> start : starts) start.destroy();
		for (DeviceStandIn standIn : standIns) standIn.stop();
	}

	@Test
	public void addsEachTypeAndEditsItThroughItsDialog() {
		Dialog devices = openDevicesDialog();
		ListView list = devices.findViewById(R.id.listView1);
		// Buttons and expected classes are in the same order, so the device added by buttons[i] is
		// networkDevices.get(i).
		int[] buttons = {R.id.button_add_pro, R.id.button_add_air, R.id.button_add_esp, R.id.button_add_url};
		List<Class<?>> types = Arrays.asList(JBMediaLightManagerPro.class, JBMediaLightManagerAir.class, Esp8266.class, NetworkDeviceUrl.class);
		for (int i = 0; i < 4; i++) {
			devices.findViewById(buttons[i]).performClick();
			NetworkDevice nd = activity.networkDevices.get(i);
			assertEquals(types.get(i), nd.getClass());
			Dialog edit = ShadowDialog.getLatestDialog();
			assertTrue(edit.isShowing());
			// Only the first three types offer sending IR, and only the ESP (i == 2) shows the
			// Wi-Fi password layout.
			assertEquals(i < 3, edit.findViewById(R.id.checkBox_send_ir) != null);
			assertEquals(i == 2, edit.findViewById(R.id.layout_enter_pass) != null);
			((EditText) edit.findViewById(R.id.edit_name)).setText("Device " + i);
			((EditText) edit.findViewById(R.id.edit_ipport)).setText("8" + i + "000123456");	// a port has at most 5 digits
			((EditText) edit.findViewById(R.id.edit_urlport)).setText("99999999999");
			((EditText) edit.findViewById(R.id.edit_ip)).setText("10.0.0." + i);
			// The SSID button shows the current Wi-Fi name; clicking it stores that name as the
			// device's home SSID.
			Button setSsid = edit.findViewById(R.id.buttonSetSSID);
			assertEquals("Home", setSsid.getText().toString());
			setSsid.performClick();
			// After the dialog closes the device holds the typed values: the port text keeps its
			// first five digits, e.g. 81000 from 81000123456 for i = 1, so 80000 + 1000 * i, and
			// 99999999999 becomes 99999.
			edit.dismiss();
			assertEquals("Home", nd.ssid);
			assertEquals(80000 + 1000 * i, nd.ipPort);
			assertEquals(99999, nd.dnsPort);
			// Each list row shows the name, the IP and the type's name from network_device_types.
			assertEquals(Arrays.asList("Device " + i, "10.0.0." + i, activity.getResources().getStringArray(R.array.network_device_types)[i]), row(list, i));
		}
		assertEquals(4, list.getAdapter().getCount());

		// Android names no Wi-Fi without the location permission: the route's SSID row asks for it
		wifi("<unknown ssid>");
		// Reopens the Air's dialog by clicking its row.
		shadowOf(list).performItemClick(1);
		Dialog air = ShadowDialog.getLatestDialog();
		assertEquals("Device 1", ((EditText) air.findViewById(R.id.edit_name)).getText().toString());
		air.findViewById(R.id.checkBox_otherroute).performClick();
		assertEquals(View.VISIBLE, air.findViewById(R.id.layout_ssid).getVisibility());
		// Showing the SSID row while the SSID is unknown requests fine location.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertNotNull(request);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		wifi("Home");
		// Granting it, with the Wi-Fi named again, fills the SSID button.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals("Home", ((Button) air.findViewById(R.id.buttonSetSSID)).getText().toString());
	}

	@Test
	public void oneDeviceSendsAllIrAndTheStandardSenderLastsAcrossStarts() {
		Dialog devices = openDevicesDialog();
		ListView list = devices.findViewById(R.id.listView1);
		devices.findViewById(R.id.button_add_esp).performClick();
		Dialog esp = ShadowDialog.getLatestDialog();
		devices.findViewById(R.id.button_add_air).performClick();
		Dialog air = ShadowDialog.getLatestDialog();
		NetworkDevice airDevice = activity.networkDevices.get(1);
		Button standard = air.findViewById(R.id.button_def_as_std);
		// The standard button stays disabled while this device does not send all IR.
		assertFalse(standard.isEnabled());
		esp.findViewById(R.id.checkBox_send_ir).performClick();
		// Checking send-IR on the Air after the ESP clears the ESP's flag, leaving the Air as the
		// single device sending all IR.
		air.findViewById(R.id.checkBox_send_ir).performClick();
		assertFalse(activity.networkDevices.get(0).sendAllIR);
		assertEquals(airDevice.id, activity.getNetworkDeviceSendingAllId());
		// The sending device's row ends its third line with that note; the other row lacks it.
		assertTrue(row(list, 1).get(2).endsWith(", " + activity.getString(R.string.sends_all_ir)));
		assertFalse(row(list, 0).get(2).contains(activity.getString(R.string.sends_all_ir)));
		assertTrue(standard.isEnabled());
		standard.performClick();
		// Once the device is the standard sender, the button is disabled again.
		assertFalse(standard.isEnabled());

		// a new start's new remote sends all IR through the standard sender
		List<NetworkDevice> kept = start().networkDevices;
		// A new activity finds only the standard sender, with the same class and ID and still
		// sending all IR; the ESP is not carried over.
		assertEquals(1, kept.size());
		assertEquals(JBMediaLightManagerAir.class, kept.get(0).getClass());
		assertEquals(airDevice.id, kept.get(0).id);
		assertTrue(kept.get(0).sendAllIR);

		// Unchecking send-IR on the Air drops it as standard sender, so the next start has no
		// devices.
		air.findViewById(R.id.checkBox_send_ir).performClick();
		assertTrue(start().networkDevices.isEmpty());

		// made standard while its address is invalid, the ESP's dialog goes on working
		esp.findViewById(R.id.checkBox_send_ir).performClick();
		((EditText) esp.findViewById(R.id.edit_ip)).setText("no address");
		// Making a device with an unparsable address standard must not break its dialog: renaming
		// it afterwards still updates the row.
		esp.findViewById(R.id.button_def_as_std).performClick();
		((EditText) esp.findViewById(R.id.edit_name)).setText("ESP");
		assertEquals("ESP", row(list, 0).get(0));
	}

	@Test
	public void generateParamListsTheLightManagersConfig() throws Exception {
		// The DeviceStandIn is given this file, which generateParam requests as /config.xml.
		File config = File.createTempFile("config", ".xml");
		config.deleteOnExit();
		Files.write(config.toPath(), CONFIG_XML.getBytes(StandardCharsets.UTF_8));
		DeviceStandIn device = standIn(config);
		NetworkDevice pro = at(new JBMediaLightManagerPro(), device);
		EditText param = new EditText(activity);
		TextView line1 = new TextView(activity), line2 = new TextView(activity), line3 = new TextView(activity);
		// generateParam fetches the configuration and opens a picker whose list gets its adapter
		// later, so the test waits for it.
		pro.generateParam(activity, param, line1, line2, line3);
		Dialog dlg = ShadowDialog.getLatestDialog();
		ListView list = dlg.findViewById(R.id.listView1);
		assertTrue(waitFor(() -> list.getAdapter() != null));
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.join("|", row(list, i)) + "|" + ((Map<?, ?>) list.getAdapter().getItem(i)).get("param"));
		// Scenes come first, then one row per actuator with its first command, so toggle, off and
		// mute do not appear; the Lamp's third line is its command name, while the TV and Hue show
		// a label for their type.
		assertEquals(Arrays.asList(
				"Scene 2|Evening||scene=2",
				"Scene 7|Night||key=7",
				"Living|Lamp|on|cmd=typ,it,did,1,aid,1,acmd,1",
				"Living|TV|Infrared|cmd=on&id=0&ir=64,c8",
				"Living|Hue|HTTP|cmd=http,1"), rows);
		// Picking the TV row writes its param into the EditText and its three lines into the
		// TextViews, then closes the dialog.
		shadowOf(list).performItemClick(3);
		assertEquals("cmd=on&id=0&ir=64,c8", param.getText().toString());
		assertEquals("Living TV Infrared", line1.getText() + " " + line2.getText() + " " + line3.getText());
		assertFalse(dlg.isShowing());
		// One GET for the configuration and no other request.
		assertEquals(Arrays.asList("GET /config.xml"), device.requests());
	}

	@Test
	public void eachTypeReachesItsDeviceAtHomeAndByTheOtherRoute() throws Exception {
		// home answers at each device's address on the Home Wi-Fi, away at the address of its
		// other route through dnsUrl and dnsPort.
		DeviceStandIn home = standIn(null), away = standIn(null);
		NetworkDevice[] all = {new JBMediaLightManagerPro(), new JBMediaLightManagerAir(), new Esp8266(), new NetworkDeviceUrl()};
		for (NetworkDevice nd : all) {
			at(nd, home).ssid = "Home";
			nd.otherRoute = true;
			nd.dnsUrl = "http://127.0.0.1";
			nd.dnsPort = away.getPort();
			activity.networkDevices.add(nd);
		}
		// The Pro becomes the device that sends all IR.
		all[0].sendAllIR = true;
		// The activity's own queue, through which the sends below go.
		IrdaServiceThreat thread = activity.irdaServiceThreat;
		// IR as a key sends it: device 0 is the one sending all IR
		send(home, () -> thread.addOneShotCommand("irHw=0;38000,380,760"), "POST /control?cmd=on&id=0&ir=64,c8");
		// irHw= followed by a device ID sends the IR through that device, and each type turns it
		// into its own request path.
		send(home, () -> thread.addOneShotCommand("irHw=" + all[1].id + ";38000,380,760"), "POST /control?cmd=on,typ,ir,seq,1,dta,c8,190&id=0");
		send(home, () -> thread.addOneShotCommand("irHw=" + all[2].id + ";38000,380,760"), "POST /ir?code=38000,380,760");
		// The URL device sends the parameter it is given as the path.
		send(home, () -> all[3].sendHttpRequest(thread, "light?on=1"), "POST /light?on=1");

		// the Pro holds a request back 450 ms after an RF request
		long start = System.currentTimeMillis();
		// An RF command followed at once by another: the second arrives only after the gap,
		// bringing home to six requests with the four above; the check allows 10 ms less than 450.
		all[0].sendHttpRequest(thread, "cmd=typ,it,did,1,aid,1,acmd,1");
		all[0].sendHttpRequest(thread, "cmd=typ,it,did,1,aid,1,acmd,0");
		assertTrue(waitFor(() -> home.requests().size() == 6));
		assertTrue(System.currentTimeMillis() - start >= 440);
		assertEquals("POST /control?cmd=typ,it,did,1,aid,1,acmd,0", home.requests().get(5));
		// a request queued behind the held-back one waits the whole gap after it
		IrdaServiceThreat queue = new IrdaServiceThreat(activity);
		NetworkDevice pro = at(new JBMediaLightManagerPro(), home);
		pro.sendHttpRequest(queue, "cmd=1");
		// Part of the gap has passed before cmd=2, yet the asserted pause is not shortened by
		// these 250 ms.
		Thread.sleep(250);
		pro.sendHttpRequest(queue, "cmd=2");
		pro.sendHttpRequest(queue, "cmd=3");
		assertEquals("PauseMillis450", queue.oneShotCommand.get(3));

		// On another Wi-Fi every device uses its other route, so all four requests reach away.
		wifi("Cafe");
		// The Pro and the Air send under /control?, while the ESP and the URL device send the
		// parameter itself as the path.
		String[] paths = {"/control?cmd=on", "/control?cmd=on", "/cmd=on", "/cmd=on"};
		for (int i = 0; i < 4; i++) {
			NetworkDevice nd = all[i];
			send(away, () -> nd.sendHttpRequest(thread, "cmd=on"), "POST " + paths[i]);
		}
		// Home got no requests beyond its six.
		assertEquals(6, home.requests().size());
	}

	@Test
	public void esp8266SetupLogsInThroughTheAccessPoint() throws Exception {
		// On the ESP's own access point SSID, the ESP dialog searches for the device at
		// espApAddress.
		wifi(activity.getString(R.string.espAPSSID));
		openDevicesDialog().findViewById(R.id.button_add_esp).performClick();
		Esp8266 esp = (Esp8266) activity.networkDevices.get(0);
		Dialog dlg = ShadowDialog.getLatestDialog();
		TextView status = dlg.findViewById(R.id.textView_status);
		assertTrue(waitFor(() -> status.getText().toString().equals(activity.getString(R.string.ESPfound))));
		// a device that stops answering is searched for again
		int port = accessPoint.getPort();
		// Stopping it makes the status leave ESPfound; a new DeviceStandIn on the same port is
		// found again.
		accessPoint.stop();
		assertTrue(waitFor(() -> !status.getText().toString().equals(activity.getString(R.string.ESPfound))));
		// Added to standIns so tearDown stops the new one too.
		standIns.add(accessPoint = new DeviceStandIn(port, null));
		assertTrue(waitFor(() -> status.getText().toString().equals(activity.getString(R.string.ESPfound))));
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.layout_enter_pass).getVisibility());
		((EditText) dlg.findViewById(R.id.edit_ESPSSID)).setText("Home net");
		((EditText) dlg.findViewById(R.id.edit_ESPPass)).setText("p&ss");
		// Sends the home network's SSID and password to the device; on success the dialog reports
		// logged in and the device takes the address 127.0.0.1.
		dlg.findViewById(R.id.buttonSetESPpass).performClick();
		assertTrue(waitFor(() -> status.getText().toString().equals(activity.getString(R.string.ESPloggedin)) && "127.0.0.1".equals(esp.ip.getIP())));
		assertEquals("127.0.0.1", ((EditText) dlg.findViewById(R.id.edit_ip)).getText().toString());
		List<String> requests = accessPoint.requests();
		// The first request asks the device for its IP; the credentials are form-encoded, the
		// space as + and & as %26.
		assertEquals("GET /getip", requests.get(0));
		assertTrue(requests.contains("GET /setting?ssid=Home+net&pass=p%26ss"));
	}

	/**
	 * Served as config.xml; &amp; becomes & when parsed, so the TV's first param reads
	 * cmd=on&id=0&ir=64,c8.
	 */
	private static final String CONFIG_XML = "<config>"
			+ "<scene><name>Evening</name><param>scene=2</param></scene>"
			+ "<scene><name>Night</name><param>key=7</param></scene>"
			+ "<zone><zonename>Living</zonename><actuators>"
			+ "<actuator><name>Lamp</name><type>it</type><commands>"
			+ "<command><name>on</name><param>cmd=typ,it,did,1,aid,1,acmd,1</param></command>"
			+ "<command><name>toggle</name><param>cmd=toggle</param></command></commands></actuator>"
			+ "<actuator><name>TV</name><type>infared</type><commands>"
			+ "<command><name>power</name><param>cmd=on&amp;id=0&amp;ir=64,c8</param></command>"
			+ "<command><name>off</name><param>cmd=on&amp;id=0&amp;ir=64</param></command>"
			+ "<command><name>mute</name><param>cmd=typ,it,did,9</param></command></commands></actuator>"
			+ "<actuator><name>Hue</name><type>http</type><commands>"
			+ "<command><name>on</name><param>cmd=http,1</param></command>"
			+ "<command><name>off</name><param>cmd=http,0</param></command></commands></actuator>"
			+ "</actuators></zone></config>";

	/**
	 * Each start is kept so tearDown destroys it.
	 */
	private MainActivity start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		starts.add(controller);
		return controller.get();
	}

	private DeviceStandIn standIn(File config) throws Exception {
		// Registered in standIns so tearDown stops it; config is null where no configuration is
		// needed.
		DeviceStandIn standIn = new DeviceStandIn(0, config);
		standIns.add(standIn);
		return standIn;
	}

	private static NetworkDevice at(NetworkDevice nd, DeviceStandIn standIn) {
		nd.ip.setIP("127.0.0.1");
		nd.ipPort = standIn.getPort();
		return nd;
	}

	/**
	 * The phone's Wi-Fi, connected to that SSID.
	 */
	private static void wifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(1);
		WifiManager wifiManager = (WifiManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Replaces the connection info on each call, so a later call switches networks in the
		// middle of a test.
		shadowOf(wifiManager).setConnectionInfo(info);
	}

	private Dialog openDevicesDialog() {
		RoboMenu menu = new RoboMenu(activity);
		// The menu is prepared as the activity would prepare it before showing it, then the
		// Network devices entry is chosen; the check that follows fails if no entry matched.
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(R.string.network_devices)))
				activity.onOptionsItemSelected(menu.getItem(i));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog.findViewById(R.id.button_add_pro));
		return dialog;
	}

	/**
	 * The three text lines of row i, in the order line1, line2, line3.
	 */
	private static List<String> row(ListView list, int i) {
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
		return Arrays.asList((String) row.get("line1"), (String) row.get("line2"), (String) row.get("line3"));
	}

	/**
	 * Sends and waits for the next request that reaches the stand-in.
	 */
	private static void send(DeviceStandIn to, Runnable send, String request) throws InterruptedException {
		// The first request after the count taken here must be the expected one; the expected text
		// also serves as the failure message.
		int before = to.requests().size();
		send.run();
		assertTrue(request, waitFor(() -> to.requests().size() > before));
		assertEquals(request, to.requests().get(before));
	}
}
