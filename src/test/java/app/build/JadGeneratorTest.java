/*
 * Tests JadGenerator, which takes a jad whose file name carries the platforms, language, game and
 * version. For each platform it writes a renamed jad with CRLF lines and the jar's real size, an
 * mrg settings file, an empty txl and a copy of the jar.
 */
package app.build;

import static app.build.ToolFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JadGeneratorTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void writesMrgJadTxlAndJarPerPlatform() throws Exception {
		File d = dir.getRoot();
		write(d, "settings.dts", "EMERGE=emerge\nCOMPUTERNAME=buildpc\n");
		write(d, "acme_f_n6600_s60_en_demo_v1_2_3.jad", "MIDlet-Name: Demo\nMIDlet-Jar-URL: old.jar\nMIDlet-Jar-Size: 1\nJump-Url: x\n");
		write(d, "acme_f_n6600_s60_en_demo_v1_2_3.jar", "0123456789");
		String out = run(d, 0, "app.build.JadGenerator", "settings.dts", "acme_f_n6600_s60_en_demo_v1_2_3.jad");
		// Version 1.2.3 is reported as 66051, that is 1·65536 + 2·256 + 3.
		assertTrue(out, out.contains("demo EN v1.2.3(66051) [n6600, s60]"));

		for (String platform : new String[] { "n6600", "s60" }) {
			String name = "acme_demo_" + platform + "_EN_v1_2_3";
			// The Jump-Url line is dropped, and the jar URL follows the new per-platform name.
			assertEquals("MIDlet-Name: Demo\r\nMIDlet-Jar-URL: " + name + ".jar\r\nMIDlet-Jar-Size: 10\r\n", read(d, name + ".jad"));
			String mrg = read(d, name + ".mrg");
			assertTrue(mrg, mrg.contains("FILENAMETEMPLATE=" + name + "\r\nFINALDIRECTORY=final\\\r\n"));
			assertTrue(mrg, mrg.contains("PLATFORMNAME=" + platform + "\r\nVERSION=1.2.3\r\n"));
			// USER comes from COMPUTERNAME in the settings.
			assertTrue(mrg, mrg.endsWith("USER=buildpc\r\n"));
			assertEquals("", read(d, name + ".txl"));
			assertEquals("0123456789", read(d, name + ".jar"));
		}
	}
}
