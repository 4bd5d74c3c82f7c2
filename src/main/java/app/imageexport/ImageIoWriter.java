package app.imageexport;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageIoWriter extends BaseImage {
	protected String format;
	
	/**
	 * TYPE_INT_ARGB keeps the top byte of each pixel as alpha; jpg, which has no alpha, takes
	 * TYPE_INT_RGB. The format name is passed to ImageIO unchanged.
	 */
	public void writePixels (DataOutputStream out) throws IOException {
		BufferedImage bi = new BufferedImage(this.width, this.height, "jpg".equals(this.format) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0,0, this.width, this.height, pixels, 0, this.width);
		ImageIO.write(bi, this.format, out);
	}
	
	public ImageIoWriter(int w, int h, int[] pix, String fmt) {
		super(w, h, pix);
		this.format = fmt;
	}
}
