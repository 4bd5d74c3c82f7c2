/*
 * Runs CharFrequency.main over a temporary folder and compares what it prints: one line per
 * distinct character of the files ending in .lng in either case, as the character, a tab and its
 * code, in ascending order, optionally limited by a lower and an upper code.
 */
package app.lorranex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CharFrequencyTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Drops carriage returns so that the expected text, which uses plain newlines, matches on
	 * every platform.
	 */
	private String run(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			CharFrequency.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString().replace("\r", "");
	}

	@Test
	public void listsDistinctCharactersOfLngFilesSortedWithinBounds() throws Exception {
		Files.write(new File(dir.getRoot(), "a.lng").toPath(), "CAB\nBA".getBytes());
		Files.write(new File(dir.getRoot(), "b.LNG").toPath(), "Dz".getBytes());
		// The .txt file is not read, so Q never appears; the newline inside a.lng is not listed
		// either.
		Files.write(new File(dir.getRoot(), "c.txt").toPath(), "Q".getBytes());
		String root = dir.getRoot().getPath();
		assertEquals("A\t65\nB\t66\nC\t67\nD\t68\nz\t122\n", run(root));
		// Both limits are inclusive: 66 and 67 keep B and C.
		assertEquals("B\t66\nC\t67\n", run(root, "66", "67"));
		// An upper limit that is not a number leaves the top open, so everything from 67 upward is
		// listed.
		assertEquals("C\t67\nD\t68\nz\t122\n", run(root, "67", "x"));
	}
}
