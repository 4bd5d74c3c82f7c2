/*
 * Base for the image writers. It keeps the width, height and pixel ints, and save opens the file,
 * calls the subclass's writePixels, then flushes and closes. Subclasses read the pixels row by
 * row, width ints per row. The base writePixels writes nothing, so save on a plain BaseImage
 * leaves an empty file.
 */
package app.imageexport;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BaseImage implements ImageExporter {
	public int width;
	public int height;
	public int[] pixels;
	
	public boolean save(String fileName) {
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
			this.writePixels(out);
			out.flush();
			out.close();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void writePixels(DataOutputStream out) throws IOException {
	}
	
	public BaseImage(int w, int h, int[] pix) {
		this.width = w;
		this.height = h;
		this.pixels = pix;
	}
	
}
