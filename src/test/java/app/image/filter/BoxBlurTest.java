/*
 * Checks BoxBlur.blur on a one-row sprite: with 1 each pixel becomes the per-channel mean of
 * itself and its right neighbour, and the last pixel is copied; with 0 the output equals the
 * source.
 */
package app.image.filter;

import static org.junit.Assert.assertArrayEquals;

import graphics.render.Sprite;

import org.junit.Test;

public class BoxBlurTest {
	@Test
	public void averagesEachPixelWithItsRightNeighbour() {
		Sprite source = new Sprite(4, 1, new int[] { 0x000000, 0x6400c8, 0x32c864, 0x0a0a0a });
		Sprite blurred = new Sprite(4, 1);
		BoxBlur.blur(1, source, blurred);
		// For the second pixel, red is (0x64+0x32)/2 = 0x4b, green (0x00+0xc8)/2 = 0x64 and blue
		// (0xc8+0x64)/2 = 0x96.
		assertArrayEquals(new int[] { 0x320064, 0x4b6496, 0x1e6937, 0x0a0a0a }, blurred.pixels);
		BoxBlur.blur(0, source, blurred);
		assertArrayEquals(source.pixels, blurred.pixels);
	}
}
