package de.meldalor.rcoidpro;

import android.content.Context;
import android.hardware.IConsumerIrService;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What several tests share: the phone's IR emitter, the storage, touches and waiting for the IR
 * thread.
 */
final class TestSupport {
	private TestSupport() {
	}

	/**
	 * Gives the phone an IR emitter (call before the first getSystemService); each transmit is
	 * recorded as "frequency:pattern".
	 */
	static List<String> registerIrEmitter() {
		final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, new IConsumerIrService.Stub() {
			@Override
			public boolean hasIrEmitter() {
				return true;
			}

			@Override
			public void transmit(String packageName, int carrierFrequency, int[] pattern) {
				StringBuilder s = new StringBuilder().append(carrierFrequency).append(':');
				for (int i = 0; i < pattern.length; i++) s.append(i == 0 ? "" : ",").append(pattern[i]);
				sent.add(s.toString());
			}

			@Override
			public int[] getCarrierFrequencies() {
				return new int[]{16000, 80000};
			}
		});
		return sent;
	}

	static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	/**
	 * Runs the main looper until the condition holds (the IR thread posts to it), at most 10 s.
	 */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return true;
	}
}
