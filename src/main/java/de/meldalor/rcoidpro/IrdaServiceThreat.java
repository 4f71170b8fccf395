/*
 * Runs a background thread that sends infrared codes and other commands handed over by the UI. The
 * constructor probes the device once for a way to send IR and stores the result in IrdaHardwareID.
 * SendIRCode either forwards a code to a network device of MainActivity or switches on that ID to
 * reach the matching transmitter. run() takes commands one at a time from a synchronized queue
 * (pauses, HTTP POSTs, Tasker tasks, IR codes), and on each turn also sends a repeating perma
 * command that can alternate with a toggle command. When nothing has been sent for 10 s and
 * nothing is pending, it blocks until a setter calls notify(), and it exits once comeToEnd is set
 * and the queue is empty.
 */
package de.meldalor.rcoidpro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.ReceiverCallNotAllowedException;
import android.content.SharedPreferences;
import android.hardware.ConsumerIrManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import com.htc.circontrol.CIRControl;
import com.htc.htcircontrol.HtcIrData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Klasse, um einen separaten Thread zum Senden von IR zu starten

class IrdaServiceThreat extends Thread {
	/**
	 * Result codes returned by irdaCodeCheck; CODEFINE means every check passed.
	 */
	final static int CODEFINE = 0;
	final static int CODEWRONG = 1;
	final static int CODEFREQUENZ = 2;
	final static int CODELASTMUSTBEOFF = 3;
	final static int CODENONUMBER = 4;
	final static int CODEIMPULSE0 = 5;
	final static int CODEISEMPTY = 6;

	/**
	 * Transmitter kinds stored in IrdaHardwareID: the constructor picks one once, and SendIRCode's
	 * switch reads it on every send.
	 */
	final static int HTC_IRDA_HARDWARE = 2;
	private final static int KITKAT_IRDA_HARDWARE = 3;
	private final static int KITKAT_LIFETAB_IRDA_HARDWARE = 4;
	private final static int LOLYPOP_IRDA_HARDWARE = 5;
	final static int HTC_WIDGET_IRDA_HARDWARE = 6;
	private final static int SGS4_IR_BLASTER = 1;
	/**
	 * Handler passed to CIRControl for the HTC m7 path; it overrides no methods.
	 */
	private static Handler mHTCHandler = new Handler() {
	};
	final static int NO_IRDA_HARDWARE = 0;
	/**
	 * Values of Message.what sent to handler: the plain pair brackets IR sends, the network pair
	 * brackets HTTP actions, and SHOW_NETWORK_ERROR carries the error text in obj.
	 */
	final static int HIDE_FEEDBACK = 0;
	final static int SHOW_FEEDBACK = 1;
	final static int SHOW_NETWORK_ERROR = 2;
	final static int SHOW_NETWORK_FEEDBACK = 3;
	final static int HIDE_NETWORK_FEEDBACK = 4;
	private Context context = null;
	boolean pause = false;
	// Synchronized, since the UI thread adds commands while this thread reads and removes them.
	List<String> oneShotCommand = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * While non-null and non-empty, this code is sent on every loop turn; run() clears it when
	 * SendIRCode reports failure.
	 */
	private String permaSendCommand = null;
	/**
	 * When set, it is sent on alternate turns with permaSendCommand, and togglePermaCode decides
	 * which of the two goes next.
	 */
	private String permaToggleCommand = null;
	private boolean togglePermaCode = false;

	/**
	 * Reflective handle to write_irsend on the "irda" system service; it is set only when that
	 * lookup succeeds, which is what selects SGS4_IR_BLASTER.
	 */
	private Method writeIrda = null;
	private Object irdaService = null;

	/**
	 * Ends run() once the queue is drained, and keeps run() from starting the long wait.
	 */
	Boolean comeToEnd = false;
	Handler handler = null;
	/**
	 * Stays NO_IRDA_HARDWARE when every probe fails, which sends SendIRCode into its default
	 * branch.
	 */
	int IrdaHardwareID = NO_IRDA_HARDWARE;

	private ConsumerIrManager androidIrManager = null;
	public CIRControl mHTCControl = null;
	/**
	 * Null when the context is not a MainActivity; the feedback methods then read the preferences
	 * directly instead of the app's flags.
	 */
	private myApplication myApp;

	@SuppressLint("WrongConstant")
	@TargetApi(26)
	IrdaServiceThreat(Context contextRC) {

		// For any other context the cast throws, and myApp is left null.
		try {
			myApp = (myApplication) ((MainActivity) contextRC).getApplication();
		} catch (Exception e) {
			myApp = null;
		}
		context = contextRC;

		// Probes in order: the reflective "irda" service, then HTC CIRControl, then
		// ConsumerIrManager. A null service or a missing method throws, which moves the probe on
		// to the next step.
		try {
			irdaService = contextRC.getSystemService("irda");
			writeIrda = irdaService.getClass().getMethod("write_irsend", String.class);
			IrdaHardwareID = SGS4_IR_BLASTER;
		} catch (Exception e) {
			try {
				// HTC One (m7)
				if ("HTC".equals(Build.MANUFACTURER) && Build.DEVICE.equals("m7")) {
					mHTCControl = new CIRControl(contextRC, mHTCHandler);
					try {
						// Android throws ReceiverCallNotAllowedException when a BroadcastReceiver
						// context tries to register a receiver. In that case the controller is
						// stopped and HTC_WIDGET_IRDA_HARDWARE is stored, and that branch of
						// SendIRCode sends nothing.
						mHTCControl.start();
						myApplication.logD("IrdaServiceThreat():  IrdaHardwareID = HTC_IRDA_HARDWARE");
						IrdaHardwareID = HTC_IRDA_HARDWARE;
					} catch (ReceiverCallNotAllowedException ee) {
						if (mHTCControl.isStarted()) mHTCControl.stop();
						myApplication.logD("IrdaServiceThreat():  IrdaHardwareID = HTC_WIDGET_IRDA_HARDWARE");
						IrdaHardwareID = HTC_WIDGET_IRDA_HARDWARE;
					}
				} else {
					throw new NoClassDefFoundError();
				}
			}
						catch (NoClassDefFoundError k) { 
						  try {
							androidIrManager = (ConsumerIrManager) contextRC.getSystemService(Context.CONSUMER_IR_SERVICE);
							// Without an emitter, the ID stays NO_IRDA_HARDWARE. The four listed
							// Lenovo models get KITKAT_LIFETAB whatever their API level, and any
							// other device not on API 19 gets LOLYPOP.
							if (androidIrManager != null && androidIrManager.hasIrEmitter()) {
								// Erkennung des HW SChnittstelle
								if ((Build.MANUFACTURER + " " + Build.MODEL).equals("LENOVO LIFETAB_S785X") || (Build.MANUFACTURER + " " + Build.MODEL).equals("LENOVO LIFETAB_S1033X") || (Build.MANUFACTURER + " " + Build.MODEL).equals("LENOVO LIFETAB_S1034X") || (Build.MANUFACTURER + " " + Build.MODEL).equals("LENOVO LIFETAB_S831X"))
									IrdaHardwareID = KITKAT_LIFETAB_IRDA_HARDWARE;
								else if (Build.VERSION.SDK_INT == 19) {
									// On API 19, a release string with one dot, such as "4.4",
									// means KITKAT. Otherwise the first digit after the last dot
									// decides: "4.4.2" gives 2 < 3, so KITKAT; "4.4.4" gives 4, so
									// LOLYPOP, whose durations are later converted to
									// microseconds.
									if (Build.VERSION.RELEASE.lastIndexOf(".") == Build.VERSION.RELEASE.indexOf(".")) {
										//  Version 4.4
										IrdaHardwareID = KITKAT_IRDA_HARDWARE;
									} else {
										if (Integer.valueOf(Build.VERSION.RELEASE.substring(Build.VERSION.RELEASE.lastIndexOf(".") + 1, Build.VERSION.RELEASE.lastIndexOf(".") + 2)) < 3) {
											IrdaHardwareID = KITKAT_IRDA_HARDWARE;
											//  4.4.1 oder 4.4.2
										} else {
											IrdaHardwareID = LOLYPOP_IRDA_HARDWARE;
										}
									}
								}
								else {
									IrdaHardwareID = LOLYPOP_IRDA_HARDWARE;
								}
							} // hasIrEmitter
						}
						catch (NoClassDefFoundError e1) {}
					}
		}
	}

	/**
	 * Checks a code of the form frequency,on,off,...,on,off. The checks run in a fixed order, and
	 * the first one that fails decides the result.
	 */
	static int irdaCodeCheck(String input) {

		String code = input.trim();
		// The 13-character prefix is removed, so "sendir,1:1,1,38000,..." becomes "38000,...".
		if (code.indexOf("sendir,1:1,1,") == 0) code = code.substring(13);
		if (code.equals("")) return CODEISEMPTY;
		String parts[] = code.split(",");
		// A frequency plus at least one on, off, on triple is required, so "38000,10,20" gives
		// CODEWRONG.
		if (parts.length < 4) return CODEWRONG;
		int Frequenz = 0;
		try {
			Frequenz = Integer.parseInt(parts[0]);
		} catch (NumberFormatException e) {
			return CODENONUMBER;
		}
		// The frequency is accepted from 16000 to 80000 Hz inclusive, and it is checked before the
		// parity test.
		if (Frequenz < 16000 || Frequenz > 80000) return CODEFREQUENZ;
		// An odd part count means the frequency plus an even number of durations, ending on an off
		// gap. "38000,10,20,10" has 4 parts and is rejected, while "38000,10,20,10,30" passes.
		if (parts.length % 2 == 0) return CODELASTMUSTBEOFF;
		for (int i = 1; i < parts.length; i++) {

			int test = 1;
			try {
				test = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				return CODENONUMBER;
			}
			// A zero or negative duration fails, and every part after the frequency must be a
			// positive integer.
			if (test <= 0) return CODEIMPULSE0;
		}
		return CODEFINE;

	}
	// ***********************************************************
	// Get the current WiFi SSID

	public String getSSID() {
		Context ctx = context.getApplicationContext();
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) return null;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// A network ID of -1 means the device is on no network, so null is returned just as when
		// WiFi is off.
		if (wifiInfo.getNetworkId() == -1) return null;
		// Getting WiFi information
		String ssid = wifiInfo.getSSID();
		// Android wraps a UTF-8 SSID in double quotes; they are stripped so that the name can be
		// compared with a plain stored SSID.
		if (ssid.startsWith("\"") && ssid.endsWith("\"")) ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	public boolean isInWiFi(String ssid) {
		if (ssid == null) {
			myApplication.logD("isInWiFi(ssid) returns false because ssid  == null");
			return false;
		}
		String currentSsid = getSSID();
		if (currentSsid == null) {
			myApplication.logD("isInWiFi(ssid) returns false because currentSsid == null");
			return false;
		}
		// Android reports "<unknown ssid>" when it cannot give the name, and this is shown to the
		// user instead of being treated as a mismatch.
		if (currentSsid.equals("<unknown ssid>")) {
			myApplication.logD("SSID konnte nicht ermittelt werden");
			Toast(context.getString(R.string.unknownssid));
			return false;
		}
		myApplication.logD("isInWiFi(ssid) compares ssid " + ssid + " with currentSsid " + currentSsid + " and returns " + ssid.equals(currentSsid));
		return ssid.equals(currentSsid);

	}

	/**
	 * Shows text from the worker thread. A context that is not a MainActivity starts ShineActivity
	 * with the text as an extra, and NEW_TASK is needed to start an activity from a context that
	 * is not an activity. A MainActivity posts the toast to its UI thread instead.
	 */
	void Toast(final String text) {
		if (!(context instanceof MainActivity)) {
			Intent i = new Intent(context, ShineActivity.class);
			i.setAction("de.MeldaLor.SHOW_TOAST");
			i.putExtra("Text", text);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(i);
		} else {
			((MainActivity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Returns false for an empty code, for missing hardware and for a non-numeric frequency on the
	 * ConsumerIrManager path. run() uses that false to stop the perma command.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean SendIRCode(String irCode) {

		if (irCode == null || irCode.equals("")) return false;
		long Ziel = 0;
		long sendingAllId = 0;
		if (context instanceof MainActivity) sendingAllId = ((MainActivity) context).getNetworkDeviceSendingAllId();

		// Routing prefix: "irHw=0;" targets MainActivity's send-all device, and "irHw=<id>;"
		// targets that device. For example, "irHw=7;38000,..." gives Ziel 7 and the code
		// "38000,...". Ziel stays 0 with no prefix or with "irHw=-1;".
		if (irCode.startsWith("irHw=0;")) {
			irCode = irCode.substring(7);
			Ziel = sendingAllId;
		} else if (irCode.startsWith("irHw=-1;")) {
			irCode = irCode.substring(8);
		} else if (irCode.startsWith("irHw=")) {
			Ziel = Long.parseLong(irCode.substring(5, irCode.indexOf(';')));
			irCode = irCode.substring(irCode.indexOf(';') + 1);
		}

		// When that network device exists, the method returns true without using local hardware. A
		// busy device gets nothing, but true is still returned, so the perma command keeps
		// running.
		if (context instanceof MainActivity && ((MainActivity) context).getNetworkDevice(Ziel) != null) {
			if (((MainActivity) context).getNetworkDevice(Ziel).isBusy() == false) {
				// Locked, so that no command the UI thread adds meanwhile is taken for the device's.
				synchronized (oneShotCommand) {
					((MainActivity) context).getNetworkDevice(Ziel).sendIR(this, irCode);
					// letzten Eintrag der Warteschlange an Position 1 verschieben; a device that
					// queued nothing leaves nothing to move
					if (oneShotCommand.size() > 1) {
						// Moves the newest queue entry to index 1, just behind the command now
						// being handled at index 0, which run() removes afterwards. For example,
						// [A, B, C, X] becomes [A, X, B, C], so X runs next.
						oneShotCommand.add(1, oneShotCommand.get(oneShotCommand.size() - 1));
						oneShotCommand.remove(oneShotCommand.size() - 1);
					}
				}
			}
			return true;
		}

		// The default branch covers NO_IRDA_HARDWARE: it shows the no-IR dialog if the activity is
		// alive and returns false. A context that is not a MainActivity fails the cast, and the
		// catch swallows that.
		switch (IrdaHardwareID) {
			default:
				try {
					if (!((MainActivity) context).isFinishing() && !((MainActivity) context).isDestroyed())
						((MainActivity) context).runOnUiThread(new Runnable() {
							public void run() {
								((MainActivity) context).showNoIrDialog();
							}
						});
				}
								catch (Exception e) { e.fillInStackTrace(); }
				
				return false;

			// Only logs and returns false, so a perma command stops here.
			case HTC_WIDGET_IRDA_HARDWARE:

				myApplication.logD("IrdaServiceThreat.SendIrCode:  IrdaHardwareID = HTC_WIDGET_IRDA_HARDWARE Code=" + irCode);
				
				
				return false;

			// Pads the code to 9 values. "38000,10,20,10,30" has 5 values, then 7, then 9:
			// "38000,1,1,1,1,10,20,10,30". True is returned even when invoke fails.
			case SGS4_IR_BLASTER: {
				// Code auf mindestens 9 Werte auffüllen, indem nach der Frequenz "1,1" eingefügt wird
				ArrayList<String> codeList = new ArrayList<>(Arrays.asList(irCode.split(",")));
				while (codeList.size() < 9) {
					codeList.add(1, "1");
					codeList.add(1, "1");
					String joined = codeList.get(0);
					for (int i = 1; i < codeList.size(); i++) joined = joined + "," + codeList.get(i);
					irCode = joined;
				}
				try {
					writeIrda.invoke(irdaService, irCode);
				} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
					e.printStackTrace();
				}
				return true;
			}

			// Restarts the controller if needed and polls up to 100 times at 10 ms, about 1 s, for
			// it to start. If it never starts, nothing is sent, but true is still returned.
			case HTC_IRDA_HARDWARE:
				myApplication.logD("IrdaServiceThreat.SendIrCode:  IrdaHardwareID = HTC_IRDA_HARDWARE Code=" + irCode);
				if (mHTCControl != null) {
					if (mHTCControl.isStarted() == false) mHTCControl.start();
					for (int i = 0; mHTCControl.isStarted() == false && i < 100; i++) {
						try {
							sleep(10);
							myApplication.logD("Warte auf mHTCControl.isStarted()");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (mHTCControl.isStarted() == true) {
						// The first value is the frequency, and the rest become the int duration
						// array.
						String[] IrCodeArray = irCode.split(",");
						int[] IrCodeIntArray = new int[IrCodeArray.length - 1];
						for (int i = 1; i < IrCodeArray.length; i++)
							IrCodeIntArray[i - 1] = Integer.parseInt(IrCodeArray[i]);
						HtcIrData htcIrData = new HtcIrData(1, Integer.parseInt(IrCodeArray[0]), IrCodeIntArray);
						mHTCControl.transmitIRCmd(htcIrData, true);
						try {
							// Waits for the signal's length plus 150 ms, so the next command does
							// not overlap this one.
							sleep((long) timeToSend(irCode) + 150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				return true;
			case KITKAT_IRDA_HARDWARE:
			case KITKAT_LIFETAB_IRDA_HARDWARE:
			case LOLYPOP_IRDA_HARDWARE:

				// Pattern to send to transmit() is: [delay, on, off, on, off, on, ...]

				// Split an Integerarray
				String c[];
				// Only the frequency parse is guarded; a non-numeric frequency returns false
				// before any array is built.
				int consumerIrFrequency = 1;
				try {
					c = irCode.split(",");
					consumerIrFrequency = Integer.parseInt(c[0]);
				} catch (NumberFormatException e) {
					e.fillInStackTrace();
					return false;
				}

				// Samsung SM-G920 and SM-G925 models get a leading 1,1 pair, so 5 values in c give
				// a 6-element array [1,1,d1,d2,d3,d4].
				int[] intArray;
				// S6
				if (Build.MODEL.contains("SM-G920") || Build.MODEL.contains("SM-G925")) {
					// Adjust for the additional send
					intArray = new int[c.length + 1];

					// Send off then on.
					intArray[0] = 1;
					intArray[1] = 1;
					for (int i = 1, j = 2; i < c.length; i++) intArray[j++] = Integer.parseInt(c[i]);
				}
								else {
					// Transfer comma separated ints into int array
					intArray = new int[c.length - 1];
					for (int i = 1; i < c.length; i++) intArray[i - 1] = Integer.parseInt(c[i]);
				}

				// A trailing gap below 10 becomes 2000 on HTC and 760 on Huawei. It then counts as
				// more than 9, so LOLYPOP converts it as well: 760 at 38000 Hz becomes 20000 µs.
				if ("HTC".equals(Build.MANUFACTURER)) {
					if (intArray[intArray.length - 1] < 10) intArray[intArray.length - 1] = 2000;
				}

				if ("HUAWEI".equals(Build.MANUFACTURER)) {
					if (intArray[intArray.length - 1] < 10) intArray[intArray.length - 1] = 760;
				}

				for (int i = 0; i < intArray.length; i++) {
					// Perioden in Mikrosekunden umrechnen
					if ((IrdaHardwareID == LOLYPOP_IRDA_HARDWARE || IrdaHardwareID == KITKAT_LIFETAB_IRDA_HARDWARE) && (i != intArray.length - 1 || intArray[i] > 9)) {
						// Converts a count of carrier periods into microseconds: at 38000 Hz, 38
						// periods become round(38 * 1000000 / 38000) = 1000. KITKAT_IRDA_HARDWARE
						// patterns keep their period counts unchanged. A trailing value of 9 or
						// less is left alone, and the sleep after transmit waits for the signal.
						intArray[i] = Math.round(intArray[i] * 1000000f / consumerIrFrequency);

					}
				}
				try {

					// If sending fails, a toast is shown only when myApp exists and the activity
					// is neither finishing nor destroyed.
					androidIrManager.transmit(consumerIrFrequency, intArray);
				} catch (SecurityException | IllegalArgumentException ex) {
					ex.printStackTrace();
					if (myApp != null && !((MainActivity) context).isFinishing() && !((MainActivity) context).isDestroyed()) {
						((MainActivity) context).runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(context, myApp.getString(R.string.error_sending_ir_signal) + "\n" + ex.getMessage(), Toast.LENGTH_SHORT).show();
							}
						});

					}
				}
				// Only a code whose trailing gap is still below 10 waits here, for its computed
				// length plus 40 ms.
				if (intArray[intArray.length - 1] < 10) {
					try {
						sleep((long) timeToSend(irCode) + 40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return true;
		}
	}

	/**
	 * Returns the signal length in milliseconds, using one period = 1 / (frequency / 1000) ms. For
	 * "38000,38,38", 76 periods of about 0.0263 ms give 2 ms. Any parse error gives 0, which means
	 * no extra wait.
	 */
	private double timeToSend(String IrCode) {
		String codeArray[];
		double timeOfPeriod, timeToSend = 0;
		try {
			codeArray = IrCode.split(",");
			timeOfPeriod = 1 / ((double) Integer.parseInt(codeArray[0]) / 1000);
		} catch (Exception ex) {
			ex.fillInStackTrace();
			return 0;
		}

		for (int i = 1; i < codeArray.length; i++) {
			try {
				timeToSend += (Integer.parseInt(codeArray[i]) * timeOfPeriod);
			} catch (Exception ex) {
				ex.fillInStackTrace();
				return 0;
			}
		}
		return timeToSend;
	}

	// Funktion, die von aussen PermaCommand setzt
	void setPermaSendCommand(String permaCommand) {
		permaSendCommand = permaCommand;
		if (permaSendCommand != null && !permaSendCommand.equals("")) {
			synchronized (this) {
				this.notify();
			}
		}
	}

	/**
	 * Has an effect only while permaSendCommand is also set, because run() reads the toggle only
	 * inside the perma branch.
	 */
	void setPermaToggleCommand(String permaToggleCommand) {
		this.permaToggleCommand = permaToggleCommand;
		if (permaToggleCommand != null && !permaToggleCommand.equals("")) {
			synchronized (this) {
				this.notify();
			}
		}
	}

	// Funktion, die von aussen OneShot Commando übergibt
	void addOneShotCommand(String command) {
		myApplication.logD("IrdaServiceThreat.addOneShotCommand(" + command + ")");
		oneShotCommand.add(command);

		if (command != null && !command.equals("")) {
			synchronized (this) {
				this.notify();
			}
		}
	}

	@Override
	public void run() {

		// Starting the idle timer at the current time keeps the thread from waiting during its
		// first 10 s.
		long lastSendInMillis = System.currentTimeMillis();

		// The loop keeps going after comeToEnd is set until the queue is empty.
		HTTPIRthreatRunner:

		while (comeToEnd == false || oneShotCommand.size() != 0) {

			// After 10 s without sending, the thread blocks until one of the setters calls
			// notify(). Setting an empty or null command never wakes it. The check under the lock
			// keeps a command or end request that comes just before the wait from being missed.
			if (System.currentTimeMillis() - lastSendInMillis > 10000) {
				
				try {
					synchronized (this) {
						if (!comeToEnd && oneShotCommand.size() == 0 && (permaSendCommand == null || permaSendCommand.equals("")))
							wait(); // Langzeitsleep, bis notify() kommt
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Handles one head entry per turn and removes it only after handling, so a network
			// device can reorder the entries behind it.
			if (oneShotCommand.size() != 0) {

				// "Pause0,5s" sleeps 500 ms, and "PauseMillis<n>" sleeps n ms, so "PauseMillis250"
				// sleeps 250 ms. Both count as activity for the idle timer.
				if (oneShotCommand.get(0).equals("Pause0,5s")) {
					lastSendInMillis = System.currentTimeMillis();
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (oneShotCommand.get(0).startsWith("PauseMillis")) {
					lastSendInMillis = System.currentTimeMillis();
					try {
						sleep(Long.valueOf(oneShotCommand.get(0).substring(11)));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (oneShotCommand.get(0).startsWith("http://")) {
					lastSendInMillis = System.currentTimeMillis();
					gimmeNetworkFeedback();


					if (sendNetworkAction(oneShotCommand.get(0))) hideNetworkFeedback();
				} else if (oneShotCommand.get(0).startsWith("taskerTask")) {
					myApplication.logD("das kommt im thread an: " + oneShotCommand.get(0));
					lastSendInMillis = System.currentTimeMillis();

					Intent taskerIntent = new TaskerIntent(oneShotCommand.get(0).substring(10));
					myApplication.logD("taskerTask aus Makro: " + oneShotCommand.get(0).substring(10));

					context.sendBroadcast(taskerIntent);
				} else {
					gimmeFeedback();
					SendIRCode(oneShotCommand.get(0));
					lastSendInMillis = System.currentTimeMillis();
				}

				oneShotCommand.remove(0);

			} // OneShot Commands

			// Sends one code per turn. With a toggle command set, the order is send, toggle, send,
			// toggle. Only a failed main send clears both commands; the toggle's result is
			// ignored.
			if (permaSendCommand != null && !permaSendCommand.equals("")) {

				gimmeFeedback();
				if (togglePermaCode)
				{ 
					SendIRCode(permaToggleCommand);
					togglePermaCode = false;
				} else {
					if (SendIRCode(permaSendCommand) == false) {
						// Bei Hardwareerror hauen wirs raus
						permaSendCommand = null;
						permaToggleCommand = null;
					}
					if (permaToggleCommand != null) togglePermaCode = true;
				}

				lastSendInMillis = System.currentTimeMillis();
			} else {
				// Reset so that a new perma command starts with its main code, not its toggle.
				togglePermaCode = false;

				
				if (pause) {
					try {
						sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue HTTPIRthreatRunner;
				}

				try {
					sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		} // HTTPIRthreatRunner bzw. While-> Hauptschleife

	}

	/**
	 * Vibrates for 50 ms when the app's flag is set. Without myApp, it reads the "hapticFeedback"
	 * preference (default true) and vibrates for 51 ms. Optical feedback shows the indicator and
	 * hides it 100 ms later, and only when both myApp and handler exist.
	 */
	private void gimmeFeedback() {
		if (myApp != null) {
			if (myApp.hapticFeedback) vibrate(50);
		} else {
			SharedPreferences prefs = context.getSharedPreferences("de.MeldaLor.RCoidPro", Context.MODE_PRIVATE);

			if (prefs.getBoolean("hapticFeedback", true)) vibrate(51);
		}

		if (myApp != null && myApp.opticalFeedback) {

			if (handler != null) {
				Message msg2 = handler.obtainMessage();
				msg2.what = SHOW_FEEDBACK;
				handler.sendMessage(msg2);

				handler.postDelayed(new Runnable() {
					public void run() {
						Message msg2 = handler.obtainMessage();
						msg2.what = HIDE_FEEDBACK;
						handler.sendMessage(msg2);
					}
				}, 100);
			}
		}
	}

	// **************************************************************************************************************************************************************************
	// Network Feedback

	private void gimmeNetworkFeedback() {
		// Uses the same haptic choice as gimmeFeedback, but always 50 ms. The network indicator
		// stays until hideNetworkFeedback runs or the error path's delayed hide fires.
		if (myApp != null) {
			if (myApp.hapticFeedback) vibrate(50);
		} else {
			SharedPreferences prefs = context.getSharedPreferences("de.MeldaLor.RCoidPro", Context.MODE_PRIVATE);
			if (prefs.getBoolean("hapticFeedback", true)) vibrate(50);
		}

		if (myApp != null && myApp.opticalFeedback && handler != null) {
			Message msg2 = handler.obtainMessage();
			msg2.what = SHOW_NETWORK_FEEDBACK;
			handler.sendMessage(msg2);
		}
	}

	private void hideFeedback() {
		Message msg2 = handler.obtainMessage();
		msg2.what = HIDE_FEEDBACK;
		handler.sendMessage(msg2);
	}

	private void hideNetworkFeedback() {
		if (handler != null) {
			Message msg2 = handler.obtainMessage();
			msg2.what = HIDE_NETWORK_FEEDBACK;
			handler.sendMessage(msg2);
		}
	}

	/**
	 * Sends the error text in obj, then hides the network indicator 5 s later.
	 */
	private void gimmeErrorFeedback(String errorReport) {
		if (handler != null) {
			Message msg2 = handler.obtainMessage();
			msg2.obj = errorReport;
			msg2.what = SHOW_NETWORK_ERROR;
			handler.sendMessage(msg2);
			handler.removeCallbacks(null);

			handler.postDelayed(new Runnable() {
				public void run() {
					Message msg2 = handler.obtainMessage();
					msg2.what = HIDE_NETWORK_FEEDBACK;
					handler.sendMessage(msg2);
				}
			}, 5000);
		}
	}

	//**********************************************************************************************************************************************************************************
	// Network / HTTP stuff ******************************************************

	void networkHttpRequest(String httpRequest) {
		// The request is queued like any one-shot command, and run() POSTs it in order with the
		// other commands.
		addOneShotCommand(httpRequest);
	}

	/**
	 * Sends a POST with an empty body, a 3 s connect timeout and a 30 s read timeout. The response
	 * is read in full and then discarded. A malformed URL or any IOException gives error feedback
	 * and false.
	 */
	private boolean sendNetworkAction(String uriString) {

		URL url;

		myApplication.logD("irdaServiceThreat HTTP POST " + uriString);

		try {
			url = new URL(uriString);
		} catch (MalformedURLException e) {
			gimmeErrorFeedback(e.toString());
			return false;
		}

		try {

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(30000);

			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestMethod("POST");
			// leerer POST-Body
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.flush();
			wr.close();

			// Antwort lesen und verwerfen
			InputStreamReader responseStream = new InputStreamReader(conn.getInputStream());
			BufferedReader rd = new BufferedReader(responseStream);
			String line;
			StringBuilder responseOut = new StringBuilder(4096);
			while ((line = rd.readLine()) != null) {
				responseOut.append(line);
				responseOut.append("\n");
			}

			responseStream.close();
			rd.close();

		} catch (IOException e) {
			// Without a MainActivity, the error is also shown through ShineActivity, in the same
			// way as Toast().
			if (!(context instanceof MainActivity)) {
				Intent i = new Intent(context, ShineActivity.class);
				i.setAction("de.MeldaLor.SHOW_TOAST");
				i.putExtra("Text", e.toString());

				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				context.startActivity(i);
			}
			gimmeErrorFeedback(e.toString());
			return false;

		}

		return true;

	}

	/**
	 * Uses the application's vibrator when myApp exists, otherwise the context's. On API 26 and
	 * above it sends a one-shot VibrationEffect at default amplitude.
	 */
	private void vibrate(long milliseconds) {
		Vibrator vibrator = null;
		if (myApp != null)
			vibrator = (Vibrator) myApp.getSystemService(Context.VIBRATOR_SERVICE);
		else vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		if (vibrator != null && vibrator.hasVibrator() == true)
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
			} else {
				vibrator.vibrate(milliseconds);
			}
	}
}
