/*
 * Builds MainActivity with setup() after marking storage mounted, then drains the main looper
 * before drawing, so both the PNG and the printed texts come from the settled screen. The text
 * walk recurses depth-first through ViewGroups from the decor view.
 */
package de.meldalor.rcoidpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start of the README: launches MainActivity (with a VIEW intent of -Drcf=FILE.rcf when given),
 * writes its screen to target/start.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Storage is marked mounted before rcoidDir() is used and before the activity is created,
		// so both see it as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String rcf = System.getProperty("rcf");
		if (rcf != null && !rcf.isEmpty()) {
			// Only the file name is kept: -Drcf=/tmp/a/x.rcf is copied as x.rcf into the app's
			// folder, replacing any earlier x.rcf there.
			File copy = new File(MainActivity.rcoidDir(), new File(rcf).getName());
			copy.getParentFile().mkdirs();
			Files.copy(new File(rcf).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(copy));
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Runs the work posted to the main thread, so the screen is captured after it has been
		// applied.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size as laid out by setup().
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
		printTexts(screen);
	}

	private static void printTexts(View view) {
		// Returning here also skips the whole subtree, so nothing under a hidden parent is
		// printed.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("Text: " + ((TextView) view).getText());
		// Children are visited in index order, so the texts print in the tree's order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}
}
