/*
 * Builds bitmap font files from a strip of glyphs. Each fully transparent column in the source
 * image ends one glyph, and the glyphs are matched in order to the characters of charset.
 * generateFont loads the charset from the .fnt file. selectChars and buildSingleLine then pack the
 * chosen glyphs into one row, while computeLineBreaks and buildMultiLine wrap them into 128-pixel
 * lines. Each result goes through encodePng, which writes a palette PNG with uncompressed zlib
 * data into the shared fileBytes buffer, and a .bin file records counts, height, characters, glyph
 * widths and, for the wrapped version, break positions. All state is held in static fields, so
 * each step reads what the step before it left there and the order of calls matters.
 */
package app.build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;

public class FontTool {

    /**
     * Characters in glyph order: the n-th empty column of the source image closes the glyph for
     * charset.charAt(n). generateFont replaces this default with the contents of the .fnt file
     * when that file can be read.
     */
    public static String charset = "abcdefghijklmnopqrstuvwxyz0123456789äöß"
            + "àùáóüéèíìúêîû.,-_+!¡?¿&:/'©@*";

    /**
     * charCount counts each backslash-u escape as one character; includedCount is the number of
     * true entries in charIncluded.
     */
    public static int charCount = 0, includedCount = 0;
    /**
     * Maps a language code to the extra letters that language needs; filled by initCharsets and
     * looked up with each entry of BuildConfig.langCodes.
     */
    public static Hashtable languageCharsets = new Hashtable();
    /**
     * For each glyph index, the x of the empty column that ends that glyph; -1 past the last
     * glyph, which the .bin writers use as their end marker.
     */
    public static int[] columnIndex = new int[256];
    /**
     * Whether each glyph index goes into the output; set by selectChars and reused unchanged by
     * the multi-line pass.
     */
    public static boolean[] charIncluded = new boolean[256];

    ///////////////////////////////////////
    // PNG ENCODING STUFF
    ///////////////////////////////////////
    public static final int USHORT_MAX = 65535;
    public static final int USHORT_MASK = 65535;
    public static final int ADLER_MODULUS = 65521;
    /**
     * Payload of the chunk being built; writeChunk copies its first dataLength bytes into the
     * file, so no chunk's data can exceed 65535 bytes.
     */
    public static byte[] chunkBuffer = new byte[USHORT_MAX];
    /**
     * The whole encoded PNG; outputLength marks how much of it is valid, and each encodePng call
     * overwrites it from the start.
     */
    public static byte[] fileBytes = new byte[USHORT_MAX];

    // IMAGE DATA
    public static PixelImage outputImage;
    public static PixelImage multiLineImage;
    public static int imageWidth, imageHeight;
    public static int[] pixelBuffer;
    /**
     * Holds 1 at a glyph index after whose separator the wrapped image starts a new line.
     */
    public static int[] lineBreakMarks = new int[256];
    public static int lineBreaks;
    /**
     * Number of glyphs selectChars kept; printed in the final summary.
     */
    private static int selectedCount;

    ///////////////////////////////////////
    // end PNG ENCODING STUFF
    ///////////////////////////////////////


    /**
     * define different letter sets for languages
     */
    public static void initCharsets() {
        // Each array lists the letters one language adds on top of extraChars. A glyph is kept if
        // its charset letter appears in extraChars or in the array of any requested language.
        char[] de = new char[]{'ü', 'ß', 'ä', 'ö'}; // German
        // English needs no extra letters, so this array is empty, but EN is still a valid key.
        char[] en = new char[]{}; // English
        char[] es = new char[]{'á', 'é', 'í', 'ó', 'ú', '¡', '¿'}; // Spanish
        char[] fi = new char[]{'å', 'ä', 'ö'}; // Finnish
        char[] fr = new char[]{'à', 'é', 'è', 'ê', 'î', 'û'}; // French
        char[] it = new char[]{'à', 'é', 'è', 'ì', 'ù'}; // Italian
        char[] ro = new char[]{'â', 'î', 'ă', 'ş', 'ţ'}; // Romanian
        char[] se = new char[]{'å', 'ä', 'ö'}; // Swedish
        char[] sk = new char[]{'á', 'ä', 'é', 'í', 'ó', 'ô', 'ú', 'ý', 'č', 'ĺ', 'ň', 'ŕ', 'š', 'ž'}; // Slovak
        // add more definitions here...

        // ... and finally put them into a map
        languageCharsets.put("DE", de);
        languageCharsets.put("EN", en);
        languageCharsets.put("ES", es);
        languageCharsets.put("FI", fi);
        languageCharsets.put("FR", fr);
        languageCharsets.put("IT", it);
        languageCharsets.put("RO", ro);
        languageCharsets.put("SE", se);
        languageCharsets.put("SK", sk);
    }

    ///////////////////////////////////////
    // PNG ENCODING METHODS
    ///////////////////////////////////////
    public static int[] crcTable;
    /**
     * Running CRC-32 register; writeChunk resets it before each chunk.
     */
    public static int crc;
    /**
     * Count of valid bytes in fileBytes, and the next write position.
     */
    public static int outputLength;

    /**
     * Builds the CRC-32 lookup table PNG uses: each entry is its byte value shifted through eight
     * rounds with the reflected polynomial 0xedb88320. It must run before the first writeChunk.
     */
    public static void makeCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * Folds length bytes into crc with one table lookup per byte. The & 0xff strips the sign
     * extension of negative bytes before indexing.
     */
    public static void updateCrc(byte[] buffer, int length) {
        for (int n = 0; n < length; n++) {
            crc = crcTable[(crc ^ buffer[n]) & 0xff] ^ (crc >>> 8);
        }
    }

    /**
     * Stores value big-endian at chunkBuffer[offset..offset+3], the byte order PNG uses for all
     * integers. For example, 300 becomes 0, 0, 1, 44.
     */
    public static void putInt(int offset, int value) {
        chunkBuffer[offset] = (byte) (value >>> 24);
        chunkBuffer[offset + 1] = (byte) ((value >>> 16) & 0xff);
        chunkBuffer[offset + 2] = (byte) ((value >>> 8) & 0xff);
        chunkBuffer[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Copies into fileBytes at outputLength and advances it. fileBytes never grows, so a whole
     * file must fit in 65535 bytes.
     */
    public static void appendBytes(byte[] buffer, int length) {
        for (int n = 0; n < length; n++) {
            fileBytes[outputLength++] = buffer[n];
        }
    }

    /**
     * Big-endian like putInt, but appended to the file output instead of the chunk buffer.
     */
    public static void appendInt(int value) {
        fileBytes[outputLength++] = (byte) (value >>> 24);
        fileBytes[outputLength++] = (byte) (value >>> 16);
        fileBytes[outputLength++] = (byte) (value >>> 8);
        fileBytes[outputLength++] = (byte) value;
    }

    /**
     * Emits one PNG chunk as length, type, data and CRC. The CRC covers type and data but not the
     * length; it starts from all ones and is stored inverted.
     */
    public static void writeChunk(byte[] chunkType, int dataLength) {
        crc = 0xffffffff;
        appendInt(dataLength);
        appendBytes(chunkType, 4);
        appendBytes(chunkBuffer, dataLength);
        updateCrc(chunkType, 4);
        updateCrc(chunkBuffer, dataLength);
        appendInt(~crc);
    }

    /**
     * Writes a complete 8-bit palette PNG into fileBytes. pixels holds width*height palette
     * indices row by row. palette holds RGB triples that become entries 1 and up, because entry 0
     * is left black and made transparent by tRNS.
     */
    public static void encodePng(int width, int height, byte[] palette, byte[] pixels) {
        outputLength = 0;

        // Write file header.
        appendBytes(new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A}, 8);

        // Write IHDR chunk.
        putInt(0, width);
        putInt(4, height);
        chunkBuffer[8] = 8;  // Bitdepth.
        chunkBuffer[9] = 3;  // Type (palette).
        chunkBuffer[10] = 0; // Compression.
        chunkBuffer[11] = 0; // Filter.
        chunkBuffer[12] = 0; // Interlace.
        writeChunk("IHDR".getBytes(), 13);

        // Write PLTE chunk.
        for (int n = 0; n < USHORT_MAX; n++) {
            chunkBuffer[n] = 0;
        }
        int length = 0;
        for (length = 0; length < palette.length; length++) {
            chunkBuffer[length + 3] = palette[length];
        }
        // Example: 2 image colours give a 6-byte palette and a 9-byte PLTE holding 3 entries.
        writeChunk("PLTE".getBytes(), length + 3);

        // Write tRNS chunk.
        writeChunk("tRNS".getBytes(), 1);

        // Write IDAT chunk.
        chunkBuffer[0] = 0x78; // z-lib compression mode 78/9C/DA depending on settings
        chunkBuffer[1] = (byte) 0xda;
        // s1 and s2 are the two Adler-32 sums that zlib stores after the data; they start at 1 and
        // 0.
        int s1 = 1;
        int s2 = 0;
        // Each row is preceded by a filter-type byte, hence width + 1 bytes per row; a 3x2 image
        // gives 8 bytes. The stored block's length field has 16 bits, so this count, plus 11
        // framing bytes, must fit in chunkBuffer.
        int pixelsLength = (width + 1) * height;
        chunkBuffer[2] = 1; // Block type (uncompressed, final block).
        chunkBuffer[3] = (byte) (pixelsLength & 0xff); // Block length LSB.
        chunkBuffer[4] = (byte) ((pixelsLength >>> 8) & 0xff); // Block length MSB.
        chunkBuffer[5] = (byte) (0xff - (pixelsLength & 0xff)); // Block length complement LSB.
        chunkBuffer[6] = (byte) ((0xff - ((pixelsLength >>> 8) & 0xff)) & 0xff); // Block length complement MSB.
        int pixelsCursor = 0;
        for (int n = 0; n < pixelsLength; n++) {
            // Positions 0, width+1, 2*(width+1) and so on get filter byte 0 (None); every other
            // position takes the next pixel index in order.
            int dataByte = (n % (width + 1) != 0) ? pixels[pixelsCursor++] : 0;
            chunkBuffer[n + 7] = (byte) dataByte;
            if (dataByte < 0) {   // to obtain unsigned byte...
                dataByte += 256;
            }
            s1 += dataByte;
            s2 += s1;
            // Reducing after every byte keeps both sums far below int overflow.
            s1 = s1 % ADLER_MODULUS;
            s2 = s2 % ADLER_MODULUS;
        }
        // The checksum goes big-endian after the 7 header bytes and the data. That gives a payload
        // of pixelsLength + 11: 2 zlib bytes, 5 block-header bytes, the data and 4 checksum bytes.
        putInt(pixelsLength + 7, (s2 << 16) + s1);
        writeChunk("IDAT".getBytes(), pixelsLength + 11);

        // Write IEND chunk.
        writeChunk("IEND".getBytes(), 0);
    }

    ///////////////////////////////////////
    // end PNG ENCODING METHODS
    ///////////////////////////////////////

    /**
     * Finds out, which characters will be included in the final font
     * @param image
     */
    public static void selectChars(PixelImage image) {
        // Scans the source left to right. Every column whose pixels all have zero alpha closes the
        // current glyph, so the k-th empty column ends glyph k. For each glyph it records that
        // column, decides inclusion and adds the widths of kept glyphs to imageWidth.
        imageHeight = image.height;
        imageWidth = 0;
        selectedCount = 0;
        boolean add = true;
        int charIdx = 0;
        // Reset so that entries past the last glyph read -1.
        for (int j = 0; j < columnIndex.length; j++) {
            columnIndex[j] = -1;
        }
        for (int x = 0; x < image.width; x++) {
            boolean emptyColumn = true;
            for (int y = 0; y < image.height; y++) {
                // << binds tighter than &, so this tests the alpha byte (mask 0xff000000); any
                // non-zero alpha makes the column part of a glyph.
                if ((image.pixels[x + y * image.width] & 0xff << 24) != 0x00) {
                    emptyColumn = false;
                }
            }
            if (emptyColumn) {
                // Start from excluded; extraChars or a requested language can switch it back on.
                // charset needs at least as many characters as the image has empty columns.
                add = false;

                // always include special characters
                for (int i = 0; i < extraChars.length(); i++) {
                    if (charset.charAt(charIdx) == extraChars.charAt(i)) {
                        add = true;
                        break;
                    }
                }

                // additionally check if character is part of one of the languages
                int chA = 0;
                if ((BuildConfig.langCodes != null) && (BuildConfig.langCodes.length > 0)) {
                    for (int j = 0; j < BuildConfig.langCodes.length; j++) {
                        // Each code must be a key added by initCharsets, because the array found
                        // here is read directly.
                        char[] chars = (char[]) languageCharsets.get(BuildConfig.langCodes[j]);
                        for (chA = 0; chA < chars.length; chA++) {
                            if (charset.charAt(charIdx) == chars[chA]) {
                                add = true;
                                break;
                            }
                        }
                    }
                }

                // include character with its columns, those since the previous separator
                columnIndex[charIdx] = x;
                charIncluded[charIdx] = add;
                if (add) {
                    selectedCount++;
                    // Glyph width is the gap since the previous separator. Separators at x = 5 and
                    // x = 9 give widths 5 (columns 0-4) and 3 (columns 6-8), and two adjacent
                    // empty columns give width 0.
                    imageWidth += (charIdx == 0) ? x : x - columnIndex[charIdx - 1] - 1;
                }
                charIdx++;
            }
        }
        // add final separator/blank column for easier parsing
        imageWidth++;
    }

    /**
     * Create a one-line image.
     * @param image
     */
    public static void buildSingleLine(PixelImage image) {
        // Packs the columns of kept glyphs side by side, dropping separators and excluded glyphs.
        // The extra last column counted by selectChars stays 0. This needs selectChars to have run
        // on the same image.
        pixelBuffer = new int[imageWidth * imageHeight];
        int charIdx = 0, dstX = 0;
        for (int srcX = 0; srcX < image.width; srcX++) {
            // found an empty column
            if (srcX == columnIndex[charIdx]) {
                // A separator is never copied; it only moves on to the next glyph's index.
                charIdx++;
                
            // found a character column
            } else if (charIncluded[charIdx]) {
                for (int y = 0; y < image.height; y++) {
                    // Rows keep their source y; only x is compacted into dstX.
                    pixelBuffer[dstX + y * imageWidth] = image.pixels[srcX + y * image.width];
                }
                dstX++;
            }
        }
        // generateFont turns outputImage into palette indices for encodePng.
        outputImage = new PixelImage(imageWidth, imageHeight, pixelBuffer);
    }

    /**
     * calculates where in a multiline font a word gets wrapped
     * @param image
     */
    public static void computeLineBreaks(PixelImage image) {
        // Repeats the separator scan of selectChars to rebuild columnIndex, summing kept glyph
        // widths per line. Once a line passes 125 columns, the glyph before the current one is
        // marked as the last on its line and the output grows by one source height.
        int charIdx = 0, lineWidth = 0;
        imageHeight = image.height;
        // Wrapped output is always 128 columns wide, whatever the glyph widths.
        imageWidth = 128; // use as default value
        int lines = 1;
        boolean add;
        // lineBreaks counts added lines, and imageHeight grows by image.height for each one.
        lineBreaks = 0;
        for (int j = 0; j < columnIndex.length; j++) {
            columnIndex[j] = -1;
            lineBreakMarks[j] = 0;
        }
        for (int x = 0; x < image.width; x++) {
            boolean emptyColumn = true;
            for (int y = 0; y < image.height; y++) {
                if ((image.pixels[x + y * image.width] & 0xff << 24) != 0x00) {
                    emptyColumn = false;
                }
            }
            if (emptyColumn) {
                add = false;

                // always include special characters
                for (int i = 0; i < extraChars.length(); i++) {
                    if (charset.charAt(charIdx) == extraChars.charAt(i)) {
                        add = true;
                        break;
                    }
                }

                // additionally check if character is part of one of the languages
                int chA = 0;
                if ((BuildConfig.langCodes != null) && (BuildConfig.langCodes.length > 0)) {
                    for (int j = 0; j < BuildConfig.langCodes.length; j++) {
                        char[] chars = (char[]) languageCharsets.get(BuildConfig.langCodes[j]);
                        for (chA = 0; chA < chars.length; chA++) {
                            if (charset.charAt(charIdx) == chars[chA]) {
                                add = true;
                                break;
                            }
                        }
                    }
                }

                /**
                 * include character if all characters up to this column (incl. separator) fit into
                 * a single line
                 */
                columnIndex[charIdx] = x;
                if (add) {
                    // consider separator if not first char
                    if (charIdx == 0) {
                        // The first glyph spans columns 0 up to its separator minus one, so its
                        // width equals the separator's x.
                        lineWidth += columnIndex[charIdx];
                    } else {
                        lineWidth += (columnIndex[charIdx] - columnIndex[charIdx - 1] - 1);
                    }

                    /**
                     * check for line break & extend output image, if necessary
                     */
                    if (lineWidth > 125) {
                        // Example: kept glyphs 60, 50 and 20 wide give running widths 60, 110 and
                        // 130. At 130 the glyph before the third is marked, the height doubles and
                        // the new line starts at 20. The mark goes on charIdx - 1 because
                        // buildMultiLine acts on it at that glyph's separator, just before copying
                        // the current glyph.
                        lineBreakMarks[charIdx - 1] = 1;
                        // increase image length by one line
                        imageHeight += image.height;
                        // the new line starts with the current character
                        lineWidth = columnIndex[charIdx] - columnIndex[charIdx - 1] - 1;
                        // increase line counter
                        lineBreaks++;
                    }
                }

                // include character
                charIdx++;
            }
        }
    }

    /**
     * Creates a second image version, text image has been wrapped (max 128px per line)
     * @param image
     */
    public static void buildMultiLine(PixelImage image) {
        // Copies kept glyphs like buildSingleLine, but a separator whose index is marked in
        // lineBreakMarks moves output to the start of the next band. It relies on columnIndex and
        // lineBreakMarks from computeLineBreaks and on charIncluded from selectChars.
        pixelBuffer = new int[imageWidth * imageHeight];
        int charIdx = 0, dstX = 0, dstLine = 0;
        for (int srcX = 0; srcX < image.width; srcX++) {
            // found an empty column
            if (srcX == columnIndex[charIdx]) {
                // check for line break
                if (lineBreakMarks[charIdx] == 1) {
                    dstLine++;
                    dstX = 0;
                }
                // advance character
                charIdx++;
                
            // found a character column
            } else if (charIncluded[charIdx]) {
                for (int y = 0; y < image.height; y++) {
                    pixelBuffer[dstX + y * imageWidth + dstLine * image.height * imageWidth] = image.pixels[srcX + y * image.width];
                }
                dstX++;
            }
        }
        multiLineImage = new PixelImage(imageWidth, imageHeight, pixelBuffer);
    }

    /**
     * Runs the whole pipeline for infile.png with characters from infile.fnt. It writes
     * single-line and multi-line .png and .bin files under outfile, with each language code
     * appended to the name.
     */
    public static void generateFont(String infile, String outfile) {

        ///////////////////////////////////////
        // DETECT CHARACTERSET FILE & INIT
        ///////////////////////////////////////
        byte[] charFileBytes;
        try {
            DataInputStream dis = new DataInputStream(new FileInputStream(new File(infile + ".fnt")));
            byte[] readBuffer = new byte[10000]; // max filesize (oh well, hack like this would NEVER create that many chars
            // Takes what a single read returns, at most 10000 bytes. A one-byte file makes the BOM
            // test below throw, and the handler then reports it and keeps the default charset.
            int bytesRead = dis.read(readBuffer, 0, 10000);
            if (bytesRead > 0) {
                charFileBytes = new byte[bytesRead];
                for (int b = 0; b < bytesRead; b++) {
                    charFileBytes[b] = readBuffer[b];
                }
                // check for "utf-16-BOM"
                if ((charFileBytes[0] == (byte) 0xff) && (charFileBytes[1] == (byte) 0xfe)) {
                    charset = new String(charFileBytes, "UTF-16");
                    System.out.println("INFO:    UTF-16 font definition file loaded.");
                } else {
                    charset = new String(charFileBytes);
                    System.out.println("INFO:    ASCII font definition file loaded.");
                }
            }
        } catch (Exception e) {
            System.out.println("WARNING: FontTool couldn't read file '" + infile + ".fnt', using default characterset instead!");
        }
        // Must run before selectChars, which reads languageCharsets.
        initCharsets();

        // tricky: update output file with detected language (if present)
        if (BuildConfig.langCodes != null) {
            for (int i = 0; i < BuildConfig.langCodes.length; i++) {
                // Example: outfile font with codes DE and FR becomes font_DE_FR.
                outfile = outfile + '_' + BuildConfig.langCodes[i];
            }
        }


        // define UTF-16 character set (with \\uXXXX sequences)
        // get correct charCount (without \\uXXXX sequences)
        charCount = 0;
        // A backslash followed by u or U counts as one character and skips the four hex digits
        // with it; a backslash followed by anything else is not counted. The six characters
        // backslash, u, 0, 0, e, 4 therefore count as one. The next character is read after a
        // backslash, so the charset must not end with one.
        for (int i = 0; i < charset.length(); i++) {
            if (charset.charAt(i) == '\\') {
                if ((charset.charAt(i + 1) == 'u') || charset.charAt(i + 1) == 'U') {
                    charCount++;
                    i += 5;
                }
            } else {
                charCount++;
            }
        }

        ///////////////////////////////////////
        // READ FONT-PNG DATA
        ///////////////////////////////////////
        DataOutputStream dos = null;
        // The CRC table must exist before encodePng writes its first chunk.
        makeCrcTable();
        RawImage image = new RawImage(infile + ".png");
        // Colour 0 of the source is left out. Colours 1 and up become palette entries 1 and up,
        // because encodePng reserves entry 0 as the transparent one.
        byte[] palette = new byte[(image.colorCount - 1) * 3];
        int palCursor = 0;
        for (int i = 1; i < image.colorCount; i++) {
            // The top, middle and low bytes of each colour give red, green and blue; the byte cast
            // keeps only the low 8 bits of each shift.
            palette[palCursor++] = (byte) (image.colors[i] >> 16);
            palette[palCursor++] = (byte) (image.colors[i] >> 8);
            palette[palCursor++] = (byte) image.colors[i];
        }

        //////////////////////////////////////
        // ONE-LINE VERSION
        //////////////////////////////////////
        selectChars(image.image);
        // buildSingleLine depends on the columnIndex and charIncluded that selectChars has just
        // set.
        buildSingleLine(image.image);

        RawImage singleLineImage = new RawImage(outputImage);
        
        // Write picture data.
        encodePng(singleLineImage.image.width, singleLineImage.image.height, palette, singleLineImage.pixelIndices);

        // Count the characters included in the font.
        includedCount = 0;
        for (int i = 0; i < charIncluded.length; i++) {
            if (charIncluded[i]) {
                includedCount++;
            }
        }

        // Write raw PNG data.
        try {
            // fileBytes must be saved before the multi-line encodePng call overwrites it.
            dos = new DataOutputStream(new FileOutputStream(new File(outfile + "_SINGLELINE.png")));
            dos.write(fileBytes, 0, outputLength);
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Write optional header with font data.
        try {
            dos = new DataOutputStream(new FileOutputStream(new File(outfile + "_SINGLELINE.bin")));
            // DataOutputStream.write(int) stores only the low byte, so the count and the height
            // are recorded intact only below 256.
            dos.write(includedCount);
            dos.write(imageHeight);
            
            // write selected characters
            String charStr = new String(new byte[0], "UTF-16");
            for (int i = 0; i < charset.length(); i++) {
                if (charIncluded[i]) {
                    charStr += charset.charAt(i);
                }
            }
            // writeUTF prefixes a 2-byte length and uses modified UTF-8.
            dos.writeUTF(charStr);
            
            int width;
            // Walks glyph indices up to the first -1 in columnIndex. Widths are derived as in
            // selectChars, and only kept glyphs get a byte.
            for (int i = 0; columnIndex[i] != -1; i++) {
                /////////////////////////////////////
                // calculate width of number image
                /////////////////////////////////////
                if (i == 0) {
                    width = columnIndex[i];
                } else {
                    width = columnIndex[i] - columnIndex[i - 1] - 1;
                }
                if (width < 0) {
                    width = 0;
                }

                if (charIncluded[i]) {
                    dos.write(width);
                }
            }

            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //////////////////////////////////////
        // MULTI-LINE (= wordwrapped) VERSION
        //////////////////////////////////////
        computeLineBreaks(image.image);
        buildMultiLine(image.image);
        RawImage multiLineRawImage = new RawImage(multiLineImage);

        // write multi-line version
        encodePng(multiLineRawImage.image.width, multiLineRawImage.image.height, palette, multiLineRawImage.pixelIndices);

        // Write raw PNG data.
        try {
            dos = new DataOutputStream(new FileOutputStream(new File(outfile + "_MULTILINE.png")));
            dos.write(fileBytes, 0, outputLength);
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Write optional header with font data.
        try {
            dos = new DataOutputStream(new FileOutputStream(new File(outfile + "_MULTILINE.bin")));
            dos.write(includedCount);
            // Uses image.image.height rather than imageHeight, because computeLineBreaks grew
            // imageHeight to the full wrapped height; this records the height of a single line.
            dos.write(image.image.height);
            
            // write selected characters
            String charStr = new String(new byte[0], "UTF-16");
            for (int i = 0; i < charset.length(); i++) {
                if (charIncluded[i]) {
                    charStr += charset.charAt(i);
                }
            }
            dos.writeUTF(charStr);

            int width;
            for (int i = 0; columnIndex[i] != -1; i++) {
                /////////////////////////////////////
                // calculate width of number image
                /////////////////////////////////////
                if (i == 0) {
                    width = columnIndex[i];
                } else {
                    width = columnIndex[i] - columnIndex[i - 1] - 1;
                }
                if (width < 0) {
                    width = 0;
                }
                if (charIncluded[i]) {
                    dos.write(width);
                }
            }

            // write array with line breaks
            for (int i = 0; i < 256; i++) {
                // Each marked glyph index is written as one byte in ascending order, with no count
                // before them; the file ends right after.
                if (lineBreakMarks[i] == 1) {
                    dos.write(i);
                }
            }

            dos.close();
            // selectedCount still holds the value from selectChars, since computeLineBreaks does
            // not change it.
            System.out.println("INFO:    FontTool wrote in total " + selectedCount + " characters for the font.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // special symbols
    public static String extraChars = "abcdefghijklmnopqrstuvwxyz0123456789.,-_+!'[]><^\\:/_%?¿&©@*";

    /**
     * @param args The command-line arguments.
     */
    public static void main(String[] args) {
        // Takes input and output base names without extensions; the tool adds .fnt, .png and the
        // suffixes itself.
        if (args.length < 2) {
            System.out.println("args: infile (checks for .png and .fnt [UTF-16]) outfile (writes .png, .fnt [UTF-8] and .bin)");
            System.exit(1);
        }
        generateFont(args[0], args[1]);
    }
}
