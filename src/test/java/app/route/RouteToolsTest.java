/*
 * Runs three command-line tools in turn on a 140x20 level. MarConverter turns the 16-bit .mar
 * cells into one tile byte each, and RouteSolver turns those tiles into one direction byte per
 * cell. RouteCalculator then draws a 24-pixel arrow picture for each cell into a TGA image.
 */
package app.route;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.build.ToolFixture;

public class RouteToolsTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void mapToDirectionsToArrowPicture() throws Exception {
		File d = dir.getRoot();
		// open tiles (2) with a wall (7) in column 70 from row 0 to 14, as 16-bit cells << 5
		byte[] mar = new byte[140 * 20 * 2];
		for (int i = 0; i < 140 * 20; i++) {
			// Only the first byte of each cell pair is set; i % 140 is the column and i / 140 the
			// row.
			mar[i * 2] = (byte) ((i % 140 == 70 && i / 140 < 15 ? 7 : 2) << 5);
		}
		Files.write(new File(d, "level.mar").toPath(), mar);
		ToolFixture.run(d, 0, "app.route.MarConverter", "level");
		byte[] cml = Files.readAllBytes(new File(d, "level.cml").toPath());
		// 140 * 20 = 2800 cells of one byte each; byte 70 is the wall's top cell, and byte 71 is
		// the open tile beside it.
		assertEquals(2800, cml.length);
		assertEquals(7, cml[70]);
		assertEquals(2, cml[71]);

		ToolFixture.run(d, 0, "app.route.RouteSolver", "level.cml", "level.mov");
		byte[] mov = Files.readAllBytes(new File(d, "level.mov").toPath());
		assertEquals(-1, mov[70]); // wall
		assertEquals(0, mov[139]); // goal column
		assertEquals(4, mov[0]); // down, round the wall
		// 19 * 140 is the first cell of the bottom row, which lies below the wall's end at row 14.
		assertEquals(1, mov[19 * 140]); // right

		// The nine pictures arrow0 to arrow8 are copied from the test resources into the folder
		// the tools run in.
		for (int i = 0; i < 9; i++) {
			InputStream in = getClass().getResourceAsStream("arrow" + i + ".png");
			Files.copy(in, new File(d, "arrow" + i + ".png").toPath());
			in.close();
		}
		ToolFixture.run(d, 0, "app.route.RouteCalculator", "level.mov", "level.tga");
		byte[] tga = Files.readAllBytes(new File(d, "level.tga").toPath());
		// 140 cells of 24 pixels make 3360 columns, and 20 cells make 480 rows; after the 18-byte
		// header each pixel takes 3 bytes. In the header, 3360 is 32 + 13 * 256 and 480 is 224 + 1
		// * 256.
		assertEquals(18 + 3360 * 480 * 3, tga.length);
		// true colour, 3360 x 480 little-endian at offsets 12 and 14, 24 bits
		assertEquals("0 0 2 0 0 0 0 0 0 0 0 0 32 13 224 1 24 0", bytes(tga, 0, 18));
		// the bottom-left cell points right: its rows are the first stored, bottom row first
		BufferedImage arrow = ImageIO.read(new File(d, "arrow1.png"));
		for (int y = 0; y < 24; y++) {
			for (int x = 0; x < 24; x++) {
				// The first stored row is the picture's bottom row, so row y of the bottom-left
				// cell is stored row 23 - y, and each stored row is 3360 pixels long.
				int p = 18 + ((23 - y) * 3360 + x) * 3;
				// The bytes are stored as blue, green, red and are rebuilt here as an RGB value,
				// which is compared with the arrow picture after its alpha is dropped.
				int rgb = (tga[p + 2] & 0xff) << 16 | (tga[p + 1] & 0xff) << 8 | tga[p] & 0xff;
				assertEquals(arrow.getRGB(x, y) & 0xffffff, rgb);
			}
		}
	}

	/**
	 * Joins the bytes from index from up to, but not including, to as unsigned decimals separated
	 * by single spaces, so the header can be compared as text.
	 */
	private static String bytes(byte[] b, int from, int to) {
		String s = "";
		for (int i = from; i < to; i++) {
			s += (i > from ? " " : "") + (b[i] & 0xff);
		}
		return s;
	}
}
