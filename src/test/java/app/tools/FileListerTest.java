/*
 * Runs FileLister.main on a temporary folder that has a subfolder and checks the numbered list it
 * prints.
 */
package app.tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileListerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void listsFilesOfAllFoldersNewestFirst() throws Exception {
		File old = dir.newFile("old.txt");
		File mid = dir.newFile("mid.txt");
		File sub = dir.newFolder("sub");
		File newest = new File(sub, "new.txt");
		newest.createNewFile();
		// Fixed, widely spaced modification times make the newest-first order certain, however
		// quickly the files were created.
		old.setLastModified(1000000000000L);
		mid.setLastModified(1100000000000L);
		newest.setLastModified(1200000000000L);

		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			FileLister.main(new String[] { dir.getRoot().getPath() });
		} finally {
			System.setOut(stdout);
		}
		String text = out.toString();
		// Output before the first "0: " is ignored, so only the numbered lines are compared.
		String list = text.substring(text.indexOf("0: "));
		// The file in sub is listed together with the top-level files, folders themselves are not
		// listed, and numbering starts at 0.
		assertEquals("0: " + newest + "\n1: " + mid + "\n2: " + old + "\n", list);
	}
}
