/*
 * Stand-in for the PNG decoder library com.sixlegs.image.png, which no registry serves.
 * Only the members this project calls: PngImage(String), getWidth(), getHeight(), and use as an
 * ImageProducer. The decoding itself is handed on to javax.imageio.
 */
package com.sixlegs.image.png;

import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PngImage implements ImageProducer {
	private final int width, height;
	private final MemoryImageSource source;

	public PngImage(String filename) throws IOException {
		BufferedImage image = ImageIO.read(new File(filename));
		if (image == null) {
			throw new IOException("not a readable image: " + filename);
		}
		width = image.getWidth();
		height = image.getHeight();
		int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
		source = new MemoryImageSource(width, height, argb, 0, width);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void addConsumer(ImageConsumer ic) {
		source.addConsumer(ic);
	}

	public boolean isConsumer(ImageConsumer ic) {
		return source.isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic) {
		source.removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic) {
		source.startProduction(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		source.requestTopDownLeftRightResend(ic);
	}
}
