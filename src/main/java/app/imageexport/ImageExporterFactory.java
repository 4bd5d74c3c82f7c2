/*
 * Picks a writer by format name, ignoring case: png and jpg go to ImageIoWriter, tga to TgaWriter,
 * and anything else gives null.
 */
package app.imageexport;

public class ImageExporterFactory {
	public static ImageExporter create(int w, int h, int[] pixels, String format) {
		if ("png".equalsIgnoreCase(format)) {
			// The lowercase literal is passed on, so "JPG" reaches ImageIoWriter as "jpg" and gets
			// its alpha-free type.
			return new ImageIoWriter(w, h, pixels, "png");
		}
		else if ("jpg".equalsIgnoreCase(format)) {
			return new ImageIoWriter(w, h, pixels, "jpg");
		}
		else if ("tga".equalsIgnoreCase(format)) {
			return new TgaWriter(w, h, pixels);
		}
		return null;
	}
}
