/*
 * Configuration activity that lets the user choose which saved screen picture an app widget shows.
 * onCreate takes the widget id from the launching intent and sets a cancelled result in advance.
 * fillImageList shows one thumbnail for each consecutive WidgetN.png under RCoid/.Widget on
 * external storage and hides the unused slots. Tapping a thumbnail stores its index in shared
 * preferences under the widget id, returns OK and broadcasts an update to RCoidProWidgetProvider.
 * If no pictures exist it starts MainActivity to produce them and rebuilds the list when that call
 * returns OK.
 */
package de.meldalor.rcoidpro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class ConfigureActivity extends Activity {

	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id, and onCreate closes
	 * the activity in that case.
	 */
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Request code for the picture-loading MainActivity call, matched in onActivityResult.
	 */
	static final int LOAD_PICS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			// super.onCreate is still called before returning, because Activity requires it even
			// when the activity is finishing.
			super.onCreate(savedInstanceState);
			return;
		}

		super.onCreate(savedInstanceState);
		// The cancelled result is set first, so leaving without a choice tells the widget host the
		// widget was not configured.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.configure_layout);
		// Without permission finish is requested but onCreate goes on; fillImageList repeats the
		// check and shows a toast instead of reading files.
		if (!testForWritePermission())
			finish();
		fillImageList();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean testForWritePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (getPackageManager().checkPermission(
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
				return (false);
			}
			return (true);
		}
		return (true);//android lower than 6
	}

	private void fillImageList() {
		if (!testForWritePermission()) {
			Toast.makeText(this,
					getResources().getString(R.string.no_write_permission),
					Toast.LENGTH_LONG).show();
			return;
		}
		int i = 0;
		File ff = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/RCoid/.Widget/");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// Files are read by consecutive index from 0, and the loop stops at the first gap, so
		// Widget0, Widget1 and Widget3 give two thumbnails. Each index needs a view named
		// ScreenThumbN, while dividerN is optional.
		while ((new File(ff, "Widget" + i + ".png")).exists()) {
			final int pictureIndex = i;
			ImageView tmpimgview = (ImageView) findViewById(getResources()
					.getIdentifier("ScreenThumb" + i, "id", getPackageName()));

			tmpimgview.setVisibility(View.VISIBLE);
			if (findViewById(getResources().getIdentifier("divider" + i, "id",
					getPackageName())) != null)
				findViewById(
						getResources().getIdentifier("divider" + i, "id",
								getPackageName())).setVisibility(View.VISIBLE);

			Bitmap bmp = BitmapFactory.decodeFile(Environment
					.getExternalStorageDirectory().getPath()
					+ "/RCoid/.Widget/Widget" + i + ".png", options);
			// The longer side is scaled to 200dp and the aspect ratio is kept. For example, at
			// density 2 a 300x600 picture becomes 200x400 pixels and a 600x300 picture becomes
			// 400x200.
			if(bmp.getWidth()<bmp.getHeight())
				tmpimgview.setImageBitmap(Bitmap.createScaledBitmap(
					bmp,
					(int) (200 * getResources().getDisplayMetrics().density
							* bmp.getWidth() / bmp.getHeight()),
					(int) (200 * getResources().getDisplayMetrics().density),
					true));
			else
				tmpimgview.setImageBitmap(Bitmap.createScaledBitmap(
						bmp,
						(int) (200 * getResources().getDisplayMetrics().density),
						(int) (200 * getResources().getDisplayMetrics().density
								* bmp.getHeight() / bmp.getWidth()),
						true));
			// A picture already of the thumbnail's size is shown itself, so it is not recycled.
			if (((BitmapDrawable) tmpimgview.getDrawable()).getBitmap() != bmp) bmp.recycle();
			tmpimgview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					/* Zum Speichern der ID in assoziativem Array */
					SharedPreferences settings = getSharedPreferences(
							"de.MeldaLor.RCoidPro", MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = settings.edit();
					prefEditor.putInt("WidgetBildschirmID"
							+ Integer.toString(widgetId), pictureIndex);
					prefEditor.commit();

					Intent resultValue = new Intent();

					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							widgetId);

					setResult(RESULT_OK, resultValue);

					// finish only schedules the activity to close, so updateWidget still runs
					// afterwards.
					finish();
					updateWidget(widgetId);
				}
			});
			i++;

		}

		// With no pictures yet, the progress bar is shown and MainActivity is asked, through a
		// custom action, to create them; the list is rebuilt in onActivityResult.
		if (i == 0) {// if widget folder is empty
			findViewById(R.id.progressBar1)
					.setVisibility(View.VISIBLE);

			Intent loadPicsIntent = new Intent(this, MainActivity.class);
			loadPicsIntent.setAction("de.MeldaLor.LOAD_WIDGET_PICS");
			startActivityForResult(loadPicsIntent, LOAD_PICS);
		}

		// Hides the remaining slots up to ScreenThumb10, together with the divider before each
		// hidden thumbnail. With 3 pictures, thumbnails 3 to 10 and dividers 2 to 9 are hidden,
		// leaving dividers 0 and 1 between the shown thumbnails.
		while (i < 11) {
			findViewById(getResources().getIdentifier(
					"ScreenThumb" + i, "id", getPackageName()))
					.setVisibility(View.GONE);
			if (i > 0)
				findViewById(
						getResources().getIdentifier("divider" + (i - 1), "id",
								getPackageName())).setVisibility(View.GONE);

			i++;
		}

	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean getWritePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!testForWritePermission()) {
				new AlertDialog.Builder(this)
						.setTitle(
								getResources().getString(R.string.storage))
						.setMessage(
								getResources().getString(
										R.string.no_write_permission))
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										requestPermissions(
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												123);
									}
								})
						.setIcon(android.R.drawable.ic_dialog_alert).show();
				return false;
			}
			return (true);
		}

		return (true);//for old androids
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resumeData) {
		Log.i("RCoid", "onActivityResult");
		if (requestCode == LOAD_PICS) {
			// Without permission the result is cancelled and finish is requested, but the checks
			// below still run.
			if (!testForWritePermission()) {
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						widgetId);
				setResult(RESULT_CANCELED, resultValue);
				finish();
			}
			Log.i("RCoid", "LOAD_PICS");
			// OK from MainActivity hides the progress bar and rebuilds the thumbnails.
			if (resultCode == RESULT_OK) {
				findViewById(R.id.progressBar1)
						.setVisibility(View.GONE);
				fillImageList();
			}

			if (resultCode == RESULT_CANCELED) {
				Log.i("RCoid", "RESULT_Canceld");
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						widgetId);
				setResult(RESULT_CANCELED, resultValue);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, resumeData);
	}

	/**
	 * Sends the standard widget update broadcast to RCoidProWidgetProvider for this widget id
	 * only, passed as a one-element id array.
	 */
	private void updateWidget(int res) {
		// Update the widget
		Intent updateWidgetIntent = new Intent(this,
				RCoidProWidgetProvider.class);
		updateWidgetIntent
				.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] appWidgetIds = new int[] { res };
		updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				appWidgetIds);
		this.sendBroadcast(updateWidgetIntent);
	}
}
