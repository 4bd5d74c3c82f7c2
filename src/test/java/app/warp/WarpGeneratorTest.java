/*
 * Checks WarpGenerator's radial grid at time 0 and DistortionGrid's texture mapping through a
 * hand-set grid. It also checks mixing two grids by a weight and blending two frames by grid
 * intensity.
 */
package app.warp;

import static org.junit.Assert.assertEquals;

import graphics.render.Sprite;

import java.util.Arrays;

import org.junit.Test;

public class WarpGeneratorTest {
	@Test
	public void mapsTextureThroughGridAndCrossfades() {
		// At time 0 both radial centres are at (224, 128) and both offsets are 64.
		DistortionGrid radial = new WarpGenerator(16, 8).buildRadial(0);
		// hypot(224, 128) is about 257.99; adding 64 gives about 321.99, which the short cast
		// truncates to 321.
		assertEquals((short) (Math.hypot(224, 128) + 64), radial.gridU[0][0]);

		DistortionGrid grid = new DistortionGrid(16, 8);
		// Only nodes x 0..2 and y 0..1 are set: U grows by 8 per node row and V by 8 per node
		// column.
		for (int x = 0; x < 3; x++) for (int y = 0; y < 2; y++) { grid.gridU[x][y] = (short) (y * 8); grid.gridV[x][y] = (short) (x * 8); }
		Sprite texture = new Sprite(256, 256);
		// Texel i holds i, so a target value reads as texture row * 256 + column.
		for (int i = 0; i < 65536; i++) texture.pixels[i] = i;
		int[] target = new int[16 * 8];
		grid.mapTexture(texture, target);
		assertEquals(1 * 256 + 1, target[0]);
		assertEquals(1 * 256 + 9, target[8]);
		assertEquals(8 * 256 + 8, target[7 * 16 + 7]);

		DistortionGrid mix = new DistortionGrid(grid, radial, 0.25);
		// At 0.25 the mix takes a quarter of the radial grid and three quarters of this grid's 0
		// at node (0, 0).
		assertEquals(radial.gridU[0][0] / 4, mix.gridU[0][0]);

		int[] original = new int[128], destination = new int[128];
		Arrays.fill(original, 100 << 16);
		Arrays.fill(destination, 200 << 16);
		for (short[] column : grid.gridIntensity) Arrays.fill(column, (short) 64);
		grid.blendFrames(original, destination, target);
		// Pixel 77 is row 4, column 13; intensity 64 of 256 moves it a quarter of the way: 100 +
		// 100 * 64 / 256 = 125.
		assertEquals(125 << 16, target[77]);
		// Half of intensity 64 and half of the radial grid's 0 blend with weight 32.
		new DistortionGrid(grid, radial, 0.5).blendFrames(original, destination, target);
		// Weight 32 gives 100 + 100 * 32 / 256 = 112.5, which ends up as 112.
		assertEquals(112 << 16, target[77]);
	}
}
