/*
 * Starts MainActivity under Robolectric to check how it wires itself up and how it shows what its
 * IR thread reports. The second test builds a key directly, presses it with no emitter and then
 * against a closed network port, and finally ends the activity's lifecycle to see the thread stop.
 */
package de.meldalor.rcoidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsThroughItsLayout() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Startup registers the activity with the app object and computes a positive divisor for
		// key records.
		assertSame(activity, activity.myApp.mainActivity);
		assertTrue(activity.myApp.ResolutionDivisor > 0);
		assertEquals(View.GONE, activity.findViewById(R.id.Layout_CloseMode).getVisibility());
		assertTrue(activity.sb.isShown());
		assertTrue(activity.getCurrentTastenfeld().isShown());
		assertTrue(activity.irdaServiceThreat.isAlive());
		controller.destroy();
	}

	@Test
	public void showsWhatTheIrThreadReportsAndEndsIt() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		TextView feedback = activity.findViewById(R.id.textView_feedback);
		// A key made in code defaults to IR mode with sender 0, so pressing it looks for an IR
		// sender.
		RcGrafik key = new RcGrafik(activity);
		key.code1 = "38000,10,20,30,40";
		activity.getCurrentTastenfeld().addView(key);

		// no emitter and no network IR sender
		TestSupport.touch(key, MotionEvent.ACTION_DOWN);
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
		assertEquals(activity.getString(R.string.no_ir), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// a request that fails shows its error
		DeviceStandIn gone = new DeviceStandIn(0, null);
		// Stopped at once, so its port refuses the request.
		gone.stop();
		NetworkDeviceUrl url = new NetworkDeviceUrl();
		url.ip.setIP("127.0.0.1");
		url.ipPort = gone.getPort();
		activity.networkDevices.add(url);
		key.makro_mode = RcGrafik.MODE_NETWORK;
		key.networkDeviceID = url.id;
		key.requestParam = "on";
		TestSupport.touch(key, MotionEvent.ACTION_DOWN);
		// Formatting network_error with an empty argument gives its fixed start; the failure text
		// follows it.
		assertTrue(TestSupport.waitFor(() -> feedback.getText().toString().startsWith(activity.getString(R.string.network_error, ""))));
		assertEquals(View.VISIBLE, feedback.getVisibility());

		// Kept before destroy so the thread can still be joined; join waits at most 5 s.
		Thread irThread = activity.irdaServiceThreat;
		controller.pause().stop().destroy();
		irThread.join(5000);
		assertTrue(!irThread.isAlive());
	}
}
