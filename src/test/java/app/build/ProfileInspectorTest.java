/*
 * Tests ProfileInspector, which prints the settings handset.ini gives a handset once the defaults
 * and each matching section are applied.
 */
package app.build;

import static app.build.ToolFixture.*;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProfileInspectorTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void printsTheHandsetsParameters() throws Exception {
		File d = dir.getRoot();
		write(d, "settings.dts", "EMERGE=emerge\n");
		write(d, "emerge/data/handset.ini", "X_RES 1\n[DEFAULTS]\nX_RES 128\nLANG EN\n[H_N6600]\nX_RES 176\nGFX_MIDP20\n"
				+ "[H_N6600 & BIG]\nMAXJARSIZE 300\n[H_OTHER]\nGFX_NOKIA40\n");
		// n6600 and the extra flag BIG select [H_N6600] and [H_N6600 & BIG] but not [H_OTHER], so
		// X_RES 176 replaces 128 and MAXJARSIZE 300 is added.
		String out = run(d, 0, "app.build.ProfileInspector", "settings.dts", "n6600", "BIG");
		assertTrue(out, out.endsWith("\nLANG = EN\nX_RES = 176\nGFX_MIDP20\nMAXJARSIZE = 300\n"));
	}
}
