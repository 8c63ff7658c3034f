// Stand-in for the Nokia UI API's DeviceControl: the emulator has no vibrator to stop.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void stopVibra()
	{
	}
}
