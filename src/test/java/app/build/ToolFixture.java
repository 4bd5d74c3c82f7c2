/*
 * Helpers for build-tool tests. run starts a tool's main in a child JVM inside a given folder.
 * write, read and png create input files and read outputs back as text with one char per byte.
 * project uses write and png to lay out a whole data project for engine demo, so a test calls
 * project and then run on the same folder.
 */
package app.build;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * The build tools read and write relative to the working folder and keep static state, so the
 * tests start each one in its own JVM inside a temporary folder.
 */
public class ToolFixture {
	/** Runs main of the given class in dir; checks the exit code and returns the output. */
	public static String run(File dir, int exitCode, String... args) throws Exception {
		// The four fixed slots hold the java executable, the headless flag, -cp and the class
		// path. The caller's args follow, the first of them being the main class.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Headless mode lets ImageIO and BufferedImage work in the child without a display.
		cmd[1] = "-Djava.awt.headless=true";
		cmd[2] = "-cp";
		// The child uses the test JVM's class path, so it finds the tool classes and their
		// libraries.
		cmd[3] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Standard error is merged into standard output, so the returned text and any failure
		// message show both.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// All output is read to the end before waitFor, so a child that fills the pipe is not left
		// blocked.
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		// The output is the assertion message, so a wrong exit code reports what the tool printed.
		assertEquals(out, exitCode, p.waitFor());
		return out;
	}

	public static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		// Creating parent folders lets names such as "tmp/settings.dts" be written into an empty
		// folder.
		f.getParentFile().mkdirs();
		// ISO-8859-1 maps each char to one byte, so strings like "\1\2\3" are written as those raw
		// bytes. read decodes the same way, so files compare byte for byte.
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
		return f;
	}

	public static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "ISO-8859-1");
	}

	public static void png(File f, int w, int h, int... argb) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// argb is row-major with a scan stride of w and needs w*h values. For a 4×3 image that is
		// 12 values.
		img.setRGB(0, 0, w, h, argb, 0, w);
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
	}

	/**
	 * A small data project for engine "demo": texts, keys, an image, a sound, a binary and a menu,
	 * with the settings file tmp/settings.dts naming the extra MPARAMS.
	 */
	public static void project(File dir, String mparams) throws Exception {
		// mparams is appended directly after "PHONE EN" with no separator added.
		write(dir, "tmp/settings.dts", "EMERGE=emerge\nENGINENAME=demo\nJAVALIB=lib\nMPARAMS=PHONE EN"
				+ mparams + "\nLANGDATAFILE=TRUE\n");
		new File(dir, "tmp/finaljar").mkdirs();
		new File(dir, "final").mkdirs();
		write(dir, "emerge/data/emerge.version", "[1.0.0]\n");
		write(dir, "emerge/data/lng/emerge.lng", "RL_LANGNAME_EN English\n");
		write(dir, "data/demo.ini", "[DEFAULTS]\nAPPBASENAME demo\nCOMPATIBLE_EMERGEVERSION 1.0.0\n"
				+ "X_RES 128\nY_RES 128\nFILENAMETEMPLATE demo_%RESOLUTION%\nAREACODE XX\n"
				+ "JADENCODING UTF-8\nKEYCODEADD 30\nCOMPILELIBS lib\nLINKLIBS lib\nFINALDIRECTORY final\n"
				+ "ICON icon.png\nICON_DEST_FILENAME icon.png\nGFX_MIDP20\nSFX_MMAPI2\nRM_MENU\n"
				+ "DOJA_DATAFILENAME demo.dat\nDOJA_SPSIZE 10240\nDOJA_APPLICATION_URL http://127.0.0.1/\n"
				+ "[H_PHONE]\nX_RES 176\nY_RES 208\n");
		write(dir, "data/demo.version", "[1.0.0]\n");
		write(dir, "data/lst/demo.lst", "[GAME]\n:TEXT:HELLO\n:TEXT:START\nNOSUCHFLAG:TEXT:HIDDEN\n"
				+ ":KEY:LEFT\n:KEY:FIRE\n:IMAGE:LOGO\n:SOUND:BEEP\n:BINARY:LEVEL\n[]\n"
				+ ":MENUELEMENT:ME_START\n:MENU:MAINMENU\n:JADMF:MIDlet-Name\n:JADMF:MIDlet-Version\n"
				+ ":JADSTART:MIDlet-Jar-URL\n");
		write(dir, "data/lng/demo.lng", "HELLO Hello %VERSION%\nSTART Start\n");
		write(dir, "data/keys/demo.keys", "LEFT -3\nFIRE (-5) 53\n");
		write(dir, "data/gfx/demo.gfx", "LOGO images/logo\n");
		write(dir, "data/sfx/demo.sfx", "BEEP MID sounds/beep.mid\n");
		write(dir, "data/bin/demo.bin", "LEVEL levels/level.dat\n");
		write(dir, "data/menu/demo.menu", "ME_START 3 TEXT_START_INDEX 0 0\nMAINMENU 0 TEXT_HELLO_INDEX 0 ME_START\n");
		write(dir, "data/jmf/demo.jmf", "MIDlet-Name Demo\nMIDlet-Version %VERSION%\nMIDlet-Jar-URL %JARFILENAME%.jar\n");
		write(dir, "data/sounds/beep.mid", "MThd-beep");
		write(dir, "data/levels/level.dat", "\1\2\3\4\5");
		// The top row holds red, green, blue and one transparent pixel, and the rest is
		// transparent. The same 12 pixels serve as both logo and icon.
		int[] rgb = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		png(new File(dir, "data/images/logo.png"), 4, 3, rgb);
		png(new File(dir, "data/icons/icon.png"), 4, 3, rgb);
	}
}
