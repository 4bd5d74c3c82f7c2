/*
 * Stand-in for the GIF encoder library net.jmge.gif, which no registry serves: a frame made from
 * ARGB pixels.
 */
package net.jmge.gif;

import java.awt.image.BufferedImage;

public class DirectGif89Frame extends Gif89Frame {
	private final BufferedImage image;

	public DirectGif89Frame(int width, int height, int[] argbPixels) {
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, argbPixels, 0, width);
	}

	BufferedImage getImage() {
		return image;
	}
}
