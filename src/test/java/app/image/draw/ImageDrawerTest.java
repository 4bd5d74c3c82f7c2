/*
 * Checks ImageDrawer's scaled sprite drawing into a 64-entry pixel array laid out as the 8x8
 * canvas, first plain and then with a mask applied, and checks that IndexSorter orders indices by
 * their keys.
 */
package app.image.draw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.window.ImageLoader;
import graphics.render.Sprite;

import java.awt.Frame;

import org.junit.Test;

public class ImageDrawerTest {
	@Test
	public void scalesSpritesAndSortsIndices() {
		ImageLoader canvas = new ImageLoader((Frame) null, 8, 8);
		int[] pixels = new int[64];
		// Size 4 draws the 2x2 sprite doubled from (2, 2); the square stops before its last row
		// and column.
		new ImageDrawer(new Sprite(2, 2, new int[] { 1, 2, 3, 4 }), canvas).drawSprite(4, 4, 4.0, pixels);
		assertEquals(1, pixels[2 * 8 + 2]);
		assertEquals(1, pixels[3 * 8 + 3]);
		assertEquals(2, pixels[2 * 8 + 4]);
		assertEquals(3, pixels[4 * 8 + 2]);
		// Pixel (5, 5) is the square's last row and column, which the drawing leaves at zero.
		assertEquals(0, pixels[5 * 8 + 5]);

		// Masked: 255 is copied, 128 blends white over black, 0 is skipped.
		Sprite white = new Sprite(2, 2, new int[] { 0xffffff, 0xffffff, 0xffffff, 0xffffff });
		white.applyMask(new Sprite(2, 2, new int[] { 255, 128, 0, 0 }));
		pixels = new int[64];
		new ImageDrawer(white, canvas).drawSprite(1, 1, 2.0, pixels);
		new ImageDrawer(white, canvas).drawSprite(4, 4, 4.0, pixels);
		assertEquals(0xffffffff, pixels[0]);
		// Half weight of white over black: 128 of 256 of 0xff gives 0x7f in each channel.
		assertEquals(0x7f7f7f, pixels[2 * 8 + 4]);
		assertEquals(0, pixels[4 * 8 + 2]);

		// The keys 30, 10, 20 ascend as 10, 20, 30, so their indices come out as 1, 2, 0.
		assertArrayEquals(new int[] { 1, 2, 0 }, new IndexSorter(new int[] { 30, 10, 20 }, new int[] { 0, 1, 2 }).sortIndices());
	}
}
