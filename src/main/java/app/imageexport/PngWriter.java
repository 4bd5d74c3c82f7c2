/*
 * Writes the pixels as a png through ImageIO using TYPE_INT_RGB. The top byte of each pixel is
 * ignored, and the output has no alpha channel.
 */
package app.imageexport;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PngWriter extends BaseImage {
	public void writePixels (DataOutputStream out) throws IOException {
		BufferedImage bi = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
		bi.setRGB(0,0, this.width, this.height, pixels, 0, this.width);
		ImageIO.write(bi, "png", out);
	}
	
	public PngWriter(int w, int h, int[] pix) {
		super(w, h, pix);
	}
}
