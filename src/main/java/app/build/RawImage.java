/*
 * Converts one PNG into the byte layout the exporter stores: either width, height, a palette
 * number and one palette index per pixel, or, when the image has partial alpha, width, height and
 * raw BGRA bytes. A constructor reads the pixels, builds a color list with entry 0 reserved for
 * transparency and, unless alpha is needed, registers it in the static palette builder. The write
 * methods run later, after the builder's palettes are sorted, and look each pixel up again in
 * them.
 */
package app.build;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class RawImage {
    /**
     * Shared by every RawImage in the process, so palettes from all images collect in one builder
     * and paletteIndex refers into it.
     */
    public static PaletteBuilder paletteBuilder = new PaletteBuilder();

    public static boolean hasAlphaImages = false;

    public PixelImage image;
    public byte[] pixelIndices;
    public int[] colors;
    public int colorCount;
    public boolean needsAlpha = false;
    public int paletteIndex;
    public DataOutputStream out;
    public int index;
    public int groupIndex;
    public SpriteSpec entry;

    public void setup(int index_, int group, DataOutputStream out_, SpriteSpec entry_) {
        out = out_;
        index = index_;
        groupIndex = group;
        entry = entry_;
    }

    public int findColorIndex(int col) {
        // The shift is arithmetic, so alpha 128 and above comes out negative and 256 is added
        // back: 0x80 gives -128, then 128.
        int alpha = col >> 24;

        if (alpha < 0) {
            alpha += 256;
        }

        // Alpha below 16 counts as transparent.
        if ((alpha & 0xf0) == 0) {
            return 0; // nearly transparent pixels map to color zero, whatever their color
        }

        // Partial alpha switches the image to ARGB output and returns -2, which stops the
        // constructor's scan; it exits the build unless GFX_IMAGEALPHA is set. Under GFX_NOKIA40
        // such pixels are matched as ordinary colors instead.
        if ((alpha != 255) && (BuildConfig.indexOfParam("GFX_NOKIA40") == -1)) {
            needsAlpha = true;

            if (BuildConfig.indexOfParam("GFX_IMAGEALPHA") == -1) {
                System.out.println("ERROR: image alpha values not supported on this platform. alphavalue: " + alpha + " filename: " + image.name);
                System.exit(1);
            }

            return -2;
        }

        // The search starts at 1 because entry 0 is the transparent color; -1 means the color is
        // not listed yet.
        for (int i = 1; i < colorCount; i++) {
            if (colors[i] == col) {
                return i;
            }
        }

        return -1;
    }

    public int addColor(int col) {
        // Entry 0 is reserved, so at most 255 opaque colors fit.
        if (colorCount >= 256) {
            System.out.println("error: more than 256 colors " + image.name);
            System.exit(1); // out of colors
        }

        colors[colorCount] = col;
        colorCount++;

        return colorCount - 1;
    }

    public void writeTo(String file) {
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(file)));
            writeData(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void writeData(DataOutputStream out) {
        if (needsAlpha) {
            writeRawArgb(out);
        } else {
            writeIndexed(out);
        }
    }

    public void writeRawArgb(DataOutputStream out) {
        hasAlphaImages = true;

        try {
            out.writeShort(image.width); // fits in 16bits
            out.writeShort(image.height);

            out.writeByte(255); // bitmax

            // Each pixel takes four bytes in b, g, r, a order, so a 10x10 image takes 4 + 1 + 400
            // = 405 bytes.
            for (int i = 0; i < (image.width * image.height); i++) {
                int color = image.pixels[i];

                int a = color >> 24;
                if (a < 0) {
                    a += 256;
                }

                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;

                out.writeByte(b);
                out.writeByte(g);
                out.writeByte(r);
                out.writeByte(a);
            }
        } catch (Exception e) {
            System.out.println("error writing raw image");
            System.exit(1);
        }
    }

    public void writeIndexed(DataOutputStream out) {
        int bitsPerPixel = 0;

        int bitwise = 1;

        while (bitwise < colorCount) {
            bitsPerPixel++;
            bitwise *= 2;
        }

        int pixelCount = image.width * image.height;

        // Indices come from the builder's palette, which the exporter sorts before this runs, not
        // from those found in the constructor; the loop bound treats element 0 as the entry count.
        int[] currentPalette = paletteBuilder.getPalette(paletteIndex);

        for (int i = 0; i < pixelCount; i++) {
            int index = -1;
            int pix = image.pixels[i];

            if (((pix >> 24) & 0xf0) != 0) { // non transparent pixel
                // There is no break, so if a color appears twice the last index wins.
                for (int j = 1; j < currentPalette[0]; j++) {
                    if (currentPalette[j] == pix) {
                        index = j;
                    }
                }

                if ((index == 0) || (index == -1)) {
                    System.out.println("PNG2RAW paskaerror: " + pix);
                }
            } else {
                index = 0;
            }

            if (index == -1) {
                System.out.println("PNG2RAW rapaerror");
            }

            pixelIndices[i] = (byte) index;
        }

        // Layout: width and height as 16-bit values, the palette index byte, then one index byte
        // per pixel. A 10x10 image takes 105 bytes.
        try {
            out.writeShort(image.width); // fits in 16bits
            out.writeShort(image.height);

            out.writeByte(paletteIndex);

            for (int i = 0; i < pixelCount; i++) {
                out.writeByte(pixelIndices[i]);
            }
        } catch (Exception e) {
            System.out.println("error writing raw image");
            System.exit(1);
        }
    }

    /**
     * Returns the bytes written by measuring the stream before and after, for example 37 for an
     * 8x4 indexed image.
     */
    public int writeCounted(DataOutputStream out) {
        int pre = out.size();

        writeData(out);

        return out.size() - pre;
    }

    public static int writeFile(DataOutputStream out, String file) {
        RawImage ri = new RawImage(file);

        int pre = out.size();

        ri.writeData(out);

        return out.size() - pre;
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("args: infile.png outfile.raw");
            System.exit(1);
        }

        RawImage ri = new RawImage(args[0]);

        ri.writeTo(args[1]);
    }

    public RawImage(String filename) {
        image = new PixelImage(filename);

        colors = new int[256];
        // colorCount starts at 1 so index 0 stays the transparent entry.
        colorCount = 1;
        colors[0] = 0;
        pixelIndices = new byte[image.width * image.height];

        for (int i = 0; i < (image.width * image.height); i++) {
            // The mask clears the low three bits of red and blue and the low two of green, so
            // close colors merge: 0xFF1F2F3F becomes 0xFF182C38.
            image.pixels[i] = image.pixels[i] & (~0x00070307);

            int index = findColorIndex(image.pixels[i]);

            if (index == -2) {
                break;
            }

            if (index == -1) {
                index = addColor(image.pixels[i]);
            }

            pixelIndices[i] = (byte) index;
        }

        // Images needing alpha register no palette, and paletteIndex stays 0.
        if (!needsAlpha) {
            paletteIndex = paletteBuilder.addPalette(colors, colorCount);
        }
    }

    public RawImage(PixelImage image) {
        this.image = image;

        colors = new int[256];
        colorCount = 1;
        colors[0] = 0;
        pixelIndices = new byte[this.image.width * this.image.height];

        // Unlike the file constructor, this one leaves the pixels unmasked.
        for (int i = 0; i < (this.image.width * this.image.height); i++) {
            int index = findColorIndex(this.image.pixels[i]);

            if (index == -2) {
                break;
            }

            if (index == -1) {
                index = addColor(this.image.pixels[i]);
            }

            pixelIndices[i] = (byte) index;
        }

        if (!needsAlpha) {
            paletteIndex = paletteBuilder.addPalette(colors, colorCount);
        }
    }
}
