/*
 * Turns either a single PNG, or a script naming a main image and its sub-images, into an image
 * script. writeScript searches for each sub-image inside the main image and keeps the found
 * position on the sub-image. It then prints a MULTIIMAGE header with one SUBIMAGE line per part in
 * reading order, or a SINGLEIMAGE header when there are no sub-images.
 */
package app.build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Vector;

public class MultiImageTool {

    /**
     * Sub-images in script order; writeScript writes them back in the same order.
     */
    public Vector subImages = new Vector();
    public PixelImage mainImage;

    public void writeScript(String filename) {
        for (int i=0; i < subImages.size(); i++) {
            PixelImage subImage = (PixelImage) subImages.get(i);
            // The first two entries of the result are taken as the sub-image's x and y inside
            // mainImage.
            int[] pos = mainImage.findSubimage(subImage);
            subImage.lastX = pos[0];
            subImage.lastY = pos[1];
        }

        try {
            PrintStream script = new PrintStream(new FileOutputStream(new File(filename)));
            // Without sub-images, as when a PNG was given directly, only the size header is
            // written.
            if (subImages.size() > 0) {
                script.println("# MULTIIMAGE [XSIZE] [YSIZE] [NUMSUBIMAGES]");
                script.println("MULTIIMAGE: " + mainImage.width + " " + mainImage.height + " " + subImages.size());
                script.println("\n# [SUBIMAGENAME] [XSIZE] [YSIZE] [XPOS] [YPOS] [SUBIMAGEFILENAME]");
            } else {
                script.println("# SINGLEIMAGE [XSIZE] [YSIZE]");
                script.println("SINGLEIMAGE: " + mainImage.width + " " + mainImage.height);
            }
            for (int i=0; i < subImages.size(); i++) {
                PixelImage subImage = (PixelImage) subImages.get(i);
                // subImageKey holds the second key from the SUBIMAGE line read in, so it is
                // written back between the two colons.
                script.println("SUBIMAGE: " + subImage.subImageKey + ": " + subImage.width + " " + subImage.height + " " + subImage.lastX + " " + subImage.lastY + " " + subImage.name);
            }
            script.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Lines must read KEY: value with exactly one character after each colon, because pos + 2
     * skips it. A line that ends at its first colon throws here, and readScript then exits. Lines
     * without a colon, and unknown keys, are ignored.
     */
    private final void parseLine(String line) throws Exception {
        // comment, ignore
        if (line.trim().startsWith("#")) {
            return;
            
        // Key: Value pair (main)
        } else {
            int pos = line.indexOf(":");
            // invalid String; ignore
            if (pos == -1) {
                return;
            }

            // valid (hopefully...)
            String key = line.substring(0, pos).trim().toUpperCase();
            String value = line.substring(pos + 2, line.length());

            // 1. main image
            if (key.equalsIgnoreCase("MULTIIMAGE")) {
                // Here the MULTIIMAGE value is a file name, loaded as the main image.
                mainImage = new PixelImage(value.trim());
            }

            // 2. sub images (if present)
            else if (key.equalsIgnoreCase("SUBIMAGE")) {
                pos = value.indexOf(":");
                // invalid String; ignore
                if (pos == -1) {
                    return;
                }

                // valid (hopefully...)
                String subImageKey = value.substring(0, pos).trim().toUpperCase();
                // Format "SUBIMAGE: KEY: file". KEY goes into subImageKey, and the rest is the
                // sub-image's file name.
                String subImageFile = value.substring(pos + 2, value.length()).trim();

                PixelImage subImage = new PixelImage(subImageFile);
                subImage.subImageKey = subImageKey;
                // Kept in order of appearance, which fixes the order of SUBIMAGE lines in the
                // output.
                subImages.add(subImage);
            }
        }
    }

    /**
     * Reads every line through parseLine; an exception from parseLine is reported and ends the
     * process.
     */
    private final void readScript(String filename) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(filename));
        } catch (Exception e) {
            System.out.println("Could not open file: " + filename);
            System.exit(1);
        }

        try {
            String line = null;
            while ((line = br.readLine()) != null) {
                parseLine(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exception during reading file: " + filename);
            System.exit(1);
        }
    }

    /**
     * @param args The command-line arguments.
     */
    public static void main(String[] args) {
        // Takes the input script or PNG and the path of the script to write.
        if (args.length < 2) {
            System.out.println("MultiImageTool [imagescriptfile] [outputfile]");
            System.exit(1);
        }
        MultiImageTool tool = new MultiImageTool(args[0]);
        tool.writeScript(args[1]);
    }
    
    public MultiImageTool(String filename) {
        // A .png name, in any letter case, is loaded directly as the main image and yields a
        // single-image script.
        if (filename.toUpperCase().endsWith(".PNG")) {
            mainImage = new PixelImage(filename);
        } else {
            // read in script
            readScript(filename);
        }
    }
    
}
