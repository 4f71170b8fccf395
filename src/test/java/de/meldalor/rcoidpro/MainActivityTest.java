package de.meldalor.rcoidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsThroughItsLayout() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertSame(activity, activity.myApp.mainActivity);
		assertTrue(activity.myApp.ResolutionDivisor > 0);
		assertEquals(View.GONE, activity.findViewById(R.id.Layout_CloseMode).getVisibility());
		assertTrue(activity.sb.isShown());
		assertTrue(activity.getCurrentTastenfeld().isShown());
		assertTrue(activity.irdaServiceThreat.isAlive());
		controller.destroy();
	}
}
