/*
 * Turns the image entries of the build's resource sections into generated include defines and
 * binary data files. writeContent checks that one of the supported GFX_ mode parameters is set and
 * calls writeIncludeFile, which makes two passes. The first pass walks each section as an image
 * group, writes size and draw macros, and builds a RawImage per real image, which registers its
 * palette in the shared builder. The second pass runs after all palettes are sorted and written,
 * and streams each image's pixels into its group file or copies PNG files. Counters and per-image
 * tables filled in the first pass feed the index tables and totals written at the end.
 */
package app.build;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import net.jmge.gif.DirectGif89Frame;
import net.jmge.gif.Gif89Encoder;

public class GfxExporter extends ResourceWriter {

    public String getExtension() {
        return "gfx";
    }

    /**
     * Matching ignores case and surrounding spaces, so a category of " image " is accepted.
     */
    public boolean matchesType(String type) {
        // category must be cat=image
        if (type.toUpperCase().trim().equals("IMAGE")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the gfx include file with the image and group defines,
     * and the group, palette and image data files.
     */

    public void writeIncludeFile() {
        try {
            // The include goes under a relative tmp directory, while group, palette and image
            // files go to BuildConfig.tmpDir; the name added to BuildConfig.includes has no
            // directory part.
            String incFile = "tmp" + File.separator + "gfx_include.javai";

            BuildConfig.includes.add("gfx_include.javai");

            PrintStream ps = new PrintStream(new FileOutputStream(new File(incFile)));

            // pngMode 1 means PNG files are copied and no group or palette data files are opened;
            // 0 means raw data files are written.
            int pngMode = 0;

            if (BuildConfig.indexOfParam("GFX_PNGFILES") != -1) {
                pngMode = 1;
            }

            // The counters index these arrays directly, so more than 10000 images, real images or
            // groups throws ArrayIndexOutOfBoundsException, which only the outer catch reports.
            int maxImages = 10000; // hardcoded 10000 images (max)

            Object[] keys = sections.keySet().toArray();
            Hashtable imageIndex = new Hashtable(); // image key --> image index and real image index
            Vector rawImages = new Vector(); // of RawImage

            int forcedImageCount = 0; // images with reserved flag 0x10

            // imageCounter counts every image including references; realImageCounter counts stored
            // images plus, without native rotations, one slot per transform; groupCounter counts
            // only groups that end up with images.
            int imageCounter = 0;
            int realImageCounter = 0;
            int groupCounter = 0;

            int[] groupFileSizeTable = new int[maxImages];
            int[] dataSizeTable = new int[maxImages];
            int[] groupSizeTable = new int[maxImages];
            int[] groupStartTable = new int[maxImages];
            String[] groupNameTable = new String[maxImages];
            int[] indexTable = new int[maxImages];  // real image index for every image index
            int[] scaleTable = new int[maxImages];  // scale flags for every image index
            int[] typeTable = new int[maxImages];   // transform type for every real image
            int biggestImageSize = 0;

            DataOutputStream out = null; // current group datastream, reopened each group

            for (int i = 0; i < keys.length; i++) {
                String groupName = (String) keys[i];

                // The name is recorded before it is known whether the group has images; for an
                // empty group groupCounter does not advance, so the next group overwrites this
                // slot.
                groupNameTable[groupCounter] = groupName;

                int startOfGroup = imageCounter;

                ArrayList keyLabels = (ArrayList) sections.get(groupName);
                // find entries with this key

                out = null;

                if (pngMode == 0) {
                    // The data file g<n> is numbered by groupCounter, so its number matches the
                    // GFXGROUP index and the group tables.
                    out = new DataOutputStream(new FileOutputStream(new File(BuildConfig.tmpDir + 'g' + groupCounter)));
                }

                BuildConfig.logger.log("new gfx group: [" + groupName + "]: file: g" + groupCounter);

                // write images and metadata

                for (int k = 0; k < keyLabels.size(); k++) {
                    String keyLabel = (String) keyLabels.get(k);

                    // Entries in the section whose category is not an image are skipped.
                    KeyValue currentEntry = KeyValue.findByKey(entries, keyLabel);

                    if (matchesType(currentEntry.category)) {
                        // A missing value stops the whole build with exit code 1.
                        if (currentEntry.values[0] == null) {
                            System.out.println("ERROR: value for " + currentEntry.category + ' ' + currentEntry.key + " not found!");
                            System.exit(1);
                        }

                        // A value starting with the word REF makes this key an alias: for REF HERO
                        // the name HERO is looked up among images already processed, so the
                        // referenced image must come earlier in section order.
                        if (TextUtils.startsWithWord(currentEntry.values[0].toUpperCase(), "REF")) // image is a reference to another
                        {
                            String name = currentEntry.values[0].substring(3).toUpperCase().trim();

                            if (name.length() < 1) {
                                System.out.println("ERROR: reference image not defined for " + currentEntry.key);
                                System.exit(1);
                            }

                            // The lookup uses the upper-cased name while entries are stored under
                            // their key as written, so only keys stored in upper case can be
                            // referenced.
                            if (imageIndex.get(name) == null) {
                                System.out.println("ERROR: referenced image not found: " + name);
                                System.exit(1);
                            }

                            int dataAddress = ((Integer[]) imageIndex.get(name))[0]; // address of the referenced image, already exists in the Hashtable
                            int realImageAddress = ((Integer[]) imageIndex.get(name))[1];
                            // The alias stores its target's image index and real index, so a
                            // reference to a reference resolves to the original image.
                            imageIndex.put(currentEntry.key, new Integer[]{new Integer(dataAddress), new Integer(realImageAddress)});

                            ps.println();
                            ps.println("// this image is a reference to another image, " + name + " (" + dataAddress + ')');

                            // The alias gets its own INDEX, but its size macros and draw macro
                            // expand to the target's, so drawing it draws the target's data.
                            PropertyWriter.writeDefine(ps, "IMAGE_" + currentEntry.key + "_INDEX", "" + imageCounter);
                            PropertyWriter.writeDefine(ps, "IMAGE_" + currentEntry.key + "_XSIZE", "IMAGE_" + name + "_XSIZE");
                            PropertyWriter.writeDefine(ps, "IMAGE_" + currentEntry.key + "_YSIZE", "IMAGE_" + name + "_YSIZE");

                            for (int factor = 2; factor <= 10; factor++) {
                                PropertyWriter.writeDefine(ps, "IMAGE_" + currentEntry.key + "_XMUL" + factor, "IMAGE_" + name + "_XMUL" + factor);
                                PropertyWriter.writeDefine(ps, "IMAGE_" + currentEntry.key + "_XDIV" + factor, "IMAGE_" + name + "_XDIV" + factor);
                                PropertyWriter.writeDefine(ps, "IMAGE_" + currentEntry.key + "_YMUL" + factor, "IMAGE_" + name + "_YMUL" + factor);
                                PropertyWriter.writeDefine(ps, "IMAGE_" + currentEntry.key + "_YDIV" + factor, "IMAGE_" + name + "_YDIV" + factor);
                            }

                            ps.println("#define gfx_drawImage_" + currentEntry.key + "(x,y,pos,trans) gfx_drawImage_" + name + "(x,y,pos,trans)");

                            // write a reference, not the image itself

                            indexTable[imageCounter] = realImageAddress;
                            // The alias maps to its target's real image and copies the target's
                            // scale flags; it consumes an image index but no real image, so the
                            // two counters diverge and GFX_REALINDEXTABLE is written later.
                            scaleTable[imageCounter] = scaleTable[dataAddress];
                            imageCounter++;
                        } else {

                            // this is an image entry

                            String pngFile = currentEntry.values[0];

                            // SpriteSpec supplies the width, height, scale factors, mode flags,
                            // reserved bits and transform list read below.
                            SpriteSpec entry = new SpriteSpec(pngFile, currentEntry.labels);

                            // Stored before the counters advance, so a later REF to this key gets
                            // this image's own index and real index.
                            imageIndex.put(currentEntry.key, new Integer[]{new Integer(imageCounter), new Integer(realImageCounter)});

                            ps.println();

                            PropertyWriter.writeDefine(ps, "IMAGE_" + currentEntry.key + "_INDEX", "" + imageCounter);

                            if (entry.modeFlags == 1) {
                                ps.println("// this image is double scaled. original resolution: " + entry.width + 'x' + entry.height);
                            }

                            // Sizes are reported after scaling: a 16x8 image with scaleX 2 and
                            // scaleY 1 gives XSIZE 32, YSIZE 8, XMUL3 96 and, by integer division,
                            // XDIV3 10.
                            PropertyWriter.writeIntDefine(ps, "IMAGE_" + currentEntry.key + "_XSIZE", entry.width * entry.scaleX);
                            PropertyWriter.writeIntDefine(ps, "IMAGE_" + currentEntry.key + "_YSIZE", entry.height * entry.scaleY);

                            for (int factor = 2; factor <= 10; factor++) {
                                PropertyWriter.writeIntDefine(ps, "IMAGE_" + currentEntry.key + "_XMUL" + factor, entry.width * entry.scaleX * factor);
                                PropertyWriter.writeIntDefine(ps, "IMAGE_" + currentEntry.key + "_XDIV" + factor, entry.width * entry.scaleX / factor);
                                PropertyWriter.writeIntDefine(ps, "IMAGE_" + currentEntry.key + "_YMUL" + factor, entry.height * entry.scaleY * factor);
                                PropertyWriter.writeIntDefine(ps, "IMAGE_" + currentEntry.key + "_YDIV" + factor, entry.height * entry.scaleY / factor);
                            }

                            // Real images draw by their image index; GFX_REALINDEXTABLE, when
                            // written, maps it to the stored data.
                            ps.println("#define gfx_drawImage_" + currentEntry.key + "(x,y,pos,trans) gfx_drawImage(" + imageCounter + ",x,y,pos,trans)");

                            indexTable[imageCounter] = realImageCounter;
                            scaleTable[imageCounter] = entry.modeFlags;

                            // Building the RawImage reduces its colors and, unless it needs alpha,
                            // registers its palette now, so all palettes exist before they are
                            // sorted and written after this loop.
                            RawImage raw = new RawImage(entry.pngPath);

                            // The group stream is kept on the image so the pixel pass writes it to
                            // the right file; in PNG mode this stream is null.
                            raw.setup(imageCounter, groupCounter, out, entry);

                            rawImages.add(raw);

                            // Counts images whose reserved bits include 0x10; the total becomes
                            // GFX_FORCE_IMAGE_COUNT.
                            if ((entry.reserved & 0x10) != 0) {
                                forcedImageCount++;
                            }

                            // Without native rotations every transformed frame takes its own real
                            // index after the base image: with the real counter at 5 and two
                            // transforms, the next image starts at real index 8.
                            if (BuildConfig.indexOfParam("GFX_NATIVEROTATIONS") == -1) // store the types of the transformed frames
                            {
                                for (int t = 0; t < entry.transformCount; t++) {
                                    typeTable[realImageCounter] = entry.transforms[t];
                                    realImageCounter++;
                                }
                            }

                            imageCounter++;
                            realImageCounter++;
                        }
                    }
                }

                // Only counted images, real ones and references, decide whether the group is
                // emitted; a section holding only other categories gets no macros and no group
                // index.
                int imagesOfGroup = imageCounter - startOfGroup;

                if (imagesOfGroup > 0) {
                    ps.println();

                    groupSizeTable[groupCounter] = imagesOfGroup;
                    groupStartTable[groupCounter] = startOfGroup;

                    // Groups are numbered in emission order, which matches the g<n> file and the
                    // size and start tables.
                    ps.println("#define gfx_loadGroup_" + groupName + "() gfx_loadGroup(" + groupCounter + ')');
                    ps.println("#define gfx_unloadGroup_" + groupName + "() gfx_unloadGroup(" + groupCounter + ')');

                    PropertyWriter.writeIntDefine(ps, "GFXGROUP_" + groupName + "_INDEX", groupCounter);

                    groupCounter++;

                    ps.println("// group: " + groupName + " ends");
                    ps.println();
                }
            }

            // empty groups

            Object[] emptyKeys = emptySections.keySet().toArray();

            // Sections listed as empty still get load and unload macros that expand to nothing, so
            // code calling them compiles.
            ps.println("\n// Dummy empty groups");

            for (int i = 0; i < emptyKeys.length; i++) {
                String groupName = (String) emptyKeys[i];
                ps.println("#define gfx_loadGroup_" + groupName + "() ");
                ps.println("#define gfx_unloadGroup_" + groupName + "() ");
            }

            // Both tables hold groupCounter entries, one per emitted group: its image count and
            // its first image index.
            IndexTables.addTable("GFX_GROUPSIZETABLE", 2, groupSizeTable, groupCounter);
            IndexTables.addTable("GFX_GROUPSTARTTABLE", 2, groupStartTable, groupCounter);

            // check scaletable

            boolean doScales = false;
            boolean doSmooth = false;
            boolean doNoise = false;

            // The flags are scanned by image index, so references count through the flags they
            // copied; the low four bits mean scaling, and each define is emitted only if at least
            // one image needs it.
            for (int img = 0; img < imageCounter; img++) {
                if ((scaleTable[img] & 0xF) != 0) {
                    doScales = true;
                }
                if ((scaleTable[img] & SpriteSpec.SMOOTH_FLAG) != 0) {
                    doSmooth = true;
                }
                if ((scaleTable[img] & SpriteSpec.NOISE_FLAG) != 0) {
                    doNoise = true;
                }
            }

            if (doScales) {
                ps.println("#define GFX_DOSCALES");
                IndexTables.addTable("GFX_SCALETABLE", 1, scaleTable, imageCounter);
            }

            if (doSmooth) {
                ps.println("#define GFX_DOSMOOTH");
            }

            if (doNoise) {
                ps.println("#define GFX_DONOISE");
            }

            // Sorting runs after every RawImage is built and before palettes and pixels are
            // written, because writeIndexed looks colors up in the builder's palettes at write
            // time.
            RawImage.paletteBuilder.printStats();
            RawImage.paletteBuilder.sortAllPalettes();

            int colortype = 0;

            // The 1555 check runs second, so if both parameters are set colortype ends as 2.
            if (BuildConfig.indexOfParam("GFX_NOKIACOLORTYPE4444") != -1) {
                colortype = 1;
            }

            if (BuildConfig.indexOfParam("GFX_NOKIACOLORTYPE1555") != -1) {
                colortype = 2;
            }

            if (pngMode == 0) {
                // Palettes are written only for raw data, to a single file p in the temp dir.
                RawImage.paletteBuilder.writePalettes(BuildConfig.tmpDir + 'p', colortype);
            }

            // write pixels
            out = null;
            // The pixel pass walks rawImages in creation order, which is group order, so each
            // group's stream is finished before the next one starts.
            int currentGroup = 0;
            int pngCounter = 0;

            for (int imageNr = 0; imageNr < rawImages.size(); imageNr++) // only real images, references are skipped
            {
                RawImage rawImage = (RawImage) rawImages.get(imageNr);

                SpriteSpec entry = rawImage.entry;

                // write image and metadata

                int imageAddress = rawImage.index;

                int groupForImage = rawImage.groupIndex;

                // When the group index moves on, the previous group's stream is complete: its byte
                // count is reported with doubled and quadrupled figures and it is closed. In PNG
                // mode out stays null and nothing is closed.
                if (out != null && groupForImage > currentGroup) {
                    int pixelsStored = out.size();

                    System.out.println("  [GFX] group g" + currentGroup + ' ' + groupNameTable[currentGroup] + " numpixels: " + pixelsStored + " s40mem: " + (pixelsStored * 2) + " normalmem: " + (pixelsStored * 4));
                    out.close();
                }

                out = rawImage.out;

                currentGroup = groupForImage;

                if (pngMode != 0) {
                    // png files

                    if ((entry.modeFlags & 0xF) != 0) {
                        // For images with scale bits set, a 2x nearest-neighbour copy replaces the
                        // original; it is made from the color-reduced pixels only when no
                        // _SCALE2X2.png exists beside the source.
                        AffineTransform at = AffineTransform.getScaleInstance(2, 2);
                        AffineTransformOp scaleUp2X2 = new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);

                        if (!TextUtils.fileExists(entry.baseName + "_SCALE2X2.png")) {
                            BufferedImage src = new BufferedImage(entry.width, entry.height, BufferedImage.TYPE_4BYTE_ABGR);
                            BufferedImage dest = new BufferedImage(entry.width * 2, entry.height * 2, BufferedImage.TYPE_4BYTE_ABGR);

                            src.setRGB(0, 0, entry.width, entry.height, rawImage.image.pixels, 0, entry.width);

                            scaleUp2X2.filter(src, dest);

                            System.out.println("WARNING file does not exist: " + entry.baseName + "_SCALE2X2.png creating it with BAD PNG compression. re-encode it with superPNG.");

                            try {
                                ImageIO.write(dest, "PNG", new File(entry.baseName + "_SCALE2X2.png"));
                            } catch (Exception e_) {
                            }
                        }

                        // From here on the entry points at the scaled file, so its transforms are
                        // also named after and generated from the scaled base.
                        entry.pngPath = entry.baseName + "_SCALE2X2.png";
                        entry.baseName = entry.baseName + "_SCALE2X2";

                        new RawImage(entry.pngPath);
                    }

                    // Output files are numbered i0, i1 and so on: the base image, then one file
                    // per transform, so an image with two transforms takes three numbers.
                    TextUtils.copyFileSafe(entry.pngPath, BuildConfig.tmpDir + 'i' + pngCounter + ".png");

                    pngCounter++;

                    System.out.println("image " + pngCounter + ':' + entry.transformCount + ' ' + entry.pngPath);

                    for (int i = 0; i < entry.transformCount; i++) {
                        int type = entry.transforms[i];

                        String typeString = "";

                        // The transform type picks the file suffix; a type matching none of these
                        // leaves the suffix empty, giving baseName_.png.
                        if (type == SpriteSpec.FLIP_HORIZONTAL) {
                            typeString = "FLIP_HORIZONTAL";
                        }
                        if (type == SpriteSpec.FLIP_VERTICAL) {
                            typeString = "FLIP_VERTICAL";
                        }
                        if (type == SpriteSpec.ROTATE_90) {
                            typeString = "ROTATE_90";
                        }
                        if (type == SpriteSpec.ROTATE_180) {
                            typeString = "ROTATE_180";
                        }
                        if (type == SpriteSpec.ROTATE_270) {
                            typeString = "ROTATE_270";
                        }
                        if (type == SpriteSpec.ROTATE_90_FLIP_HORIZONTAL) {
                            typeString = "ROTATE_90_FLIP_HORIZONTAL";
                        }
                        if (type == SpriteSpec.ROTATE_90_FLIP_VERTICAL) {
                            typeString = "ROTATE_90_FLIP_VERTICAL";
                        }

                        String transformedFile = entry.baseName + '_' + typeString + ".png";

                        System.out.println(transformedFile);

                        // Missing transformed files are generated from the current base PNG, which
                        // may be the scaled one.
                        if (!TextUtils.fileExists(transformedFile)) {
                            System.out.println("WARNING file does not exist: " + transformedFile + " creating it with BAD PNG compression. re-encode it with superPNG.");
                            ImageTransformer.transform(entry.pngPath, transformedFile, type);
                        }

                        TextUtils.copyFileSafe(transformedFile, BuildConfig.tmpDir + 'i' + pngCounter + ".png");

                        pngCounter++;
                    }
                } else {
                    // raw data

                    int imageSize = rawImage.writeCounted(out);

                    // A trailing block follows the pixel data: the transform count plus the
                    // reserved bits and one byte per transform, or with native rotations just the
                    // reserved bits. An 8x4 indexed image writes 4 + 1 + 32 = 37 bytes, so with
                    // two transforms imageSize becomes 40.
                    if (BuildConfig.indexOfParam("GFX_NATIVEROTATIONS") == -1) {
                        out.writeByte(entry.transformCount + entry.reserved);
                        imageSize++;

                        for (int i = 0; i < entry.transformCount; i++) {
                            out.writeByte(entry.transforms[i]);
                            imageSize++;
                        }
                    } else {
                        out.writeByte(entry.reserved);
                        imageSize++;
                    }

                    groupFileSizeTable[imageAddress] = out.size();
                    // Sizes are stored by image index; slots of references keep 0.
                    dataSizeTable[imageAddress] = imageSize;

                    // The largest image after scaling sizes the temp buffer: 40 bytes at scale 2x2
                    // counts as 160.
                    int scaledSize = imageSize * entry.scaleX * entry.scaleY;

                    if (scaledSize > biggestImageSize) {
                        biggestImageSize = scaledSize;
                    }
                }
            }

            // The last group's stream is reported and closed here, since the loop closes a stream
            // only when a later group follows.
            if (pngMode == 0 && out != null) {
                int pixelsStored = out.size();
                System.out.println("  [GFX] group g" + currentGroup + ' ' + groupNameTable[currentGroup] + " numpixels: " + pixelsStored + " s40mem: " + (pixelsStored * 2) + " normalmem: " + (pixelsStored * 4));
                out.close();
            }

            if ((BuildConfig.indexOfParam("GFX_NOKIA40") == -1) && pngMode == 0) {
                // The per-image size table is left out for GFX_NOKIA40 and in PNG mode.
                IndexTables.addTable("GFX_FILESIZETABLE", 3, dataSizeTable, imageCounter);
            }

            // Entry 0 keeps Java's default of 0.
            int[] n60transformTable = new int[8];
            n60transformTable[1] = 270;
            n60transformTable[2] = 180;
            n60transformTable[3] = 90;
            n60transformTable[4] = 8192;
            n60transformTable[5] = 16384;
            n60transformTable[6] = 8462;
            n60transformTable[7] = 16654;

            // Since && binds tighter than ||, GFX_NOKIA40 alone adds the table even in PNG mode,
            // while GFX_NOKIA60 adds it only in raw mode.
            if ((BuildConfig.indexOfParam("GFX_NOKIA40") != -1)
                    || BuildConfig.indexOfParam("GFX_NOKIA60") != -1 && (pngMode == 0)) {
                IndexTables.addTable("GFX_NOKIATRANSTABLE", 2, n60transformTable, n60transformTable.length);
            }

            // Set by RawImage when any image was written as ARGB during the pixel pass.
            if (RawImage.hasAlphaImages) {
                ps.println("#define GFX_USEALPHAIMAGES");
            }

            PropertyWriter.writeIntDefine(ps, "GFX_NUMGROUPS", groupCounter);
            PropertyWriter.writeIntDefine(ps, "GFX_NUMIMAGES", imageCounter);
            PropertyWriter.writeIntDefine(ps, "GFX_NUMREALIMAGES", realImageCounter);
            PropertyWriter.writeIntDefine(ps, "GFX_BIGGESTIMAGE", biggestImageSize);
            // The temp size pads the largest image by 1/128 of it plus 1268 bytes: a biggest image
            // of 160 gives 160 + 1 + 500 + 768 = 1429.
            PropertyWriter.writeIntDefine(ps, "GFX_TEMPSIZE", biggestImageSize + (biggestImageSize >> 7) + 500 + 768);

            // The counters differ whenever there are references or, without native rotations,
            // transforms; only then is the image-to-real-index table written, plus the transform
            // type table in PNG mode.
            if (realImageCounter != imageCounter) {
                IndexTables.addTable("GFX_REALINDEXTABLE", 2, indexTable, imageCounter);

                if (pngMode != 0) {
                    IndexTables.addTable("GFX_TYPETABLE", 2, typeTable, realImageCounter);
                }
            }

            if (forcedImageCount > 0) {
                ps.println("#define GFX_FORCE_IMAGE_COUNT " + forcedImageCount);
            }

            // With no image at all, INCLUDE_GFX_SUPPORT stays undefined.
            if (imageCounter > 0) {
                ps.println("#define INCLUDE_GFX_SUPPORT");
            }

            // The include is closed before the GIF conversion, which reads the i<n>.png files
            // copied above; in raw mode pngCounter is 0 and nothing is converted.
            ps.flush();
            ps.close();

            if (BuildConfig.indexOfParam("GFX_DOJA") != -1) {
                for (int n = 0; n < pngCounter; n++) {
                    try {
                        // A failed conversion is printed and the next file is still tried.
                        writeGifFile(BuildConfig.tmpDir + 'i' + n + ".png",
                                BuildConfig.tmpDir + 'i' + n); // do not add .gif
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            // Any earlier failure stops the export at that point and is only printed; the build is
            // not exited.
            e.printStackTrace();
            System.out.println("Exception writing gfxdatas");
        }
    }

    /**
     * Loads the PNG's pixels, replaces every fully transparent pixel with one fixed color and
     * encodes the result as a single GIF frame; pixels with partial alpha keep their ARGB value.
     */
    public void writeGifFile(String pngFile, String gifFile) throws Exception {
        PixelImage p = new PixelImage(pngFile);

        int[] pixels = p.loadPixels(p.getPng());

        // fully transparent pixels get a fixed key color
        for (int i = 0; i < pixels.length; i++) {
            int trans = (pixels[i] >> 24) & 0xff;
            if (trans == 0) {
                pixels[i] = 0x00ff00fd;
            }
        }

        DirectGif89Frame frame = new DirectGif89Frame(p.width, p.height, pixels);
        Gif89Encoder gifEncoder = new Gif89Encoder();
        gifEncoder.addFrame(frame);
        gifEncoder.encode(new FileOutputStream(new File(gifFile)));
    }

    /**
     * Writes the include file if a gfx mode is defined for the handset, else exits.
     */

    public void writeContent() {
        // Each listed mode runs the same export, so these checks only decide whether any mode is
        // set; with none the build exits with code 1.
        if (BuildConfig.indexOfParam("GFX_NOKIA40") != -1) {
            writeIncludeFile();
        } else if (BuildConfig.indexOfParam("GFX_NOKIA60") != -1) {
            writeIncludeFile();
        } else if (BuildConfig.indexOfParam("GFX_APPLET") != -1) {
            writeIncludeFile();
        } else if (BuildConfig.indexOfParam("GFX_MIDP10") != -1) {
            writeIncludeFile();
        } else if (BuildConfig.indexOfParam("GFX_MIDP20") != -1) {
            writeIncludeFile();
        } else if (BuildConfig.indexOfParam("GFX_FULL") != -1) {
            writeIncludeFile();
        } else if (BuildConfig.indexOfParam("GFX_PNGFILES") != -1) {
            writeIncludeFile();
        } else {
            System.out.println("GFX mode not defined for this handset!");
            System.exit(1);
        }
    }

    /**
     * Creates the exporter from its parent.
     */
    public GfxExporter(ResourceWriter parentObject) {
        super(parentObject);
    }
}
