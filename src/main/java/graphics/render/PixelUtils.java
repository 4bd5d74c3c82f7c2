/*
 * Static helpers over arrays of packed 0xRRGGBB ints: copying, filling, random grey noise written
 * into a RenderCanvas framebuffer, and a linear cross-fade of two arrays into a third.
 */
package graphics.render;

public class PixelUtils {
	public static void copyPixels(int[] dest, int[] src, int num) {
		if (dest == src) return;
		for (int i = 0; i < num; i++)
			dest[i] = src[i];
	}
	public static void copyPixelsAt(int[] dest, int offset, int[] src, int num) {
		// Returns without writing when both arguments are the same array, whatever the offset.
		if (dest == src) return;
		for (int i = 0; i < num; i++)
			dest[i+offset] = src[i];
	}
	public static void fillPixels(int[] pixels, int color, int num) {
		for (int i = 0; i < num; i++)
			pixels[i] = color;
	}
	public static void fillNoise(RenderCanvas renderer) {
		int col, idx, stepper, stepcount, input;
		int[] pixels;
		
		pixels = renderer.pixels;
		idx = stepcount = input = 0;
		stepper = 16;

		for (int j = 0; j < renderer.bufferHeight; j++) {
			// Each row gets a run length from 8 to 23. A new grey is picked whenever the running
			// index idx, which carries over between rows, is a multiple of it.
			stepcount = (int)(Math.random() * stepper) + (stepper/2);
			for (int i = 0; i < renderer.bufferWidth; i++) {
				if ((idx % stepcount) == 0) {
					col = (int)(Math.random() * 255);
					input = col + (col << 8) + (col << 16);
				}
				pixels[idx] = input;
				idx++;
			}
		}
	}
	
    public static void blendPixels(double fuzz, int[] src1, int[] src2, int[] dest, int num ) {
		if (fuzz <= 0.0) { copyPixels(dest, src1, num); return; }
    	else if (fuzz >= 1.0) { copyPixels(dest, src2, num); return; }
    	int dr, db, dg, p1, p2, h, s;
    	
    	// The weights are in units of 1/256. For fuzz 0.25, s=64 and h=192. Red values of 200 and
    	// 100 then give 38400+6400 = 44800, whose high byte is 175. Masking with 0xff00 keeps that
    	// byte, and the shift puts it in the red position.
    	s = (int) ( fuzz * 256.0 );
    	h = (int) ( (1.0-fuzz) * 256.0 );
    	for (int i = 0; i < num; i++ ) {
			p1 = src1[i];
			p2 = src2[i];

		    dr = (( ((p1>>16) & 0xff) * h + ((p2>>16) & 0xff) * s) & 0xff00) << 8 ;
		    dg = (( ((p1>>8) & 0xff) * h + ((p2>>8) & 0xff) * s) & 0xff00);
		    db = (( (p1 & 0xff) * h + (p2 & 0xff) * s) >> 8);
	
			dest[i] = dr + dg + db;
        }
    }
}
