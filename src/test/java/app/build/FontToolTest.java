package app.build;

import static app.build.ToolFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FontToolTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void cutsTheStripAtEmptyColumnsIntoCharacters() throws Exception {
		File d = dir.getRoot();
		// "a" 2 columns, "b" 3, "c" 1, each ended by an empty column
		int[] strip = new int[9 * 2];
		int[] inked = { 0, 1, 3, 4, 5, 7 };
		for (int i = 0; i < inked.length; i++) {
			strip[inked[i]] = strip[9 + inked[i]] = 0xff000000 | inked[i] * 16;
		}
		png(new File(d, "font.png"), 9, 2, strip);
		write(d, "font.fnt", "abc");
		run(d, 0, "app.build.FontTool", "font", "out");

		// count, height, the characters as writeUTF, then each width
		assertEquals("\3\2\0\3abc\2\3\1", read(d, "out_SINGLELINE.bin"));
		assertEquals("\3\2\0\3abc\2\3\1", read(d, "out_MULTILINE.bin"));
		// the six inked columns side by side, then one empty column
		assertEquals(7, ImageIO.read(new File(d, "out_SINGLELINE.png")).getWidth());
		assertEquals(0xff000000 | 48, ImageIO.read(new File(d, "out_SINGLELINE.png")).getRGB(2, 1));
		assertEquals(128, ImageIO.read(new File(d, "out_MULTILINE.png")).getWidth());
	}

	@Test
	public void skipsExcludedCharactersAndWrapsAtTheLineWidth() throws Exception {
		File d = dir.getRoot();
		// "a", "b", "c" to "f" 50 columns each, "~" (not kept) 2, each ended by an empty column
		int[] widths = { 50, 50, 2, 50, 50, 50, 50 };
		int[] strip = new int[50 * 6 + 2 + 7];
		for (int i = 0, x = 0; i < widths.length; x += widths[i++] + 1) {
			Arrays.fill(strip, x, x + widths[i], 0xff000000 | 48);
		}
		png(new File(d, "font.png"), strip.length, 1, strip);
		write(d, "font.fnt", "ab~cdef");
		run(d, 0, "app.build.FontTool", "font", "out");

		// the six kept characters side by side, then one empty column
		assertEquals(301, ImageIO.read(new File(d, "out_SINGLELINE.png")).getWidth());
		// lines "ab", "cd", "ef": breaks after "~" (index 2) and "d" (index 4)
		assertTrue(read(d, "out_MULTILINE.bin").endsWith("222222\2\4"));
	}
}
