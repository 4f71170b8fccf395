/*
 * Stand-in for the HTC IR SDK's HtcIrData, a device library that cannot be had here: one IR
 * command (repeat count, carrier frequency, pulse frame) as IrdaServiceThreat builds it.
 */
package com.htc.htcircontrol;

public class HtcIrData {
	public HtcIrData(int repeatCount, int frequency, int[] frame) {
	}
}
