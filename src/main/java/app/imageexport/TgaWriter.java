/*
 * Writes an uncompressed TGA: type 2 in the 12-byte header, then the sizes, then a depth of 24 and
 * a descriptor of 0, which puts the origin at the bottom left. Rows therefore run from last to
 * first. Each pixel goes out as blue, green, red, so 0x00AABBCC becomes CC, BB, AA and its top
 * byte is dropped.
 */
package app.imageexport;

import java.io.DataOutputStream;
import java.io.IOException;

public class TgaWriter extends BaseImage {
	public void writePixels (DataOutputStream out) throws IOException {
		byte[] header = new byte[12];
		header[2] = 2;
		byte[] footer = new byte[2];
		footer[0] = 24;
		out.write(header);
		// TGA stores the sizes little-endian at offsets 12 and 14.
		out.writeShort(Short.reverseBytes((short)this.width));
		out.writeShort(Short.reverseBytes((short)this.height));
		out.write(footer);
		int x, y, pos, pix, r, g;
		for (y=this.height-1; y>=0; --y) {
			for (x=0; x<this.width; ++x) {
				pos = y*this.width + x;
				pix = pixels[pos];
				r = (pix >> 16) & 0xFF;
				g = (pix >> 8) & 0xFF;
				out.writeByte(pix & 0xFF);
				out.writeByte(g);
				out.writeByte(r);
			}
		}
	}
	
	public TgaWriter(int w, int h, int[] pix) {
		super(w, h, pix);
	}
}
