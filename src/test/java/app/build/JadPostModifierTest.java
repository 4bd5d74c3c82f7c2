/*
 * Tests JadPostModifier, which copies a jad or jam, setting the jar size from the jar file and the
 * jar URL from its arguments. With a settings file as a sixth argument, it writes the jam in DoJa
 * form.
 */
package app.build;

import static app.build.ToolFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JadPostModifierTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void setsJarSizeAndUrl() throws Exception {
		File d = dir.getRoot();
		write(d, "in.jad", "MIDlet-Name: Demo\nMIDlet-Jar-URL: old.jar\nMIDlet-Jar-Size: 1\n");
		write(d, "demo.jar", "0123456789");
		// The arguments are the input, the output, the jar, the URL to write and the encoding.
		run(d, 0, "app.build.JadPostModifier", "in.jad", "out.jad", "demo.jar", "http://127.0.0.1/demo.jar", "UTF-8");
		assertEquals("MIDlet-Name: Demo\nMIDlet-Jar-URL: http://127.0.0.1/demo.jar\nMIDlet-Jar-Size: 10\n", read(d, "out.jad"));
	}

	@Test
	public void rewritesForDojaFromTheSettings() throws Exception {
		File d = dir.getRoot();
		project(d, " DOJA");
		write(d, "in.jam", "AppName: %APPBASENAME%\nAppSize: 1\nPackageURL: x\nSPsize: 1\nno colon\n");
		write(d, "demo.jar", "0123456789");
		run(d, 0, "app.build.JadPostModifier", "in.jam", "out.jam", "demo.jar", "demo.jar", "UTF-8", "tmp/settings.dts");
		// In jam form each line becomes Key = value and %APPBASENAME% becomes demo. AppSize takes
		// the jar length and SPsize the project's 10240, PackageURL becomes an http URL ending in
		// the jar name, and the line without a colon is dropped.
		assertEquals("AppName = demo\nAppSize = 10\nPackageURL = http://127.0.0.1/demo.jar\nSPsize = 10240\n", read(d, "out.jam"));
	}

	@Test
	public void tooFewArgumentsExit() throws Exception {
		// Fewer arguments than needed must end with status 1 and an error message.
		assertTrue(run(dir.getRoot(), 1, "app.build.JadPostModifier", "in.jad").contains("not enough parameters"));
	}
}
