/*
 * Drives MainActivity under Robolectric to check what each kind of key does when pressed and what
 * the key edit dialog keeps. start mounts storage, registers a recording IR emitter and opens the
 * activity in edit mode, so each test builds keys through the new-key dialog and switches to
 * normal mode before tapping them. Sending runs off the test thread, so results are awaited with
 * TestSupport.waitFor over the emitter list, Tasker broadcasts or the requests a DeviceStandIn
 * records. end destroys the activity after each test.
 */
package de.meldalor.rcoidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DeviceStandIn;

/**
 * Pressing each kind of key in normal mode, and the key edit dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
	// 38000 Hz: 38 periods are 1000 µs; a last value below 10 is kept and makes the thread wait
	static final String C1 = "38000,38,38,38,5", C2 = "38000,76,38,76,5";
	/**
	 * Expected emitter entries: frequency, a colon, then periods turned into microseconds, so C2's
	 * 76 periods at 38000 Hz become 2000.
	 */
	static final String SENT1 = "38000:1000,1000,1000,5", SENT2 = "38000:2000,1000,2000,5";
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * The codes the registered emitter received, in order.
	 */
	private List<String> emitter;

	@Before
	public void start() {
		TestSupport.mountStorage();
		emitter = TestSupport.registerIrEmitter();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Tests start in edit mode; those that press keys switch to normal mode themselves.
		menu(activity, R.string.edit_mode);
	}

	@After
	public void end() {
		controller.destroy();
	}

	/** Chooses the menu entry of that title, failing if the current mode does not offer it. */
	static void menu(MainActivity activity, int title) {
		RoboMenu menu = new RoboMenu(activity);
		// A fresh menu is filled through onPrepareOptionsMenu each time, so the lookup sees the
		// entries of the mode the activity is in now.
		activity.onPrepareOptionsMenu(menu);
		RoboMenuItem item = menu.findMenuItem(activity.getString(title));
		assertNotNull(activity.getString(title), item);
		activity.onOptionsItemSelected(item);
	}

	static void tap(RcGrafik key) {
		// Both down and up go to the key: held kinds start sending on down and stop on up.
		TestSupport.touch(key, MotionEvent.ACTION_DOWN);
		TestSupport.touch(key, MotionEvent.ACTION_UP);
	}

	/** The "new key" entry: its edit dialog, with the kind chosen (0 label, 1 IR, ... 6 Tasker). */
	private Dialog newKey(int kind) {
		menu(activity, R.string.new_key);
		// The latest dialog is the one the menu entry just opened.
		Dialog dlg = ShadowDialog.getLatestDialog();
		((Spinner) dlg.findViewById(R.id.spinner_kind)).setSelection(kind);
		return dlg;
	}

	private static void type(Dialog dlg, int id, String text) {
		((TextView) dlg.findViewById(id)).setText(text);
	}

	/** OK on a new key's dialog: the key is the last one on the screen. */
	private RcGrafik ok(Dialog dlg) {
		dlg.findViewById(R.id.button_ok).performClick();
		RasterLayout tf = activity.getCurrentTastenfeld();
		// The key is already the last child while its dialog is open, as the codes test checks, so
		// this finds it whether or not OK closed the dialog.
		return (RcGrafik) tf.getChildAt(tf.getChildCount() - 1);
	}

	private RcGrafik irKey(int toggleMode) {
		Dialog dlg = newKey(1);
		type(dlg, R.id.edit_code1, C1);
		// The toggle spinner set below follows the toggle constants except SEND_CODE1: 4 % 4 puts
		// it at position 0, while 1 to 3 keep their own positions.
		type(dlg, R.id.edit_code2, C2);
		((Spinner) dlg.findViewById(R.id.spinner_toggle)).setSelection(toggleMode % RcGrafik.SEND_CODE1);
		((Spinner) dlg.findViewById(R.id.spinner_ir_device)).setSelection(0);	// the phone's emitter
		return ok(dlg);
	}

	@Test
	public void irKeyOnEachClickAlternatesItsCodesOnThePhonesEmitter() throws Exception {
		RcGrafik key = irKey(RcGrafik.TOGGLE_ON_CLICK);
		// Position 0 of the sender spinner is stored as -1.
		assertEquals(-1, key.irNetworkDeviceID);
		menu(activity, R.string.normal_mode);
		tap(key);
		tap(key);
		tap(key);
		// Taps return before sending, so the three codes are awaited; they alternate because the
		// toggle flips on each click.
		assertTrue(TestSupport.waitFor(() -> emitter.size() >= 3));
		assertEquals(Arrays.asList(SENT1, SENT2, SENT1), emitter);
	}

	@Test
	public void heldKeyAlternatesItsCodesUntilReleased() throws Exception {
		RcGrafik key = irKey(RcGrafik.TOGGLE_WHILE_HELD);
		menu(activity, R.string.normal_mode);
		TestSupport.touch(key, MotionEvent.ACTION_DOWN);
		assertTrue(TestSupport.waitFor(() -> emitter.size() >= 3));
		assertEquals(Arrays.asList(SENT1, SENT2, SENT1), emitter.subList(0, 3));
		TestSupport.touch(key, MotionEvent.ACTION_UP);
		// After release, 150 ms lets a send in flight finish; then no new code may arrive in the
		// next 300 ms.
		Thread.sleep(150);
		int sent = emitter.size();
		Thread.sleep(300);
		assertEquals(sent, emitter.size());

		// held with a network sender that queues nothing for IR, the key leaves the IR thread running
		NetworkDeviceUrl url = new NetworkDeviceUrl();
		activity.networkDevices.add(url);
		// Only the sender changes; the key stays TOGGLE_WHILE_HELD.
		key.irNetworkDeviceID = url.id;
		TestSupport.touch(key, MotionEvent.ACTION_DOWN);
		Thread.sleep(100);
		TestSupport.touch(key, MotionEvent.ACTION_UP);
		assertTrue(activity.irdaServiceThreat.isAlive());
	}

	@Test
	public void macroSendsItsKeysInOrderWithItsPauseAndLabelsSendNothing() throws Exception {
		RcGrafik label = ok(newKey(0));
		Dialog dlg = newKey(6);
		type(dlg, R.id.edit_tasker, "Lights");
		RcGrafik tasker = ok(dlg);
		RcGrafik ir = irKey(RcGrafik.SEND_CODE1);
		RcGrafik macro = ok(newKey(2));
		// Entries are key ids in play order, with -1 as the 0.5 s pause before the IR key.
		macro.MakroList.addAll(Arrays.asList(label.buttonID, tasker.buttonID, -1, ir.buttonID));
		menu(activity, R.string.normal_mode);

		tap(label);
		// Tapping a label puts nothing in the IR thread's one-shot queue.
		assertTrue(activity.irdaServiceThreat.oneShotCommand.isEmpty());
		long pressed = System.currentTimeMillis();
		tap(macro);
		// The Tasker broadcast is seen while the emitter is still empty, so the macro ran its
		// entries in order.
		assertTrue(TestSupport.waitFor(() -> taskerTasks().contains("Lights")));
		assertTrue(emitter.isEmpty());
		assertTrue(TestSupport.waitFor(() -> emitter.size() == 1));
		assertTrue(System.currentTimeMillis() - pressed >= 500);	// the pause of 0.5 s ran before the IR key
		assertEquals(SENT1, emitter.get(0));
		// A single broadcast shows the Tasker key ran once.
		assertEquals(1, taskerTasks().size());
	}

	private List<String> taskerTasks() {
		// Only broadcasts with the Tasker action count; their task names are collected in send
		// order.
		List<String> tasks = new ArrayList<String>();
		for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents())
			if (TaskerIntent.ACTION_TASK.equals(intent.getAction())) tasks.add(intent.getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
		return tasks;
	}

	@Test
	public void loadFileKeyOpensThatRemote() {
		// Setting filename makes the label added below belong to the remote named Other.
		activity.filename = "Other";
		Dialog dlg = newKey(0);
		type(dlg, R.id.edit_text, "there");
		ok(dlg);
		activity.openRemote("Main");	// saves "Other", which changed
		dlg = newKey(3);
		type(dlg, R.id.edit_file, "Other");
		RcGrafik key = ok(dlg);
		menu(activity, R.string.normal_mode);
		tap(key);
		// After the tap the activity shows Other, holding just the saved label.
		assertEquals("Other", activity.filename);
		assertEquals(1, activity.getCurrentTastenfeld().getChildCount());
		assertEquals("there", ((RcGrafik) activity.getCurrentTastenfeld().getChildAt(0)).getText().toString());
	}

	@Test
	public void networkKeyWithTheDevicesChosenActionRfAndIrKeysReachTheDevice() throws Exception {
		DeviceStandIn device = new DeviceStandIn(0, null);
		try {
			Esp8266 esp = new Esp8266();
			esp.ip.setIP("127.0.0.1");
			esp.ipPort = device.getPort();
			activity.networkDevices.add(esp);

			Dialog dlg = newKey(4);
			dlg.findViewById(R.id.button_choose_action).performClick();
			// The action dialog's on button fills the lines and the request param for GPIO0 of the
			// chosen device.
			ShadowDialog.getLatestDialog().findViewById(R.id.button_on).performClick();
			assertEquals(activity.getString(R.string.digitalOutput), ((TextView) dlg.findViewById(R.id.text_line1)).getText().toString());
			assertEquals("GPIO0", ((TextView) dlg.findViewById(R.id.text_line2)).getText().toString());
			RcGrafik network = ok(dlg);
			assertEquals(esp.id, network.networkDeviceID);
			// Turning GPIO0 on is the request the tap must send.
			assertEquals("gpio?nr=0&state=1", network.requestParam);

			RcGrafik rf = ok(newKey(5));
			rf.rfNetworkDeviceID = esp.id;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject("A1B2");
			}
			// RadioSignal is built only from a stream, so a stream holding the code A1B2 is
			// written first.
			rf.radioSignal = new RadioSignal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));

			dlg = newKey(1);
			type(dlg, R.id.edit_code1, C1);
			((Spinner) dlg.findViewById(R.id.spinner_ir_device)).setSelection(2);	// the ESP as IR sender
			RcGrafik ir = ok(dlg);

			menu(activity, R.string.normal_mode);
			tap(network);
			tap(rf);
			tap(ir);
			assertTrue(TestSupport.waitFor(() -> device.requests().size() >= 3));
			// Requests arrive in tap order; the IR key sends C1 as typed, not in the emitter's
			// converted form.
			assertEquals(Arrays.asList("POST /gpio?nr=0&state=1", "POST /rf?code=A1B2", "POST /ir?code=" + C1), device.requests());
			// Nothing reached the phone's emitter, since the IR key chose the device.
			assertTrue(emitter.isEmpty());
		} finally {
			device.stop();
		}
	}

	@Test
	public void codesAreCheckedWithAMessageForEachResultAndOnlyAPassingCodeIsTaken() throws Exception {
		Dialog dlg = newKey(1);
		EditText code1 = (EditText) dlg.findViewById(R.id.edit_code1);
		// messages is indexed by check result; result 0 has no message and leaves no error.
		String[] messages = activity.getResources().getStringArray(R.array.code_check);
		// in the order of the results CODEFINE .. CODEISEMPTY
		String[] codes = {C1, "38000,1,2", "1000,1,2,3,4", "38000,1,2,3", "38000,x,2,3,4", "38000,0,2,3,4", " "};
		for (int result = 0; result < codes.length; result++) {
			// Setting the text runs the check at once, so the error is read straight after.
			code1.setText(codes[result]);
			assertEquals(codes[result], result == 0 ? null : messages[result], code1.getError() == null ? null : code1.getError().toString());
		}
		assertNull(((EditText) dlg.findViewById(R.id.edit_code2)).getError());	// code 2 may be empty

		// OK on an IR key keeps the dialog open while a code fails its check
		RasterLayout tf = activity.getCurrentTastenfeld();
		// The last child is already the key this dialog edits, before OK is pressed.
		RcGrafik key = (RcGrafik) tf.getChildAt(tf.getChildCount() - 1);
		code1.setText("40000,40,x,40,1200");
		dlg.findViewById(R.id.button_ok).performClick();
		assertTrue(dlg.isShowing());
		// code1 keeps its empty default because the dialog was not accepted.
		assertEquals("", key.code1);
		// the check's prefix is not taken, so the code reaches the emitter
		code1.setText("sendir,1:1,1," + C1);
		((Spinner) dlg.findViewById(R.id.spinner_ir_device)).setSelection(0);
		assertEquals(key, ok(dlg));
		assertEquals(C1, key.code1);
		menu(activity, R.string.normal_mode);
		tap(key);
		assertTrue(TestSupport.waitFor(() -> emitter.size() >= 1));
		// The emitter gets C1 in converted form, the same as SENT1.
		assertEquals(Arrays.asList(SENT1), emitter);
	}

	@Test
	public void tapInEditModeOpensTheDialogAndTheChosenColoursLandOnTheKey() {
		Dialog dlg = newKey(0);
		type(dlg, R.id.edit_text, "Colours");
		RcGrafik key = ok(dlg);
		// Cleared so that the last assertion shows the edit dialog's OK set it.
		activity.myApp.file_changed = false;
		// One preset is added and a last chosen colour is set, which the two colour buttons then
		// offer.
		activity.myApp.ColorArray.add(0xFF00FF00);
		activity.myApp.lastChoosenColor = 0xFF0000FF;
		tap(key);
		dlg = ShadowDialog.getLatestDialog();
		assertEquals("Colours", ((EditText) dlg.findViewById(R.id.edit_text)).getText().toString());

		// text colour: the last colour chosen; it becomes a preset
		dlg.findViewById(R.id.button_text_colour).performClick();
		// Choosing the last colour, blue, for the text adds it to the presets, which is why the
		// picker later lists two.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_last_color).performClick();
		// background: a preset
		dlg.findViewById(R.id.button_background_colour).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// a drag past either end of the hue bar stays at its end
		HueView hue = (HueView) picker.findViewById(R.id.hueView1);
		// Drawing onto a 360 pixel wide bitmap first, then touching at x -20 and 400, checks that
		// the angle is held at 0 and 360.
		hue.draw(new Canvas(Bitmap.createBitmap(360, 10, Bitmap.Config.ARGB_8888)));
		hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -20, 5, 0));
		assertEquals(0, hue.getCurrentHueAngle(), 0);
		hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 400, 5, 0));
		assertEquals(360, hue.getCurrentHueAngle(), 0);
		ListView presets = (ListView) picker.findViewById(R.id.listView1);
		assertEquals(2, presets.getAdapter().getCount());
		// Item 0 is the green preset added above; btn_new_color confirms it for the background
		// button.
		presets.performItemClick(null, 0, 0);
		picker.findViewById(R.id.btn_new_color).performClick();
		assertEquals(0xFF00FF00, ((MyColorButton) dlg.findViewById(R.id.button_background_colour)).getColor());

		dlg.findViewById(R.id.button_ok).performClick();
		// OK copies the buttons' colours into the key's fields and onto the view.
		assertEquals(0xFF00FF00, key.backgroundColor);
		assertEquals(0xFF00FF00, ((ColorDrawable) key.getBackground()).getColor());
		assertEquals(0xFF0000FF, key.getCurrentTextColor());
		// The presets now end with the text colour, and the background choice has become the last
		// chosen colour.
		assertEquals(Arrays.asList(0xFF00FF00, 0xFF0000FF), activity.myApp.ColorArray);
		assertEquals(0xFF00FF00, activity.myApp.lastChoosenColor);
		assertTrue(activity.myApp.file_changed);
	}
}
