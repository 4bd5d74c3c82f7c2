/*
 * Checks that the exporter ImageExporterFactory builds for "jpg" writes a file that ImageIO reads
 * back at the given width of 2.
 */
package app.imageexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageIoWriterTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void savesJpgFromTheFactory() throws Exception {
		File file = new File(dir.getRoot(), "white.jpg");
		// Each -1 is 0xffffffff, an opaque white pixel, and save reports success by returning
		// true.
		assertTrue(ImageExporterFactory.create(2, 2, new int[] { -1, -1, -1, -1 }, "jpg").save(file.getPath()));
		assertEquals(2, ImageIO.read(file).getWidth());
	}
}
