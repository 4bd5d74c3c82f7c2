// Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, which no registry serves.
// Only the members GameView calls. Vibration is handed on to the emulator's device; the lights
// level is kept here, as the emulator has no back light.
package com.nokia.mid.ui;

import org.microemu.device.DeviceFactory;

public class DeviceControl {
	private static int lights;

	public static void startVibra(int frequency, long duration) {
		DeviceFactory.getDevice().vibrate((int) duration);
	}

	public static void stopVibra() {
		DeviceFactory.getDevice().vibrate(0);
	}

	public static void setLights(int num, int level) {
		lights = level;
	}
}
