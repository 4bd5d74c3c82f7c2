package app.build;

import static app.build.ToolFixture.*;
import static org.junit.Assert.assertEquals;

import java.io.File;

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
}
