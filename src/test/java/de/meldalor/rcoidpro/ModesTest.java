/*
 * Robolectric tests that drive MainActivity's edit modes through the options menu and the mode
 * bar, then check the key layout, the app's mode and its clipboard. Each test starts with mounted
 * storage and an activity that start() has already switched to edit mode, and adds its own
 * RcGrafik keys through key(). Taps go through KeysTest.tap and menu choices through
 * KeysTest.menu, while the mode bar's buttons go through click(), which requires the button to be
 * visible. draw() renders the current screen onto a bitmap so a test can count the lines and
 * rectangles painted.
 */
package de.meldalor.rcoidpro;

import static de.meldalor.rcoidpro.KeysTest.menu;
import static de.meldalor.rcoidpro.KeysTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The edit modes: what a tap on a key does in each, multiselection and paste.
 */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
	/**
	 * Built and set up fresh for each test and destroyed in end(), so no activity outlives its
	 * test.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private myApplication app;

	@Before
	public void start() {
		// Storage is mounted before the activity is built, so the activity's creation already
		// finds it.
		TestSupport.mountStorage();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		app = activity.myApp;
		// Every test begins in edit mode; tests that need another mode choose it from the menu
		// after this.
		menu(activity, R.string.edit_mode);
	}

	@After
	public void end() {
		controller.destroy();
	}

	/**
	 * Adds a 40 by 40 key with that ID and label at (x, y) on the screen shown now; keys placed 50
	 * apart, as the tests do, leave a 10 pixel gap.
	 */
	private RcGrafik key(int id, String text, int x, int y) {
		RcGrafik key = new RcGrafik(activity);
		key.buttonID = id;
		key.setText(text);
		key.setPos(x, y);
		key.setSize(40, 40);
		activity.getCurrentTastenfeld().addView(key);
		return key;
	}

	/**
	 * performClick also works on a hidden view, so the visibility check is what proves the mode
	 * bar really offers this button.
	 */
	private void click(int id) {
		assertTrue(activity.findViewById(id).isShown());
		activity.findViewById(id).performClick();
	}

	/**
	 * Renders the shown screen onto a new 320 by 400 bitmap and returns the canvas shadow, whose
	 * paint history lists the lines and rectangles drawn; each call starts with an empty history.
	 */
	private ShadowLegacyCanvas draw() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888));
		activity.getCurrentTastenfeld().draw(canvas);
		return (ShadowLegacyCanvas) Shadow.extract(canvas);
	}

	@Test
	public void deleteFrontAndBackTapsAndTheModeBar() {
		RelativeLayout tf = activity.getCurrentTastenfeld();
		RcGrafik a = key(1, "a", 0, 0), b = key(2, "b", 50, 0);
		key(3, "c", 100, 0);
		// Cleared so that the assertion after the delete shows the delete itself marked the file
		// changed.
		app.file_changed = false;

		menu(activity, R.string.delete);
		tap(b);
		// The key leaves the screen at once, and its animation is set as it goes.
		assertEquals(-1, tf.indexOfChild(b));
		assertNotNull(b.getAnimation());
		assertTrue(app.file_changed);
		// a tap on the mode text moves the bar to the top, the next one back above the seek bar
		View bar = activity.findViewById(R.id.Layout_CloseMode);
		click(R.id.textView_CurrentMode);
		int[] rules = ((RelativeLayout.LayoutParams) bar.getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(0, rules[RelativeLayout.ABOVE]);
		click(R.id.textView_CurrentMode);
		rules = ((RelativeLayout.LayoutParams) bar.getLayoutParams()).getRules();
		assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(R.id.mySeekBar1, rules[RelativeLayout.ABOVE]);
		click(R.id.imageButton_CloseMode);
		// Closing the delete mode bar returns to edit mode, not to normal mode.
		assertEquals(myApplication.MODE_EDIT, app.getMode());

		menu(activity, R.string.bring_to_front);
		tap(a);
		// With b gone the children are a and c; bringing a to the front moves it from index 0 to
		// the last index, 1.
		assertEquals(1, tf.indexOfChild(a));
		click(R.id.imageButton_CloseMode);
		menu(activity, R.string.bring_in_back);
		tap(a);
		// Sending a to the back puts it at index 0 again.
		assertEquals(0, tf.indexOfChild(a));
	}

	@Test
	public void editModeDrawsTheGridAndOnTheWidgetRemoteItsEdges() {
		// Widget sizes for screen 0; the widget remote later outlines them, the first rectangle's
		// right edge at the minimum width 100 and the second's bottom at the minimum height 80.
		activity.getSharedPreferences(MainActivity.PREFS, 0).edit().putInt("OPTION_APPWIDGET_SCREEN", 0)
				.putInt("OPTION_APPWIDGET_MIN_WIDTH", 100).putInt("OPTION_APPWIDGET_MAX_HEIGHT", 200)
				.putInt("OPTION_APPWIDGET_MAX_WIDTH", 150).putInt("OPTION_APPWIDGET_MIN_HEIGHT", 80).commit();
		// In edit mode an ordinary remote shows its grid as lines but draws no widget rectangles.
		assertTrue(draw().getLinePaintHistoryCount() > 0);
		assertEquals(0, draw().getRectPaintHistoryCount());
		// Only the widget file's remote draws the two size rectangles.
		activity.openRemote(MainActivity.WIDGET_FILE);
		ShadowLegacyCanvas canvas = draw();
		assertEquals(2, canvas.getRectPaintHistoryCount());
		assertEquals(100f, canvas.getDrawnRect(0).rect.right, 0);
		assertEquals(80f, canvas.getDrawnRect(1).rect.bottom, 0);
		menu(activity, R.string.normal_mode);
		// Normal mode paints no grid.
		assertEquals(0, draw().getLinePaintHistoryCount());
	}

	@Test
	public void recordMacroWithAPause() {
		RcGrafik a = key(1, "a", 0, 0), b = key(2, "b", 50, 0), macro = key(3, "m", 100, 0);
		// The entry 9 already in the list does not survive recording; the result below holds only
		// what was recorded.
		macro.makro_mode = RcGrafik.MODE_MAKRO;
		macro.MakroList.add(9);
		tap(macro);
		// The record button in the dialog that the macro key opens starts recording into that key.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_record).performClick();
		assertEquals(myApplication.MODE_RECORD_MAKRO, app.getMode());
		assertSame(macro, activity.rcGrafikRecordingMakro);
		tap(a);
		// A pause between two taps is stored as -1, so a, pause, b yields 1, -1, 2.
		click(R.id.button_05Pause);
		tap(b);
		click(R.id.imageButton_CloseMode);
		assertEquals(Arrays.asList(1, -1, 2), macro.MakroList);
		// Closing ends recording, clears the recording key and goes back to edit mode.
		assertNull(activity.rcGrafikRecordingMakro);
		assertEquals(myApplication.MODE_EDIT, app.getMode());
	}

	@Test
	public void multiselectionCopyThenPasteInAnotherRemote() {
		NetworkDeviceUrl device = new NetworkDeviceUrl();
		activity.networkDevices.add(device);
		RcGrafik a = key(1, "a", 300, 10), b = key(2, "b", 200, 60);
		key(3, "c", 0, 0);
		// Key a uses a network device of this remote; pasting into another remote must bring that
		// device along.
		a.networkDeviceID = device.id;

		menu(activity, R.string.multiselection);
		tap(a);
		tap(b);
		// A second tap on a selected key deselects it and restores full opacity; the fourth tap
		// selects it again, now after a.
		tap(b);
		assertEquals(1f, b.getAlpha(), 0);
		tap(b);
		// Selection order is tap order, and selected keys are drawn at half opacity.
		assertEquals(2, activity.selectedElements.size());
		assertSame(a, activity.selectedElements.get(0));
		assertSame(b, activity.selectedElements.get(1));
		assertEquals(0.5f, a.getAlpha(), 0);
		click(R.id.imageButton_Copy);
		// Copy leaves multiselection for edit mode and restores the keys' opacity.
		assertEquals(myApplication.MODE_EDIT, app.getMode());
		assertEquals(1f, a.getAlpha(), 0);
		assertEquals(2, app.multiClipboard.size());

		activity.openRemote("Other");
		key(7, "x", 0, 0);
		shadowOf(Looper.getMainLooper()).idle();	// the new screen is laid out
		menu(activity, R.string.paste);
		RelativeLayout tf = activity.getCurrentTastenfeld();
		// The other remote's key x plus the two pasted copies, which get new IDs adding up to 17
		// rather than their old 1 and 2.
		assertEquals(3, tf.getChildCount());
		// The copied network device was added to the other remote.
		assertNotNull(activity.getNetworkDevice(device.id));
		HashMap<String, RcGrafik> pasted = new HashMap<String, RcGrafik>();
		// Children 1 and 2 are the pasted copies; they are looked up by label because their order
		// is not asserted.
		for (int i = 1; i < 3; i++) pasted.put(((RcGrafik) tf.getChildAt(i)).getText().toString(), (RcGrafik) tf.getChildAt(i));
		assertEquals(17, pasted.get("a").buttonID + pasted.get("b").buttonID);	// 8 and 9
		// the copies (200,10) .. (340,100) are moved inside the screen
		int left = tf.getWidth() - 140;
		assertTrue(left < 200);
		assertEquals(left + 100, pasted.get("a").getPosX());
		assertEquals(10, pasted.get("a").getPosY());
		assertEquals(left, pasted.get("b").getPosX());
		assertEquals(60, pasted.get("b").getPosY());
		assertEquals(device.id, pasted.get("a").networkDeviceID);
	}

	@Test
	public void multiselectionDeleteAndCut() {
		RelativeLayout tf = activity.getCurrentTastenfeld();
		RcGrafik[] keys = {key(1, "a", 0, 0), key(2, "b", 50, 0), key(3, "c", 100, 0), key(4, "d", 150, 0)};
		menu(activity, R.string.multiselection);
		tap(keys[0]);
		tap(keys[2]);
		// Selects a, c and d, leaving b unselected.
		tap(keys[3]);
		app.file_changed = false;
		click(R.id.imageButton_Delete);
		assertTrue(app.file_changed);	// saved when the app pauses
		assertEquals(1, tf.getChildCount());
		assertSame(keys[1], tf.getChildAt(0));
		assertEquals(myApplication.MODE_EDIT, app.getMode());

		NetworkDeviceUrl device = new NetworkDeviceUrl();
		activity.networkDevices.add(device);
		// Gives b an RF sender so the cut can be checked for carrying that device into the
		// clipboard.
		keys[1].rfNetworkDeviceID = device.id;
		menu(activity, R.string.multiselection);
		tap(keys[1]);
		app.file_changed = false;
		click(R.id.imageButton_Cut);
		assertTrue(app.file_changed);
		// Cut removes b from the screen and puts it into the clipboard.
		assertEquals(0, tf.getChildCount());
		assertEquals("b", app.multiClipboard.get(0).getText().toString());
		assertNotNull(app.multiClipboardNetworkDevices.get(device.id));	// its RF sender goes with it
		assertEquals(myApplication.MODE_EDIT, app.getMode());
	}

	@Test
	public void moveSelectionDragsTheSelectedKeysAndItsFrame() {
		// c is not selected and must stay where it is.
		RcGrafik a = key(1, "a", 10, 20), b = key(2, "b", 60, 80), c = key(3, "c", 200, 200);
		menu(activity, R.string.multiselection);
		tap(a);
		tap(b);
		// Move switches from multiselection to MODE_MOVE_SELECTION with a and b still selected.
		click(R.id.imageButton_Move);
		assertEquals(myApplication.MODE_MOVE_SELECTION, app.getMode());
		long now = SystemClock.uptimeMillis();
		// Down at (100, 100) and a move to (130, 120) give a shift of (30, 20): a goes from (10,
		// 20) to (40, 40) and b from (60, 80) to (90, 100).
		b.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 130, 120, 0));
		assertEquals(40, a.getPosX());
		assertEquals(40, a.getPosY());
		assertEquals(90, b.getPosX());
		assertEquals(100, b.getPosY());
		assertEquals(200, c.getPosX());
		// The last rectangle drawn is the frame around a and b: its left edge is a's new x 40 and
		// its bottom is b's new y 100 plus its height 40, both pulled inward by 2 /
		// ResolutionDivisor.
		ShadowCanvas.RectPaintHistoryEvent frame = draw().getLastDrawnRect();
		assertEquals(40 + 2 / app.ResolutionDivisor, frame.rect.left, 0.01);
		assertEquals(140 - 2 / app.ResolutionDivisor, frame.rect.bottom, 0.01);
		click(R.id.imageButton_CloseMode);
		// Closing the move bar returns to edit mode.
		assertEquals(myApplication.MODE_EDIT, app.getMode());
	}
}
