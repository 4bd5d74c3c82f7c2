/*
 * Renders flat terrain with RayCaster on a 16x20 canvas, using an all-zero height map and a colour
 * map filled with 0x336699, then fills the area above the terrain with TexturedLine and checks
 * which rows each step writes.
 */
package app.raycast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.window.ImageLoader;
import graphics.render.RenderCanvas;
import graphics.render.Sprite;

import java.awt.Frame;
import java.util.Arrays;

import org.junit.Test;

public class RayCasterTest {
	@Test
	public void drawsFlatTerrainBelowHorizonAndBackgroundAbove() {
		RenderCanvas screen = new ImageLoader((Frame) null, 16, 20);
		Sprite colours = new Sprite(256, 256);
		Arrays.fill(colours.pixels, 0x336699);
		RayCaster caster = new RayCaster(screen, 100, 5, 50, 0.5f, new short[65536], colours);
		// castRaysDefault must report true; getColumnTops then gives a top row for each column.
		assertTrue(caster.castRaysDefault(0, 0, 0, screen.pixels, screen.auxPixels));
		int[] tops = caster.getColumnTops();
		// Flat ground of height 0 puts the top at row 5 in both edge columns; rows 6 to 19 take
		// the map colour, and row 5 stays 0.
		assertEquals(5, tops[0]);
		assertEquals(5, tops[15]);
		assertEquals(0x336699, screen.pixels[19 * 16 + 3]);
		assertEquals(0x336699, screen.pixels[6 * 16 + 3]);
		assertEquals(0, screen.pixels[5 * 16 + 3]);

		Sprite texture = new Sprite(512, 4);
		// Each texel holds its index plus one, so a drawn value names its source texel, and 0
		// means nothing was drawn.
		for (int i = 0; i < texture.pixels.length; i++) texture.pixels[i] = i + 1;
		new TexturedLine(texture, 1.0, 0xabcdef).drawScanline(tops, 0, 202, screen);
		assertEquals(0, screen.pixels[3]);
		assertEquals(0xabcdef, screen.pixels[16 + 3]);
		// 4 is texel 3 of texture row 0, matching screen column 3.
		assertEquals(4, screen.pixels[2 * 16 + 3]);
		// 2 * 512 + 4 is texel 3 of texture row 2, two screen rows further down.
		assertEquals(2 * 512 + 4, screen.pixels[4 * 16 + 3]);
		// Row 6 belongs to the terrain below the top and keeps its colour.
		assertEquals(0x336699, screen.pixels[6 * 16 + 3]);
	}
}
