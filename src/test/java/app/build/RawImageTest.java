/*
 * Checks that the RawImage tool, run in its own JVM, turns a 3×2 PNG into two-byte width and
 * height, one palette byte and one colour index per pixel.
 */
package app.build;

import static app.build.ToolFixture.*;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RawImageTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void writesSizePaletteAndColourIndexes() throws Exception {
		File d = dir.getRoot();
		// Traced against the expected bytes: 0xff102030 takes index 1, white takes 2, and the
		// repeated colour reuses 1. Both alpha 0 and alpha 0x05 give 0, and width 3 is written
		// high byte first as \0\3.
		png(new File(d, "in.png"), 3, 2, 0xff102030, 0xffffffff, 0xff102030, 0, 0x05ffffff, 0xffffffff);
		run(d, 0, "app.build.RawImage", "in.png", "out.raw");
		// width, height, palette 0, then one index per pixel; index 0 for (nearly) transparent
		assertEquals("\0\3\0\2\0\1\2\1\0\0\2", read(d, "out.raw"));
	}
}
