/*
 * Draws remote-control screens as home-screen widgets and turns taps on their buttons into
 * infrared, network, task or file-load actions. onUpdate first reads the shared widget file in a
 * pass that only collects every button's codes and URLs into allIrCodes and fills networkDevices.
 * It then decodes each widget's screen bitmap and reads the file again to place clickable buttons
 * for that screen. Each button carries a PendingIntent that broadcasts back to this provider,
 * where onReceive passes codes or URLs to a lazily started IrdaServiceThreat. A "toggleCode"
 * preference alternates first and second codes across taps, and onAppWidgetOptionsChanged stores
 * the latest widget size in the same preferences.
 */
package de.meldalor.rcoidpro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class RCoidProWidgetProvider  extends AppWidgetProvider {
	
	  /**
	   * Null until startIrdaServiceThread runs in this instance; each sending branch of onReceive
	   * calls that method before dereferencing this field.
	   */
	  private IrdaServiceThreat irdaServiceThreat = null;
	  /**
	   * Working copy of the "toggleCode" preference in onReceive; FindIrCodeOfID and createButton
	   * also flip it while building macro extras, so one flag is shared by all buttons.
	   */
	  private boolean toggleCode = false;
	  /**
	   * Custom actions set on the button intents; onReceive dispatches on them after mapping
	   * plugin actions onto SENDIR, SEND_MAKRO or SEND_NETWORK.
	   */
	  public static final String TASKER="de.MeldaLor.TASKER";
	  public static final String SENDIR="de.MeldaLor.SENDIR";
	  public static final String SEND_MAKRO="de.MeldaLor.SEND_MAKRO";
	  public static final String SEND_NETWORK="de.MeldaLor.SEND_NETWORK";
	  public static final String LOAD_FILE="de.MeldaLor.LOAD_FILE";
	  /**
	   * Kept from the last onUpdate so the fallback button in createButton can request a refresh
	   * of these ids.
	   */
	  int[] appWidgetIds;
	  AppWidgetManager appWidgetManager;
	  /**
	   * Root layout of the widget being built; loadButtonsFromFile clears its Tastenfeld container
	   * and createButton adds buttons to it, so it must be assigned before a screen is loaded.
	   */
	  RemoteViews curentLayoutRemoteViews;
	  /**
	   * Screen number that means "collect codes only" in loadButtonsFromFile; it is also written
	   * as a widget's screen id when its bitmap is missing, which makes onUpdate show the deleted
	   * text.
	   */
	  private static final int LOAD_IR_CODES=-1;
	  /**
	   * Read from preferences in onUpdate and divides every stored coordinate and size; with 1.5 a
	   * stored left of 450 becomes 300 pixels.
	   */
	  private float ResolutionDivisor = 1;
	  /**
	   * Keys are the button id followed by a suffix such as Code1, Code1dns, Code2, Code2dns,
	   * SSID, taskerTask, LoadOrToggle or FileToLoad, e.g. "12Code1" for button 12.
	   */
	  private HashMap<String,String> allIrCodes;
	  /**
	   * Cleared and refilled on every read of the widget file; looked up by id through
	   * getNetworkDevice.
	   */
	  protected ArrayList<NetworkDevice> networkDevices;

	  /**
	   * Converts the reported dp bounds plus a correction to pixels and saves them under fixed
	   * keys, so only the most recently resized widget's values are kept. With a min width of 250
	   * dp, a correction of 8 and density 2.0, 258 × 2 = 516 px is stored.
	   */
	  @Override
	  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	  {
	    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

	     // Extra dp added to all four dimensions; stays 0 unless the manufacturer matches and the
	     // size bucket and density appear in the tables below, so unlisted densities get no
	     // correction.
	     int sizeKorrektur=0;
	     if("samsung".equals(Build.MANUFACTURER)||"Samsung".equals(Build.MANUFACTURER))
	     {
	    	 DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    	 // Masking screenLayout leaves only the size bucket (normal, large, xlarge) for the
	    	 // switch.
	    	 int size =(context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
	    	 Log.i("RCoid","Size = "+Integer.toString(size)+"  dm.densityDpi = "+Integer.toString(dm.densityDpi));
	    	 switch (size) 
		        {
		        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		        	switch (dm.densityDpi) 
		            {
		    		case DisplayMetrics.DENSITY_HIGH: // 240
		    			sizeKorrektur=1;
		    			break;
		            case DisplayMetrics.DENSITY_MEDIUM: // 160
		            	sizeKorrektur=0;
		            	break;
		            case DisplayMetrics.DENSITY_XHIGH: // 320
		            	sizeKorrektur=8;
		                break;
		            case DisplayMetrics.DENSITY_XXHIGH: // 480
		            	sizeKorrektur=16;
		            	break;
		            case DisplayMetrics.DENSITY_XXXHIGH: // 640
		            	sizeKorrektur=16;
		            	break;
		    		}
		        	break;
		        case Configuration.SCREENLAYOUT_SIZE_LARGE:
		        	switch (dm.densityDpi) 
		            {
		    		case DisplayMetrics.DENSITY_HIGH: // 240
		    			sizeKorrektur=16;
		    			break;
		            case DisplayMetrics.DENSITY_MEDIUM: // 160
		            	sizeKorrektur=8;
		            	break;
		            case DisplayMetrics.DENSITY_XHIGH: // 320
		            	sizeKorrektur=20;
		                break;
		            case DisplayMetrics.DENSITY_XXHIGH: // 480
		            	sizeKorrektur=24;
		            	break;
		    		}
		        	break;
		        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		        	switch (dm.densityDpi) 
		            {
		    		case DisplayMetrics.DENSITY_HIGH: // 240
		    			sizeKorrektur=20;
		    			break;
		            case DisplayMetrics.DENSITY_MEDIUM: // 160
		            	sizeKorrektur=16;
		            	break;
		            case DisplayMetrics.DENSITY_XHIGH: // 320
		            	sizeKorrektur=24;
		                break;
		            case DisplayMetrics.DENSITY_XXHIGH: // 480
		            	sizeKorrektur=32;
		            	break;
		    		}
		        	break;
		        }
	     }
	    DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    // applyDimension multiplies dp by the display density, and the cast truncates any
	    // fraction.
	    int minWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) +sizeKorrektur, dm);
	    int maxWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) +sizeKorrektur, dm);
	    int minHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) +sizeKorrektur, dm);
	    int maxHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) +sizeKorrektur, dm);

	    SharedPreferences pref = context.getSharedPreferences("de.MeldaLor.RCoidPro", 0);
	    
	    // -1 when no screen has been assigned to this widget yet; the value is copied alongside
	    // the size.
	    int widgetBildschirm = pref.getInt("WidgetBildschirmID" + Integer.toString(appWidgetId),-1);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putInt("OPTION_APPWIDGET_MIN_WIDTH", minWidth);
	    editor.putInt("OPTION_APPWIDGET_MAX_WIDTH", maxWidth);
	    editor.putInt("OPTION_APPWIDGET_MIN_HEIGHT", minHeight);
	    editor.putInt("OPTION_APPWIDGET_MAX_HEIGHT", maxHeight);
	    editor.putInt("OPTION_APPWIDGET_SCREEN", widgetBildschirm);
	    editor.apply();
	    
	  }
	  
	  
	  /**
	   * Plugin broadcasts are first rewritten to one of this class's actions, then fall through to
	   * the same handlers as button taps; the final super.onReceive passes platform widget actions
	   * on to onUpdate and onAppWidgetOptionsChanged.
	   */
	  @Override
	  public void onReceive(Context context, Intent intent) 
	  {
		  myApplication.logD("onReceive()");
		  myApplication.logD("intent.getAction()="+intent.getAction());
		  if("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
		  {
			  // Action codes 0 and 1 map to IR and macro sending, 3 and 4 both to network sending,
			  // 2 opens a file and returns, and any other code gets only the base handling.
			  switch (intent.getIntExtra("action", -1)) 
		        {
		        case 0:
		        	intent.setAction(SENDIR);
		            break;
		        case 1:
		        	intent.setAction(SEND_MAKRO);
		            break;
		        case 2:
		        	// load a remote file
		        	Intent startIntent = new Intent(context, MainActivity.class);
		        	startIntent.setAction(Intent.ACTION_VIEW);
		    		// The file name comes from the "FileToLoad" extra and is resolved as <external
		    		// storage>/RCoid/<name>.rcf.
		    		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/RCoid/" + intent.getStringExtra("FileToLoad") + ".rcf"); 
		    		startIntent.setData(Uri.fromFile(file));
		    		// A new task is required because the activity is started from a receiver
		    		// context rather than an activity.
		    		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		context.startActivity(startIntent);
		    		myApplication.logD("Load "+file.toString());
		    		return;
		        case 3:
		        	intent.setAction(SEND_NETWORK);
		            break;
		        case 4:
		        	intent.setAction(SEND_NETWORK);
		            break;
		        default:
		        	super.onReceive(context,intent);
		            return;
		        }
		  }
		  
		  if(TASKER.equals(intent.getAction()))
		  {
			  // The task name from the "TaskerTask" extra is sent as a broadcast through
			  // TaskerIntent; no service thread is needed for this.
			  context.sendBroadcast(new TaskerIntent(intent.getStringExtra("TaskerTask")));
			  myApplication.logD("intent.getStringExtra(\"TaskerTask\"))="+intent.getStringExtra("TaskerTask"));
		  }
		  
		  if(SENDIR.equals(intent.getAction()))
		  {
			  
			  myApplication.logD("onReceive() intent.getAction()=SENDIR");
			  // Must run before the hardware check below, which dereferences the thread field.
			  startIrdaServiceThread(context);
			  SharedPreferences pref = context.getSharedPreferences("de.MeldaLor.RCoidPro", 0);
			  // Reloaded from preferences because the field starts as false on each new provider
			  // object.
			  toggleCode = pref.getBoolean("toggleCode", false);
			  
			  // For this hardware type the sending is handed to ShineActivity with both codes; a
			  // missing second code is passed as an empty string, and the toggle flag is left
			  // untouched.
			  if(irdaServiceThreat.IrdaHardwareID==IrdaServiceThreat.HTC_WIDGET_IRDA_HARDWARE)
			  {
				  Intent startIntent = new Intent(context, ShineActivity.class);
				  startIntent.setAction(SENDIR);
				  startIntent.putExtra("IRCode1",intent.getStringExtra("IRCode1"));			
				  startIntent.putExtra("IRCode2",intent.getStringExtra("IRCode2")==null ? "" : intent.getStringExtra("IRCode2"));
				  // The three flags are distinct bits, so adding them gives the same value as
				  // OR-ing them.
				  startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_MULTIPLE_TASK + Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				  context.startActivity(startIntent);
			  }else
			  {
				  // With codes A and B and a stored flag of false, the first tap sends A and
				  // stores true, the next sends B and stores false; a button without a second code
				  // sends its first code and sets the flag to true, which affects the next
				  // toggling button.
				  if(toggleCode && intent.getStringExtra("IRCode2")!=null && !intent.getStringExtra("IRCode2").equals("") )
					  {
						  irdaServiceThreat.addOneShotCommand(intent.getStringExtra("IRCode2"));
						  toggleCode=false;
					  }else
					  {
						  irdaServiceThreat.addOneShotCommand(intent.getStringExtra("IRCode1"));
						  toggleCode=true;
					  }
				  // Persisted so the alternation survives the next broadcast.
				  pref.edit().putBoolean("toggleCode",toggleCode).apply();
			  }
		  }
		  else if(SEND_MAKRO.equals(intent.getAction()))
		  {
			  myApplication.logD("onReceive() intent.getAction()=SEND_MAKRO");

			  startIrdaServiceThread(context);
			  
			  if(irdaServiceThreat.IrdaHardwareID==IrdaServiceThreat.HTC_WIDGET_IRDA_HARDWARE)
			  {
				  myApplication.logD("Lösung für HTC-Widget");
				  Intent startIntent = new Intent(context, ShineActivity.class);
				  startIntent.setAction(SEND_MAKRO);
				  // Entries are read as MakroIRCode0 … MakroIRCode(n-1), matching the indices
				  // createButton wrote; a missing size gives 0 and nothing is sent.
				  int MakroSize = intent.getIntExtra("Makro_Size",0);
				  startIntent.putExtra("Makro_Size", MakroSize);
				  String makroIRCode;
				  for(int i = 0; i < MakroSize; i++)
				  {
					  makroIRCode = intent.getStringExtra("MakroIRCode"+Integer.toString(i));
					  if(makroIRCode != null)
					  {
					  startIntent.putExtra("MakroIRCode"+Integer.toString(i),makroIRCode);
					  if(makroIRCode.equals("LoadFile")) startIntent.putExtra("FileToLoad",intent.getStringExtra("FileToLoad"));
					  }
				  }
				  startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_MULTIPLE_TASK + Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
				  context.startActivity(startIntent);
			  }else
			  {
			  
			  int MakroSize = intent.getIntExtra("Makro_Size",0);
			  String makroIRCode;
			  String makroIRCodeDns;
			  for(int i = 0; i < MakroSize; i++)
			  {
				  makroIRCode = intent.getStringExtra("MakroIRCode"+Integer.toString(i));
				  makroIRCodeDns = intent.getStringExtra("MakroIRCodeDns"+Integer.toString(i));
				  myApplication.logD("   makroIRCode = "+ makroIRCode);
				  myApplication.logD("   makroIRCodeDns = "+ makroIRCodeDns);
				  if(makroIRCode != null)
				  {
					  // A file-load entry opens the file and the break ends the loop, so entries
					  // after it are not queued while earlier ones already are.
					  if(makroIRCode.equals("LoadFile"))
					  {
						  Intent startLoadFileIntent = new Intent(context, MainActivity.class);
						  startLoadFileIntent.setAction(Intent.ACTION_VIEW);
						  startLoadFileIntent.setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/RCoid/" + intent.getStringExtra("FileToLoad") + ".rcf")));
						  startLoadFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
						  context.startActivity(startLoadFileIntent);
						  break;
					  }
					  else if(makroIRCode.equals("taskerTask"))
					  {
						  // The queued command is the literal "taskerTask" followed by the task
						  // name stored for this entry index.
						  String taskerTaskTemp=makroIRCode+intent.getStringExtra("taskerTask"+Integer.toString(i));
						  myApplication.logD("unergabe an thread "+ taskerTaskTemp);
						  irdaServiceThreat.addOneShotCommand(taskerTaskTemp);
					  }
					  else if(!irdaServiceThreat.isInWiFi(intent.getStringExtra("SSID"+Integer.toString(i)))&& makroIRCodeDns!=null)
					  {
						  irdaServiceThreat.addOneShotCommand(makroIRCodeDns);
					  }
					  else
					  {
						  irdaServiceThreat.addOneShotCommand(makroIRCode);
					  }
				   }
				  }
			  }
		  }
		  else if(SEND_NETWORK.equals(intent.getAction()))
		  {
			  myApplication.logD("onReceive() intent.getAction()=SEND_NETWORK");

			  startIrdaServiceThread(context);
			  SharedPreferences pref = context.getSharedPreferences("de.MeldaLor.RCoidPro", 0);
			  toggleCode = pref.getBoolean("toggleCode", false);
			  
			  // The DNS URLs are used only when an SSID and URI1DNS were packed and the device is
			  // not in that WiFi; otherwise the local URIs are used.
			  if( intent.getStringExtra("SSID") != null 
					  &&  intent.getStringExtra("URI1DNS")!=null 
					  && !irdaServiceThreat.isInWiFi(intent.getStringExtra("SSID")))
			  {
			  
				  // Same alternation as in SENDIR; when the second URI is absent the first is sent
				  // again and the flag becomes true.
				  if(toggleCode && intent.getStringExtra("URI2DNS")!=null )
				  {
					  myApplication.logD("   sende URI2DNS");
					  irdaServiceThreat.networkHttpRequest(intent.getStringExtra("URI2DNS"));
					  toggleCode=false;
				  }else
				  {
					  myApplication.logD("   sende URI1DNS");
					  irdaServiceThreat.networkHttpRequest(intent.getStringExtra("URI1DNS"));
					  toggleCode=true;
				  }
			  }
			  else 
			  {
				  if(toggleCode && intent.getStringExtra("URI2")!=null )
				  {
					  myApplication.logD("   sende URI2");
					  irdaServiceThreat.networkHttpRequest(intent.getStringExtra("URI2"));
					  toggleCode=false;
				  }else
				  {
					  myApplication.logD("   sende URI1");
					  irdaServiceThreat.networkHttpRequest(intent.getStringExtra("URI1"));
					  toggleCode=true;
				  }
			  }
			  pref.edit().putBoolean("toggleCode",toggleCode).apply();
			  
		  }
		  super.onReceive(context, intent);
	  }

	  
	  /**
	   * Creates and starts the thread only on the first call in this instance; later calls reuse
	   * it, and the maximum priority is set before start.
	   */
	  private void startIrdaServiceThread(Context context)
	  {
		  if (irdaServiceThreat==null) {
			  irdaServiceThreat=new IrdaServiceThreat(context);
			  irdaServiceThreat.setPriority(Thread.MAX_PRIORITY);
	          irdaServiceThreat.start();
			}
	  } 

	  @Override
	  public void onEnabled(Context context)
	  {
		  super.onEnabled(context);
	  }
	  
	
	  
	  /**
	   * Codes must be collected before any button is built, because macro buttons look up their
	   * entries in allIrCodes while createButton runs. Every instance of this provider is
	   * refreshed, not only the ids passed in.
	   */
	  @Override
	  public void onUpdate(Context context,AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	  {  
		  myApplication.logD("WidgetProvider onUpdate");
		  this.appWidgetIds=appWidgetIds;
        this.appWidgetManager = appWidgetManager;
		int curentWidgetID;
		SharedPreferences widgetPref = context.getSharedPreferences("de.MeldaLor.RCoidPro", 0);
		 
		// Default divisor 1 leaves file coordinates unscaled.
		ResolutionDivisor=widgetPref.getFloat("ResolutionDivisor", 1);

		int widgetBildschirmToLoad;
		curentWidgetID=LOAD_IR_CODES;
		allIrCodes=new HashMap<String, String>();
	    networkDevices=new ArrayList<NetworkDevice>();
		// Collect-only pass: fills allIrCodes and networkDevices without touching any layout.
		loadButtonsFromFile(context,curentWidgetID);

		
        ComponentName thisWidget = new ComponentName(context, RCoidProWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
        	
        	myApplication.logD("WidgetProvider onUpdate ID "+Integer.toString(widgetId));
        	Random rnd= new Random();
        	int random= rnd.nextInt(100);

            // A fresh layout per widget keeps the buttons of one widget out of the next one's
            // views.
            curentLayoutRemoteViews = new RemoteViews(context.getPackageName(),R.layout.rcoidpro_widget_layout);
            // -2 means no screen id was saved for this widget yet; -1 means its screen was
            // removed.
            widgetBildschirmToLoad = widgetPref.getInt("WidgetBildschirmID" + Integer.toString(widgetId),-2);
            myApplication.logD("WidgetProvider WidgetBildschirmToLoad "+Integer.toString(widgetBildschirmToLoad));
            curentLayoutRemoteViews.setTextViewText(R.id.update, "ID:"+Integer.toString(widgetId)+" Bild:"+Integer.toString(widgetBildschirmToLoad)+"\n"+String.valueOf(random));

            // Placeholder case: the full-size image is shown, buttons are removed and a status
            // text explains loading or deletion.
            if(widgetBildschirmToLoad==-1 || widgetBildschirmToLoad==-2)
            {
         	   curentLayoutRemoteViews.setViewVisibility(R.id.imageWidget1, View.GONE);
         	   curentLayoutRemoteViews.setViewVisibility(R.id.imageWidgetFull, View.VISIBLE);
         	   curentLayoutRemoteViews.removeAllViews(R.id.Tastenfeld);
         	   
         	   if(widgetBildschirmToLoad==-2)
         	   {
         		   curentLayoutRemoteViews.setTextViewText(R.id.update,context.getString(R.string.is_loading));
         	   }else curentLayoutRemoteViews.setTextViewText(R.id.update,context.getString(R.string.widget_deleted));
         	   curentLayoutRemoteViews.setViewVisibility(R.id.update, View.VISIBLE);

               appWidgetManager.updateAppWidget(widgetId, curentLayoutRemoteViews); 
	           }else
      		 {        		   
                    	   BitmapFactory.Options options = new BitmapFactory.Options(); 
	    			       options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      			   // Screen n's image is expected at <external
      			   // storage>/RCoid/.Widget/Widget<n>.png and decoded with 8 bits per channel.
      			   Bitmap myBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath() + "/RCoid/.Widget/" + "Widget" + Integer.toString(widgetBildschirmToLoad) +".png",options);  
      			   // decodeFile returns null when the file is missing or cannot be decoded; the
      			   // widget is then marked with -1 so later updates go straight to the placeholder
      			   // case.
      			   if(myBitmap == null)
      			   {
      				   // Bild wurde gelöscht
      				   curentLayoutRemoteViews.setViewVisibility(R.id.imageWidget1, View.GONE);
      				   curentLayoutRemoteViews.setViewVisibility(R.id.imageWidgetFull, View.VISIBLE);
      				   curentLayoutRemoteViews.removeAllViews(R.id.Tastenfeld);
      				   curentLayoutRemoteViews.setTextViewText(R.id.update,context.getString(R.string.widget_deleted));
      				   curentLayoutRemoteViews.setViewVisibility(R.id.update, View.VISIBLE);
      				   widgetPref.edit().putInt("WidgetBildschirmID" + Integer.toString(widgetId),LOAD_IR_CODES).apply();
      			   }else
      			   {
      				   //Bild vorhanden
      				   curentLayoutRemoteViews.setViewVisibility(R.id.update, View.GONE);
      	         	   curentLayoutRemoteViews.setViewVisibility(R.id.imageWidget1, View.VISIBLE);
      	         	   curentLayoutRemoteViews.setViewVisibility(R.id.imageWidgetFull, View.GONE);
      				   curentLayoutRemoteViews.setBitmap(R.id.imageWidget1,"setImageBitmap", myBitmap);
      				   // Re-reads the whole widget file and adds only the buttons of this screen
      				   // to curentLayoutRemoteViews, before the layout is pushed below.
      				   loadButtonsFromFile(context,widgetBildschirmToLoad);
      			   }    		

           appWidgetManager.updateAppWidget(widgetId, curentLayoutRemoteViews);  
           
      		 }
        }
	  }
	  
	/**
	 * Clears either the collected codes or the current button container before reading, depending
	 * on the screen number. A missing widget file returns without changes beyond that clearing,
	 * and the stream is closed in the finally block.
	 */
	private void loadButtonsFromFile(Context context,int widgetBildschirmToLoad)
	{
		myApplication.logD("Lade Widget-File");
		if(widgetBildschirmToLoad==LOAD_IR_CODES)
		{
			myApplication.logD("   ... um alle IR-Codes zu laden.");
			allIrCodes.clear();
		}
		else
		{
			myApplication.logD("   ... um Widget zu aktualisieren.");
			curentLayoutRemoteViews.removeAllViews(R.id.Tastenfeld);
		}
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/RCoid/");
		InputStream inputStream = null;
	    try {
	        File file = new File(dir, "•Widget•.rcf");
	        if(!file.exists()) return;
	        inputStream = new FileInputStream(file);
	        loadButtonsFromInputStream(inputStream,context,widgetBildschirmToLoad);
	    } catch (FileNotFoundException e) {
	    	Log.e("RCoid","Datei •Widget•.rcf nicht gefunden.");
	    	e.printStackTrace();
		} finally {
	        if (inputStream != null) {
	            try {
	                inputStream.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}
	
	
	
	/**
	 * Reads a magic string, the file version, an optional second version, header values, the
	 * network device list and then every screen in order. Any read failure is logged or shown and
	 * the method returns, leaving whatever codes or buttons were added before the failure in
	 * place.
	 */
	private void loadButtonsFromInputStream(InputStream inputStream,Context context,int widgetBildschirmToLoad)
	{
		
		ObjectInputStream objectInputStream=null;

			try 
			{
				 // Only classes accepted by isRemoteFileClass may be deserialized; any other
				 // raises InvalidClassException, which is an IOException and lands in the handler
				 // below.
				 objectInputStream = new ObjectInputStream(inputStream) {
					 @Override
					 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
					 {
						 if(!isRemoteFileClass(desc.getName())) throw new InvalidClassException(desc.getName(), "Unexpected class in remote file");
						 return super.resolveClass(desc);
					 }
				 };
				 // A first object different from this string aborts the read with
				 // FileDemagedException.
				 if(!((String)objectInputStream.readObject()).equals("RCoid Remote File"))	throw new FileDemagedException();
				 int versionCode;
				 int slowVersionCode=0;
				 
				 try
				 {
				 // The installed app's version code is needed only to judge files older than 141.
				 versionCode= context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
				 }catch (PackageManager.NameNotFoundException nnfe) 
				 {
					Toast.makeText(context, "Fehler beim ermitteln der Version", Toast.LENGTH_SHORT).show();
					return;
				 }
				 // Files from version 141 on are judged by their second version number against
				 // MainActivity.SLOW_VERSION_CODE; older files by their version code against the
				 // app's. For example an older file written with 120 is refused by an app with
				 // version code 118.
				 int fileVersionCode = objectInputStream.readInt();
				 if(fileVersionCode >=141)
				 {
					 slowVersionCode = objectInputStream.readInt();
					 if(slowVersionCode > MainActivity.SLOW_VERSION_CODE) throw new FileToNewException();
				 }else 
				 {
					 if(fileVersionCode  > versionCode) throw new FileToNewException();
				 }
				 
				 // Files from version 111 on carry six header integers that are read and
				 // discarded.
				 if(fileVersionCode >=111)
				 {
					 // header values the widget does not use
					 objectInputStream.readInt();
					 objectInputStream.readInt();
					 objectInputStream.readInt();
					 objectInputStream.readInt();
					 objectInputStream.readInt();
					 objectInputStream.readInt();
				 }
				
				 networkDevices.clear();
				 // slowVersionCode stays 0 for files older than 141, so those files have no device
				 // list and networkDevices stays empty.
				 if(slowVersionCode >=2)
				 {
					 int n=objectInputStream.readInt();
					 for(int i = 0; i<n; i++)
					 {
						 int ndID = objectInputStream.readInt();
						 // The device type id selects the subclass, which reads its own fields
						 // from the stream according to slowVersionCode.
						 switch (ndID)
						 {
						 case NetworkDevice.NET_DEV_JBMLMPRO:
							 networkDevices.add(new JBMediaLightManagerPro(objectInputStream,slowVersionCode));
	 					   	break;
						 case NetworkDevice.NET_DEV_JBMLMAIR:
							 networkDevices.add(new JBMediaLightManagerAir(objectInputStream,slowVersionCode));
	 					   	break;
						 case NetworkDevice.NET_DEV_ESP8266:
							 networkDevices.add(new Esp8266(objectInputStream,slowVersionCode));
	 					   	break;
						 case NetworkDevice.NET_DEV_URL:
							 networkDevices.add(new NetworkDeviceUrl(objectInputStream,slowVersionCode));
	 					   break;
						 }
					 }

				 }
				 
				   int nOfScreens;
				    	nOfScreens=objectInputStream.readInt();

					    	// The loop is inclusive, so the stored count is the last screen index:
					    	// a stored 2 reads screens 0, 1 and 2, and each index is compared with
					    	// the widget's screen id.
					    	for(int i = 0; i <= nOfScreens; i++)
							 { 
							  loadTastenfeldButtonsVonInputstream(fileVersionCode,slowVersionCode,objectInputStream,i,context,widgetBildschirmToLoad);
							 }
				    
			} catch (IOException e) {
				Log.e("RCoid","IOException");
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (FileToNewException e) {
				Log.e("RCoid","File zu neu-error! Demo wird geladen");
			} catch (FileDemagedException e) {
				Log.e("RCoid","File defekt. Demo wird geladen");
				e.printStackTrace();
			}catch (NullPointerException npe) {
				        Toast.makeText(context,"Eine NullPointerException wurde abgefangen \n"
			   		               +"Bei Lesen der Datei ist ein der Fehler aufgetreten. \n"
			   		               +"\n"
			   		               +"Die Datei wird unvollständig sein!",
			                   Toast.LENGTH_LONG).show();
				   npe.printStackTrace();
			}finally 
			{
				if(objectInputStream != null)
				{
					try
					{
						objectInputStream.close();
					}catch(IOException e)
					{
						Log.e("RCoid","Datei konnte nicht geschlossen werden");
						e.printStackTrace();
					}
				}
			}
	
	}
	
	/**
	 * Array names are stripped of their "[" prefixes first: "[I" leaves a single letter and is
	 * accepted, "[Ljava.lang.String;" is reduced to java.lang.String and checked by prefix. Only
	 * names in java.lang, java.util or this app's package pass, so "java.io.File" is refused.
	 */
	static boolean isRemoteFileClass(String name)
	{
		String elementName = name;
		boolean isArray = false;
		while(elementName.startsWith("[")) { elementName = elementName.substring(1); isArray = true; }
		if(isArray)
		{
			if(elementName.length() == 1) return true;
			if(elementName.startsWith("L") && elementName.endsWith(";")) elementName = elementName.substring(1, elementName.length() - 1);
		}
		return elementName.startsWith("java.lang.") || elementName.startsWith("java.util.") || elementName.startsWith("de.meldalor.rcoidpro.");
	}
	
	/**
	 * Returns the id of the first device flagged to send all IR codes, or 0 when none is flagged
	 * or the list is empty.
	 */
	public long getNetworkDeviceSendingAllId()
	{
		for (NetworkDevice eachNetworkDevice : networkDevices)  
		{
		  if(eachNetworkDevice.sendAllIR)return eachNetworkDevice.id;
		}
		
		return 0;
	}
	
	/**
	 * Every field of a screen and of each button is read in the exact order of the file, even when
	 * unused, so the stream stays aligned for the next button and screen. Each button is then
	 * either recorded in allIrCodes in the collect-only pass or drawn when its screen matches the
	 * widget's screen.
	 */
	private void loadTastenfeldButtonsVonInputstream(int fileVersion,int slowVersion,ObjectInputStream objectInputStream,int bitmapNumber,Context context,int widgetBildschirmToLoad) throws ClassNotFoundException, IOException
	{
			 // screen header, not needed by the widget
			 objectInputStream.readObject();
			 objectInputStream.readInt();
			 objectInputStream.readBoolean();
			 
			 // Files with a second version below 1 store these four header values as integers,
			 // newer ones as floats.
			 if(slowVersion <1)
			 {
				  objectInputStream.readInt();
				  objectInputStream.readInt();
				  objectInputStream.readInt();
				  objectInputStream.readInt();
			 }else
			 {
				objectInputStream.readFloat();
				objectInputStream.readFloat();
				objectInputStream.readFloat();
				objectInputStream.readFloat();
			 }
			 
			 objectInputStream.readBoolean();
			 
			 int nOfBt=objectInputStream.readInt();
			 
			 for(int j = 0; j < nOfBt; j++)
			  {
				 int buttonID=0;
				 // Files older than 106 have no button ids, so all their buttons share id 0 and
				 // thus the same key prefix and request code.
				 if(fileVersion >= 106) buttonID = objectInputStream.readInt();
				 objectInputStream.readObject(); // button text
				 // Only buttons with this flag set are recorded or drawn below.
				 boolean folgetaste=objectInputStream.readBoolean();
				 int anzMakroTasten;
				 ArrayList<Integer> makroArrayList = new ArrayList<Integer>();
				 int makro_mode=RcGrafik.MODE_IR;//makro mode 0=normaler button; 1=make macro; 2=load file
				 if(fileVersion >= 106) 
				 {
					 makro_mode = objectInputStream.readInt();
					 anzMakroTasten = objectInputStream.readInt();
					   for(int k = 0; k < anzMakroTasten; k++)
					   {
					    makroArrayList.add(objectInputStream.readInt());
					   }
				 }
				 String codeRepeat = (String)objectInputStream.readObject();
				 int toggleMode;
				 // From version 5 the toggle mode is stored as an int; older files store a boolean
				 // that maps to TOGGLE_ON_CLICK or SEND_CODE1.
				 if(fileVersion >= 5) {toggleMode = objectInputStream.readInt();} //mode 1 = TOGGLE_ON_CLICK
				 else if(objectInputStream.readBoolean())
				 {
					  toggleMode=RcGrafik.TOGGLE_ON_CLICK;
				 }else
				 {
					 toggleMode=RcGrafik.SEND_CODE1;
				 }
				 String codeRepeat2 = (String)objectInputStream.readObject();
				 RadioSignal radioSignal = null;
				 
				 // Only plain IR buttons keep their codes, so macro, file and network buttons
				 // reach the code branches below with null codes.
				 if(makro_mode!=RcGrafik.MODE_IR)
				 {
				 codeRepeat= null;
				 codeRepeat2= null;
				 }
				 
				 long networkDeviceID=0;
				 // 0 when the file predates this field, which later lets the global sending device
				 // take over.
				 if(slowVersion>=4) networkDeviceID= objectInputStream.readLong();
				 
				 String fileToLoad="";
				 if(fileVersion >= 110)
				 {
					   fileToLoad=(String)objectInputStream.readObject();
					   objectInputStream.readBoolean();
				 }
				 
				 long networkDeviceIDR=0;
				 String requestParam=null;
				 // The fourth of these objects is the request parameter; the other three are
				 // skipped.
				 if(slowVersion>=2) 
				 {
					 networkDeviceIDR= objectInputStream.readLong();
					 objectInputStream.readObject();
					 objectInputStream.readObject();
					 objectInputStream.readObject();
					 requestParam=(String)objectInputStream.readObject();
				 }
				 
				 String taskerTask=null;
				 if(slowVersion>=11) 
				 {
					 taskerTask=(String)objectInputStream.readObject();
				 }
				 
				 String baseUrlR;
				 String baseUrlRDns;
				 String SSID;
				 // The request device builds two URL variants from the parameter (argument true
				 // and false); when the id matches no device, URLs and SSID stay null.
				 if(getNetworkDevice(networkDeviceIDR) != null)
				 {
					 baseUrlR=getNetworkDevice(networkDeviceIDR).getHttpRequestURL(requestParam,true);
					 baseUrlRDns=getNetworkDevice(networkDeviceIDR).getHttpRequestURL(requestParam,false);
					 SSID=getNetworkDevice(networkDeviceIDR).ssid;
				 }else
				 {
					 baseUrlRDns=null;
					 SSID=null;
					 baseUrlR=null;
				 }
				 
					  int left;
					  int top;
					  if(slowVersion >=1)
					  {
						  // Coordinates are divided by ResolutionDivisor and rounded; 450.0 with a
						  // divisor of 1.5 gives 300.
						  left=Math.round(objectInputStream.readFloat()/ResolutionDivisor);
						  top=Math.round(objectInputStream.readFloat()/ResolutionDivisor);
					  }else
					  {
						  left=Math.round(objectInputStream.readInt()/ResolutionDivisor);
						  top=Math.round(objectInputStream.readInt()/ResolutionDivisor);
					  }
					
					  float angle;
					  // Rotation in degrees; files before 107 have none.
					  if(fileVersion >=107) 
					  {
						  angle=objectInputStream.readFloat();
					  }
					  else 
					  {
						  angle=0;
					  }
					  
					  int width;
					  int height;
					  if(slowVersion >=1)
					  {
						  width=Math.round(objectInputStream.readFloat()/ResolutionDivisor);
						  height=Math.round(objectInputStream.readFloat()/ResolutionDivisor);
					  }else
					  {
						  width=Math.round(objectInputStream.readInt()/ResolutionDivisor);
						  height=Math.round(objectInputStream.readInt()/ResolutionDivisor);
					  }

					  if(fileVersion >= 2)
					   {
						  objectInputStream.readInt();
						  objectInputStream.readInt();
					   }
					
					  // font settings of the key, not needed by the widget
					  objectInputStream.readObject();
					  if(fileVersion >= 115) objectInputStream.readInt();
					  objectInputStream.readInt();
					  if(slowVersion >=1) objectInputStream.readFloat();
					  else objectInputStream.readInt();

					  long rfNetworkDeviceID=0;
					  // From second version 7 each button stores an RF device id and, behind a
					  // boolean, a radio signal.
					  if(slowVersion >= 7)
					  {
						  rfNetworkDeviceID=objectInputStream.readLong();
						  if(objectInputStream.readBoolean()) radioSignal=new RadioSignal(objectInputStream);
					  }
					  // For RF buttons the URLs and SSID come from the radio signal and the RF
					  // device, replacing those from the request device.
					  if(makro_mode==RcGrafik.MODE_RF && getNetworkDevice(rfNetworkDeviceID) != null && radioSignal != null) //making Url from the radio signal
						{
							baseUrlR=getNetworkDevice(rfNetworkDeviceID).getHttpRequestURL(radioSignal.getParam(),true);
							baseUrlRDns=getNetworkDevice(rfNetworkDeviceID).getHttpRequestURL(radioSignal.getParam(),false);
							SSID=getNetworkDevice(rfNetworkDeviceID).ssid;
						}
					  
					 
					 // In the collect-only pass every flagged button stores its data here; the
					 // drawing branch below is never reached in that pass because screen indices
					 // start at 0.
					 if(widgetBildschirmToLoad==LOAD_IR_CODES && folgetaste)
					 {
						 //button wird geladen für IR-list
						 myApplication.logD("      allIrCodes.put...");
						 // Network and RF buttons store their URL, DNS URL and SSID, which may be
						 // null when the device was not found.
						 if(makro_mode==RcGrafik.MODE_NETWORK || makro_mode==RcGrafik.MODE_RF)
						 {
							 allIrCodes.put(Integer.toString(buttonID)+"Code1", baseUrlR);
							 myApplication.logD("         "+Integer.toString(buttonID)+" Code1 "+baseUrlR);
							 allIrCodes.put(Integer.toString(buttonID)+"Code1dns", baseUrlRDns);
							 myApplication.logD("         "+Integer.toString(buttonID)+" Code1dns "+baseUrlRDns);
							 allIrCodes.put(Integer.toString(buttonID)+"SSID", SSID);
							 myApplication.logD("         "+Integer.toString(buttonID)+" SSID "+SSID);
						}else
						{
							 
							 // Macros store nothing, so a macro that includes another macro finds
							 // no codes for it and skips that entry.
							 if(makro_mode==RcGrafik.MODE_MAKRO) 
							 {
								 myApplication.logD("         Makros bekommen keinen Eintrag in allIrCodes");
								 myApplication.logD("         Button-ID "+Integer.toString(buttonID) +" wird ignoriert");
							 }else if(makro_mode==RcGrafik.MODE_TASKER)
							 {
								 allIrCodes.put(Integer.toString(buttonID)+"taskerTask", taskerTask);
								 myApplication.logD("         "+Integer.toString(buttonID)+" taskerTask "+taskerTask);
								 
							 }else
							 {
								 if(makro_mode == RcGrafik.MODE_LOAD_FILE)
								 {
									 allIrCodes.put(Integer.toString(buttonID)+"LoadOrToggle", "LoadFile");
									 myApplication.logD("         "+Integer.toString(buttonID)+" LoadOrToggle LoadFile");
									 allIrCodes.put(Integer.toString(buttonID)+"FileToLoad", fileToLoad);
									 myApplication.logD("         "+Integer.toString(buttonID)+" FileToLoad "+fileToLoad);
								 }else
								 {
									 if(toggleMode ==RcGrafik.TOGGLE_ON_CLICK)
									 {
										 allIrCodes.put(Integer.toString(buttonID)+"LoadOrToggle", "TOGGLE_ON_CLICK");
										 myApplication.logD("         "+Integer.toString(buttonID)+" LoadOrToggle TOGGLE_ON_CLICK" );
									 }
								 }
						 
					 
								 // A button without its own device uses the device flagged to send
								 // all codes, if there is one.
								 if(networkDeviceID==0 && getNetworkDeviceSendingAllId()!=0) 
							 {
								//device is using Global networkDeviceSendingAll
									 networkDeviceID=getNetworkDeviceSendingAllId();
									 
							 }
								 
								 
								 // With a device, each non-empty code is stored as that device's
								 // request URL in both variants plus its SSID; without one the
								 // code gets the "irHw=0;" prefix, so button 7 with code X yields
								 // "7Code1" = "irHw=0;X".
								 if(networkDeviceID>0)
								 {
									 //A network-device is used
									 if(codeRepeat!=null && !codeRepeat.equals("") && getNetworkDevice(networkDeviceID)!=null)
									 {
											 allIrCodes.put(Integer.toString(buttonID)+"Code1",getNetworkDevice(networkDeviceID).getHttpRequestURL(getNetworkDevice(networkDeviceID).getIRHttpRequestParam(codeRepeat),true));
											 myApplication.logD("         "+Integer.toString(buttonID)+" Code1 " +getNetworkDevice(networkDeviceID).getHttpRequestURL(getNetworkDevice(networkDeviceID).getIRHttpRequestParam(codeRepeat),true));
											 allIrCodes.put(Integer.toString(buttonID)+"Code1dns",getNetworkDevice(networkDeviceID).getHttpRequestURL(getNetworkDevice(networkDeviceID).getIRHttpRequestParam(codeRepeat),false));
											 myApplication.logD("         "+Integer.toString(buttonID)+" Code1dns " +getNetworkDevice(networkDeviceID).getHttpRequestURL(getNetworkDevice(networkDeviceID).getIRHttpRequestParam(codeRepeat),false));
									 }

									 
									 if(codeRepeat2!=null && !codeRepeat2.equals("") && getNetworkDevice(networkDeviceID)!=null)
									 {
											 allIrCodes.put(Integer.toString(buttonID)+"Code2",getNetworkDevice(networkDeviceID).getHttpRequestURL(getNetworkDevice(networkDeviceID).getIRHttpRequestParam(codeRepeat2),true));
											 myApplication.logD("         "+Integer.toString(buttonID)+" Code2 " +getNetworkDevice(networkDeviceID).getHttpRequestURL(getNetworkDevice(networkDeviceID).getIRHttpRequestParam(codeRepeat2),true));	
											 allIrCodes.put(Integer.toString(buttonID)+"Code2dns",getNetworkDevice(networkDeviceID).getHttpRequestURL(getNetworkDevice(networkDeviceID).getIRHttpRequestParam(codeRepeat2),false));
											 myApplication.logD("         "+Integer.toString(buttonID)+" Code2dns " +getNetworkDevice(networkDeviceID).getHttpRequestURL(getNetworkDevice(networkDeviceID).getIRHttpRequestParam(codeRepeat2),false));	
									 }
									 
									 if(getNetworkDevice(networkDeviceID)!=null)
									 {
									 allIrCodes.put(Integer.toString(buttonID)+"SSID", getNetworkDevice(networkDeviceID).ssid);
									 myApplication.logD("         "+Integer.toString(buttonID)+" SSID " +getNetworkDevice(networkDeviceID).ssid);
									 }
								 }
							 else
							 {
									 //Build-In Device is used
									 if(codeRepeat!=null && !codeRepeat.equals(""))
									 {
										 allIrCodes.put(Integer.toString(buttonID)+"Code1", "irHw=0;"+codeRepeat);
										 myApplication.logD("         "+Integer.toString(buttonID)+" Code1 irHw=0;"+codeRepeat);
									 }
									 
									 if(codeRepeat2!=null && !codeRepeat2.equals(""))
									 {
										 allIrCodes.put(Integer.toString(buttonID)+"Code2", "irHw=0;"+codeRepeat2);
										 myApplication.logD("         "+Integer.toString(buttonID)+" Code2 irHw=0;"+codeRepeat2);
									 }
								 }
							 }
						 }
					 myApplication.logD("      ...allIrCodes.put done");
					
					}else if(bitmapNumber==widgetBildschirmToLoad && folgetaste && (makro_mode==RcGrafik.MODE_IR || makro_mode==RcGrafik.MODE_LOAD_FILE || makro_mode==RcGrafik.MODE_MAKRO || makro_mode==RcGrafik.MODE_NETWORK || makro_mode==RcGrafik.MODE_RF || makro_mode==RcGrafik.MODE_TASKER ))
					{
						// RF buttons pass their RF device as the request device so the SSID and
						// DNS choice follow that device.
						createButton(buttonID,makro_mode,makro_mode==RcGrafik.MODE_RF ? rfNetworkDeviceID : networkDeviceIDR,networkDeviceID,toggleMode,codeRepeat,codeRepeat2,baseUrlR,baseUrlRDns,taskerTask,makroArrayList,fileToLoad,left,top,angle,width,height,context);
					}
			  }
	}
	
	/**
	 * Linear search by id; returns null when no device matches.
	 */
	public NetworkDevice getNetworkDevice(long NetworkDeviceID)
	{
		for(int i=0; i<networkDevices.size(); i++)
		{
			if(networkDevices.get(i).id == NetworkDeviceID) return networkDevices.get(i);
		}
		return null;
	}
	 
	
	/**
	 * Builds one widget_button view whose click intent depends on the mode, computes its rotated
	 * bounding box and adds it to curentLayoutRemoteViews. An IR button whose device can send IR
	 * is turned into a network button first.
	 */
	private void createButton(int buttonID,int makro_mode,long networkDeviceIDR,long networkDeviceID,int toggleMode,String irCode1,String irCode2,String baseUrlR,String baseUrlRDns,String taskerTask,ArrayList<Integer> makroArrayList,String fileToLoad,int left,int top,float angle,int width,int height,Context context)
	{
		
		myApplication.logD("      createButton(ID="+Integer.toString(buttonID)+")...");
		
		// Into the widget-button...
		RemoteViews button = new RemoteViews(context.getPackageName(),R.layout.widget_button);
		
		if(networkDeviceID==0 && getNetworkDeviceSendingAllId()!=0) 
		 {
			//device is using Global networkDeviceSendingAll
				 networkDeviceID=getNetworkDeviceSendingAllId();
				 
		 }
		
		String httpRequest1;
		String httpDnsRequest1;
		String httpRequest2;
		String httpDnsRequest2;
		// The device route is taken only for a device that exists, can send IR and has a non-empty
		// first code; the second URL pair is built only for toggle buttons with a non-empty second
		// code.
		if(networkDeviceID > 0 && getNetworkDevice(networkDeviceID)!=null && getNetworkDevice(networkDeviceID).isAbleToSendIr() && irCode1!=null && !irCode1.equals(""))
		{
			//A Networkdevice sends the IR code
			httpRequest1=getNetworkDevice(networkDeviceID).getHttpRequestURL(getNetworkDevice(networkDeviceID).getIRHttpRequestParam(irCode1),true);
			httpDnsRequest1=getNetworkDevice(networkDeviceID).getHttpRequestURL(getNetworkDevice(networkDeviceID).getIRHttpRequestParam(irCode1),false);
				
			if(irCode2!=null && !irCode2.equals("") && toggleMode==RcGrafik.TOGGLE_ON_CLICK)
			{
			    httpRequest2=getNetworkDevice(networkDeviceID).getHttpRequestURL(getNetworkDevice(networkDeviceID).getIRHttpRequestParam(irCode2),true);
				httpDnsRequest2= getNetworkDevice(networkDeviceID).getHttpRequestURL(getNetworkDevice(networkDeviceID).getIRHttpRequestParam(irCode2),false);
			}
			else
			{
				httpDnsRequest2= null;
			    httpRequest2=null;
			}
			// From here the switch treats the button as a URL button with the URLs just built.
			makro_mode=RcGrafik.MODE_NETWORK; //convert to a normal Url-button
		}
		else
		{
			// Otherwise the request device and the URLs prepared by the reader are used; IR
			// buttons on this path ignore them.
			networkDeviceID=networkDeviceIDR;
			httpRequest1=baseUrlR;
			httpDnsRequest1=baseUrlRDns;
			httpDnsRequest2=null;
			httpRequest2=null;
		}
		// null when no device applies or the id matches no device.
		String SSID = networkDeviceID > 0 && getNetworkDevice(networkDeviceID) != null ? getNetworkDevice(networkDeviceID).ssid : null;
		
		switch(makro_mode)
		{
		// The button id is the request code, so buttons with different ids get separate
		// PendingIntents, while FLAG_UPDATE_CURRENT refreshes the extras of an existing one. A
		// non-toggle button gets an empty second code, so onReceive sends its first code on every
		// tap.
		case RcGrafik.MODE_IR:
		{
            Intent intent = new Intent(context, RCoidProWidgetProvider.class);
            intent.setAction(SENDIR); 
            myApplication.logD("         intent.setAction(SENDIR)");
            intent.putExtra("IRCode1", (irCode1 == null ? null : "irHw=0;"+ irCode1));
            myApplication.logD("         intent.putExtra(\"IRCode1\","+(irCode1 == null ?"null" : "irHw=0;"+ irCode1));
            if(toggleMode==RcGrafik.TOGGLE_ON_CLICK)
            {
            	intent.putExtra("IRCode2", (irCode2 == null ? "" : "irHw=0;"+ irCode2));
            	myApplication.logD("         intent.putExtra(\"IRCode2\","+(irCode2 == null ?"null" : "irHw=0;"+ irCode2));
            }else
            {
            intent.putExtra("IRCode2", "");
            myApplication.logD("         intent.putExtra(\"IRCode2\",\"\"");
            
            }
            // Create an Intent to broadcast to the AppWidget
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
        		    buttonID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            button.setOnClickPendingIntent(R.id.button, pendingIntent);
            break;
		}
		// The codes of each referenced button are resolved now, at build time, and stored as
		// indexed extras that onReceive reads back by the same index.
		case RcGrafik.MODE_MAKRO:
		{
			//MakroButton
            Intent intent = new Intent(context, RCoidProWidgetProvider.class);
            intent.setAction(SEND_MAKRO);
    		myApplication.logD("         intent.setAction(SEND_MAKRO)");
            intent.putExtra("Makro_Size", makroArrayList.size());
            myApplication.logD("         intent.putExtra(\"Makro_Size\","+makroArrayList.size()+")");
            for(int i = 0; i < makroArrayList.size(); i++)
            {
            	String makroIRCode = FindIrCodeOfID(makroArrayList.get(i).intValue(),true);
            	if(makroIRCode != null && !makroIRCode.equals("Pause0,5s") && !makroIRCode.equals("LoadFile"))
            	{
            		// FindIrCodeOfID just moved the flag; flipping it back lets the DNS lookup
            		// below pick the same first or second code. With the flag false: the lookup
            		// returns Code1 and sets true, this flips to false, the DNS lookup returns
            		// Code1dns and sets true.
            		toggleCode = !toggleCode;
            	}
            	String makroIRCodeDns =	FindIrCodeOfID(makroArrayList.get(i).intValue(),false);
            	
            	if(makroIRCode!=null)
            	{
            		myApplication.logD("            sammle Codes von Button "+Integer.toString(makroArrayList.get(i).intValue()));
            		intent.putExtra("MakroIRCode"+Integer.toString(i), makroIRCode);
            		myApplication.logD("            intent.putExtra(\"MakroIRCode\""+Integer.toString(i)+"," + makroIRCode);
            		// Stored under a single key, so with several file-load entries the last one's
            		// file name is kept.
            		if(makroIRCode.equals("LoadFile")){intent.putExtra("FileToLoad",allIrCodes.get(Integer.toString(makroArrayList.get(i).intValue())+"FileToLoad"));myApplication.logD("            intent.putExtra(\"FileToLoad\", " + allIrCodes.get(Integer.toString(makroArrayList.get(i).intValue())+"FileToLoad"));}
            		if(makroIRCode.equals("taskerTask")){intent.putExtra("taskerTask"+Integer.toString(i),allIrCodes.get(Integer.toString(makroArrayList.get(i).intValue())+"taskerTask"));myApplication.logD("            intent.putExtra(\"taskerTask\", " + allIrCodes.get(Integer.toString(makroArrayList.get(i).intValue())+"taskerTask"));}
            		if(makroIRCodeDns!=null)
            		{
            			intent.putExtra("MakroIRCodeDns"+Integer.toString(i), makroIRCodeDns);
            			myApplication.logD("            intent.putExtra(\"MakroIRCodeDns\""+Integer.toString(i)+"," + makroIRCodeDns);
            		}
            		intent.putExtra("SSID"+Integer.toString(i), FindSSIDOfID(makroArrayList.get(i).intValue()));
            		myApplication.logD("            intent.putExtra(\"SSID\""+Integer.toString(i)+"," + FindSSIDOfID(makroArrayList.get(i).intValue())+")");
            	}
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
            		buttonID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            button.setOnClickPendingIntent(R.id.button, pendingIntent);
            break;
		}
		// Opens the file through an activity PendingIntent directly instead of a broadcast to this
		// provider.
		case RcGrafik.MODE_LOAD_FILE:
		{
			//LOAD_FILE
            Intent startIntent = new Intent(context, MainActivity.class);
            startIntent.setAction(Intent.ACTION_VIEW);
            myApplication.logD("         intent.setAction(\"android.intent.action.VIEW\")");
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/RCoid/" + fileToLoad + ".rcf"); 
            startIntent.setData(Uri.fromFile(file));
            myApplication.logD("         intent.setData("+Uri.fromFile(file)+")");
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
            		buttonID, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            button.setOnClickPendingIntent(R.id.button, pendingIntent);
            break;
		}
		case RcGrafik.MODE_NETWORK:
		case RcGrafik.MODE_RF:
			//network request Button
           if(httpRequest1 != null)
           {
	            Intent intent = new Intent(context, RCoidProWidgetProvider.class);
	            intent.setAction(SEND_NETWORK);
	            intent.putExtra("URI1", httpRequest1);
		            if(httpRequest2 != null) intent.putExtra("URI2", httpRequest2);
		            
		            // DNS URLs and the SSID are packed only for a device with otherRoute set; ids
		            // 0 and -1 are excluded.
		            if(networkDeviceID != 0 && networkDeviceID != -1 && getNetworkDevice(networkDeviceID) != null && getNetworkDevice(networkDeviceID).otherRoute)
		            {
		            	 intent.putExtra("URI1DNS", httpDnsRequest1);
		            	 if(httpDnsRequest2!=null)
		            	{
		            		 intent.putExtra("URI2DNS", httpDnsRequest2);
		            	}
		            	 
		            	 intent.putExtra("SSID", SSID);
		            }
		            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
		        		    buttonID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		            button.setOnClickPendingIntent(R.id.button, pendingIntent);
			 }
           break;
		case RcGrafik.MODE_TASKER:
		{
            Intent intent = new Intent(context, RCoidProWidgetProvider.class);
            intent.setAction(TASKER);
            intent.putExtra("TaskerTask", taskerTask);
    		
            myApplication.logD("         intent.setAction(\"TASKER\")");
            myApplication.logD("         intent.putExtra(\"TaskerTask\","+taskerTask);
    		
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
        		    buttonID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            button.setOnClickPendingIntent(R.id.button, pendingIntent);
            break;
		}
		// Any other mode makes the button request an update of the widget ids kept from the last
		// onUpdate.
		default:
		{
			// unknown mode: the button refreshes the widget
            Intent intent = new Intent(context, RCoidProWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
            		0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            button.setOnClickPendingIntent(R.id.button, pendingIntent);
            break;
		}
		}
		
        SharedPreferences widgetPref = context.getSharedPreferences("de.MeldaLor.RCoidPro", 0);
        // The flag is true when the stored orientation equals LANDSCAPE, and then the button is
        // rotated by 90 degrees into the stored height.
        boolean portraitMode = widgetPref.getInt("orientation", myApplication.PORTRAIT) == myApplication.LANDSCAPE;
        
        int leftPx;
        int topPx;
        if(portraitMode)
        {
			int widgetPortraitHeight = widgetPref.getInt("landscape_height_pixels", 1024);
			float halfWidth=width * 0.5f;
			float halfHeight=height * 0.5f;
			// With height 1024, left 100, top 50, width 200 and height 100: topPx = 1024 − (100 +
			// 150) = 774, leftPx = 50 + (int)(50 − 100) = 0, and the angle becomes −90.
			topPx=widgetPortraitHeight - (left + (int) (halfWidth + halfHeight));
			leftPx=top + (int) (halfHeight - halfWidth);
			angle-=90;
		}
		else
		{
			topPx=top;
			leftPx=left;
	    }
        
		//Berechne Buttongröße
		
		double radius = Math.sqrt((width*width+height*height)/4.0);//Durchmesser/2
		
		double actualAngle= angle * Math.PI/180.0;
		
		double angle1 = Math.asin(height/2.0/radius)+actualAngle;
		// Each diagonal's horizontal and vertical extent is measured, and the larger of each pair
		// gives the bounding box. A 200×100 button at −90° gives 100×200, at 0° gives 200×100;
		// width and height both 0 give NaN, which Math.round turns into a 0×0 box.
		int c1x= Math.abs( (int) Math.round( Math.cos(angle1) * radius * 2.0 ));
		int c1y= Math.abs( (int) Math.round( Math.sin(angle1) * radius * 2.0 ));
		
		double angle2 = Math.asin(-height/2.0/radius)+actualAngle;
		int c2x= Math.abs( (int) Math.round( Math.cos(angle2) * radius * 2.0 ));
		int c2y= Math.abs( (int) Math.round( Math.sin(angle2) * radius * 2.0 ));
		
		int buttonWidth= c1x > c2x ? c1x : c2x;
		int buttonHeight= c1y > c2y ? c1y : c2y;

		
				// The box is centered on the unrotated button's center: in the rotated example
				// leftPx 0 + round(100 − 50) = 50 and topPx 774 + round(50 − 100) = 724.
				button.setViewPadding(R.id.layout, leftPx+Math.round(width/2f- buttonWidth/2f), topPx+Math.round(height/2f- buttonHeight/2f), -8000, -8000);
				button.setInt(R.id.button, "setHeight", buttonHeight);
				button.setInt(R.id.button, "setWidth", buttonWidth);
				curentLayoutRemoteViews.addView(R.id.Tastenfeld, button);
		
	}
	
	/**
	 * id -1 stands for the pause marker. The order is task, then file load, then the second code
	 * of a toggle button when the flag is set (clearing it), otherwise the first code (setting
	 * it); mainIrCode false returns the DNS variant. Returns null when the chosen key is missing.
	 */
	private String FindIrCodeOfID(int id,boolean mainIrCode)
	{
		String irCode;
		if(id == -1) return "Pause0,5s";
		if(allIrCodes.containsKey(Integer.toString(id)+"taskerTask"))
		{
			irCode="taskerTask";
		}
		else if(allIrCodes.containsKey(Integer.toString(id)+"LoadOrToggle") && allIrCodes.get(Integer.toString(id)+"LoadOrToggle").equals("LoadFile"))
		{
			irCode="LoadFile";
		}
		else if(allIrCodes.get(Integer.toString(id)+"Code2") != null && toggleCode && allIrCodes.containsKey(Integer.toString(id)+"LoadOrToggle") && allIrCodes.get(Integer.toString(id)+"LoadOrToggle").equals("TOGGLE_ON_CLICK"))
		{
			toggleCode=false;
			if(mainIrCode) irCode = allIrCodes.get(Integer.toString(id)+"Code2");
			else irCode = allIrCodes.get(Integer.toString(id)+"Code2dns");
		}
		else
		{
			toggleCode=true;
			if(mainIrCode) irCode = allIrCodes.get(Integer.toString(id)+"Code1");
			else irCode = allIrCodes.get(Integer.toString(id)+"Code1dns");
		}
		
		return(irCode);
	}
	
	private String FindSSIDOfID(int id)
	{
		// null when the button stored no SSID.
		return(allIrCodes.get(Integer.toString(id)+"SSID"));
	}

}
