/*
 * Reads an image description script line by line into public fields. These are a MULTIIMAGE or
 * SINGLEIMAGE header with the size, SUBIMAGE lines giving the name, position, size and file of
 * each part, PARAMETER flags, and MODIFIER rotation or flip codes. The constructor sets defaults
 * and then parses the whole file, so the fields are complete when it returns. Unknown parameters
 * or modifiers, and files that cannot be opened or read, end the process with exit code 1.
 */
package app.build;

import java.io.BufferedReader;
import java.io.FileReader;

public class ImageScript {

    /* image script parameters */
    public static final int PARAM_FORCE_IMAGE = 16;

    /* rotation & flipping modifiers */
    public static final int MODIFIER_ROTATE_90 = 0x01;
    public static final int MODIFIER_ROTATE_180 = 0x02;
    public static final int MODIFIER_ROTATE_270 = 0x03;
    public static final int MODIFIER_FLIP_HORIZONTAL = 0x04;
    public static final int MODIFIER_FLIP_VERTICAL = 0x05;
    public static final int MODIFIER_ROTATE_90_FLIP_HORIZONTAL = 0x06;
    public static final int MODIFIER_ROTATE_90_FLIP_VERTICAL = 0x07;

    /**
     * True after a MULTIIMAGE header; the sub-image arrays then hold subImageCount entries.
     */
    public boolean multiImage;
    public int width, height, subImageCount;
    public String[] subImageNames, subImageFiles;
    public int[] xPositions, yPositions, widths, heights;
    /**
     * Number of modifiers read. They are kept in script order in modifiers, which has room for 16.
     */
    public int modifierCount;
    public int[] modifiers;
    /**
     * Bit set of the PARAM_ values.
     */
    public int parameterFlags;
    /**
     * Next free slot in the sub-image arrays.
     */
    private int subImageIndex;
    private String scriptName;

    /**
     * Dispatches on the trimmed line. Header keywords are matched as case-insensitive prefixes
     * before any colon split; every other line must be key: value, and unknown keys are skipped.
     */
    private final void parseLine(String line) {
        line = line.trim();

        // comment or empty line, ignore
        if (line.startsWith("#")) {
            return;
        } else if (line.equals("")) {
            return;
        } else if (line.toUpperCase().startsWith("MULTIIMAGE")) {
            multiImage = true;
            // Tokens 1 to 3 of the header give width, height and sub-image count. The arrays are
            // sized here, so SUBIMAGE lines must come after this header and number at most
            // subImageCount.
            width = TextUtils.getIntToken(line, 1);
            height = TextUtils.getIntToken(line, 2);
            subImageCount = TextUtils.getIntToken(line, 3);
            subImageNames = new String[subImageCount];
            subImageFiles = new String[subImageCount];
            xPositions = new int[subImageCount];
            yPositions = new int[subImageCount];
            widths = new int[subImageCount];
            heights = new int[subImageCount];
            return;
        } else if (line.toUpperCase().startsWith("SINGLEIMAGE")) {
            multiImage = false;
            width = TextUtils.getIntToken(line, 1);
            height = TextUtils.getIntToken(line, 2);
            return;
        } else {

            // Key: Value pair (main)
            // valid String; parse
            int pos = line.indexOf(":");
            // invalid String; ignore
            if (pos == -1) {
                return;
            }

            String key = line.substring(0, pos).trim();
            // Everything after the first colon; for SUBIMAGE this still contains the second colon
            // that ends the name.
            String value = line.substring(pos + 1, line.length());

            // 1. sub images (if present)
            if (key.equalsIgnoreCase("SUBIMAGE")) {
                pos = value.indexOf(":");
                // invalid String; ignore
                if (pos == -1) {
                    return;
                }

                // valid (hopefully...)
                subImageNames[subImageIndex] = value.substring(0, pos).trim();
                value = value.substring(pos + 1, value.length());
                // After the name, tokens 0 to 4 of the remainder are x, y, width, height and file,
                // in that order.
                xPositions[subImageIndex] = TextUtils.getIntToken(value, 0);
                yPositions[subImageIndex] = TextUtils.getIntToken(value, 1);
                widths[subImageIndex] = TextUtils.getIntToken(value, 2);
                heights[subImageIndex] = TextUtils.getIntToken(value, 3);
                subImageFiles[subImageIndex] = TextUtils.getToken(value, 4);
                subImageIndex++;

            } // 2. image parameters
            else if (key.equalsIgnoreCase("PARAMETER")) {
                value = value.trim().toUpperCase();
                if (value.equals("FORCE_IMAGE")) {
                    // Flags are ORed in, so repeating FORCE_IMAGE has no further effect.
                    parameterFlags |= PARAM_FORCE_IMAGE;

                } else {
                    System.out.println("ERROR: unknown imageParam: " + value + " (image: " + scriptName + ')');
                    System.exit(1);
                }
            } // 3. modifiers
            else if (key.equalsIgnoreCase("MODIFIER")) {
                value = value.trim().toUpperCase();
                // Each accepted name stores one code: rotations are 1-3, flips 4-5 and the
                // combined forms 6-7.
                if (value.equals("FLIP_HORIZONTAL")) {
                    modifiers[modifierCount] = MODIFIER_FLIP_HORIZONTAL;
                } else if (value.equals("FLIP_VERTICAL")) {
                    modifiers[modifierCount] = MODIFIER_FLIP_VERTICAL;
                } else if (value.equals("ROTATE_90")) {
                    modifiers[modifierCount] = MODIFIER_ROTATE_90;
                } else if (value.equals("ROTATE_180")) {
                    modifiers[modifierCount] = MODIFIER_ROTATE_180;
                } else if (value.equals("ROTATE_270")) {
                    modifiers[modifierCount] = MODIFIER_ROTATE_270;
                } else if (value.equals("ROTATE_90_FLIP_HORIZONTAL")) {
                    modifiers[modifierCount] = MODIFIER_ROTATE_90_FLIP_HORIZONTAL;
                } else if (value.equals("ROTATE_90_FLIP_VERTICAL")) {
                    modifiers[modifierCount] = MODIFIER_ROTATE_90_FLIP_VERTICAL;
                } else {
                    System.out.println("ERROR: unknown modifier: " + value + " (image: " + scriptName + ')');
                    System.exit(1);
                }
                // Reached only for a recognised modifier, since unknown names exit first.
                modifierCount++;
            }
        }
    }

    /**
     * Feeds every line to parseLine. Failure to open or read prints a message and exits.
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

    public ImageScript(String filename) {
        this.scriptName = filename;
        this.multiImage = false;
        this.subImageCount = 0;
        this.subImageIndex = 0;
        this.modifierCount = 0;
        // Allocated before readScript because parseLine writes MODIFIER codes straight into it.
        this.modifiers = new int[16];
        this.parameterFlags = 0;
        readScript(filename);
    }
}
