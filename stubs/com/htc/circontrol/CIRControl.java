/*
 * Stand-in for the HTC IR SDK's CIRControl, a device library that cannot be had here. It holds
 * only the members that IrdaServiceThreat calls and sends nothing: no phone here has HTC's IR port.
 */
package com.htc.circontrol;

import android.content.Context;
import android.os.Handler;

import com.htc.htcircontrol.HtcIrData;

public class CIRControl {
	private boolean started;

	public CIRControl(Context context, Handler handler) {
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public void transmitIRCmd(HtcIrData irData, boolean dropPreviousCommand) {
	}
}
