/*
 * Converts the same two-line text with BreakoutLevelTool and with WormLevelTool, then checks
 * level.bin: width 3 and height 2, followed by one byte per cell, row by row.
 */
package tools.level;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LevelToolTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Writes the text as ISO-8859-1 into level.txt, runs the chosen tool on it and reads the
	 * level.bin written in the same folder.
	 */
	private byte[] convert(boolean breakout, String text) throws Exception {
		File txt = new File(dir.getRoot(), "level.txt");
		Files.write(txt.toPath(), text.getBytes("ISO-8859-1"));
		if (breakout) {
			BreakoutLevelTool.main(new String[] { txt.getPath() });
		} else {
			WormLevelTool.main(new String[] { txt.getPath() });
		}
		return Files.readAllBytes(new File(dir.getRoot(), "level.bin").toPath());
	}

	@Test
	public void breakoutLevelMapsDigitsLettersAndOthers() throws Exception {
		// Breakout cells: a blank is 0 and digit 7 is 7. Letters count on from 10 in either case,
		// so a is 10 and Z is 35, and # becomes 0xFF.
		assertArrayEquals(new byte[] { 3, 2, 0, 7, 10, 35, 0, (byte) 0xFF },
				convert(true, " 7a\nZ #\n"));
	}

	@Test
	public void wormLevelMapsBlankToZeroAndAllElseToOne() throws Exception {
		// Worm cells: a blank is 0 and every other character is 1.
		assertArrayEquals(new byte[] { 3, 2, 0, 1, 1, 1, 0, 1 }, convert(false, " 7a\nZ #\n"));
	}
}
