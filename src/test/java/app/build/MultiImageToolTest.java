/*
 * Tests MultiImageTool, which reads a list naming a sheet image and its sub-images and finds where
 * each sub-image's pixels occur in the sheet. It writes the list again with the sheet's size and
 * each sub-image's width, height and position.
 */
package app.build;

import static app.build.ToolFixture.*;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiImageToolTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void findsWhereEachSubImageSitsInTheSheet() throws Exception {
		File d = dir.getRoot();
		int[] sub = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xff000000, 0xff808080, 0xffffff00 };
		int[] sheet = new int[20 * 10];
		for (int i = 0; i < sub.length; i++) {
			// Pixel i of the 3×2 image goes to row 4 + i/3 and column 5 + i%3, so the expected
			// position is x 5, y 4; the rest of the sheet stays 0.
			sheet[(4 + i / 3) * 20 + 5 + i % 3] = sub[i];
		}
		png(new File(d, "sheet.png"), 20, 10, sheet);
		png(new File(d, "sub.png"), 3, 2, sub);
		write(d, "sheet.txt", "MULTIIMAGE: sheet.png\nSUBIMAGE: RGB: sub.png\n");
		run(d, 0, "app.build.MultiImageTool", "sheet.txt", "out.txt");
		String out = read(d, "out.txt");
		assertTrue(out, out.contains("MULTIIMAGE: 20 10 1\n"));
		assertTrue(out, out.contains("SUBIMAGE: RGB: 3 2 5 4 sub.png\n"));
	}
}
