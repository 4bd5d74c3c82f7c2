import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts a MIDlet in MicroEmulator's headless emulator as its command line does (the build puts
 * the MIDlet's data files on the test class path) and drives it through the emulator.
 */
public class Emulator {
	public static void start(String midlet, int width, int height) {
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "" + width, "" + height, midlet});
	}

	/** Starts the MIDlet again in the same emulator, whose record stores stay. */
	public static void restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}

	public static MIDletAccess midlet() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
	}

	/**
	 * Puts a screen over the MIDlet's, as a phone does before it pauses the MIDlet for a call.
	 * (Pausing alone, as the Swing emulator does when iconified, leaves the canvas shown; its
	 * startApp then sets the canvas current again, and MicroEmulator 2.0.4 answers that with
	 * showNotify followed by hideNotify.)
	 */
	public static void interrupt() throws Exception {
		final Form call = new Form("Call");
		midlet().getDisplayAccess().setCurrent(call);
		waitFor("the call screen", () -> midlet().getDisplayAccess().getCurrent() == call);
	}

	public static void keys(int... codes) throws Exception {
		DisplayAccess display = midlet().getDisplayAccess();
		for (int code : codes) {
			display.keyPressed(code);
			display.keyReleased(code);
			Thread.sleep(100);
		}
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** How many colours the emulator's screen shows in its top width x height pixels. */
	public static int colours(int width, int height) {
		int[] pixels = new int[width * height];
		((Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(pixels, 0, width, 0, 0, width, height);
		HashSet<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < pixels.length; i++) {
			seen.add(pixels[i]);
		}
		return seen.size();
	}

	public static byte[] record(String store) throws Exception {
		return MIDletBridge.getRecordStoreManager().openRecordStore(store, false).getRecord(1);
	}
}
