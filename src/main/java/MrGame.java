/*
 * Runs a MIDP game loop on its own thread, loads packed resources, and plays a timed sequence of
 * software-drawn visual effects with menus around it. Images are stored in a compact per-image
 * format; each one is rebuilt in memory as a PNG file (stored deflate blocks, palette taken from a
 * shared table) and passed to Image.createImage, and flipped or rotated variants are encoded from
 * the same pixels. Each pass of the run loop advances a smoothed clock and replays key events
 * queued by keyPressed and keyReleased. It then hands control to either the stack-based menu
 * described in p_indexTable2 or to game_logic, and paints through repaint and serviceRepaints
 * while waiting for paint to set p_paintFinished. Nearly all state is static, so methods share
 * data through fields such as p_activeGraphics, p_pngtable, pixelBuffer and the index tables, and
 * p_loadIndexTables has to run before most other methods can read those tables.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

/**
 * The class keeps almost everything in static members, so its single instance serves mainly as the
 * canvas and the Runnable. The constructor that takes the midlet publishes the instance through
 * p_mrgame. The platform enters the shared state through paint, keyPressed, keyReleased,
 * hideNotify and showNotify, which arrive on the event thread, while run drives everything else on
 * the game thread.
 */
public class MrGame extends GameCanvas implements Runnable
{

    /**
     * Lookup table for byte-at-a-time CRC-32 over PNG chunks. It stays null until p_update_crc32
     * first needs it and is then kept.
     */
    public static int p_crc_table[];
    /**
     * Running CRC register. p_chunk2png presets it to -1 before each chunk and writes its
     * complement after the payload.
     */
    public static int p_crc32_value;

    /**
     * Write cursor into p_pngtable while a PNG is being assembled. p_encodePngFromBuf restarts it
     * at 0, so only one PNG can be under construction at a time.
     */
    public static int p_pngpos;
    /**
     * Byte length of the most recently built PNG. loadImage passes it to Image.createImage, and
     * p_findChunk uses it as the limit of its scan.
     */
    public static int p_pngsize;
    /**
     * Set by p_encodePngFromBuf from the palette byte. True means four source bytes per pixel and
     * PNG colour type 6; the flip and rotate routines read it to choose their pixel stride.
     */
    public static boolean p_hasalpha;
    public static final byte CHUNK_IHDR[] = "IHDR".getBytes();
    public static final byte CHUNK_PLTE[] = "PLTE".getBytes();
    public static final byte CHUNK_tRNS[] = "tRNS".getBytes();
    public static final byte CHUNK_IEND[] = "IEND".getBytes();
    public static final byte CHUNK_IDAT[] = "IDAT".getBytes();
    /**
     * One array of RGB565 colours per palette, indexed by the palette number in an image header.
     * Entry 0 of each array is never read from the resource and keeps the value 0.
     */
    public static short p_globalPalettes[][];
    public static boolean p_gp_loaded = false;
    /**
     * Scratch payload for one chunk at a time. Its 4096 bytes set the caps on stored deflate
     * blocks in p_encodePngFromBuf.
     */
    public static byte p_chunkData[] = new byte[4096];
    /**
     * Shared work buffer. loadImage reads a packed image into its tail and the encoder writes the
     * finished PNG from index 0 upward, so the source and the output occupy the same array at
     * once.
     */
    public static byte p_pngtable[] = new byte[254085];
    /**
     * Unmodified copy of the current packed image, starting with its width and height bytes. The
     * flip and rotate routines read from it because they overwrite the pixels held in p_pngtable.
     */
    public static byte p_tempimage[] = new byte[254085];
    /**
     * Describes the packed image being transformed: its record length, its start in p_pngtable,
     * and the width and height read by pngloader_start.
     */
    public static int p_pngloader_flen;
    public static int p_pngloader_spos;
    public static int p_pngloader_xres;
    public static int p_pngloader_yres;
    /**
     * Decoded images by slot. A base image's slot comes from p_indexTable2[24 + image], and its
     * transformed variants occupy the slots that follow it.
     */
    public static Image p_allImages[] = new Image[142];
    /**
     * For each slot s, holds the modifier that produced the image in slot s + 1. The value 15
     * follows the last variant, and getTransImageNum walks these entries to find a variant.
     */
    public static int p_gfx_typetable[] = new int[142];
    /**
     * Offset from the start of a packed image to its first pixel byte. The encoder sets it after
     * the five header bytes: two for width, two for height and one for the palette.
     */
    public static int p_pngloader_imagedatapos;
    public static boolean p_soundGroupLoaded[];
    public static int sfx_currentpriority;
    /**
     * Index of the sound last started, or -1 when nothing is playing. sfx_stop, sfx_stopGroup and
     * sfx_stopAll test it before stopping anything.
     */
    public static int sfx_currentindex;
    /**
     * Raw data of each playable sound, indexed by the slot taken from p_indexTable2[164 + sound];
     * filled by sfx_loadGroup.
     */
    public static byte midisounds[][];
    /**
     * Added as the listener of each MIDI player; its callback ignores every event.
     */
    public static PlayerListener p_playerListener = new PlayerListener() {

        public final void playerUpdate(Player player, String event, Object data)
        {
        }

    };
    /**
     * The one active Player. sfx_stopAll stops and closes it and then sets it to null.
     */
    public static Player lastSound;
    public static boolean p_soundSystemInited = false;
    /**
     * The fonts that p_getFont returns for codes 0, 1, 2 and 16; a font code is masked to its low
     * seven bits before the lookup.
     */
    public static Font p_fontText = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font p_fontTitle = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font p_fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font p_fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Colour for the shadow and outline copies that gfx_drawString draws under the text. Callers
     * set it before each outlined string.
     */
    public static int p_bgColor;
    /**
     * Cache used by p_setFont so that setFont is called only when the graphics object, frame
     * number or font code changes. paint resets the font to -1 so the first call of each paint
     * always sets it.
     */
    public static int p_fonts_activeFont = -1;
    public static int p_fonts_activeFrame = -1;
    public static Graphics p_fonts_activeGraphics = null;
    /**
     * Current clip rectangle, kept so p_setSubClip can intersect with it and p_resumeClip can
     * restore it after a narrower clip. It starts as the full 240 by 299 area.
     */
    public static int p_clip_x = 0;
    public static int p_clip_y = 0;
    public static int p_clip_width = 240;
    public static int p_clip_height = 299;
    public static Graphics3D p_g3d;
    /**
     * frameNum counts mrp_doTime calls. smoothtime is the filtered clock in milliseconds since
     * p_starttime, and timedelta is how far it moved in the last frame. gametime adds up timedelta
     * only while the game view is showing and is not paused.
     */
    public static int frameNum;
    public static int smoothtime;
    public static int gametime;
    public static int timedelta;
    public static boolean cursorBlink;
    public static int p_lastCursorBlink;
    public static boolean gametimePaused;
    public static int p_realtime;
    public static int p_lasttime;
    /**
     * Number of valid entries, up to 4, in p_timebuffer. That buffer keeps the last four real
     * times with the newest at index 3, and p_mspf is the average frame time mrp_doTime derives
     * from them.
     */
    public static int p_timebufferlen;
    public static int p_mspf;
    public static int p_starttime;
    public static int p_timebuffer[] = new int[4];
    /**
     * Three option bytes saved in the record store named ropt. A non-zero index 0 enables sound
     * and a non-zero index 1 enables vibration.
     */
    public static byte p_options[];
    /**
     * Tables read from resource i by p_loadIndexTables. Most lookups go through p_indexTable2 at
     * fixed bases: 17 for text groups, 22 and 23 for graphics groups, 24 for image slots, 162 to
     * 164 for sounds, 165 and 194 for menus, and 199 for menu elements.
     */
    public static byte p_indexTable1[];
    public static short p_indexTable2[];
    public static int p_indexTable3[];
    public static boolean mainTextLoaded;
    public static boolean p_mainGroupsLoaded;
    public static boolean p_lb_fillScreen;
    public static int p_loadingBoxCounter;
    /**
     * The one open resource stream. data_openFile closes the previous stream before opening
     * another, so a reader must finish with one file before the next is opened.
     */
    public static DataInputStream p_currentFile;
    /**
     * Loaded strings by global index. A group's strings stay null until txt_loadGroup reads them.
     */
    public static String p_allTexts[] = new String[48];
    /**
     * Key events queued by the event thread: each entry holds the code shifted up by 30 and
     * whether it was a press. After p_runKeyEvents replays the queue, p_keys holds the down state
     * for codes 0 to 89.
     */
    public static int p_keyBuffer[] = new int[20];
    public static boolean p_keys[] = new boolean[90];
    public static boolean p_keyTypeBuffer[] = new boolean[20];
    public static int p_keyCounter = 0;
    /**
     * Set by every accepted key event. run keeps yielding while it is set, so a repaint completes
     * only after a burst of input has settled.
     */
    public static boolean p_newKeyEvent;
    public static Graphics p_activeGraphics;
    /**
     * Paint handshake. p_doPaint lets paint do work only when a repaint was requested, and
     * p_paintFinished tells the waiting game thread that the frame is on screen.
     */
    public static boolean p_doPaint = false;
    public static boolean p_paintFinished;
    /**
     * p_inGame stays true from game_start until game_unload, even while the in-game menu is
     * showing. p_gameDisplay chooses whether logic, painting and keys go to the game or to the
     * menu.
     */
    public static boolean p_inGame;
    public static boolean p_gameDisplay;
    /**
     * True while mrg_forcePaintNow waits, so p_realPaint draws the loading box or game_forcedPaint
     * instead of the normal view.
     */
    public static boolean p_forcedPaint;
    public static boolean p_paused;
    /**
     * repaintScreen asks run to paint in the current pass; repaintAll is raised whenever the whole
     * screen changes.
     */
    public static boolean repaintScreen;
    public static boolean repaintAll;
    public static S p_midlet;
    /**
     * The game thread. Setting it to null, as p_exitMrgame does, makes run return at its next
     * check.
     */
    public static Thread p_thread;
    public static MrGame p_mrgame;
    /**
     * smoothtime of the last key press. run compares it with a 10000 ms idle limit before sleeping
     * in the menu.
     */
    public static int p_lastUserActionTime;
    /**
     * Monitor that the run loop waits on while the menu is idle; keyPressed notifies it to wake
     * the loop early.
     */
    public static Object p_batterySaver = new Object();
    public static boolean p_batterySaving;
    public static boolean p_rm_gotoGame;
    public static boolean p_rm_introMode;
    public static boolean p_rm_confirming;
    public static boolean p_gameIntroInited;
    public static boolean p_game_menuInited;
    public static int p_rm_confirmElement;
    public static String p_rm_confirmText;
    /**
     * Menu navigation stack of at most five levels. It holds the menu numbers and, for each level,
     * the cursor position saved when a deeper menu was pushed.
     */
    public static int p_rm_menuStack[] = new int[5];
    public static int p_rm_pointerStack[] = new int[5];
    /**
     * Elements of the current list menu after hidden and empty entries are left out; at most
     * eight.
     */
    public static int p_rm_currentMenuElements[] = new int[8];
    public static int p_rm_stackPos;
    public static int p_rm_currentMenuPointer;
    public static int p_rm_currentMenuLength;
    public static int p_rm_currentMenuType;
    public static int p_rm_currentMenuTopic;
    public static int p_rm_currentMenuScroll;
    public static String p_rm_textboxText;
    public static int p_rm_specialStartMenu;
    public static int p_rm_specialIngameMenu;
    public static int p_rm_textboxCurrentLine;
    public static int p_rm_maxLines;
    public static int p_rm_cursorY;
    public static int p_confirmationPage;
    /**
     * Layout results of p_tb_make: lines per page, total lines, number of pages, and the highest
     * first line that still fills a page. The last value is negative when all the text fits on one
     * page.
     */
    public static int tb_maxLines;
    public static int tb_numLines;
    public static int tb_numPages;
    public static int tb_lScrollLine;
    /**
     * Per-line anchor, left or only text, and right text for split lines; at most 100 lines.
     */
    public static int tb_aligns[] = new int[100];
    public static String tb_lines[] = new String[100];
    public static String tb_lines_right[] = new String[100];
    public static boolean tb_loadFinished;
    public static int tb_maxwidth;
    /**
     * Arguments of the last p_tb_make call made with backup set. run uses them to rebuild that
     * text box after a menu has replaced the layout.
     */
    public static int p_tbBackupFont;
    public static int p_tbBackupWidth;
    public static int p_tbBackupHeight;
    public static String p_tbBackupString;
    /**
     * Sine and cosine for whole degrees 0 to 359 in 16.16 fixed point, built by initSinTables.
     * Every index must already be reduced into that range.
     */
    public static int sinTbl[];
    public static int cosTbl[];
    public static int lastLoadingTime;
    public static Random rand_random;
    /**
     * Off-screen ARGB frame of 240 by 299 pixels with a row stride of 240, drawn by pixel_blit.
     * p_pixelOffs is the write position that the effects advance.
     */
    public static int pixelBuffer[];
    public static int p_pixelOffs;
    /**
     * 64 by 64 ARGB textures taken from images 44 and 45 by textures_init.
     */
    public static int texture1[];
    public static int texture2[];
    /**
     * Camera for the p3d routines: position, angle in degrees times 256, and the cosine and sine
     * that p3d_updateCamera derives from that angle.
     */
    public static int p3d_camCos;
    public static int p3d_camSin;
    public static int p3d_camX;
    public static int p3d_camY;
    public static int p3d_camZ;
    public static int p3d_camAngle;
    public static int p3d_resultX;
    public static int p3d_resultY;
    public static int p3d_screenX;
    public static int p3d_screenY;
    public static int p3d_lightX;
    public static int p3d_lightY;
    public static int p3d_lightZ;
    public static int p3d_lightColor;
    /**
     * Number of points in transformed, and the flag bit that marks projections already done in the
     * current pass.
     */
    public static int p3d_numPoints;
    public static int transform_mask;
    /**
     * Three ints per point: pass flags, screen x and screen y.
     */
    public static int transformed[];
    /**
     * 128 by 128 lookup tables for the tunnel: a radial texture coordinate, an angular one, and a
     * darkening amount.
     */
    public static int tunnel_u[];
    public static int tunnel_v[];
    public static short tunnel_fade[];
    public static boolean tunnelOnce;
    /**
     * Screen position of the last outlined marker drawn by render_oidi.
     */
    public static int lastMarkerX;
    public static int lastMarkerY;
    /**
     * Parameters of render_oidi, set again on every frame by draw_oidi.
     */
    public static int NOISEPASS;
    public static int KILLMOD;
    public static int KILLRES;
    public static int FOV;
    public static int KAMERAPOS;
    public static int BLOCKSIZE;
    public static int camerax;
    public static int cameray;
    public static int cr;
    public static int ci;
    /**
     * Run boundaries of the Julia image, up to 120 packed entries per row; julia_paint describes
     * the packing.
     */
    public static int jdata[];
    public static int juliaFrame;
    public static boolean clearScreen;
    public static boolean exitGame;
    public static boolean once;
    /**
     * Milliseconds since the first game_paint, recomputed on each paint. startTime is -1 until
     * that first paint.
     */
    public static int t;
    public static int startTime;

    /**
     * Builds the reflected CRC-32 table with polynomial 0xedb88320. Each byte value is shifted
     * right eight times, and the polynomial is XORed in whenever the bit shifted out is 1. For
     * example, entry 0 stays 0 and entry 1 becomes 0x77073096.
     */
    public static void p_make_crc_table()
    {
        p_crc_table = new int[256];
        for(int n = 0; n < 256; n++)
        {
            int c = n;
            for(int bit = 0; bit < 8; bit++)
                if((c & 1) != 0)
                    c = 0xedb88320 ^ c >>> 1;
                else
                    c >>>= 1;

            p_crc_table[n] = c;
        }

    }

    /**
     * Folds the first length bytes of data into p_crc32_value, building the table on first use.
     * The caller presets the register and complements the result, as p_chunk2png does. The byte is
     * sign-extended before the XOR, but the 0xff mask discards every bit above bit 7, so negative
     * bytes index correctly.
     */
    public static void p_update_crc32(byte data[], int length)
    {
        if(p_crc_table == null)
            p_make_crc_table();
        for(int n = 0; n < length; n++)
            p_crc32_value = p_crc_table[(p_crc32_value ^ data[n]) & 0xff] ^ p_crc32_value >>> 8;

    }

    /**
     * Writes value big-endian into p_chunkData at offset, the byte order PNG uses for integers.
     * For example, 300 becomes 0, 0, 1, 44.
     */
    public static void p_int2table(int offset, int value)
    {
        p_chunkData[offset] = (byte)(value >>> 24);
        p_chunkData[offset + 1] = (byte)(value >>> 16 & 0xff);
        p_chunkData[offset + 2] = (byte)(value >>> 8 & 0xff);
        p_chunkData[offset + 3] = (byte)(value & 0xff);
    }

    /**
     * Appends bytes at p_pngpos and advances the cursor. Nothing checks the end of p_pngtable.
     */
    public static void p_bytea2png(byte data[], int length)
    {
        for(int n = 0; n < length; n++)
            p_pngtable[p_pngpos++] = data[n];

    }

    /**
     * Appends value big-endian. The byte casts keep only the low eight bits, so no masks are
     * needed.
     */
    public static void p_int2png(int value)
    {
        p_pngtable[p_pngpos++] = (byte)(value >>> 24);
        p_pngtable[p_pngpos++] = (byte)(value >>> 16);
        p_pngtable[p_pngpos++] = (byte)(value >>> 8);
        p_pngtable[p_pngpos++] = (byte)value;
    }

    /**
     * Appends one chunk: length, type, payload from p_chunkData, then a CRC over type and payload
     * but not the length. The payload must already be in p_chunkData[0..length).
     */
    public static void p_chunk2png(byte type[], int length)
    {
        // The CRC register starts at all ones and its complement is what gets written; both steps
        // are needed to produce the standard CRC-32 that PNG chunks carry.
        p_crc32_value = -1;
        p_int2png(length);
        p_bytea2png(type, 4);
        p_bytea2png(p_chunkData, length);
        p_update_crc32(type, 4);
        p_update_crc32(p_chunkData, length);
        p_int2png(~p_crc32_value);
    }

    /**
     * Converts the packed image at pos into a complete PNG in p_pngtable and returns the position
     * just past its pixel data. The packed form is a two-byte width, a two-byte height and a
     * palette byte, followed by the pixels without filter bytes. Palette 255 means four bytes per
     * pixel and the file is written as RGBA; any other value names a p_globalPalettes entry, with
     * one index byte per pixel. The output is signature, IHDR, optional PLTE and tRNS, a zlib
     * stream of stored deflate blocks split over several IDAT chunks, and IEND.
     */
    public static int p_encodePngFromBuf(int pos)
        throws Exception
    {
        p_pngpos = 0;
        // Eight-byte PNG signature, written before any chunk.
        p_bytea2png(new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10
        }, 8);
        int width = p_readShort(pos);
        pos += 2;
        int height = p_readShort(pos);
        pos += 2;
        // The palette byte is made unsigned, so 0xff reads as 255 and selects the RGBA path.
        int palette = p_pngtable[pos];
        pos++;
        if(palette < 0)
            palette += 256;
        p_int2table(0, width);
        p_int2table(4, height);
        // IHDR fields after width and height: bit depth 8, colour type 6 for RGBA or 3 for
        // indexed, then compression, filter and interlace, all 0.
        p_chunkData[8] = 8;
        boolean alpha = false;
        if(palette == 255)
            alpha = true;
        p_hasalpha = alpha;
        if(p_hasalpha)
            p_chunkData[9] = 6;
        else
            p_chunkData[9] = 3;
        p_chunkData[10] = 0;
        p_chunkData[11] = 0;
        p_chunkData[12] = 0;
        p_chunk2png(CHUNK_IHDR, 13);
        if(palette != 255)
        {
            // palette entries are stored as RGB565
            for(int n = 1; n < p_globalPalettes[palette].length; n++)
            {
                // Entry n goes to bytes 3n to 3n+2. Index 0 is never written here, so its colour
                // bytes, and the single tRNS byte sent at 309, are the first IHDR width bytes
                // still in p_chunkData. For widths under 256 the first of these is 0, which makes
                // index 0 fully transparent.
                short entry = p_globalPalettes[palette][n];
                // Each channel is widened to eight bits by copying its top bits into the low end.
                // For example, red 31 gives 248 + 7 = 255, red 16 gives 128 + 4 = 132, and green
                // 63 gives 252 + 3 = 255.
                int red = entry >> 11 & 0x1f;
                p_chunkData[n * 3] = (byte)((red << 3) + (red >> 2));
                int green = entry >> 5 & 0x3f;
                p_chunkData[n * 3 + 1] = (byte)((green << 2) + (green >> 4));
                int blue = entry & 0x1f;
                p_chunkData[n * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
            }

            p_chunk2png(CHUNK_PLTE, p_globalPalettes[palette].length * 3 + 3);
            // A tRNS chunk holding one value gives alpha only to index 0; PNG treats every index
            // without an entry as opaque.
            p_chunk2png(CHUNK_tRNS, 1);
        }
        // The header has already been consumed, so this difference is 5 whenever pos began at
        // p_pngloader_spos, as it does in both callers.
        p_pngloader_imagedatapos = pos - p_pngloader_spos;
        // zlib stream header
        p_chunkData[0] = 120;
        // 0x78, 0xDA is a zlib header whose check bits make 0x78DA a multiple of 31. It is sent as
        // its own IDAT, because PNG joins the payloads of consecutive IDAT chunks into one stream.
        p_chunkData[1] = -38;
        p_chunk2png(CHUNK_IDAT, 2);
        // Adler-32 starts with A = 1 and B = 0.
        int adlerA = 1;
        int adlerB = 0;
        // Counts raw scanline units: one filter byte per row plus width pixels. For example, a 10
        // by 3 image gives 33 units, three filter bytes and 30 pixels.
        int remaining = (width + 1) * height;
        int pixelIndex = 0;
        do
        {
            // The caps keep each block inside p_chunkData. 4087 index bytes plus the 5-byte header
            // make 4092, and 1015 RGBA positions expand to at most 4060 bytes.
            int blockLen = remaining;
            if(palette == 255 && blockLen > 1015)
                blockLen = 1015;
            else
            if(blockLen > 4087)
                blockLen = 4087;
            remaining -= blockLen;
            // In the RGBA path blockLen counts source units, so the output length is kept
            // separately in outLen and replaces blockLen for the block header. A row of two pixels
            // yields 1 + 2 × 4 = 9 bytes.
            if(palette == 255)
            {
                int outLen = 0;
                int count = 0;
                while(count < blockLen)
                {
                    int value = 0;
                    // every row starts with a zero filter byte
                    if(pixelIndex % (width + 1) != 0)
                    {
                        // Each RGBA pixel is four source bytes, emitted in the order third,
                        // second, first, fourth. Every byte is made unsigned before it is added to
                        // the Adler sums.
                        int b0 = p_pngtable[pos];
                        pos++;
                        int b1 = p_pngtable[pos];
                        pos++;
                        int b2 = p_pngtable[pos];
                        pos++;
                        int b3 = p_pngtable[pos];
                        pos++;
                        if(b3 < 0)
                            b3 += 256;
                        if(b2 < 0)
                            b2 += 256;
                        if(b1 < 0)
                            b1 += 256;
                        if(b0 < 0)
                            b0 += 256;
                        p_chunkData[outLen + 5] = (byte)b2;
                        // Adler-32 adds each byte to A and each new A to B. Both are reduced
                        // modulo 65521 after every byte, so neither can overflow an int.
                        adlerA += b2;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        outLen++;
                        p_chunkData[outLen + 5] = (byte)b1;
                        adlerA += b1;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        outLen++;
                        p_chunkData[outLen + 5] = (byte)b0;
                        adlerA += b0;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        outLen++;
                        // The fourth source byte is left for the shared write below, which also
                        // produces the filter byte 0 when the position starts a row.
                        value = b3;
                    }
                    pixelIndex++;
                    p_chunkData[outLen + 5] = (byte)value;
                    if(value < 0)
                        value += 256;
                    adlerA += value;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                    count++;
                    outLen++;
                }
                blockLen = outLen;
            } else
            {
                // In the indexed path there is one palette index per pixel, so the units and the
                // output bytes are the same count.
                for(int n = 0; n < blockLen; n++)
                {
                    int value = 0;
                    if(pixelIndex % (width + 1) != 0)
                    {
                        value = p_pngtable[pos];
                        pos++;
                    }
                    pixelIndex++;
                    p_chunkData[n + 5] = (byte)value;
                    if(value < 0)
                        value += 256;
                    adlerA += value;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                }

            }
            // stored (uncompressed) deflate block header
            if(remaining == 0)
                p_chunkData[0] = 1;
            else
                p_chunkData[0] = 0;
            // A stored block carries LEN little-endian and then NLEN, its ones' complement. For
            // example, 1015 (0x03F7) gives F7 03 and then 08 FC. The first header byte is 1 only
            // on the last block, which sets BFINAL with block type 0.
            p_chunkData[1] = (byte)(blockLen & 0xff);
            p_chunkData[2] = (byte)(blockLen >>> 8 & 0xff);
            p_chunkData[3] = (byte)(0xffff - blockLen & 0xff);
            p_chunkData[4] = (byte)(0xffff - blockLen >>> 8 & 0xff);
            p_chunk2png(CHUNK_IDAT, blockLen + 5);
        } while(remaining > 0);
        // Adler-32 checksum closes the zlib stream
        p_int2table(0, (adlerB << 16) + adlerA);
        // The checksum is written big-endian as zlib requires, B in the high half and A in the low
        // half, as a separate four-byte IDAT. IEND with an empty payload follows.
        p_chunk2png(CHUNK_IDAT, 4);
        p_chunk2png(CHUNK_IEND, 0);
        // p_pngsize marks the end of the PNG for createImage. The returned position is the byte
        // after the last source pixel, where loadImage reads the modifier list.
        p_pngsize = p_pngpos;
        return pos;
    }

    /**
     * Scans the built PNG for the first occurrence of a four-byte chunk type. It returns the index
     * of the four length bytes before that occurrence, or -1 if the type does not appear. Every
     * byte offset is tried, not only chunk boundaries.
     */
    public static int p_findChunk(byte type[])
    {
        for(int pos = 0; pos < p_pngsize - 3; pos++)
        {
            int matched;
            for(matched = 0; matched < 4 && type[matched] == p_pngtable[pos + matched]; matched++) { }
            if(matched == 4)
                return pos - 4;
        }

        return -1;
    }

    /**
     * Reads four big-endian bytes from p_pngtable, treating each as unsigned. For example, 0, 0,
     * 1, 2 gives 258.
     */
    public static int p_readInt(int pos)
    {
        int b0 = p_pngtable[pos];
        int b1 = p_pngtable[pos + 1];
        int b2 = p_pngtable[pos + 2];
        int b3 = p_pngtable[pos + 3];
        if(b0 < 0)
            b0 += 256;
        if(b1 < 0)
            b1 += 256;
        if(b2 < 0)
            b2 += 256;
        if(b3 < 0)
            b3 += 256;
        return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
    }

    /**
     * Reads an unsigned big-endian 16-bit value, 0 to 65535. For example, 0x01, 0x2C gives 300.
     */
    public static int p_readShort(int pos)
    {
        int high = p_pngtable[pos];
        int low = p_pngtable[pos + 1];
        if(high < 0)
            high += 256;
        if(low < 0)
            low += 256;
        return (high << 8) + low;
    }

    /**
     * Loads every palette from resource p once. The layout is a count byte, then for each palette
     * a colour-count byte followed by count minus one shorts, since entry 0 is not stored. An
     * exception leaves p_gp_loaded false, so the next call tries again. The stream stays in
     * p_currentFile until the next data_openFile closes it.
     */
    public static void p_loadGlobalPalettes()
    {
        if(p_gp_loaded)
            return;
        try
        {
            data_openFile("p", 0L);
            int paletteCount = p_currentFile.readByte();
            if(paletteCount < 0)
                paletteCount += 256;
            p_globalPalettes = new short[paletteCount][];
            for(int n = 0; n < paletteCount; n++)
            {
                int colorCount = p_currentFile.readByte();
                if(colorCount < 0)
                    colorCount += 256;
                p_globalPalettes[n] = new short[colorCount];
                for(int c = 1; c < colorCount; c++)
                    p_globalPalettes[n][c] = p_currentFile.readShort();

            }

            p_gp_loaded = true;
        }
        catch(Exception exception) { }
    }

    /**
     * Drops the palettes so the next p_loadGlobalPalettes call reads them again.
     */
    public static void p_freeGlobalPalettes()
    {
        p_globalPalettes = null;
        p_gp_loaded = false;
    }

    public static Image pngencoder_getImage(byte data[], int offset, int length)
    {
        return Image.createImage(data, offset, length);
    }

    /**
     * Records where the packed image sits, reads its width and height, and copies the whole
     * record, header included, into p_tempimage starting at index 0. It must run before
     * p_encodePngFromBuf and the transforms.
     */
    public static void pngloader_start(int spos, int flen)
    {
        p_pngloader_flen = flen;
        p_pngloader_spos = spos;
        p_pngloader_xres = p_readShort(spos);
        p_pngloader_yres = p_readShort(spos + 2);
        for(int n = 0; n < flen; n++)
            p_tempimage[n] = p_pngtable[n + p_pngloader_spos];

    }

    /**
     * Rewrites the pixels in p_pngtable from p_tempimage, mirrored. The output walks in step
     * direction, and rowSkip moves it to the start of the next output row. For example, with a
     * width of 4 and horizontal only, row 0 fills 3, 2, 1, 0; the cursor is then at -1, and adding
     * 8 lands on 7, the end of row 1. With vertical only, each row is written forward starting
     * from the last row, and rowSkip of minus two widths climbs one row. With both, the whole
     * pixel run is reversed, which turns the image 180 degrees. RGBA offsets are multiplied by 4.
     */
    public static void pngloader_flip(boolean horizontal, boolean vertical)
    {
        int step = 1;
        int rowSkip = 0;
        int dst = p_pngloader_spos + p_pngloader_imagedatapos;
        int src = p_pngloader_imagedatapos;
        if(horizontal)
        {
            step = -1;
            dst += !p_hasalpha ? p_pngloader_xres - 1 : (p_pngloader_xres - 1) * 4;
            if(!vertical)
                rowSkip = p_pngloader_xres * 2;
        }
        if(vertical)
        {
            dst += !p_hasalpha ? p_pngloader_xres * (p_pngloader_yres - 1) : p_pngloader_xres * (p_pngloader_yres - 1) * 4;
            if(!horizontal)
                rowSkip = -p_pngloader_xres * 2;
        }
        for(int y = 0; y < p_pngloader_yres; y++)
        {
            for(int x = 0; x < p_pngloader_xres; x++)
            {
                p_pngtable[dst] = p_tempimage[src];
                if(p_hasalpha)
                {
                    p_pngtable[dst + 1] = p_tempimage[src + 1];
                    p_pngtable[dst + 2] = p_tempimage[src + 2];
                    p_pngtable[dst + 3] = p_tempimage[src + 3];
                    dst += step * 4;
                    src += 4;
                } else
                {
                    dst += step;
                    src++;
                }
            }

            dst += !p_hasalpha ? rowSkip : rowSkip * 4;
        }

    }

    /**
     * Writes the transposed image and swaps the width and height header bytes, so the encoder sees
     * the new size. Each source pixel advances the output by yres, moving down one column of the
     * new image, and rowStep then starts the next column. For example, with xres 3 and yres 2, row
     * 0 fills 0, 2, 4 and row 1 fills 1, 3, 5. flipX alone gives a clockwise quarter turn, flipY
     * alone a counter-clockwise one, and both together the transpose across the other diagonal.
     */
    public static void pngloader_rotate(boolean flipX, boolean flipY)
    {
        p_pngtable[p_pngloader_spos] = p_tempimage[2];
        p_pngtable[p_pngloader_spos + 1] = p_tempimage[3];
        p_pngtable[p_pngloader_spos + 2] = p_tempimage[0];
        p_pngtable[p_pngloader_spos + 3] = p_tempimage[1];
        int step = p_pngloader_yres;
        int rowStep = -p_pngloader_xres * p_pngloader_yres + 1;
        int dst = p_pngloader_spos + p_pngloader_imagedatapos;
        int src = p_pngloader_imagedatapos;
        if(flipX && flipY)
        {
            step = -p_pngloader_yres;
            rowStep = p_pngloader_yres * p_pngloader_xres - 1;
            dst += !p_hasalpha ? p_pngloader_xres * p_pngloader_yres - 1 : (p_pngloader_xres * p_pngloader_yres - 1) * 4;
        } else
        if(flipX)
        {
            rowStep = -p_pngloader_yres * p_pngloader_xres - 1;
            dst += !p_hasalpha ? p_pngloader_yres - 1 : (p_pngloader_yres - 1) * 4;
        } else
        if(flipY)
        {
            rowStep = p_pngloader_yres * p_pngloader_xres + 1;
            step = -p_pngloader_yres;
            dst += !p_hasalpha ? p_pngloader_yres * (p_pngloader_xres - 1) : p_pngloader_yres * (p_pngloader_xres - 1) * 4;
        }
        for(int y = 0; y < p_pngloader_yres; y++)
        {
            for(int x = 0; x < p_pngloader_xres; x++)
            {
                p_pngtable[dst] = p_tempimage[src];
                if(p_hasalpha)
                {
                    p_pngtable[dst + 1] = p_tempimage[src + 1];
                    p_pngtable[dst + 2] = p_tempimage[src + 2];
                    p_pngtable[dst + 3] = p_tempimage[src + 3];
                    dst += step * 4;
                    src += 4;
                } else
                {
                    dst += step;
                    src++;
                }
            }

            dst += !p_hasalpha ? rowStep : rowStep * 4;
        }

    }

    /**
     * Restores the header from p_tempimage before each modifier. This step is needed because a
     * rotation swapped width and height in p_pngtable, and a following flip would otherwise use
     * the wrong dimensions. The pixels are then transformed and re-encoded into a new PNG at the
     * start of p_pngtable. Modifiers 1 and 3 rotate clockwise and counter-clockwise, 2, 4 and 5
     * flip, and 6 and 7 transpose.
     */
    public static void reEncodeWithModifier(int modifier)
        throws Exception
    {
        for(int n = 0; n < p_pngloader_imagedatapos; n++)
            p_pngtable[n + p_pngloader_spos] = p_tempimage[n];

        switch(modifier)
        {
        case 3:
            pngloader_rotate(false, true);
            break;

        case 1:
            pngloader_rotate(true, false);
            break;

        case 2:
            pngloader_flip(true, true);
            break;

        case 4:
            pngloader_flip(true, false);
            break;

        case 5:
            pngloader_flip(false, true);
            break;

        case 6:
            pngloader_rotate(false, false);
            break;

        case 7:
            pngloader_rotate(true, true);
            break;
        }
        p_encodePngFromBuf(p_pngloader_spos);
    }

    /**
     * Maps an image number and a variant type to a slot in p_allImages. Type 0 returns the base
     * slot. Otherwise the scan checks each p_gfx_typetable entry from the base slot and returns
     * the slot after the first entry equal to type. For example, with a base slot of 10 and
     * modifiers {4, 2}, the entries at 10, 11 and 12 hold 4, 2 and 15, and type 2 returns 12. A
     * missing type stops at the 15 and returns the last variant.
     */
    public static int getTransImageNum(int image, int type)
    {
        int index = p_indexTable2[24 + image];
        if(type != 0)
        {
            // transformed variants follow the base image; 15 ends the list
            int entry;
            do
            {
                if((entry = p_gfx_typetable[index]) == 15)
                    return index;
                index++;
            } while(entry != type);
        }
        return index;
    }

    /**
     * Returns the base image's height. A rotated variant has width and height swapped, but
     * gfx_drawImage still anchors with these base sizes.
     */
    public static int gfx_getImageHeight(int image)
    {
        image = getTransImageNum(image, 0);
        return p_allImages[image].getHeight();
    }

    public static int gfx_getImageWidth(int image)
    {
        image = getTransImageNum(image, 0);
        return p_allImages[image].getWidth();
    }

    /**
     * Decodes every image of a group from resource "g" followed by the group number. Table entry
     * 22 + group gives the image count and 23 + group gives the first image number. The images are
     * read back to back, so their records must lie consecutively in the file. The group is skipped
     * if its first image is already decoded. p_loading runs before each image to keep the loading
     * screen moving, and exceptions end the load silently.
     */
    public static void gfx_loadGroup(int group)
    {
        short count = p_indexTable2[22 + group];
        int image = p_indexTable2[23 + group];
        p_loadGlobalPalettes();
        if(p_allImages[getTransImageNum(image, 0)] != null)
            return;
        try
        {
            data_openFile("g" + group, 0L);
            for(int n = 0; n < count; n++)
            {
                p_loading(2, image);
                loadImage(image);
                image++;
            }

            data_closeFile();
        }
        catch(Exception exception) { }
    }

    /**
     * Clears the slots from the first image's base slot through the last image's base slot,
     * inclusive.
     */
    public static void gfx_unloadGroup(int group)
    {
        short first = p_indexTable2[23 + group];
        int last = (first + p_indexTable2[22 + group]) - 1;
        short firstSlot = p_indexTable2[24 + first];
        short lastSlot = p_indexTable2[24 + last];
        for(int n = firstSlot; n <= lastSlot; n++)
            p_allImages[n] = null;

    }

    /**
     * Reads one packed image of p_indexTable3[4 + image] bytes into the tail of p_pngtable and
     * decodes it. For example, a length of 1000 starts at 253084 and fills bytes up to 254083.
     * After the pixels, the low four bits of the next byte give the modifier count, and one byte
     * per modifier follows. These are copied out first, because later encodes do not return this
     * position. Variant n goes to the base slot plus n + 1, and the table for the next image must
     * leave room for these slots.
     */
    public static void loadImage(int image)
    {
        try
        {
            int length = p_indexTable3[4 + image];
            int start = 254085 - length - 1;
            data_readToByteArray(start, length, p_pngtable);
            pngloader_start(start, length);
            int pos = p_encodePngFromBuf(start);
            p_allImages[p_indexTable2[24 + image]] = pngencoder_getImage(p_pngtable, 0, p_pngsize);
            int modifierCount = p_pngtable[pos++] & 0xf;
            if(modifierCount > 0)
            {
                int modifiers[] = new int[modifierCount];
                for(int n = 0; n < modifierCount; n++)
                    modifiers[n] = p_pngtable[pos++];

                for(int n = 0; n < modifierCount; n++)
                {
                    reEncodeWithModifier(modifiers[n]);
                    p_allImages[(p_indexTable2[24 + image] + n) + 1] = pngencoder_getImage(p_pngtable, 0, p_pngsize);
                    p_gfx_typetable[p_indexTable2[24 + image] + n] = modifiers[n];
                }

                p_gfx_typetable[p_indexTable2[24 + image] + modifierCount] = 15;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Draws a width by height window of an image, whose source corner is srcX, srcY, at the
     * anchored x, y. It narrows the clip to the intersection of that window with the saved clip,
     * draws the whole image shifted by the source offset, and restores the clip. For example, a
     * window at 50, 60 of size 10 by 1 with srcY 5 draws the image at 50, 55 and shows only its
     * row 5. Windows entirely off the 240 by 299 area return before touching the clip.
     */
    public static void gfx_drawSubImage(int image, int x, int y, int anchor, int width, int height, int srcX, int srcY)
    {
        x -= gfx_getAlignX(anchor, width);
        y -= gfx_getAlignY(anchor, height);
        if(x >= 240 || y >= 299 || x + width < 0 || y + height < 0)
        {
            return;
        } else
        {
            p_setSubClip(x, y, width, height);
            gfx_drawImage(image, x - srcX, y - srcY, 0, 0);
            p_resumeClip();
            return;
        }
    }

    /**
     * The anchor offset is computed from the base image's size before the variant is chosen. The
     * image is then drawn with anchor 0, so Graphics treats x, y as the top-left corner.
     */
    public static void gfx_drawImage(int image, int x, int y, int anchor, int type)
    {
        int width = gfx_getImageWidth(image);
        int height = gfx_getImageHeight(image);
        x -= gfx_getAlignX(anchor, width);
        y -= gfx_getAlignY(anchor, height);
        image = getTransImageNum(image, type);
        p_activeGraphics.drawImage(p_allImages[image], x, y, 0);
    }

    /**
     * Returns the decoded base image for 3D use; null if its group is not loaded.
     */
    public static Image m3d_getImage(int image)
    {
        image = getTransImageNum(image, 0);
        return p_allImages[image];
    }

    /**
     * Resets the playback state and sizes the tables for a single sound group and a single data
     * slot.
     */
    public static void p_initSoundSystem()
    {
        lastSound = null;
        sfx_currentpriority = 0;
        sfx_currentindex = -1;
        p_soundGroupLoaded = new boolean[1];
        midisounds = new byte[1][];
        for(int n = 0; n < 1; n++)
            p_soundGroupLoaded[n] = false;

        p_soundSystemInited = true;
    }

    /**
     * Loads a sound group from resource s, starting at the offset in p_indexTable3[142 + first].
     * Sounds are read in order, with lengths from p_indexTable3[143 + sound]. Types 1 and 11 are
     * kept in their slot, and any other type is skipped so the stream stays aligned with the next
     * record. The group is marked loaded only if every read succeeds.
     */
    public static void sfx_loadGroup(int group)
    {
        if(!p_soundSystemInited)
            p_initSoundSystem();
        if(p_soundGroupLoaded[group])
            return;
        short first = p_indexTable2[163 + group];
        short count = p_indexTable2[162 + group];
        int offset = p_indexTable3[142 + first];
        try
        {
            data_openFile("s", offset);
            for(int sound = first; sound < first + count; sound++)
            {
                p_loading(3, sound);
                byte type = p_indexTable1[sound];
                int length = p_indexTable3[143 + sound];
                if(type == 1 || type == 11)
                {
                    short slot = p_indexTable2[164 + sound];
                    midisounds[slot] = new byte[length];
                    data_readToByteArray(0, length, midisounds[slot]);
                } else
                {
                    data_skip(length);
                }
            }

            p_soundGroupLoaded[group] = true;
        }
        catch(Exception exception) { }
    }

    /**
     * Stops the current sound if it belongs to the group, releases the data of the group's type-1
     * sounds, and clears the loaded flag so the next sfx_loadGroup reads the group again.
     */
    public static void sfx_unloadGroup(int group)
    {
        if(!p_soundSystemInited)
            return;
        sfx_stopGroup(group);
        if(p_soundGroupLoaded[group])
        {
            short first = p_indexTable2[163 + group];
            short count = p_indexTable2[162 + group];
            for(int sound = first; sound < first + count; sound++)
                if(p_indexTable1[sound] == 1)
                {
                    short slot = p_indexTable2[164 + sound];
                    midisounds[slot] = null;
                }

            p_soundGroupLoaded[group] = false;
        }
    }

    /**
     * Plays stored MIDI bytes after stopping any current sound. A loops value of 1 leaves the
     * player's single play, 0 becomes -1, which MMAPI treats as endless looping, and any other
     * value is passed as the count. prefetch runs before start so that start itself does not have
     * to acquire resources. Failures are ignored.
     */
    public static void playMidiSound(int slot, int loops)
    {
        sfx_stopAll();
        try
        {
            lastSound = Manager.createPlayer(new ByteArrayInputStream(midisounds[slot]), "audio/midi");
            lastSound.prefetch();
            lastSound.addPlayerListener(p_playerListener);
            if(loops != 1)
            {
                if(loops == 0)
                    loops = -1;
                lastSound.setLoopCount(loops);
            }
            lastSound.start();
        }
        catch(Exception exception) { }
    }

    /**
     * Plays a tone sequence through the tone device. realize must come before getControl, because
     * a Player offers its controls only once it is realized.
     */
    public static void playToneSound(int slot, int loops)
    {
        sfx_stopAll();
        try
        {
            lastSound = Manager.createPlayer("device://tone");
            lastSound.realize();
            ((ToneControl)lastSound.getControl("ToneControl")).setSequence(midisounds[slot]);
            lastSound.start();
        }
        catch(Exception exception) { }
    }

    /**
     * Does nothing when option 0 is off. Otherwise it stops the current sound, plays the sound by
     * type (1 as MIDI, 11 as a tone sequence), and records the index so that sfx_stop and
     * sfx_stopGroup can match it later.
     */
    public static void p_playSound(int sound, int priority, int loops)
    {
        if(p_options[0] == 0)
            return;
        sfx_stopAll();
        byte type = p_indexTable1[sound];
        short slot = p_indexTable2[164 + sound];
        if(type == 1)
            playMidiSound(slot, loops);
        else
        if(type == 11)
            playToneSound(slot, loops);
        sfx_currentindex = sound;
    }

    public static void sfx_stop(int sound)
    {
        if(sound == sfx_currentindex)
            sfx_stopAll();
    }

    /**
     * Stops playback only if the current index falls inside the group's range, from first to first
     * + count - 1.
     */
    public static void sfx_stopGroup(int group)
    {
        if(p_soundGroupLoaded[group])
        {
            short first = p_indexTable2[163 + group];
            short count = p_indexTable2[162 + group];
            if(first <= sfx_currentindex && first + count > sfx_currentindex)
                sfx_stopAll();
        }
    }

    /**
     * Acts only when a sound is recorded as playing. close runs after stop to release the player,
     * and any exception is ignored so the state is cleared either way.
     */
    public static void sfx_stopAll()
    {
        if(sfx_currentindex != -1 && p_soundSystemInited)
        {
            try
            {
                lastSound.stop();
                lastSound.close();
            }
            catch(Exception exception) { }
            lastSound = null;
            sfx_currentindex = -1;
        }
    }

    /**
     * Returns the offset to subtract for the MIDP anchor bits: anything but HCENTER and RIGHT is
     * treated as left. A width of 31 centred gives 15.
     */
    public static int gfx_getAlignX(int anchor, int width)
    {
        if((anchor & Graphics.HCENTER) != 0)
            return width >> 1;
        return (anchor & Graphics.RIGHT) == 0 ? 0 : width;
    }

    /**
     * The same for the vertical bits: anything but VCENTER and BOTTOM is top.
     */
    public static int gfx_getAlignY(int anchor, int height)
    {
        if((anchor & Graphics.VCENTER) != 0)
            return height >> 1;
        return (anchor & Graphics.BOTTOM) == 0 ? 0 : height;
    }

    /**
     * Draws part of a string in the font given by the code; no shadow or outline bits apply here.
     */
    public static void gfx_drawSubString(int font, String s, int offset, int length, int x, int y, int anchor)
    {
        p_setFont(p_activeGraphics, font);
        p_activeGraphics.drawSubstring(s, offset, length, x, y, anchor);
    }

    /**
     * The low seven bits of font choose the typeface, and higher bits add copies drawn in
     * p_bgColor underneath: 0x200 a shadow offset one pixel down-left, 0x400 an outline in four
     * directions, and 0x800 one at the four diagonals. The text is then drawn in the colour that
     * was active on entry. For example, font 1024 (0x400) draws font 0 with a four-way outline.
     */
    public static void gfx_drawString(int font, String s, int x, int y, int anchor)
    {
        p_setFont(p_activeGraphics, font & 0x7f);
        int color = p_activeGraphics.getColor();
        p_activeGraphics.setColor(p_bgColor);
        if((font & 0x200) != 0)
            p_activeGraphics.drawString(s, x - 1, y + 1, anchor);
        if((font & 0x400) != 0)
        {
            p_activeGraphics.drawString(s, x - 1, y, anchor);
            p_activeGraphics.drawString(s, x, y - 1, anchor);
            p_activeGraphics.drawString(s, x + 1, y, anchor);
            p_activeGraphics.drawString(s, x, y + 1, anchor);
        }
        if((font & 0x800) != 0)
        {
            p_activeGraphics.drawString(s, x - 1, y - 1, anchor);
            p_activeGraphics.drawString(s, x + 1, y - 1, anchor);
            p_activeGraphics.drawString(s, x + 1, y + 1, anchor);
            p_activeGraphics.drawString(s, x - 1, y + 1, anchor);
        }
        p_activeGraphics.setColor(color);
        p_activeGraphics.drawString(s, x, y, anchor);
    }

    public static int gfx_stringWidth(int font, String s)
    {
        return p_getFont(font).stringWidth(s);
    }

    /**
     * Maps a font code to one of the four fonts; any other code gives null.
     */
    public static Font p_getFont(int font)
    {
        switch(font & 0x7f)
        {
        case 0:
            return p_fontText;

        case 1:
            return p_fontTitle;

        case 16:
            return p_fontSmall;

        case 2:
            return p_fontLarge;
        }
        return null;
    }

    /**
     * Skips setFont when the graphics object, frame number and masked code match the last call.
     * Including frameNum means each frame sets the font afresh.
     */
    public static void p_setFont(Graphics g, int font)
    {
        font &= 0x7f;
        if(p_fonts_activeGraphics == g && p_fonts_activeFrame == frameNum && p_fonts_activeFont == font)
        {
            return;
        } else
        {
            p_fonts_activeGraphics = g;
            p_fonts_activeFrame = frameNum;
            p_fonts_activeFont = font;
            p_fonts_activeGraphics.setFont(p_getFont(font));
            return;
        }
    }

    /**
     * Returns the height of the chosen font, or -1 for an unknown code.
     */
    public static int gfx_getFontHeight(int font)
    {
        switch(font & 0x7f)
        {
        case 0:
            return p_fontText.getHeight();

        case 1:
            return p_fontTitle.getHeight();

        case 16:
            return p_fontSmall.getHeight();

        case 2:
            return p_fontLarge.getHeight();
        }
        return -1;
    }

    /**
     * Stores the rectangle as the saved clip and applies it; p_setSubClip and p_resumeClip both
     * work from this stored copy.
     */
    public static void gfx_setClip(int x, int y, int width, int height)
    {
        p_clip_x = x;
        p_clip_y = y;
        p_clip_width = width;
        p_clip_height = height;
        p_resumeClip();
    }

    public static void p_resumeClip()
    {
        p_activeGraphics.setClip(p_clip_x, p_clip_y, p_clip_width, p_clip_height);
    }

    /**
     * Applies the intersection of the requested rectangle with the saved clip, without changing
     * the saved clip. For example, with the full screen saved, a request of -5, 10, 20, 5 becomes
     * 0, 10, 15, 5.
     */
    public static void p_setSubClip(int x, int y, int width, int height)
    {
        int right = x + width;
        int bottom = y + height;
        if(x < p_clip_x)
            x = p_clip_x;
        if(y < p_clip_y)
            y = p_clip_y;
        if(right > p_clip_width + p_clip_x)
            right = p_clip_width + p_clip_x;
        if(bottom > p_clip_height + p_clip_y)
            bottom = p_clip_height + p_clip_y;
        p_activeGraphics.setClip(x, y, right - x, bottom - y);
    }

    /**
     * Fills from x1 up to but not including x2, in either argument order. For example, 5 and 10
     * covers x 5 to 9, and equal values draw nothing.
     */
    public static void gfx_drawHLine(int x1, int y, int x2)
    {
        if(x2 < x1)
        {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        // fillRect is used for a one-pixel-high span; it covers exactly x2 - x1 pixels.
        p_activeGraphics.fillRect(x1, y, x2 - x1, 1);
    }

    public static void gfx_drawVLine(int x, int y1, int y2)
    {
        if(y2 < y1)
        {
            int swap = y1;
            y1 = y2;
            y2 = swap;
        }
        p_activeGraphics.fillRect(x, y1, 1, y2 - y1);
    }

    /**
     * Fills the triangle with horizontal spans. The edges are stepped in 8.8 fixed point from the
     * top vertex, down to the middle vertex and then on to the bottom, and the long edge 1-3 keeps
     * accumulating across both halves. For example, for (0,0), (10,10), (0,20), slope12 is 256,
     * slope13 is 0 and slope23 is -256, so row 5 spans x 0 to 5. Row y3 itself is not drawn.
     */
    public static void gfx_fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        // sort vertices by y
        if(y2 < y1)
        {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        if(y3 < y2)
        {
            int swapY = y3;
            y3 = y2;
            y2 = swapY;
            int swapX = x3;
            x3 = x2;
            x2 = swapX;
        }
        if(y2 < y1)
        {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        // Nothing is drawn when the whole triangle lies above row 0 or below row 299; partly
        // visible triangles rely on the Graphics clip.
        if(y3 < 0 || y1 > 299)
            return;
        int height12 = y2 - y1;
        int height13 = y3 - y1;
        int height23 = y3 - y2;
        int slope12 = 0;
        int slope13 = 0;
        int slope23 = 0;
        if(height12 != 0)
            slope12 = (x2 - x1 << 8) / height12;
        if(height13 != 0)
            slope13 = (x3 - x1 << 8) / height13;
        if(height23 != 0)
            slope23 = (x3 - x2 << 8) / height23;
        int edge12 = 0;
        int edge13 = 0;
        for(int y = y1; y < y2; y++)
        {
            gfx_drawHLine(x1 + (edge12 >> 8), y, x1 + (edge13 >> 8));
            edge12 += slope12;
            edge13 += slope13;
        }

        int edge23 = 0;
        for(int y = y2; y < y3; y++)
        {
            gfx_drawHLine(x2 + (edge23 >> 8), y, x1 + (edge13 >> 8));
            edge23 += slope23;
            edge13 += slope13;
        }

    }

    /**
     * Outlines the triangle with three drawLine calls.
     */
    public static void gfx_drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        p_activeGraphics.drawLine(x1, y1, x2, y2);
        p_activeGraphics.drawLine(x2, y2, x3, y3);
        p_activeGraphics.drawLine(x3, y3, x1, y1);
    }

    /**
     * Fills the right triangle whose right angle is at (x1, y1), with one leg running along row y1
     * to x2 and the other along column x1 to y2. If the triangle is wider than tall, it draws |dy|
     * vertical strips whose heights shrink by one; otherwise it draws horizontal strips in the
     * same way. For example, dx 20 and dy 5 gives a slope of 1024, so the strips are 4 pixels wide
     * with heights 5, 4, 3, 2 and 1. A zero dx or dy draws nothing.
     */
    public static void gfx_fillRightTriangle(int x1, int y1, int x2, int y2)
    {
        int dy = y2 - y1;
        int dx = x2 - x1;
        if(dx == 0 || dy == 0)
            return;
        int stepX = 1;
        int stepY = 1;
        int absDx = dx;
        int absDy = dy;
        if(dx < 0)
        {
            stepX = -1;
            absDx = -dx;
        }
        if(dy < 0)
        {
            stepY = -1;
            absDy = -dy;
        }
        if(absDy < absDx)
        {
            int slope = (dx << 8) / absDy;
            int absSlope = slope;
            int pos = x1 << 8;
            if(slope < 0)
            {
                absSlope = -slope;
                // With a negative slope the strips run leftward, so the start moves back by one
                // strip width to keep each fillRect width positive.
                pos -= absSlope;
            }
            for(int rest = dy; rest != 0; rest -= stepY)
            {
                int top = y1;
                int length = rest;
                if(rest < 0)
                {
                    length = -rest;
                    top -= length;
                }
                p_activeGraphics.fillRect(pos >> 8, top, absSlope + (pos & 0xff) >> 8, length);
                pos += slope;
            }

        } else
        {
            int slope = (dy << 8) / absDx;
            int absSlope = slope;
            int pos = y1 << 8;
            if(slope < 0)
            {
                absSlope = -slope;
                pos -= absSlope;
            }
            for(int rest = dx; rest != 0; rest -= stepX)
            {
                int left = x1;
                int length = rest;
                if(rest < 0)
                {
                    length = -rest;
                    left -= length;
                }
                p_activeGraphics.fillRect(left, pos >> 8, length, absSlope + (pos & 0xff) >> 8);
                pos += slope;
            }

        }
    }

    /**
     * Fetches the M3G Graphics3D singleton once.
     */
    public static void p_gfx_init3d()
    {
        if(p_g3d == null)
            p_g3d = Graphics3D.getInstance();
    }

    /**
     * Binds the current Graphics as the 3D target; every bind must be followed by gfx_release3d
     * before ordinary drawing continues.
     */
    public static void gfx_bind3d(int x, int y, int width, int height)
    {
        p_g3d.bindTarget(p_activeGraphics);
        p_g3d.setViewport(x, y, width, height);
    }

    public static void gfx_render3d(World world)
    {
        p_g3d.render(world);
    }

    public static void gfx_release3d()
    {
        p_g3d.releaseTarget();
    }

    /**
     * Draws the line four times, offset by 0 or 1 in x and y, which makes it two pixels thick.
     */
    public static void gfx_drawThickLine(int x1, int y1, int x2, int y2)
    {
        for(int dx = 0; dx <= 1; dx++)
        {
            for(int dy = 0; dy <= 1; dy++)
                p_activeGraphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);

        }

    }

    /**
     * Takes the millisecond epoch that every other time is measured from. The value is cut to an
     * int, but int subtraction still gives correct elapsed times below 2^31 ms.
     */
    public static void mrp_initTime()
    {
        p_starttime = (int)System.currentTimeMillis();
        smoothtime = 0;
        p_realtime = 0;
        p_lasttime = 0;
        mrg_resetTime();
    }

    /**
     * Restarts the frame count, game clock and frame-time history. smoothtime is set to the
     * current real time rather than 0, so the drift correction in mrp_doTime does not see a jump.
     */
    public static void mrg_resetTime()
    {
        frameNum = 0;
        p_timebufferlen = 0;
        timedelta = 0;
        gametime = 0;
        gametimePaused = false;
        smoothtime = (int)System.currentTimeMillis() - p_starttime;
        for(int n = 0; n < 4; n++)
            p_timebuffer[n] = 0;

        cursorBlink = true;
        p_lastCursorBlink = 0;
    }

    /**
     * Advances the clocks once per frame. The newest real time goes into a four-entry history, and
     * p_mspf becomes the span of that history divided by its length. smoothtime moves by p_mspf
     * plus a quarter of its remaining lag behind real time. For example, from smoothtime 1000 with
     * real time 1040 and p_mspf 30, it goes to 1030 and then 1032, so timedelta is 32. A jump of
     * more than 1000 ms either way is replaced by 10, and negative deltas become 0.
     */
    public static void mrp_doTime()
    {
        frameNum++;
        p_lasttime = smoothtime;
        p_realtime = (int)System.currentTimeMillis() - p_starttime;
        int jump = p_realtime - p_lasttime;
        for(int n = 0; n < 3; n++)
            p_timebuffer[n] = p_timebuffer[n + 1];

        p_timebuffer[3] = p_realtime;
        if(p_timebufferlen < 4)
            p_timebufferlen++;
        p_mspf = (p_realtime - p_timebuffer[4 - p_timebufferlen]) / p_timebufferlen;
        timedelta = smoothtime;
        smoothtime += p_mspf;
        int drift = p_realtime - smoothtime;
        smoothtime += drift >> 2;
        timedelta = smoothtime - timedelta;
        if(jump < -1000 || jump > 1000)
            timedelta = 10;
        if(timedelta < 0)
            timedelta = 0;
        if(p_gameDisplay && !gametimePaused)
            gametime += timedelta;
        // The cursor blink state toggles whenever more than 300 ms of smoothtime have passed since
        // the last toggle.
        if(smoothtime - p_lastCursorBlink > 300)
        {
            cursorBlink = !cursorBlink;
            p_lastCursorBlink = smoothtime;
        }
    }

    /**
     * Accepts the stored record only if it holds exactly three bytes; otherwise the defaults are
     * sound on, vibration on and byte 2 at 0.
     */
    public static void p_loadOptions()
    {
        p_options = mrg_loadData("ropt");
        if(p_options == null || p_options.length != 3)
        {
            p_options = new byte[3];
            for(int n = 0; n < 3; n++)
                p_options[n] = 0;

            p_options[0] = 1;
            p_options[1] = 1;
        }
    }

    public static void mrg_saveOptions()
    {
        mrg_saveData("ropt", p_options);
    }

    /**
     * Reads resource i in a fixed order: 1 byte, then 255 shorts, then 144 ints. An IOException
     * leaves the tables partly filled.
     */
    public static void p_loadIndexTables()
    {
        try
        {
            data_openFile("i", 0L);
            p_indexTable1 = new byte[1];
            data_readToByteArray(0, 1, p_indexTable1);
            p_indexTable2 = new short[255];
            for(int n = 0; n < 255; n++)
                p_indexTable2[n] = p_currentFile.readShort();

            p_indexTable3 = new int[144];
            for(int n = 0; n < 144; n++)
                p_indexTable3[n] = p_currentFile.readInt();

            data_closeFile();
        }
        catch(IOException exception) { }
    }

    /**
     * Chooses what a paint draws. A forced paint shows either the loading box, drawn once per
     * request because p_lb_fillScreen is then cleared, or game_forcedPaint. Otherwise it paints
     * the menu or the game according to p_gameDisplay.
     */
    public static void p_realPaint()
    {
        if(p_forcedPaint)
            if(p_lb_fillScreen)
            {
                String s = p_allTexts[28];
                // Appends one, two or three dots in turn, as the counter advances on each
                // loading-box paint.
                for(int n = 0; n < 1 + p_loadingBoxCounter % 3; n++)
                    s = s + '.';

                p_loadingBoxCounter++;
                // The box and the text position are measured with three dots, so the text does not
                // shift as the dots change. The box is that width plus a quarter, and two lines
                // tall.
                int width = gfx_stringWidth(0, p_allTexts[28] + "...");
                width = width + (width >> 2);
                int height = p_fontText.getHeight();
                // Places the box's lower line on row 149. For example, a font height of 12 gives
                // top = 149 - 6 - 12 = 131.
                int top = (149 - (height >> 1)) - height;
                p_activeGraphics.setColor(0);
                // A black copy offset one pixel left and two down gives the box a drop shadow
                // before the box and its white border are drawn.
                p_activeGraphics.fillRect(120 - (width >> 1) - 1, top + 2, width, height << 1);
                p_activeGraphics.setColor(7829367);
                p_activeGraphics.fillRect(120 - (width >> 1), top, width, height << 1);
                p_activeGraphics.setColor(0xffffff);
                p_activeGraphics.drawRect(120 - (width >> 1), top, width, height << 1);
                p_activeGraphics.setColor(0xffffff);
                gfx_drawString(0, s, 120 - (gfx_stringWidth(0, p_allTexts[28] + "...") >> 1), 149, Graphics.BOTTOM | Graphics.LEFT);
                p_lb_fillScreen = false;
            } else
            {
                game_forcedPaint();
            }
        else
        if(!p_gameDisplay)
            menu_paint();
        else
            game_paint();
    }

    /**
     * Does nothing before the main texts are loaded, because the loading box needs text 28.
     * Otherwise it advances the clock, so that game_loadingCallback can throttle repaints, and
     * marks the whole screen for repaint.
     */
    public static void p_loading(int type, int index)
    {
        if(!mainTextLoaded)
            return;
        mrp_doTime();
        game_loadingCallback(type, index);
        repaintAll = true;
    }

    /**
     * Requests one loading box and paints it before returning.
     */
    public static void mrg_drawLoadingBox()
    {
        p_lb_fillScreen = true;
        mrg_forcePaintNow();
    }

    /**
     * The platform calls this when the canvas leaves the screen. In intro mode it queues the same
     * synthetic key that rmi_introPaint sends. It then stops sound, opens the in-game menu if the
     * game is showing, and pauses the run loop.
     */
    public void hideNotify()
    {
        if(p_rm_introMode)
            p_mrgame.keyPressed(p_indexTable2[4] - 30);
        repaintAll = true;
        sfx_stopAll();
        if(p_gameDisplay)
            mrg_requestIngameMenu();
        p_paused = true;
    }

    /**
     * Clears key state, so keys held while the canvas was hidden do not count, and forces a full
     * repaint before unpausing.
     */
    public void showNotify()
    {
        mrg_resetKeys();
        repaintAll = true;
        repaintScreen = true;
        if(p_rm_introMode)
            p_mrgame.keyPressed(p_indexTable2[4] - 30);
        p_paused = false;
    }

    /**
     * Returns record 1 of an existing store, or null if the store or record is missing or a read
     * fails. The store is closed in every case.
     */
    public static byte[] mrg_loadData(String name)
    {
        RecordStore store = null;
        byte data[] = null;
        try
        {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        }
        catch(Exception exception) { }
        try
        {
            if(store != null)
                store.closeRecordStore();
        }
        catch(Exception exception) { }
        return data;
    }

    /**
     * Creates the store if needed. The first save adds a record, which becomes record 1 of a new
     * store, and later saves overwrite record 1. Any failure, including null data, returns false;
     * the store is closed either way.
     */
    public static boolean mrg_saveData(String name, byte data[])
    {
        RecordStore store = null;
        boolean success = true;
        try
        {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(data, 0, data.length);
            byte record[] = output.toByteArray();
            if(store.getNumRecords() == 0)
                store.addRecord(record, 0, record.length);
            else
                store.setRecord(1, record, 0, record.length);
        }
        catch(Exception exception)
        {
            success = false;
        }
        try
        {
            if(store != null)
                store.closeRecordStore();
        }
        catch(Exception exception) { }
        return success;
    }

    /**
     * Deletes the named store; a missing store or any other failure is ignored.
     */
    public static void mrg_eraseData(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Deletes every record store of the suite, ignoring individual failures, and then exits the
     * application.
     */
    public static void p_resetRecordStore()
    {
        String names[] = RecordStore.listRecordStores();
        for(int n = 0; n < names.length; n++)
            try
            {
                RecordStore.deleteRecordStore(names[n]);
            }
            catch(Exception exception) { }

        mrg_exitApp();
    }

    /**
     * Closes and forgets the current stream; calling it with none open does nothing.
     */
    public static void data_closeFile()
    {
        if(p_currentFile != null)
        {
            try
            {
                p_currentFile.close();
            }
            catch(Exception exception) { }
            p_currentFile = null;
        }
    }

    /**
     * Reports loading progress, closes any open stream, opens resource "/" + name, and skips
     * forward offset bytes. The skip loops because skip may move fewer bytes than asked. On
     * failure p_currentFile stays null, since the old stream was already closed.
     */
    public static void data_openFile(String name, long offset)
    {
        try
        {
            p_loading(4, (int)offset);
            data_closeFile();
            DataInputStream stream = new DataInputStream(p_mrgame.getClass().getResourceAsStream("/" + name));
            long rest;
            for(rest = offset; rest > 0L; rest -= stream.skip(rest)) { }
            p_currentFile = stream;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Opens, reads, closes and then reports loading progress again.
     */
    public static void data_readFile(String name, int offset, int length, byte data[])
        throws IOException
    {
        data_openFile(name, offset);
        data_readToByteArray(offset, length, data);
        data_closeFile();
        p_loading(4, 0);
    }

    /**
     * Loops until length bytes have been read, since a single read may return fewer bytes.
     */
    public static void data_readToByteArray(int offset, int length, byte data[])
        throws IOException
    {
        int read;
        for(; length > 0; length -= read)
        {
            read = p_currentFile.read(data, offset, length);
            offset += read;
        }

    }

    /**
     * Skips exactly length bytes, looping as data_openFile does.
     */
    public static void data_skip(long length)
        throws IOException
    {
        for(; length > 0L; length -= p_currentFile.skip(length)) { }
    }

    /**
     * Reuses the caller's array if it is large enough and allocates otherwise. The array is
     * returned even after a read error, possibly only partly filled.
     */
    public static byte[] p_getFile_byte(int file, int offset, int length, byte data[])
    {
        if(data == null || data.length < length)
            data = new byte[length];
        try
        {
            data_openFile("b" + file, offset);
            data_readToByteArray(0, length, data);
            data_closeFile();
        }
        catch(IOException exception)
        {
            return data;
        }
        return data;
    }

    /**
     * length is in bytes and is read as length >> 2 big-endian ints; for example, 10 bytes gives 2
     * ints.
     */
    public static int[] p_getFile_int(int file, int offset, int length, int data[])
    {
        if(data == null || data.length < length >> 2)
            data = new int[length >> 2];
        try
        {
            data_openFile("b" + file, offset);
            for(int n = 0; n < length >> 2; n++)
                data[n] = p_currentFile.readInt();

            data_closeFile();
        }
        catch(IOException exception)
        {
            return data;
        }
        return data;
    }

    /**
     * Reads length >> 1 big-endian shorts from resource "b" followed by the file number, with the
     * same array reuse and error handling as the byte version.
     */
    public static short[] p_getFile_short(int file, int offset, int length, short data[])
    {
        if(data == null || data.length < length >> 1)
            data = new short[length >> 1];
        try
        {
            data_openFile("b" + file, offset);
            for(int n = 0; n < length >> 1; n++)
                data[n] = p_currentFile.readShort();

            data_closeFile();
        }
        catch(Exception exception)
        {
            return data;
        }
        return data;
    }

    /**
     * Vibrates only when option 1 is on.
     */
    public static void setVibra(int duration)
    {
        if(p_options[1] != 0)
            S.p_display.vibrate(duration);
    }

    /**
     * A group's strings occupy the global indexes from p_indexTable2[17 + group] up to, but not
     * including, the next group's start.
     */
    public static void txt_unloadGroup(int group)
    {
        for(int n = p_indexTable2[17 + group]; n < p_indexTable2[17 + (group + 1)]; n++)
            p_allTexts[n] = null;

    }

    /**
     * The group counts as loaded when its first string is non-null. Strings are read as UTF
     * entries from resource l at the offset in p_indexTable3[group].
     */
    public static void txt_loadGroup(int group)
    {
        if(p_allTexts[p_indexTable2[17 + group]] != null)
            return;
        try
        {
            data_openFile("l", p_indexTable3[group]);
            for(int n = p_indexTable2[17 + group]; n < p_indexTable2[17 + (group + 1)]; n++)
                p_allTexts[n] = p_currentFile.readUTF();

            data_closeFile();
        }
        catch(Exception exception) { }
    }

    /**
     * Replaces only the first "%" plus param marker and drops exactly two characters, so params
     * above 9 do not fit. For example, "Delete %1?" with "Save" becomes "Delete Save?".
     */
    public static String txt_stringParam(String s, String value, int param)
    {
        int index = s.indexOf("%" + param);
        if(index == -1)
            return s;
        else
            return s.substring(0, index) + value + s.substring(index + 2, s.length());
    }

    /**
     * Fills %1, %2 and onward in order, so a value that itself contains a later marker gets
     * replaced too.
     */
    public static String txt_stringParam(String s, String values[])
    {
        for(int n = 0; n < values.length; n++)
            s = txt_stringParam(s, values[n], n + 1);

        return s;
    }

    public static void mrg_resetKeys()
    {
        p_keyCounter = 0;
        for(int n = 0; n < 90; n++)
            p_keys[n] = false;

    }

    /**
     * Runs on the event thread. It records the time and wakes the run loop if it is idling. The
     * code is adjusted by S.extraHeap[0] minus one, accepted only from -30 to 59, and queued
     * shifted up by 30. When 19 events are already queued, the queue and all held keys are cleared
     * first.
     */
    public void keyPressed(int keyCode)
    {
        p_lastUserActionTime = smoothtime;
        synchronized(p_batterySaver)
        {
            p_batterySaver.notifyAll();
        }
        int key = keyCode;
        key += S.extraHeap[0];
        key--;
        boolean tooHigh = false;
        if(key + 30 >= 90)
            tooHigh = true;
        boolean tooLow = false;
        if(key < -30)
            tooLow = true;
        if(tooHigh | tooLow)
            return;
        p_newKeyEvent = true;
        if(p_keyCounter >= 19)
            mrg_resetKeys();
        key += 30;
        p_keyBuffer[p_keyCounter] = key;
        p_keyTypeBuffer[p_keyCounter] = true;
        p_keyCounter++;
    }

    /**
     * Queues a release with the same range check and queue limit as keyPressed.
     */
    public void keyReleased(int keyCode)
    {
        boolean tooHigh = false;
        if(keyCode + 30 >= 90)
            tooHigh = true;
        boolean tooLow = false;
        if(keyCode < -30)
            tooLow = true;
        if(tooHigh | tooLow)
            return;
        p_newKeyEvent = true;
        if(p_keyCounter >= 19)
            mrg_resetKeys();
        keyCode += 30;
        p_keyBuffer[p_keyCounter] = keyCode;
        p_keyTypeBuffer[p_keyCounter] = false;
        p_keyCounter++;
    }

    /**
     * Replays the queued events in order on the game thread. A press sets the key down and is
     * dispatched to the menu or the game, whichever is showing at that moment. A release is
     * dispatched only if the key is still down, so releases of keys cleared by mrg_resetKeys are
     * dropped.
     */
    public void p_runKeyEvents()
    {
        for(int n = 0; n < p_keyCounter; n++)
        {
            int key = p_keyBuffer[n];
            if(p_keyTypeBuffer[n])
            {
                p_keys[key] = true;
                if(!p_gameDisplay)
                    menu_keyPressed(key);
                else
                    game_keyPressed(key);
                continue;
            }
            if(p_keys[key])
            {
                p_keys[key] = false;
                if(!p_gameDisplay)
                    menu_keyReleased(key);
                else
                    game_keyReleased(key);
            }
        }

        p_keyCounter = 0;
    }

    public static boolean mrg_isKey(int key)
    {
        // values >= 0x10000 name a list of keys: count in the high half, table start in the low half
        if(key < 0x10000)
            return p_keys[key];
        for(int n = 0; n < key >> 16; n++)
        {
            // For example, 0x30004 checks the keys listed in p_indexTable2 entries 4, 5 and 6.
            int start = (char)key;
            if(p_keys[p_indexTable2[start + n]])
                return true;
        }

        return false;
    }

    /**
     * Tests whether key is keyList itself or, for an encoded list, one of its entries. A value
     * below 0x10000 is compared directly, so 9 in menu_keyPressed means code 9, not a list.
     */
    public static boolean mrg_isKey(int key, int keyList)
    {
        if(keyList < 0x10000)
            return key == keyList;
        for(int n = 0; n < keyList >> 16; n++)
        {
            int start = (char)keyList;
            if(p_indexTable2[start + n] == key)
                return true;
        }

        return false;
    }

    /**
     * Maps codes 78 to 87 to digits 0 to 9; for example, 83 gives 5. Any other code gives -1.
     */
    public static int mrg_keyNumerical(int key)
    {
        int digit = key - 78;
        if(digit < 0 || digit > 9)
            digit = -1;
        return digit;
    }

    /**
     * serviceRepaints blocks until the pending paint has run; p_paintFinished lets other waiting
     * code see the result too.
     */
    public void p_repaintScreen()
    {
        p_paintFinished = false;
        p_doPaint = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Paints only when a repaint was requested through p_doPaint, so repaints the platform issues
     * on its own draw nothing. The font cache is reset because g may be a new Graphics with its
     * default font.
     */
    public void paint(Graphics g)
    {
        p_fonts_activeFont = -1;
        if(!p_doPaint)
            return;
        p_doPaint = false;
        p_activeGraphics = g;
        p_realPaint();
        p_paintFinished = true;
    }

    /**
     * Paints immediately from the game thread during loading. It returns at once if a paint is
     * already in progress, then yields until paint reports it has finished. The whole screen is
     * marked dirty afterward, because the forced frame replaced it.
     */
    public static void mrg_forcePaintNow()
    {
        if(!p_paintFinished)
            return;
        repaintScreen = false;
        p_forcedPaint = true;
        p_mrgame.p_repaintScreen();
        do
            try
            {
                Thread.yield();
            }
            catch(Exception exception) { }
        while(!p_paintFinished);
        p_forcedPaint = false;
        repaintAll = true;
    }

    /**
     * Runs once, in a fixed order: clock, options, text group 1, and then the flag that enables
     * p_loading, followed by the menu and game setup.
     */
    public static void p_loadMain()
    {
        if(mainTextLoaded)
            return;
        mrp_initTime();
        p_loadOptions();
        txt_loadGroup(1);
        mainTextLoaded = true;
        p_mainGroupsLoaded = true;
        menu_preinit();
        game_preinit();
    }

    /**
     * The game thread body. The index tables are read first because almost everything else reads
     * them. While paused the loop sleeps 100 ms per pass. Otherwise each pass advances time,
     * replays keys and runs game or menu logic. A false from game_logic returns to the menu; a
     * false from menu_logic switches to the game. A requested repaint is waited out, and every
     * check of p_thread lets p_exitMrgame end the loop.
     */
    public void run()
    {
        mainTextLoaded = false;
        p_paintFinished = true;
        p_loadIndexTables();
        p_gfx_init3d();
        p_loadMain();
        p_inGame = false;
        p_gameDisplay = false;
        p_forcedPaint = false;
        repaintScreen = false;
        repaintAll = true;
        p_lb_fillScreen = false;
        p_paused = false;
        menu_start();
        mrg_resetKeys();
mainLoop:
        while(true)
        {
            if(p_thread == null)
                return;
            p_batterySaving = false;
            do
            {
                if(!p_paused)
                {
                    mrp_doTime();
                    p_runKeyEvents();
                    if(p_thread == null)
                        return;
                    if(p_gameDisplay)
                    {
                        // The game asked to end: its resources are released and the menu starts
                        // from its root.
                        if(!game_logic())
                        {
                            if(p_thread == null)
                                return;
                            game_unload();
                            mrg_resetTime();
                            p_inGame = false;
                            p_gameDisplay = false;
                            repaintAll = true;
                            repaintScreen = false;
                            menu_start();
                            mrg_resetKeys();
                        }
                    } else
                    if(!menu_logic())
                    {
                        if(p_thread == null)
                            return;
                        repaintScreen = false;
                        repaintAll = true;
                        p_gameDisplay = true;
                        // A new game starts only when none is running. Resuming instead rebuilds
                        // the game's backed-up text box, because menu text boxes overwrote the
                        // shared layout.
                        if(!p_inGame)
                        {
                            menu_unload();
                            mrg_resetTime();
                            p_inGame = true;
                            game_start();
                        } else
                        if(p_tbBackupString != null)
                            p_tb_make(p_tbBackupFont, p_tbBackupString, p_tbBackupWidth, p_tbBackupHeight, false);
                        mrg_resetKeys();
                    }
                    if(p_thread == null)
                        return;
                    if(repaintScreen)
                    {
                        p_mrgame.p_repaintScreen();
                        // Keeps yielding until the paint is done and no key arrived during the
                        // wait, so a burst of input does not trigger a separate repaint for every
                        // key.
                        do
                        {
                            p_newKeyEvent = false;
                            try
                            {
                                Thread.yield();
                            }
                            catch(Exception exception) { }
                        } while(!p_paintFinished || p_newKeyEvent);
                        repaintScreen = false;
                    } else
                    {
                        if(p_thread == null)
                            return;
                        try
                        {
                            Thread.yield();
                        }
                        catch(Exception exception) { }
                    }
                    // idle in the menu: sleep until a key arrives or the timeout passes
                    if(!p_gameDisplay & p_batterySaving & p_lastUserActionTime + 0x2710 < smoothtime)
                        synchronized(p_batterySaver)
                        {
                            try
                            {
                                // Sleeps for up to 10000 ms or until keyPressed notifies the
                                // monitor. The clock is reset afterward so the idle time does not
                                // show up as a single huge timedelta.
                                p_batterySaver.wait(0x2710L);
                            }
                            catch(Exception exception)
                            {
                                mrg_resetTime();
                                p_lastUserActionTime = smoothtime;
                            }
                            mrg_resetTime();
                        }
                    continue mainLoop;
                }
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception) { }
            } while(p_thread != null);
            return;
        }
    }

    /**
     * Clearing p_thread ends run at its next check; sound is stopped and the options are saved.
     */
    public static void p_exitMrgame()
    {
        p_thread = null;
        sfx_stopAll();
        mrg_saveOptions();
    }

    /**
     * Delegates to p_midlet.exit.
     */
    public static void mrg_exitApp()
    {
        p_midlet.exit();
    }

    /**
     * p_inGame stays true, so menu_start pushes the in-game menu.
     */
    public static void mrg_requestIngameMenu()
    {
        p_gameDisplay = false;
        repaintAll = true;
        menu_start();
    }

    /**
     * Each element is a record of four shorts at 199 + element × 4: type, value, state and text
     * index. Type 1 pushes the menu in value, 2 runs a built-in action, 3 a game action, and 4
     * toggles option value. A state of 0 is selectable, 1 is shown disabled and 2 is hidden.
     */
    public static void rm_setElementType(int element, int type, int value)
    {
        p_indexTable2[199 + element * 4] = (short)type;
        p_indexTable2[199 + (element * 4 + 1)] = (short)value;
    }

    public static void p_rm_free()
    {
    }

    public static void p_rm_runkoInitMenuStructure()
    {
    }

    /**
     * Starts in intro mode, with no special menus pending, the cursor hidden and no confirmation
     * open.
     */
    public static void menu_preinit()
    {
        p_rm_runkoInitMenuStructure();
        p_rm_introMode = true;
        p_gameIntroInited = false;
        p_game_menuInited = false;
        p_rm_specialIngameMenu = p_rm_specialStartMenu = -1;
        p_rm_cursorY = -1;
        p_rm_confirming = false;
    }

    public static void rm_setSpecialStartMenu(int menu)
    {
        p_rm_specialStartMenu = menu;
    }

    public static void rm_setSpecialIngameMenu(int menu)
    {
        p_rm_specialIngameMenu = menu;
    }

    /**
     * In intro mode it only loads text group 2. Otherwise it computes how many lines fit between
     * the title and the softkey row; for example, a line height of 14 and a title height of 18
     * give (298 - 14 - 40) / 14 = 17. It then resets the stack. In game it pushes the special
     * in-game menu or menu 2 and stops sound; outside the game it loads text group 0, runs
     * rmi_init once and pushes menu 0, plus any special start menu.
     */
    public static void menu_start()
    {
        if(p_rm_introMode)
            txt_loadGroup(2);
        else
        {
            p_rm_maxLines = (298 - gfx_getFontHeight(0) - (22 + gfx_getFontHeight(1))) / gfx_getFontHeight(0);
            p_rm_gotoGame = false;
            rm_resetStack();
            if(p_inGame)
            {
                if(p_rm_specialIngameMenu != -1)
                {
                    rm_pushMenu(p_rm_specialIngameMenu);
                    p_rm_specialIngameMenu = -1;
                } else
                {
                    rm_pushMenu(2);
                }
                sfx_stopAll();
            } else
            {
                txt_loadGroup(0);
                if(!p_game_menuInited)
                {
                    // rmi_init sets p_rm_gotoGame, so the first time the start menu is built
                    // outside the intro, the next menu_logic returns false and run starts the game
                    // directly.
                    rmi_init();
                    p_game_menuInited = true;
                }
                rm_pushMenu(0);
                if(p_rm_specialStartMenu != -1)
                {
                    rm_pushMenu(p_rm_specialStartMenu);
                    p_rm_specialStartMenu = -1;
                }
            }
        }
    }

    public static void menu_unload()
    {
        txt_unloadGroup(0);
        p_rm_textboxText = null;
        p_rm_confirmText = null;
    }

    /**
     * Returns false only to hand over to the game. Outside intro mode it scrolls the list so the
     * pointer stays in the visible window; for example, with 5 lines and the pointer at 7, scroll
     * goes from 0 to 3. It also places the cursor row, hidden for text boxes and during a
     * confirmation.
     */
    public static boolean menu_logic()
    {
        if(p_rm_introMode)
        {
            // The intro hook runs once; it is held back while a confirmation is showing.
            if(!p_gameIntroInited && !p_rm_confirming)
            {
                rmi_introStart();
                p_gameIntroInited = true;
            }
            repaintScreen = true;
            return true;
        }
        if(p_rm_gotoGame)
            return false;
        for(; p_rm_currentMenuScroll > p_rm_currentMenuPointer; p_rm_currentMenuScroll--);
        for(; p_rm_currentMenuScroll + p_rm_maxLines <= p_rm_currentMenuPointer; p_rm_currentMenuScroll++);
        if(p_rm_currentMenuType == 0)
            p_rm_cursorY = 22 + gfx_getFontHeight(1) + (p_rm_currentMenuPointer - p_rm_currentMenuScroll) * gfx_getFontHeight(0);
        else
            p_rm_cursorY = -1;
        if(p_rm_confirming)
            p_rm_cursorY = -1;
        repaintScreen = true;
        return true;
    }

    /**
     * Field 1 of an action element set to 1 means it needs confirming. The first call opens the
     * confirmation text (text 13 with the element's label as %1) and returns false. Accepting
     * calls rm_doAction again through action 12 while p_rm_confirming is still true, so this time
     * it returns true and the action runs.
     */
    public static boolean rm_confirm(int element)
    {
        short needsConfirm = p_indexTable2[199 + (element * 4 + 1)];
        if(!p_rm_confirming && needsConfirm == 1)
        {
            p_rm_confirming = true;
            p_rm_confirmElement = element;
            p_rm_confirmText = txt_stringParam(p_allTexts[13], p_allTexts[p_indexTable2[199 + (element * 4 + 3)]], 1);
            p_tb_make(0, p_rm_confirmText, 226, 298 - gfx_getFontHeight(0) - (22 + gfx_getFontHeight(1)), false);
            p_confirmationPage = 0;
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Only action 1 does anything here. A toggle flips the option between 0 and 1 and saves it.
     * Turning sound off stops playback, and turning vibration on vibrates for 300 ms as feedback.
     */
    public static void rm_doAction(int element, int action)
    {
        short type = p_indexTable2[199 + element * 4];
        short value = p_indexTable2[199 + (element * 4 + 1)];
        if(type == 1 && action == 1)
            rm_pushMenu(value);
        if(type == 4 && action == 1)
        {
            p_options[value] = (byte)(1 - p_options[value]);
            mrg_saveOptions();
            if(value == 0)
                sfx_stopAll();
            if(value == 1 && p_options[1] != 0)
                setVibra(300);
        }
        if(type == 2 && action == 1)
        {
            if(rm_confirm(element))
                rm_runkoAction(element);
        } else
        if(type == 3 && action == 1)
            if(rm_confirm(element))
                rmi_gameAction(element);
    }

    /**
     * Built-in elements: 9 starts or resumes the game, 5 exits, 11 goes back a level, 12 accepts
     * the pending confirmation, 13 cancels it, and 7 turns sound on.
     */
    public static void rm_runkoAction(int element)
    {
        if(element == 9)
            p_rm_gotoGame = true;
        if(element == 5)
            mrg_exitApp();
        if(element == 11)
            rm_popMenu();
        if(element == 12)
        {
            // The stored element runs while p_rm_confirming is still true; rm_confirm depends on
            // that order to let it through. The flag is cleared afterward.
            rm_doAction(p_rm_confirmElement, 1);
            p_rm_confirming = false;
        }
        if(element == 13)
            p_rm_confirming = false;
        if(element == 7)
            p_options[0] = 1;
    }

    /**
     * Handles menu keys. During a confirmation only accept, cancel and the page keys work. In the
     * intro, any key in the list at 0x40009 leaves the intro. In list menus, the lists at 0x20000
     * and 0x20002 move up and down with wrap-around, and 0x30004, 0x2000d and 0x2000f give actions
     * 1, 2 and 3. Text boxes scroll by line. The key with code 9 backs out last of all.
     */
    public static void menu_keyPressed(int key)
    {
        if(p_rm_confirming)
        {
            if(mrg_isKey(key, 0x30004))
                rm_doAction(12, 1);
            if(mrg_isKey(key, 9))
                rm_doAction(13, 1);
            if(mrg_isKey(key, 0x20000) && --p_confirmationPage < 0)
                p_confirmationPage = 0;
            // The page index stays between 0 and tb_numPages - 1.
            if(mrg_isKey(key, 0x20002) && ++p_confirmationPage >= tb_numPages - 1)
                p_confirmationPage = tb_numPages - 1;
            return;
        }
        if(p_rm_introMode)
        {
            if(mrg_isKey(key, 0x40009))
            {
                p_rm_introMode = false;
                txt_unloadGroup(2);
                menu_start();
                mrg_resetKeys();
            }
            return;
        }
        switch(p_rm_currentMenuType)
        {
        case 0:
            int direction = 0;
            if(mrg_isKey(key, 0x20000))
                direction = -1;
            if(mrg_isKey(key, 0x20002))
                direction = 1;
            // move on until an enabled element is selected
            while(direction != 0) 
            {
                cursorBlink = true;
                p_lastCursorBlink = smoothtime;
                p_rm_currentMenuPointer += direction;
                if(p_rm_currentMenuPointer < 0)
                    p_rm_currentMenuPointer = p_rm_currentMenuLength - 1;
                if(p_rm_currentMenuPointer >= p_rm_currentMenuLength)
                    p_rm_currentMenuPointer = 0;
                if(p_indexTable2[199 + (p_rm_currentMenuElements[p_rm_currentMenuPointer] * 4 + 2)] == 0)
                    direction = 0;
            }
            int element = p_rm_currentMenuElements[p_rm_currentMenuPointer];
            if(mrg_isKey(key, 0x30004) || mrg_isKey(key, 0x2000d) || mrg_isKey(key, 0x2000f))
            {
                int action = 1;
                if(!mrg_isKey(key, 0x30004))
                    if(mrg_isKey(key, 0x2000d))
                        action = 2;
                    else
                    if(mrg_isKey(key, 0x2000f))
                        action = 3;
                rm_doAction(element, action);
            }
            break;

        // The first visible line stays between 0 and tb_lScrollLine, the last line that still
        // fills the page.
        case 1:
            if(mrg_isKey(key, 0x20002))
                p_rm_textboxCurrentLine++;
            if(mrg_isKey(key, 0x20000))
                p_rm_textboxCurrentLine--;
            if(p_rm_textboxCurrentLine > tb_lScrollLine)
                p_rm_textboxCurrentLine = tb_lScrollLine;
            if(p_rm_textboxCurrentLine < 0)
                p_rm_textboxCurrentLine = 0;
            break;

        default:
            break;
        }
        // At the root, the back key resumes the game or exits; deeper down it pops one level. It
        // does this through element ids 9, 5 and 11, so their table records must carry type 2 to
        // reach rm_runkoAction.
        if(mrg_isKey(key, 9))
            if(p_rm_stackPos == 0)
            {
                if(p_inGame)
                    rm_doAction(9, 1);
                else
                    rm_doAction(5, 1);
            } else
            {
                rm_doAction(11, 1);
            }
    }

    public static void menu_keyReleased(int key)
    {
    }

    /**
     * -1 means empty; the next push fills index 0.
     */
    public static void rm_resetStack()
    {
        p_rm_stackPos = -1;
    }

    /**
     * Builds the current menu from its record at 165 + p_indexTable2[194 + menu]. The record holds
     * the type, the topic text, a count, and then element ids for list menus or a source and text
     * index for text boxes. Elements stored as -1 and hidden elements (state 2) are left out. A
     * text box counts as length 1, and menu 3 has text 2 appended to its text.
     */
    public static void p_rm_initCurrentMenu()
    {
        int menu = p_rm_menuStack[p_rm_stackPos];
        int base = p_indexTable2[194 + menu];
        p_rm_currentMenuType = p_indexTable2[165 + base];
        p_rm_currentMenuTopic = p_indexTable2[165 + (base + 1)];
        p_rm_currentMenuLength = 0;
        p_rm_currentMenuScroll = 0;
        if(p_rm_currentMenuType == 0)
        {
            for(int n = 3; n < p_indexTable2[165 + (base + 2)] + 3; n++)
            {
                int element = p_indexTable2[165 + (base + n)];
                if(element != -1 && p_indexTable2[199 + (element * 4 + 2)] != 2)
                {
                    p_rm_currentMenuElements[p_rm_currentMenuLength] = element;
                    p_rm_currentMenuLength++;
                }
            }

        } else
        if(p_rm_currentMenuType == 1)
        {
            short source = p_indexTable2[165 + (base + 2)];
            short text = p_indexTable2[165 + (base + 3)];
            if(source == 1)
            {
                p_rm_textboxText = p_allTexts[text];
                if(menu == 3)
                    p_rm_textboxText = p_rm_textboxText + "\n\n" + p_allTexts[2];
            }
            p_tb_make(0, p_rm_textboxText, 226, 298 - gfx_getFontHeight(0) - (22 + gfx_getFontHeight(1)), false);
            p_rm_textboxCurrentLine = 0;
            p_rm_currentMenuLength++;
        }
    }

    /**
     * Saves the cursor of the current level before pushing, so rm_popMenu can restore it. With
     * five stack entries, the depth ends at index 4.
     */
    public static void rm_pushMenu(int menu)
    {
        if(p_rm_stackPos >= 0)
            p_rm_pointerStack[p_rm_stackPos] = p_rm_currentMenuPointer;
        p_rm_menuStack[++p_rm_stackPos] = menu;
        p_rm_currentMenuPointer = 0;
        p_rm_initCurrentMenu();
    }

    /**
     * Returns to the previous level and its saved cursor; calling it at the root would move the
     * stack index below 0.
     */
    public static void rm_popMenu()
    {
        p_rm_currentMenuPointer = p_rm_pointerStack[--p_rm_stackPos];
        p_rm_initCurrentMenu();
    }

    /**
     * Returns the element's position among the menu's counted slots, or -1 if it is absent.
     */
    public static int rm_getElementPosition(int menu, int element)
    {
        int base = p_indexTable2[194 + menu];
        for(int n = 0; n < p_indexTable2[165 + (base + 2)]; n++)
            if(p_indexTable2[165 + (base + 3 + n)] == element)
                return n;

        return -1;
    }

    /**
     * Shifts the slots after the position one place right and writes element in front of before.
     * The count stays the same, so the last slot is overwritten; it must be spare (-1, as
     * rm_removeElement leaves it) to keep every element.
     */
    public static void rm_insertElement(int menu, int element, int before)
    {
        int position = rm_getElementPosition(menu, before);
        int base = p_indexTable2[194 + menu];
        for(int n = p_indexTable2[165 + (base + 2)] - 1; n > position; n--)
            p_indexTable2[165 + (base + n + 3)] = p_indexTable2[165 + (base + n + 2)];

        p_indexTable2[165 + (base + position + 3)] = (short)element;
    }

    /**
     * Inserts in front of the element that follows after, which puts it directly behind after. For
     * example, [a, b, c, -1] with x added after a becomes [a, x, b, c].
     */
    public static void rm_addElement(int menu, int element, int after)
    {
        int position = rm_getElementPosition(menu, after);
        int base = p_indexTable2[194 + menu];
        rm_insertElement(menu, element, p_indexTable2[165 + (base + 4 + position)]);
    }

    public static void rm_replaceElement(int menu, int element, int old)
    {
        int position = rm_getElementPosition(menu, old);
        int base = p_indexTable2[194 + menu];
        p_indexTable2[165 + (base + 3 + position)] = (short)element;
    }

    /**
     * Shifts the later slots left and fills the last counted slot with -1. The count stays the
     * same, and p_rm_initCurrentMenu skips the -1.
     */
    public static void rm_removeElement(int menu, int element)
    {
        int position = rm_getElementPosition(menu, element);
        int base = p_indexTable2[194 + menu];
        short count = p_indexTable2[165 + (base + 2)];
        for(int n = position; n < count - 1; n++)
            p_indexTable2[165 + (base + n + 3)] = p_indexTable2[165 + (base + n + 4)];

        p_indexTable2[165 + (base + count + 2)] = -1;
    }

    /**
     * Measures the selected label, including the " : " suffix with text 19 or text 20 that toggles
     * show according to their option.
     */
    public static int rm_getSelectWidth(int font)
    {
        int width = 0;
        int offset = p_rm_currentMenuElements[p_rm_currentMenuPointer] * 4;
        short option = p_indexTable2[199 + (offset + 1)];
        StringBuffer label = new StringBuffer(p_allTexts[p_indexTable2[199 + (offset + 3)]]);
        if(p_indexTable2[199 + offset] == 4)
        {
            label.append(" : ");
            label.append(p_options[option] != 0 ? p_allTexts[19] : p_allTexts[20]);
            width = gfx_stringWidth(font, label.toString());
        } else
        {
            width = gfx_stringWidth(font, label.toString());
        }
        return width;
    }

    /**
     * Draws up and down arrows centred on x 120 in the softkey row. A black copy is drawn first,
     * then a red copy one pixel right and up, which gives the arrows a shadow. Nothing is drawn
     * while the loading box is pending.
     */
    public static void rm_paintScrollArrows(boolean up, boolean down)
    {
        if(p_lb_fillScreen)
            return;
        int y = 298 - gfx_getFontHeight(0) + (gfx_getFontHeight(0) >> 1);
        int size = gfx_getFontHeight(0) >> 1;
        int x = 120;
        int halfWidth = size;
        p_activeGraphics.setColor(0);
        if(up)
            gfx_fillTriangle(x - halfWidth, y - 1, x, y - size - 1, x + halfWidth, y - 1);
        if(down)
            gfx_fillTriangle(x - halfWidth, y + 1, x, y + size + 1, x + halfWidth, y + 1);
        x++;
        y--;
        p_activeGraphics.setColor(0xff0000);
        if(up)
            gfx_fillTriangle(x - halfWidth, y - 1, x, y - size - 1, x + halfWidth, y - 1);
        if(down)
            gfx_fillTriangle(x - halfWidth, y + 1, x, y + size + 1, x + halfWidth, y + 1);
    }

    /**
     * The right label comes first, and -1 leaves a side empty.
     */
    public static void rm_paintSoftkeys(int rightText, int leftText)
    {
        if(p_lb_fillScreen)
            return;
        p_bgColor = 0;
        p_activeGraphics.setColor(0xaaaaaa);
        if(leftText != -1)
            gfx_drawString(0, p_allTexts[leftText], 3, 298 - gfx_getFontHeight(0), Graphics.TOP | Graphics.LEFT);
        if(rightText != -1)
            gfx_drawString(0, p_allTexts[rightText], 237, 298 - gfx_getFontHeight(0), Graphics.TOP | Graphics.RIGHT);
    }

    public static void rm_drawTopic()
    {
        p_bgColor = 0;
        p_activeGraphics.setColor(0xff0000);
        gfx_drawString(1, p_allTexts[p_rm_currentMenuTopic], 120, 18, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Paints one of three screens: a confirmation page, the intro, or the current menu. The
     * confirmation page shows tb_maxLines lines per page, starting at page × tb_maxLines. The menu
     * paint also sets p_batterySaving, which lets run sleep when the menu is idle.
     */
    public static void menu_paint()
    {
        gfx_setClip(0, 0, 240, 299);
        if(p_rm_confirming)
        {
            p_activeGraphics.setColor(7829367);
            p_activeGraphics.fillRect(0, 0, 240, 299);
            int top = 22 + gfx_getFontHeight(1);
            p_activeGraphics.setColor(0xaaaaaa);
            tb_draw(0, 7, top, p_confirmationPage * tb_maxLines);
            boolean up = false;
            if(p_confirmationPage > 0)
                up = true;
            boolean down = false;
            if(p_confirmationPage < tb_numPages - 1)
                down = true;
            rm_paintScrollArrows(up, down);
            rm_paintSoftkeys(11, 12);
        } else
        if(p_rm_introMode)
        {
            rmi_introPaint();
            rm_paintSoftkeys(32, -1);
        } else
        {
            p_batterySaving = true;
            p_activeGraphics.setColor(7829367);
            p_activeGraphics.fillRect(0, 0, 240, 299);
            int y = 22 + gfx_getFontHeight(1);
            rm_drawTopic();
            int rightSoftkey = -1;
            boolean up = false;
            boolean down = false;
            int leftSoftkey;
            // The left softkey label is text 15 inside a submenu, 18 at the root during a game,
            // and 17 at the root otherwise.
            if(p_rm_stackPos > 0)
                leftSoftkey = 15;
            else
            if(p_inGame)
                leftSoftkey = 18;
            else
                leftSoftkey = 17;
            switch(p_rm_currentMenuType)
            {
            case 0:
                for(int line = p_rm_currentMenuScroll; line < p_rm_currentMenuLength && line - p_rm_currentMenuScroll < p_rm_maxLines; line++)
                {
                    int offset = p_rm_currentMenuElements[line] * 4;
                    short type = p_indexTable2[199 + offset];
                    short option = p_indexTable2[199 + (offset + 1)];
                    short state = p_indexTable2[199 + (offset + 2)];
                    short text = p_indexTable2[199 + (offset + 3)];
                    String s = p_allTexts[text];
                    int color = 0xaaaaaa;
                    if(type == 4)
                    {
                        String label = s + " : ";
                        s = label + (p_options[option] != 1 ? p_allTexts[20] : p_allTexts[19]);
                    }
                    // Disabled items are drawn darker and the selected item white. The right
                    // softkey appears only for the selected item: text 16 for types 4 and 5, text
                    // 14 otherwise.
                    if(state == 1)
                        color = 0x555555;
                    else
                    if(line == p_rm_currentMenuPointer)
                    {
                        color = 0xffffff;
                        if(type == 4 || type == 5)
                            rightSoftkey = 16;
                        else
                            rightSoftkey = 14;
                    }
                    p_bgColor = 0;
                    p_activeGraphics.setColor(color);
                    gfx_drawString(0, s, 120, y, Graphics.TOP | Graphics.HCENTER);
                    y += gfx_getFontHeight(0);
                }

                if(p_rm_currentMenuScroll > 0)
                    up = true;
                if(p_rm_currentMenuScroll < p_rm_currentMenuLength - p_rm_maxLines)
                    down = true;
                rm_paintScrollArrows(up, down);
                rm_paintSoftkeys(rightSoftkey, leftSoftkey);
                break;

            case 1:
                p_activeGraphics.setColor(0xaaaaaa);
                tb_draw(0, 7, 22 + gfx_getFontHeight(1), p_rm_textboxCurrentLine);
                if(p_rm_textboxCurrentLine > 0)
                    up = true;
                if(p_rm_textboxCurrentLine < tb_lScrollLine)
                    down = true;
                rm_paintScrollArrows(up, down);
                rm_paintSoftkeys(rightSoftkey, leftSoftkey);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Word-wraps text into tb_lines for the given width, with tb_maxLines = height / font height
     * and at least 1. lineStart is the index just before the current line, and each character
     * extends the measured substring until it reaches the width. The line then breaks at the last
     * space, or mid-word just before the overflowing character's predecessor. A newline ends the
     * line at once. With backup set, the arguments are saved for run. Outside a game, the loading
     * box is redrawn every 250 ms during long layouts. The text must wrap into at most 100 lines.
     */
    public static void p_tb_make(int font, String text, int width, int height, boolean backup)
    {
        int align;
        int lastSpace;
        int lineStart;
        align = Graphics.TOP | Graphics.HCENTER;
        lastSpace = -1;
        lineStart = -1;
        if(backup)
        {
            p_tbBackupFont = font;
            p_tbBackupString = text;
            p_tbBackupWidth = width;
            p_tbBackupHeight = height;
        }
        for(int n = 0; n < 100; n++)
        {
            tb_lines[n] = null;
            tb_lines_right[n] = null;
        }

        System.gc();
        tb_maxwidth = width;
        tb_maxLines = height / gfx_getFontHeight(font);
        if(tb_maxLines < 1)
            tb_maxLines = 1;
        tb_numLines = 0;
        String leftPart = null;
        int splitPos = -1;
        int hasText = 0;
        int lastBoxTime = (int)System.currentTimeMillis();
        boolean noLoadingBox = false;
        tb_loadFinished = false;
        int pos = 0;
        do
        {
            if(pos >= text.length())
                break;
            if(!p_inGame && (int)(System.currentTimeMillis() - lastBoxTime) > 250 && !noLoadingBox)
            {
                mrg_drawLoadingBox();
                lastBoxTime = (int)System.currentTimeMillis();
            }
            int endLine = 1;
            boolean cutWord = false;
            int lineEnd = pos;
            int nextAlign = -1;
            char c = text.charAt(pos);
            // control characters switch alignment or split a line into left and right parts
            switch(c)
            {
            // Control characters set the alignment. Char 20 makes the following lines left aligned,
            // 22 centred and 21 right aligned. On a left-aligned line, the first 21 instead splits
            // the line: text before it goes on the left, text after it at the right edge.
            case 20:
                nextAlign = Graphics.TOP | Graphics.LEFT;
                break;

            case 22:
                nextAlign = Graphics.TOP | Graphics.HCENTER;
                break;

            case 21:
                if(align == (Graphics.TOP | Graphics.LEFT) && splitPos < 0)
                {
                    leftPart = text.substring(lineStart + 1, pos);
                    splitPos = pos;
                    endLine = 0;
                    c = ' ';
                } else
                {
                    nextAlign = Graphics.TOP | Graphics.RIGHT;
                }
                break;

            default:
                hasText = 1;
                endLine = 0;
                break;

            case 10:
                break;
            }
            // A control character before any text on the line changes the alignment at once, and
            // lineStart moves past it. After text it ends the line, and the new alignment applies
            // from the next line.
            if(hasText == 0 && nextAlign != -1)
            {
                align = nextAlign;
                endLine = 0;
                nextAlign = -1;
                lineStart++;
            } else
            if(endLine == 0 && gfx_stringWidth(font, text.substring(lineStart + 1, pos + 1)) >= tb_maxwidth)
            {
                endLine = 1;
                if(splitPos >= 0)
                {
                    lineEnd = splitPos;
                    splitPos = -1;
                    nextAlign = Graphics.TOP | Graphics.RIGHT;
                } else
                if(lastSpace != -1)
                    lineEnd = lastSpace;
                else
                {
                    // With no space available, the line stops before pos - 1; lineStart is moved
                    // back below so that character begins the next line.
                    lineEnd = pos - 1;
                    cutWord = true;
                }
            }
            if(c == ' ')
                lastSpace = pos;
            if(endLine == 0 && pos == text.length() - 1)
            {
                endLine = 1;
                lineEnd = text.length();
            }
            if(endLine != 0)
            {
                if(splitPos >= 0)
                {
                    tb_lines[tb_numLines] = leftPart;
                    tb_lines_right[tb_numLines] = text.substring(splitPos + 1, lineEnd);
                    // 0xffff0001 matches no anchor combination, so tb_draw can recognise a split
                    // line by it.
                    tb_aligns[tb_numLines] = 0xffff0001;
                    splitPos = -1;
                } else
                {
                    tb_lines[tb_numLines] = text.substring(lineStart + 1, lineEnd);
                    tb_aligns[tb_numLines] = align;
                }
                // The next line begins after lineEnd, which skips a breaking space or newline.
                pos = lineStart = lineEnd;
                if(cutWord)
                    lineStart--;
                tb_numLines++;
                lastSpace = -1;
                hasText = 0;
                if(nextAlign != -1)
                    align = nextAlign;
            }
            pos++;
        } while(true);
        // Rounds up; for example, 17 lines at 8 per page gives 3 pages.
        for(tb_numPages = 0; tb_numPages * tb_maxLines < tb_numLines; tb_numPages++);
        tb_lScrollLine = tb_numLines - tb_maxLines;
        tb_loadFinished = true;
        System.gc();
    }

    /**
     * Draws up to tb_maxLines lines from firstLine, skipping indexes outside 0 to 99. Centred and
     * right-aligned lines are placed across tb_maxwidth from x. On a split line the left part
     * starts at x and the right part is right-aligned at x + tb_maxwidth.
     */
    public static void tb_draw(int font, int x, int y, int firstLine)
    {
        if(!tb_loadFinished)
            return;
        for(int line = firstLine; line < firstLine + tb_maxLines && line < tb_numLines; line++)
            if(line >= 0 && line < 100)
            {
                int align = tb_aligns[line];
                int lineX = x;
                boolean split = false;
                if(align == 0xffff0001)
                {
                    align = Graphics.TOP | Graphics.LEFT;
                    split = true;
                }
                if((align & Graphics.HCENTER) != 0)
                    lineX = x + (tb_maxwidth >> 1);
                if((align & Graphics.RIGHT) != 0)
                    lineX = x + tb_maxwidth;
                gfx_drawString(font, tb_lines[line], lineX, y, align);
                if(split)
                    gfx_drawString(font, tb_lines_right[line], lineX + tb_maxwidth, y, Graphics.TOP | Graphics.RIGHT);
                y += gfx_getFontHeight(font);
            }

    }

    /**
     * Builds the tables once. Cosine is computed for 0 to 89 degrees; the other quadrants come
     * from symmetry: cos(90 + n) = -cos(90 - n) and cos(180 + n) = cos(180 - n). Sine is cosine
     * shifted by 270 degrees. For example, sinTbl[90] = cosTbl[0] = 65536.
     */
    public static void initSinTables()
    {
        if(sinTbl != null)
            return;
        sinTbl = new int[360];
        cosTbl = new int[360];
        // cos(n) = 2 * cos(1) * cos(n - 1) - cos(n - 2) in 2.30 fixed point, stored as 16.16
        long previous = 1073741824L;
        long current = 1073578287L;
        // Shifting right by 14 turns 2.30 values into 16.16, so 2^30 becomes 65536.
        cosTbl[0] = (int)(previous >> 14);
        cosTbl[1] = (int)(current >> 14);
        for(int n = 2; n < 90; n++)
        {
            long next = (current * 2147156574L >> 30) - previous;
            cosTbl[n] = (int)(next >> 14);
            previous = current;
            current = next;
        }

        cosTbl[90] = 0;
        for(int n = 89; n > 0; n--)
            cosTbl[n + 90] = -cosTbl[90 - n];

        cosTbl[180] = -65536;
        for(int n = 179; n > 0; n--)
            cosTbl[n + 180] = cosTbl[180 - n];

        for(int n = 359; n >= 0; n--)
            sinTbl[n] = cosTbl[(n + 270) % 360];

    }

    public static void deInitSinTables()
    {
        sinTbl = null;
        cosTbl = null;
    }

    /**
     * Repaints at most once per 100 ms of smoothtime. If the clock has gone backwards after a
     * reset, the last paint is treated as a second old, so the next call paints.
     */
    public static void game_loadingCallback(int type, int index)
    {
        if(lastLoadingTime > smoothtime)
            lastLoadingTime = smoothtime - 1000;
        if(smoothtime - lastLoadingTime > 100)
        {
            mrg_forcePaintNow();
            lastLoadingTime = smoothtime;
        }
    }

    /**
     * Fills the screen and draws a 15-pixel bar that sweeps left to right, moving one pixel per 8
     * ms and wrapping every 255 pixels.
     */
    public static void game_forcedPaint()
    {
        int pos = smoothtime >> 3;
        p_activeGraphics.setColor(2176278);
        p_activeGraphics.fillRect(0, 0, 240, 299);
        p_activeGraphics.setColor(7619955);
        p_activeGraphics.fillRect(pos % 255 - 15, 0, 15, 299);
    }

    public static void rmi_init()
    {
        p_rm_gotoGame = true;
    }

    public static void rmi_resetScores()
    {
    }

    /**
     * Element 1 starts the game and element 10 exits.
     */
    public static void rmi_gameAction(int element)
    {
        if(element == 1)
            p_rm_gotoGame = true;
        if(element == 10)
            mrg_exitApp();
    }

    public static void rmi_introStart()
    {
    }

    /**
     * Each intro paint queues a synthetic press with the code from table entry 4. If that code is
     * in the key list at 0x40009, the intro ends the next time the keys are processed.
     */
    public static void rmi_introPaint()
    {
        p_mrgame.keyPressed(p_indexTable2[4] - 30);
    }

    public static void rmi_paintBackground()
    {
    }

    public static String rmi_getTextBoxText(int element)
    {
        return "";
    }

    public static void rmi_gameMenu_paint(int menu)
    {
    }

    public static void rmi_gameMenu_keyPressed(int menu, int key)
    {
    }

    public static void rmi_gameMenu_keyReleased(int menu, int key)
    {
    }

    public static void rmi_gameMenu_init(int menu)
    {
    }

    /**
     * Blends each channel linearly: (from × (256 - amount) + to × amount) >> 8. Amount 0 gives
     * from and 256 gives to. For example, black to white at 128 gives 0x7F7F7F. The alpha byte is
     * dropped.
     */
    public static int gfx_blendColor(int from, int to, int amount)
    {
        int inverse = 256 - amount;
        return ((from & 0xff) * inverse + (to & 0xff) * amount >> 8) + ((((from & 0xff00) >> 8) * inverse + ((to & 0xff00) >> 8) * amount >> 8) << 8) + ((((from & 0xff0000) >> 16) * inverse + ((to & 0xff0000) >> 16) * amount >> 8) << 16);
    }

    /**
     * Fills steps horizontal bands down the rectangle, with the colour stepping from fromColor to
     * toColor. Positions and colours are in 8.8 fixed point, and each band is one row taller than
     * its step so truncation leaves no gaps. For example, a height of 100 in 16 steps gives a step
     * of 6.25 rows and bands 7 rows tall. steps must be non-zero, and drawing stops at row 299.
     */
    public static void horizGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps)
    {
        if(x >= 240 || x + width < 0 || y >= 299 || y + height < 0 || width < 0 || height < 0)
            return;
        int step = (height << 8) / steps;
        int bandHeight = (step >> 8) + 1;
        int red = fromColor >> 16 & 0xff;
        int green = fromColor >> 8 & 0xff;
        int blue = fromColor & 0xff;
        int redStep = (((toColor >> 16) & 0xff) - red << 8) / steps;
        int greenStep = (((toColor >> 8) & 0xff) - green << 8) / steps;
        int blueStep = ((toColor & 0xff) - blue << 8) / steps;
        red <<= 8;
        green <<= 8;
        blue <<= 8;
        int end = y + height << 8;
        for(int pos = y << 8; pos < end; pos += step)
        {
            if(pos >> 8 >= 299)
                break;
            // Shifting red left by 8 moves the integer part of its 8.8 value into bits 16 to 23,
            // green's integer part already sits in bits 8 to 15, and blue shifts down into bits 0
            // to 7.
            p_activeGraphics.setColor((red << 8 & 0xff0000) | (green & 0xff00) | (blue >> 8 & 0xff));
            p_activeGraphics.fillRect(x, pos >> 8, width, bandHeight);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }

    }

    /**
     * Fills steps vertical bands across the rectangle, in the same fixed-point way as
     * horizGradient.
     */
    public static void vertGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps)
    {
        if(x >= 240 || x + width < 0 || y >= 299 || y + height < 0 || width < 0 || height < 0)
        {
            return;
        } else
        {
            int step = (width << 8) / steps;
            int bandWidth = (step >> 8) + 1;
            int red = fromColor >> 16 & 0xff;
            int green = fromColor >> 8 & 0xff;
            int blue = fromColor & 0xff;
            int redStep = (((toColor >> 16) & 0xff) - red << 8) / steps;
            int greenStep = (((toColor >> 8) & 0xff) - green << 8) / steps;
            int blueStep = ((toColor & 0xff) - blue << 8) / steps;
            red <<= 8;
            green <<= 8;
            blue <<= 8;
            int end = x + width << 8;
            for(int pos = x << 8; pos < end; pos += step)
            {
                p_activeGraphics.setColor((red << 8 & 0xff0000) + (green & 0xff00) + (blue >> 8 & 0xff));
                p_activeGraphics.fillRect(pos >> 8, y, bandWidth, height);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }

            return;
        }
    }

    /**
     * Follows Java's int negation, so Integer.MIN_VALUE comes back unchanged and negative.
     */
    public static int abs(int value)
    {
        if(value < 0)
            return -value;
        else
            return value;
    }

    /**
     * Creates the Random lazily and returns the absolute value of its next int.
     */
    public static int rand()
    {
        if(rand_random == null)
            rand_random = new Random();
        return abs(rand_random.nextInt());
    }

    /**
     * Returns about sqrt(value × 256), that is, 16 × sqrt(value). It stops once two guesses differ
     * by less than 256, which makes small results coarse. For example, value 6400 (25 << 8 in
     * tunnel_init) gives 1283 against an exact 1280, and value 100 gives 178 against 160. Zero
     * returns 0. The shift overflows from value 8388608 upward.
     */
    public static int sqrt(int value)
    {
        // Newton iteration on value << 8
        int tolerance = 256;
        int guess = value;
        while(true)
        {
            if(guess == 0)
                guess = 1;
            int next = guess + (value << 8) / guess >> 1;
            if(guess - next < tolerance && next - guess < tolerance)
                return next;
            guess = next;
        }
    }

    /**
     * Draws the image into a new off-screen image by pointing p_activeGraphics at it for one
     * gfx_drawImage call, restores the previous graphics, and reads the pixels into target with a
     * stride equal to the image width. target must hold width × height ints. A new mutable image
     * starts white, so transparent parts of the source come out white.
     */
    public static void texture_grab(int image, int target[])
    {
        Image buffer = Image.createImage(gfx_getImageWidth(image), gfx_getImageHeight(image));
        Graphics g = p_activeGraphics;
        p_activeGraphics = buffer.getGraphics();
        gfx_drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        p_activeGraphics = g;
        buffer.getRGB(target, 0, gfx_getImageWidth(image), 0, 0, gfx_getImageWidth(image), gfx_getImageHeight(image));
        buffer = null;
        System.gc();
    }

    /**
     * Draws the whole frame buffer with its alpha channel processed.
     */
    public static void pixel_blit()
    {
        p_activeGraphics.drawRGB(pixelBuffer, 0, 240, 0, 0, 240, 299, true);
    }

    /**
     * Draws the top-left width by height block of the buffer at x, y, without alpha.
     */
    public static void pixel_blitOpaque(int x, int y, int width, int height)
    {
        p_activeGraphics.drawRGB(pixelBuffer, 0, 240, x, y, width, height, false);
    }

    /**
     * System.arraycopy copies overlapping ranges correctly, which landscape_sky_paint relies on
     * when it copies rows within the buffer.
     */
    public static void pixel_copyPixels(int from, int to, int length)
    {
        System.arraycopy(pixelBuffer, from, pixelBuffer, to, length);
    }

    /**
     * 240 × 299 = 71760 pixels.
     */
    public static void pixel_init()
    {
        pixelBuffer = new int[71760];
        p_pixelOffs = 0;
    }

    public static void pixel_deinit()
    {
        pixelBuffer = null;
    }

    /**
     * Both textures hold 4096 ints, so images 44 and 45 may cover at most 4096 pixels each; their
     * group must be loaded first.
     */
    public static void textures_init()
    {
        texture1 = new int[4096];
        texture_grab(44, texture1);
        texture2 = new int[4096];
        texture_grab(45, texture2);
    }

    /**
     * Draws black bars 29 pixels high at the top and bottom with an outline along their inner
     * edges.
     */
    public static void drawBorders()
    {
        p_activeGraphics.setColor(0);
        p_activeGraphics.fillRect(0, 0, 240, 29);
        p_activeGraphics.fillRect(0, 270, 240, 29);
        p_activeGraphics.setColor(10526880);
        p_activeGraphics.drawRect(-1, -1, 242, 30);
        p_activeGraphics.drawRect(-1, 270, 242, 30);
    }

    public static void landscape_sky_init()
    {
    }

    /**
     * Renders a scrolling textured plane at half resolution into rows 0 to 147 of pixelBuffer,
     * mirrors it into the lower half with a ripple, and blits. Each sample is written as a 2 by 2
     * block. The texture row depends on depth / (149 - depth), which compresses the texture toward
     * the middle, and u scrolls with time. Rows below 75 fade toward black; for example, y 112
     * gives a fade of 128, which halves the brightness.
     */
    public static void landscape_sky_paint(int time, boolean heightMap, int heightScale, int waveAmount)
    {
        int texRow = (time >> 6) * 63;
        int u = -983040 + (time << 4);
        int depth = 0;
        if(heightMap)
        {
            // marks pixels not yet covered by a column
            for(int n = 0; n < 71759; n += 2)
                pixelBuffer[n] = -1048576;

        }
        for(int y = 0; y < 148; y += 2)
        {
            int v = ((depth << 5) / (149 - depth) & 0x3f) * 63;
            int fade = 0;
            if(y > 75)
                fade = (y - 75) * 256 / 74;
            p_pixelOffs = y * 240;
            for(int x = 0; x < 239; x += 2)
            {
                if(heightMap)
                {
                    int color = texture1[v + (u / (149 - depth) >> 8 & 0x3f) + texRow + 3969 & 0xfff];
                    int savedOffs = p_pixelOffs;
                    // Height-map mode: brightness times the distance from row 149, scaled by
                    // heightScale / 256, gives a column height. Blocks are written downward only
                    // into pixels that still hold the marker, so a column never covers what an
                    // earlier row drew.
                    int columnHeight = ((((color & 0xff0000) >> 16) + ((color & 0xff00) >> 8) + (color & 0xff) >> 2) * (149 - y) >> 9) * heightScale >> 8;
                    if(y > 75)
                        color = ((color & 0xff00ff) * (256 - fade) + 0 & ~0xff00ff | (color & 0xff00) * (256 - fade) + 0 & 0xff0000) >> 8;
                    for(int n = 0; n < columnHeight + 1; n += 2)
                    {
                        if(y + n < 149 && pixelBuffer[p_pixelOffs] == -1048576)
                        {
                            pixelBuffer[p_pixelOffs] = 0xff000000 | color;
                            pixelBuffer[p_pixelOffs + 1] = 0xff000000 | color;
                            pixelBuffer[p_pixelOffs + 240] = 0xff000000 | color;
                            pixelBuffer[p_pixelOffs + 240 + 1] = 0xff000000 | color;
                            p_pixelOffs += 480;
                        }
                    }

                    p_pixelOffs = savedOffs;
                } else
                {
                    int color = texture1[v + (u / (149 - depth) >> 8 & 0x3f) + texRow + 3969 & 0xfff];
                    if(y < 75)
                    {
                        pixelBuffer[p_pixelOffs] = 0xff000000 | color;
                        pixelBuffer[p_pixelOffs + 1] = 0xff000000 | color;
                        pixelBuffer[p_pixelOffs + 240] = 0xff000000 | color;
                        pixelBuffer[p_pixelOffs + 240 + 1] = 0xff000000 | color;
                    } else
                    {
                        pixelBuffer[p_pixelOffs] = 0xff000000 | (0xff000000 | ((color & 0xff00ff) * (256 - fade) + 0 & ~0xff00ff | (color & 0xff00) * (256 - fade) + 0 & 0xff0000) >> 8);
                        pixelBuffer[p_pixelOffs + 1] = 0xff000000 | (0xff000000 | ((color & 0xff00ff) * (256 - fade) + 0 & ~0xff00ff | (color & 0xff00) * (256 - fade) + 0 & 0xff0000) >> 8);
                        pixelBuffer[p_pixelOffs + 240] = 0xff000000 | (0xff000000 | ((color & 0xff00ff) * (256 - fade) + 0 & ~0xff00ff | (color & 0xff00) * (256 - fade) + 0 & 0xff0000) >> 8);
                        pixelBuffer[p_pixelOffs + 240 + 1] = 0xff000000 | (0xff000000 | ((color & 0xff00ff) * (256 - fade) + 0 & ~0xff00ff | (color & 0xff00) * (256 - fade) + 0 & 0xff0000) >> 8);
                    }
                }
                u += 16384;
                p_pixelOffs += 2;
            }

            u = -491520 + (time << 4);
            depth += 2;
        }

        // mirror the upper half into the lower half with a wave
        for(int y = 0; y < 149; y++)
        {
            // The row offset is (sin >> 6) × waveAmount >> 16, so waveAmount 256 shifts a source
            // row by at most 4 rows. The result is clamped to rows 0 to 148 and copied to row 298
            // - y.
            int wave = (-y - 1 << 8) / (149 - y + 1);
            int source = y + ((sinTbl[(y - wave + (time >> 2)) % 360] >> 6) * waveAmount >> 16);
            if(source < 0)
                source = 0;
            if(source >= 149)
                source = 148;
            pixel_copyPixels(source * 240, (299 - y - 1) * 240, 240);
        }

        pixel_blit();
    }

    /**
     * Computes parallax offsets, each layer scrolling at its own rate of time, then paints the sky
     * and, if asked, the objects with their reflections. One object bobs by ±9 pixels around 24.
     * Another jumps along a triangle wave from 0 to 80 pixels with a period of 8192 ms. Seven more
     * circle on sines with images chosen from 11 to 42. Two images appear only while their partner
     * is within set x ranges. waveAmount is clamped to at least 0.
     */
    public static void landscape_paint(int time, int skyTime, boolean drawObjects, boolean heightMap, int heightScale, int waveAmount)
    {
        int layer0 = -time >> 6;
        int layer1 = -time * 350 >> 14;
        int layer2 = -time * 470 >> 14;
        int layer3 = -time * 280 >> 14;
        int layer4 = -time * 350 >> 14;
        layer0 += 176;
        layer1 += 176;
        layer2 += 352;
        layer3 += 528;
        layer4 += 528;
        if(waveAmount < 0)
            waveAmount = 0;
        landscape_sky_paint(skyTime, heightMap, heightScale, waveAmount);
        if(drawObjects)
        {
            reflectWater(1, time, layer0, 149, 0, waveAmount, true);
            int bob = 24 + (sinTbl[(time >> 3) % 360] * 18 >> 17);
            reflectWater(3, time, layer1 + 240, 223 + bob, bob, waveAmount, true);
            for(int n = 0; n < 7; n++)
            {
                int image = 11 + ((n + 2352) * 671 + (n % 2 * 2 - 1) * (time >> 6)) % 32;
                int x = layer3 + 240 + (sinTbl[(n * 51 + (time >> 5)) % 360] * 113 >> 16);
                int lift = -sinTbl[(90 + n * 51 + (time >> 5)) % 360] * 113 >> 16;
                reflectWater(image, time, x, 186 + lift, lift, waveAmount, false);
            }

            int x2 = layer2 + 440;
            reflectWater(5, time, x2, 232, 0, waveAmount, true);
            if(x2 < 60 && x2 > 0)
                reflectWater(9, time, x2 + 100, 158, -74, waveAmount, false);
            int jump = abs(((time >> 4) - 128) % 512 - 256) * 80 >> 8;
            int x3 = -layer4 + 2 - 352 - 120;
            reflectWater(7, time, x3, 262 + jump, jump, waveAmount, true);
            if(x3 - 40 > 0 && x3 < 240)
                reflectWater(10, time, x3 - 80, 262 + jump - 74, jump - 74, waveAmount, false);
        }
    }

    /**
     * Draws the image above the water line at y - lift, then builds the reflection below it one
     * row at a time with gfx_drawSubImage. Source rows run from the bottom of the image upward, so
     * the reflection is upside down. A sine offset per row ripples it, stronger where the wave
     * term is large, and the source row is clamped to the image. The full clip is restored at the
     * end.
     */
    public static void reflectWater(int image, int time, int x, int y, int lift, int waveAmount, boolean mirrored)
    {
        gfx_setClip(0, 0, 240, y - lift);
        gfx_drawImage(image, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
        gfx_setClip(0, y - lift, 240, 299 - (y - lift));
        // the mirrored variant follows the image
        if(mirrored)
            image++;
        int height = gfx_getImageHeight(image);
        int width = gfx_getImageWidth(image);
        for(int row = 0; row < height; row++)
        {
            int wave = (height - row - 1 << 8) / (row + 1);
            int phase = lift << 1;
            if(phase < 0)
                phase = 0;
            int sourceRow = height - (row + ((sinTbl[(phase + row + wave + (time >> 2)) % 360] >> 6) * waveAmount >> 16));
            if(sourceRow < 0)
                sourceRow = 0;
            if(sourceRow >= height)
                sourceRow = height - 1;
            gfx_drawSubImage(image, x, y + row - (lift << 1), Graphics.TOP | Graphics.LEFT, width, 1, 0, sourceRow);
        }

        gfx_setClip(0, 0, 240, 299);
    }

    /**
     * Projects a point at x 0, y 0 and each given depth through the camera, writing the screen y
     * in 8.8 fixed point to every even index of result. Points at or behind the camera get a fixed
     * value far below the screen.
     */
    public static void p3d_eval_depths(int depths[], int result[])
    {
        int camY = p3d_camY << 4;
        int camZ = p3d_camZ << 4;
        int relY = -p3d_camY;
        for(int n = 0; n < p3d_numPoints; n++)
        {
            int relZ = depths[n] - p3d_camZ;
            int rotY = ((relY * p3d_camCos + relZ * p3d_camSin) >> 8) + camY;
            int rotZ = ((-relY * p3d_camSin + relZ * p3d_camCos) >> 8) + camZ;
            if(((rotZ - camZ) >> 6) > 0)
            {
                result[n * 2] = 9764864 - (((rotY - camY) << 10) / ((rotZ - camZ) >> 6)) * 299;
                continue;
            }
            result[n * 2] = 39190528;
        }

    }

    /**
     * Rotates the point about the x axis by the camera angle and divides by depth. The result is
     * scaled by 299 and offset to the screen centre 120, 149, kept in 8.8 in p3d_resultX and
     * p3d_resultY and as whole pixels in p3d_screenX and p3d_screenY. Points at or behind the
     * camera map to 480, 598, outside the screen.
     */
    public static void p3d_eval(int x, int y, int z)
    {
        int camX = p3d_camX << 4;
        int camY = p3d_camY << 4;
        int camZ = p3d_camZ << 4;
        int relY = y - p3d_camY;
        int relZ = z - p3d_camZ;
        int pointX = x << 4;
        int rotY = ((relY * p3d_camCos + relZ * p3d_camSin) >> 8) + camY;
        int rotZ = ((-relY * p3d_camSin + relZ * p3d_camCos) >> 8) + camZ;
        if(rotZ - camZ > 0)
        {
            p3d_resultX = 30720 + (pointX - camX << 8) / (rotZ - camZ) * 299;
            p3d_resultY = 38144 - (rotY - camY << 8) / (rotZ - camZ) * 299;
        } else
        {
            p3d_resultX = 122880;
            p3d_resultY = 153088;
        }
        p3d_screenX = p3d_resultX >> 8;
        p3d_screenY = p3d_resultY >> 8;
    }

    /**
     * The angle is in degrees times 256. Cosine and sine are interpolated between neighbouring
     * table entries using the low byte. For example, 45.5 degrees averages the entries for 45 and
     * 46. Adding 360 keeps angles down to -360 degrees valid.
     */
    public static void p3d_updateCamera()
    {
        int angle = ((p3d_camAngle >> 8) + 360) % 360;
        int fraction = p3d_camAngle & 0xff;
        p3d_camCos = (sinTbl[(angle + 90) % 360] * (256 - fraction) + sinTbl[(angle + 91) % 360] * fraction) >> 10;
        p3d_camSin = (sinTbl[angle] * (256 - fraction) + sinTbl[(angle + 1) % 360] * fraction) >> 10;
    }

    /**
     * Returns only the screen row for (y, z), or 598 when the point is at or behind the camera.
     */
    public static int p3d_eval_screenY(int y, int z)
    {
        y -= p3d_camY;
        z -= p3d_camZ;
        int depth = (-y * p3d_camSin + z * p3d_camCos) >> 8;
        if(depth > 0)
            return 149 - (((y * p3d_camCos + z * p3d_camSin) >> 8) * 299) / depth;
        else
            return 598;
    }

    /**
     * Returns the screen column for (x, z), or 480 when the computed depth is not positive.
     */
    public static int p3d_eval_screenX(int x, int z)
    {
        int depth = (p3d_camY * p3d_camSin + (z - p3d_camZ) * p3d_camCos) >> 8;
        if(depth > 0)
            return (30720 + (((x - p3d_camX) << 12) / depth) * 299) >> 8;
        else
            return 480;
    }

    /**
     * Projects point into transformed at most once per pass. The flag word records which pass bits
     * are done, so repeated calls for shared vertices return at once.
     */
    public static void p3d_eval_arraypoint(int points[], int point)
    {
        int index = point * 3;
        if((transformed[index] & transform_mask) == 0)
        {
            int relY = points[point * 3 + 1] - p3d_camY;
            int relZ = points[point * 3 + 2] - p3d_camZ;
            int pointX = points[point * 3] << 4;
            int rotY = (relY * p3d_camCos + relZ * p3d_camSin) >> 8;
            int rotZ = (-relY * p3d_camSin + relZ * p3d_camCos) >> 8;
            if(rotZ > 0)
            {
                transformed[index + 1] = 30720 + ((pointX - (p3d_camX << 4)) << 8) / rotZ * 299 >> 8;
                transformed[index + 2] = 38144 - (rotY << 8) / rotZ * 299 >> 8;
            } else
            {
                transformed[index + 1] = 480;
                transformed[index + 2] = 598;
            }
            transformed[index] |= transform_mask;
        }
    }

    /**
     * Allocates three ints per point, all flags clear.
     */
    public static void p3d_setTransformedArray(int numPoints)
    {
        transformed = new int[numPoints * 3];
        p3d_numPoints = numPoints;
    }

    public static void p3d_free()
    {
        transformed = null;
    }

    /**
     * Starts with mask 0, so the first p3d_next_mask call produces bit 1 and clears every flag.
     */
    public static void p3d_init_mask()
    {
        transform_mask = 0;
    }

    /**
     * Moves to a fresh flag bit, so earlier projections count as stale without clearing the array.
     * After 32 passes the bit shifts out to 0, the flags are cleared and the mask restarts at 1.
     */
    public static void p3d_next_mask()
    {
        transform_mask <<= 1;
        if(transform_mask == 0)
        {
            transform_mask = 1;
            for(int n = 0; n < p3d_numPoints; n++)
                transformed[n * 3] = 0;

        }
    }

    /**
     * Mode 0 first draws each pair of indices as a segment. Modes 0 and 1 then draw lines through
     * indices start to start + count - 1 and close the loop back to the first. Any other mode
     * draws nothing.
     */
    public static void p3d_drawElements(int points[], int indices[], int mode, int start, int count)
    {
        switch(mode)
        {
        case 0:
            for(int n = start; n < count + start; n += 2)
            {
                p3d_eval_arraypoint(points, indices[n]);
                p3d_eval_arraypoint(points, indices[n + 1]);
                p_activeGraphics.drawLine(transformed[indices[n] * 3 + 1], transformed[indices[n] * 3 + 2], transformed[indices[n + 1] * 3 + 1], transformed[indices[n + 1] * 3 + 2]);
            }

            break;

        case 1:
            break;

        default:
            return;
        }
        p3d_eval_arraypoint(points, indices[start]);
        for(int n = start; n < (count + start) - 1; n++)
        {
            p3d_eval_arraypoint(points, indices[n + 1]);
            p_activeGraphics.drawLine(transformed[indices[n] * 3 + 1], transformed[indices[n] * 3 + 2], transformed[indices[n + 1] * 3 + 1], transformed[indices[n + 1] * 3 + 2]);
        }

        p_activeGraphics.drawLine(transformed[indices[start] * 3 + 1], transformed[indices[start] * 3 + 2], transformed[indices[(count + start) - 1] * 3 + 1], transformed[indices[(count + start) - 1] * 3 + 2]);
    }

    public static void pillar_init()
    {
    }

    public static void pillar_paint(int time)
    {
    }

    /**
     * Expects an input in 16.16 between -1 and 1 and returns radians in 16.16. For example, 65536
     * (1.0) gives 51472, about π/4 × 65536.
     */
    public static int p_atan(long value)
    {
        // polynomial approximation in 16.16 fixed point
        long square = (value * value) >> 16;
        long poly = (1365L * square) >> 16;
        poly = ((poly - 5579L) * square) >> 16;
        poly = ((poly + 11805L) * square) >> 16;
        poly = ((poly - 21646L) * square) >> 16;
        return (int)(((poly + 65527L) * value) >> 16);
    }

    /**
     * For magnitudes above 1 it uses atan(x) = ±π/2 - atan(1/x), where 102943 is about π/2 in
     * 16.16 and (1 << 24) / (value >> 8) is the reciprocal in 16.16. For example, 2.0 gives about
     * 1.107 radians.
     */
    public static int atan(long value)
    {
        if(value > 65536L)
            return 102943 - p_atan((1 << 24) / (value >> 8));
        if(value < -65536L)
            return -102943 - p_atan((1 << 24) / (value >> 8));
        else
            return p_atan(value);
    }

    /**
     * Precomputes a 128 by 128 field centred on the middle. u is an inverse-radius texture
     * coordinate, from sqrt in 8.8, wrapped to 0 to 63. In mode 0, v is derived from atan of a
     * dy-to-dx ratio. fade is a darkening that grows toward the centre, capped at 255. For
     * example, dx 3 and dy 4 (radius 5) give a distance of about 1280, u = 500 & 63 = 52 and fade
     * 100.
     */
    public static void tunnel_init(int mode)
    {
        tunnel_u = new int[16384];
        tunnel_v = new int[16384];
        tunnel_fade = new short[16384];
        int width = 128;
        int height = 128;
        int counter = 0;
        int row = 0;
        int dy = -(height - height / 2);
        while(row < height)
        {
            int col = 0;
            int dx = -(width - width / 2);
            while(col < width)
            {
                counter++;
                int distance = sqrt(dx * dx + dy * dy << 8);
                if(distance == 0)
                    distance = 1;
                tunnel_u[row * width + col] = 163840000 / distance >> 8 & 0x3f;
                if(mode == 0)
                {
                    int divisor = counter * (dx << 8);
                    if(divisor == 0)
                        divisor = counter << 8;
                    tunnel_v[row * width + col] = 61 * atan((counter * dy << 24) / divisor >> 8) >> 16 & 0x3f;
                }
                int fade = 32768000 / distance >> 8;
                if(fade > 255)
                    fade = 255;
                tunnel_fade[row * width + col] = (short)fade;
                col++;
                dx++;
            }
            row++;
            dy++;
        }

        tunnelOnce = true;
    }

    /**
     * Takes a 64 by 64 window of the tunnel tables that wanders on sines, samples texture1 with
     * time-scrolled, sine-distorted coordinates, darkens each channel by fade with a floor of 0,
     * and writes 2 by 2 blocks into a 128 by 128 area starting at x 56, y 85. The sine tables,
     * tunnel tables, texture and pixel buffer must all be set up first.
     */
    public static void tunnel_paint(int time, int mode)
    {
        int wobble = time >> 9;
        int uOffset = time >> 4;
        int vOffset = time >> 6;
        int startX = 32 + (sinTbl[(time >> 5) % 360] * 24 >> 16);
        int startY = 32 + (sinTbl[(time >> 6) % 360] * 24 >> 16);
        for(int y = startY; y < 64 + startY; y++)
        {
            int phase = wobble;
            p_pixelOffs = (85 + y * 2 - startY * 2) * 240 + 56;
            for(int x = startX; x < 64 + startX; x++)
            {
                phase += 2;
                int du = sinTbl[(y + phase * 2) % 360] * 32 >> 16 & 0x3f;
                int dv = sinTbl[(x + phase + 128) % 360] * 32 >> 16 & 0x3f;
                int u = 0;
                int v = 0;
                if(mode == 0)
                {
                    u = tunnel_u[y * 128 + x] + uOffset + du & 0x3f;
                    v = tunnel_v[y * 128 + x] + vOffset + dv & 0x3f;
                } else
                if(mode == 1)
                {
                    u = tunnel_u[y * 128 + x >> 1] + uOffset + du & 0x3f;
                    v = tunnel_v[y * 128 + x >> 1] + vOffset + dv & 0x3f;
                }
                int color = texture1[u * 64 + (v + (sinTbl[(time >> 7) % 360] * 24 >> 15) & 0x3f)];
                short fade = tunnel_fade[(y << 7) + x];
                int red = ((color & 0xff0000) >> 16) - fade;
                if(red < 0)
                    red = 0;
                int green = ((color & 0xff00) >> 8) - fade;
                if(green < 0)
                    green = 0;
                int blue = (color & 0xff) - fade;
                if(blue < 0)
                    blue = 0;
                int pixel = 0xff000000 | red << 16 | green << 8 | blue;
                pixelBuffer[p_pixelOffs] = 0xff000000 | pixel;
                pixelBuffer[p_pixelOffs + 1] = 0xff000000 | pixel;
                pixelBuffer[p_pixelOffs + 240] = 0xff000000 | pixel;
                pixelBuffer[p_pixelOffs + 240 + 1] = 0xff000000 | pixel;
                p_pixelOffs += 2;
            }

        }

        pixel_blit();
    }

    /**
     * Draws the tunnel in a window of the given size and texture that slides in from the right
     * during the first 2000 ms after startTime. left goes from 240 toward 23 by 217 pixels; for
     * example, 1000 ms gives 132. During the last 2000 ms before endTime it drops toward the
     * bottom. distortion and sway are scaled by 1/256. Rows and columns stop at the screen edge,
     * and image 43 is drawn at the window's corner as a frame.
     */
    public static void tunnel_paintWindow(int time, int mode, int distortion, int sway, int texture[], int width, int height, 
            int startTime, int endTime)
    {
        int elapsed = time - startTime;
        int left = 240 - elapsed * 217 / 2000;
        if(left < 23)
            left = 23;
        int top = 10;
        if(top < 0)
            top = 0;
        if(endTime - (startTime + elapsed) < 2000)
            top += (2000 - (endTime - (startTime + elapsed))) * 299 / 2000;
        int wobble = time >> 9;
        int uOffset = time >> 4;
        int vOffset = time >> 6;
        int startX = 32 + (sinTbl[(time >> 5) % 360] * (32 * sway >> 8) >> 16);
        int startY = 32 + (sinTbl[(time >> 6) % 360] * (32 * sway >> 8) >> 16);
        for(int y = startY; y < height + startY && top + 6 + (y + 1) * 2 - startY * 2 < 299; y++)
        {
            int phase = wobble;
            p_pixelOffs = (top + 6 + y * 2 - startY * 2) * 240 + (left + 7);
            for(int x = startX; x < width + startX && left + 7 + (x - startX) * 2 < 240; x++)
            {
                phase += 2;
                int du = sinTbl[(y + phase * 2) % 360] * (32 * distortion >> 8) >> 16 & 0x3f;
                int dv = sinTbl[(x + phase + 128) % 360] * (32 * distortion >> 8) >> 16 & 0x3f;
                int u = 0;
                int v = 0;
                if(mode == 0)
                {
                    u = tunnel_u[y * 128 + x] + uOffset + du & 0x3f;
                    v = tunnel_v[y * 128 + x] + vOffset + dv & 0x3f;
                } else
                if(mode == 1)
                {
                    u = tunnel_u[y * 128 + x >> 1] + uOffset + du & 0x3f;
                    v = tunnel_v[y * 128 + x >> 1] + vOffset + dv & 0x3f;
                }
                int color = texture[u * 64 + (v + (sinTbl[(time >> 7) % 360] * 24 >> 15) & 0x3f)];
                short fade = tunnel_fade[(y << 7) + x];
                int red = ((color & 0xff0000) >> 16) - fade;
                if(red < 0)
                    red = 0;
                int green = ((color & 0xff00) >> 8) - fade;
                if(green < 0)
                    green = 0;
                int blue = (color & 0xff) - fade;
                if(blue < 0)
                    blue = 0;
                int pixel = red << 16 | green << 8 | blue;
                pixelBuffer[p_pixelOffs] = 0xff000000 | pixel;
                pixelBuffer[p_pixelOffs + 1] = 0xff000000 | pixel;
                pixelBuffer[p_pixelOffs + 240] = 0xff000000 | pixel;
                pixelBuffer[p_pixelOffs + 240 + 1] = 0xff000000 | pixel;
                p_pixelOffs += 2;
            }

        }

        pixel_blit();
        gfx_drawImage(43, left, top, Graphics.TOP | Graphics.LEFT, 0);
    }

    /**
     * Draws the gradient background and sets the grid parameters from time. Depth grows by 7 per
     * ms, and seed drops by one every 8192 depth units, which changes the layout in steps. The
     * camera is eased toward a sine path by keeping 7/8 of its old position.
     */
    public static void draw_oidi(int time)
    {
        NOISEPASS = rand() % 4;
        vertGradient(0, 0, 240, 299, 15716144, 0xffff00, 16);
        int depth = time * 7;
        int seed = 8388608 - depth / 8192;
        NOISEPASS = seed % 3 + 1;
        KILLMOD = 5;
        KILLRES = 3;
        BLOCKSIZE = seed * 13 % 512;
        FOV = 500000;
        KAMERAPOS = 100;
        camerax = camerax * 7 + (sinTbl[(time * 5 >> 7) % 360] << 2) >> 3;
        cameray = cameray * 7 + (sinTbl[((time + 53 >> 5) + 90) % 360] << 2) >> 3;
        render_oidi(camerax, cameray, depth % 8192 + 16384, 1, seed);
    }

    /**
     * Draws one layer of square blocks in four quadrants outward from the camera centre, then
     * recurses up to pass 3 with depth reduced by 8192. Recursion stops early below depth 4097;
     * for example, depth 20000 draws layers at 20000 and 11808, and the third call returns.
     * Spacing grows as depth falls, and the colour blends toward its second colour as depth rises.
     * colors[1] is never assigned and stays 0. When growth is 512, rows spread out going up and
     * close in going down.
     */
    public static void render_oidi(int camX, int camY, int depth, int pass, int seed)
    {
        if(depth < 4097)
            return;
        int blend = 256 - (24576 - depth >> 4);
        if(blend < 0)
            blend = 0;
        int colors[] = new int[2];
        colors[0] = 8331039;
        p_activeGraphics.setColor(gfx_blendColor(colors[seed % 2], 15720224, blend));
        int spacing = (FOV * 240 / (depth - 4000) + KAMERAPOS) * 7;
        int row = 0;
        int size = spacing * BLOCKSIZE >> 21;
        int half = spacing * BLOCKSIZE >> 22;
        int originX = camX;
        int originY = camY;
        int growth = 0;
        if(seed % 15 > 10)
            growth = 512;
        int gapMask = seed % 11 + 1;
        int gapPhase = seed % 3;
        int baseSpacing = spacing;
        // the grid is drawn outward from the centre in four quadrants
        int posY = originY - spacing;
        while(149 + (posY >> 13) + size > 0)
        {
            spacing += spacing * growth >> 14;
            int col = 0;
            int posX = originX - spacing;
            while(120 + (posX >> 13) + size > 0)
            {
                int sx = 120 + (posX >> 13);
                int sy = 149 + (posY >> 13);
                // With KILLMOD 5 and KILLRES 3, cells whose value leaves remainder 4 are left out.
                // On the noise pass some cells become outlined markers, and the last one's
                // position is kept in lastMarkerX and lastMarkerY.
                if((sx * sy + spacing) % KILLMOD <= KILLRES)
                    if(pass == NOISEPASS && (col + row + pass + camX + camY & depth >> 7) == 0)
                    {
                        p_activeGraphics.drawRect(sx - 2, sy - 2, 4, 4);
                        lastMarkerX = sx;
                        lastMarkerY = sy;
                    } else
                    {
                        p_activeGraphics.fillRect(sx - half, sy - half, size, size);
                    }
                // Where the row or column index masked with gapMask equals gapPhase, the grid
                // skips two extra spacings, which leaves gaps in the pattern.
                if((col & gapMask) == gapPhase)
                    posX -= spacing << 1;
                posX -= spacing;
                col++;
            }
            if((row & gapMask) == gapPhase)
                posY -= spacing << 1;
            posY -= spacing;
            row++;
        }
        row = 0;
        spacing = baseSpacing;
        posY = originY + spacing;
        while(149 + (posY >> 13) < 299)
        {
            spacing -= spacing * growth >> 15;
            int col = 0;
            int posX = originX + spacing;
            while(120 + (posX >> 13) < 240)
            {
                int sx = 120 + (posX >> 13);
                int sy = 149 + (posY >> 13);
                if((sx * sy + spacing) % KILLMOD <= KILLRES)
                    if(pass == NOISEPASS && (col + row + pass + camX + camY & depth >> 8) == 0)
                    {
                        p_activeGraphics.drawRect(sx - 2, sy - 2, 4, 4);
                        lastMarkerX = sx;
                        lastMarkerY = sy;
                    } else
                    {
                        p_activeGraphics.fillRect(sx - half, sy - half, size, size);
                    }
                if((col & gapMask) == gapPhase)
                    posX += spacing << 1;
                posX += spacing;
                col++;
            }
            if((row & gapMask) == gapPhase)
                posY += spacing << 1;
            posY += spacing;
            row++;
        }
        row = 0;
        spacing = baseSpacing;
        posY = originY - spacing;
        while(149 + (posY >> 13) + size > 0)
        {
            spacing += spacing * growth >> 14;
            int col = 0;
            int posX = originX + spacing;
            while(120 + (posX >> 13) < 240)
            {
                int sx = 120 + (posX >> 13);
                int sy = 149 + (posY >> 13);
                if((sx * sy + spacing) % KILLMOD <= KILLRES)
                    if(pass == NOISEPASS && (col + row + pass + camX + camY & depth >> 9) == 0)
                    {
                        p_activeGraphics.drawRect(sx - 2, sy - 2, 4, 4);
                        lastMarkerX = sx;
                        lastMarkerY = sy;
                    } else
                    {
                        p_activeGraphics.fillRect(sx - half, sy - half, size, size);
                    }
                if((col & gapMask) == gapPhase)
                    posX += spacing << 1;
                posX += spacing;
                col++;
            }
            if((row & gapMask) == gapPhase)
                posY -= spacing << 1;
            posY -= spacing;
            row++;
        }
        row = 0;
        spacing = baseSpacing;
        posY = originY + spacing;
        while(149 + (posY >> 13) < 299)
        {
            spacing -= spacing * growth >> 15;
            int col = 0;
            int posX = originX - spacing;
            while(120 + (posX >> 13) + size > 0)
            {
                int sx = 120 + (posX >> 13);
                int sy = 149 + (posY >> 13);
                if((sx * sy + spacing) % KILLMOD <= KILLRES)
                    if(pass == NOISEPASS && (col + row + pass + camX + camY & depth >> 10) == 0)
                    {
                        p_activeGraphics.drawRect(sx - 2, sy - 2, 4, 4);
                        lastMarkerX = sx;
                        lastMarkerY = sy;
                    } else
                    {
                        p_activeGraphics.fillRect(sx - half, sy - half, size, size);
                    }
                if((col & gapMask) == gapPhase)
                    posX -= spacing << 1;
                posX -= spacing;
                col++;
            }
            if((row & gapMask) == gapPhase)
                posY += spacing << 1;
            posY += spacing;
            row++;
        }
        if(pass < 3)
            render_oidi(camX, camY, depth - 8192, pass + 1, seed - 1);
    }

    public static void twister_init()
    {
    }

    /**
     * Draws one horizontal bar that swings 74 rows around row 149. It is 8 rows thick at the
     * centre and thinner toward the ends; at the extremes the height falls to -1, and fillRect
     * then draws nothing.
     */
    public static void copperBar(int time, int color, int phase)
    {
        p_activeGraphics.setColor(color);
        int y = 149 + (sinTbl[(time + phase) % 360] * 74 >> 16);
        int height = 8 - (abs(149 - y) * 40) / 299;
        p_activeGraphics.fillRect(0, y - (height >> 1), 240, height);
    }

    /**
     * Clears the screen and draws ten bars whose phases are 16 degrees apart, then draws one image
     * per screen row. The image is chosen from 90 (48 plus 30 frames × 3 shades) and shifted by
     * sine-based twist terms, so the rows together form a twisting column.
     */
    public static void twister_paint(int time)
    {
        p_activeGraphics.setColor(0);
        p_activeGraphics.fillRect(0, 0, 240, 299);
        for(int n = 0; n < 10; n++)
            copperBar(time >> 4, gfx_blendColor(16748672, 8392592, n * 255 / 10), n * 16);

        for(int y = 0; y < 299; y++)
        {
            int slowTime = time >> 4;
            int twistA = sinTbl[(slowTime * 3 + y * 2) % 360] >> 13;
            int twistB = sinTbl[(slowTime * 4 + y) % 360] >> 13;
            int bend = sinTbl[((time >> 8) + (y >> 3)) % 360] * 40 >> 14;
            int frame = abs((time >> 5) + twistA + (sinTbl[slowTime * 2 % 360] >> 14) - twistB) % 30;
            int shade = abs(y + bend) % 3;
            int shift = 0;
            if(shade % 3 == 2)
                shift = 1;
            gfx_drawImage(48 + frame + shade * 30, 120 + twistA + (1 - shift), y, Graphics.TOP | Graphics.HCENTER, 0);
        }

    }

    /**
     * Computes a Julia set on 120 by 149 samples, drawn as 2 by 2 grey blocks. It uses at most 15
     * iterations and escapes when |z|² reaches 8 in 2^24 fixed point, while c drifts with time.
     * Each fully computed row stores its run boundaries in jdata: the low 16 bits hold the
     * iteration count of the run ending at the boundary, bits 16 to 30 the column where the next
     * run starts, and bit 31 a direction. An entry with column 120 ends the row.
     */
    public static void julia_paint(int time)
    {
        if(jdata == null)
            jdata = new int[17880];
        int cReal = (time << 9) + 2500000;
        int cImag = (time << 5) + 250000;
        int rowImag = -16664578;
        for(int row = 0; row < 149; row++)
        {
            int rowReal = -16777200;
            // full rows are computed every fifth frame; the others only follow the stored colour edges
            if((row + juliaFrame) % 5 == 0 || juliaFrame == 0)
            {
                int lastIter = -1;
                int span = row * 120;
                p_pixelOffs = row * 2 * 240;
                for(int col = 0; col < 120; col++)
                {
                    int zx = rowReal + 279620 * col;
                    int zy = rowImag;
                    int iter;
                    int xx;
                    int yy;
                    for(iter = 0; (xx = (zx >> 12) * (zx >> 12)) + (yy = (zy >> 12) * (zy >> 12)) < 134217728 && iter < 15; iter++)
                    {
                        zy = (zx >> 11) * (zy >> 12) + cImag;
                        zx = xx - yy + cReal;
                    }

                    int color = (iter & 0xf) * 1052688;
                    pixelBuffer[p_pixelOffs] = 0xff000000 | color;
                    pixelBuffer[p_pixelOffs + 1] = 0xff000000 | color;
                    pixelBuffer[p_pixelOffs + 240] = 0xff000000 | color;
                    pixelBuffer[p_pixelOffs + 240 + 1] = 0xff000000 | color;
                    p_pixelOffs += 2;
                    if(iter != lastIter)
                    {
                        jdata[span] = lastIter | col << 16 | jdata[span] >>> 31 << 31;
                        lastIter = iter;
                        span++;
                    }
                }

                jdata[span] = lastIter | 0x780000;
            } else
            {
                // Between full passes, each boundary tests one pixel: the first pixel of the right
                // run when the direction bit is 0, the last pixel of the left run when it is 1. If
                // the pixel now matches the neighbouring run, it is repainted and the boundary
                // moves one column. Otherwise the direction flips for the next frame.
                int span = row * 120 + 1;
                do
                {
                    int entry = jdata[span];
                    int iterValue = entry & 0xffff;
                    int edge = entry >> 16 & 0x7fff;
                    int direction = entry >>> 31;
                    int zx = rowReal + 279620 * (edge - direction);
                    int zy = rowImag;
                    int iter;
                    int xx;
                    int yy;
                    for(iter = 0; (xx = (zx >> 12) * (zx >> 12)) + (yy = (zy >> 12) * (zy >> 12)) < 134217728 && iter < 15; iter++)
                    {
                        zy = (zx >> 11) * (zy >> 12) + cImag;
                        zx = xx - yy + cReal;
                    }

                    if((jdata[span + direction] & 0xffff) == iter)
                    {
                        int color = (iter & 0xf) * 1052688;
                        p_pixelOffs = row * 2 * 240 + (edge - direction) * 2;
                        pixelBuffer[p_pixelOffs] = 0xff000000 | color;
                        pixelBuffer[p_pixelOffs + 1] = 0xff000000 | color;
                        pixelBuffer[p_pixelOffs + 240] = 0xff000000 | color;
                        pixelBuffer[p_pixelOffs + 240 + 1] = 0xff000000 | color;
                        edge += 1 - direction * 2;
                    } else
                    {
                        direction ^= 1;
                    }
                    jdata[span] = iterValue | edge << 16 | direction << 31;
                    span++;
                } while((jdata[span] >> 16 & 0x7fff) < 120);
            }
            rowImag += 225197;
        }

        // On the first frame juliaFrame is 0, so every row is computed in full.
        juliaFrame++;
        pixel_blit();
    }

    public static void boredom_init()
    {
    }

    /**
     * Draws three families of lines every three rows inside rows 14 to 280. The first grows from
     * the left edge up to 128 pixels, the second is centred on x 120 with up to 64 pixels each
     * side, and the third grows from the right edge. Image 5 is drawn last, and the full clip is
     * restored.
     */
    public static void boredom_paint(int time)
    {
        p_activeGraphics.setColor(0);
        p_activeGraphics.fillRect(0, 0, 240, 299);
        gfx_setClip(0, 14, 240, 267);
        for(int y = 14; y < 285;)
        {
            int length1 = abs(cosTbl[((y << 1) + time >> 4) % 360] >> 9);
            p_activeGraphics.setColor(16748672);
            p_activeGraphics.drawLine(0, y, length1, y);
            y++;
            int length2 = abs(sinTbl[((y << 1) + time >> 4) % 360] >> 10);
            p_activeGraphics.setColor(9502592);
            p_activeGraphics.drawLine(120 - length2, 299 - y, 120 + length2, 299 - y);
            y++;
            int length3 = abs(sinTbl[((y << 1) + time >> 4) % 360] >> 9);
            p_activeGraphics.setColor(9470207);
            p_activeGraphics.drawLine(240, 299 - y, 240 - length3, 299 - y);
            y++;
        }

        gfx_drawImage(5, 0, 150, Graphics.TOP | Graphics.LEFT, 0);
        gfx_setClip(0, 0, 240, 299);
    }

    /**
     * startTime of -1 makes the next game_paint restart its clock.
     */
    public static void game_preinit()
    {
        t = -1;
        clearScreen = true;
        startTime = -1;
        once = false;
    }

    public static void game_free()
    {
    }

    /**
     * Loads the sound, text and image groups first, because textures_init reads images 44 and 45
     * and the text box needs text 41. The text box is built with font 1024 and backup set, so run
     * can restore it after the menu. The sine tables, buffers and the tunnel are then set up, and
     * sound 0 plays once.
     */
    public static void game_start()
    {
        sfx_loadGroup(0);
        txt_loadGroup(3);
        gfx_loadGroup(0);
        exitGame = false;
        repaintAll = true;
        p_tb_make(1024, p_allTexts[41], 232, 283, true);
        initSinTables();
        pixel_init();
        textures_init();
        landscape_sky_init();
        tunnel_init(0);
        p3d_init_mask();
        p3d_setTransformedArray(8);
        p_playSound(0, 128, 1);
    }

    /**
     * Releases the pixel buffer, point array, text group 3 and image group 0. The sine tables,
     * textures and tunnel tables stay allocated.
     */
    public static void game_unload()
    {
        pixel_deinit();
        p3d_free();
        txt_unloadGroup(3);
        gfx_unloadGroup(0);
    }

    /**
     * Makes the next game_logic return false, so run goes back to the menu.
     */
    public static void game_exit()
    {
        exitGame = true;
    }

    /**
     * Keys in the list at 0x20007 open the in-game menu.
     */
    public static void game_keyPressed(int key)
    {
        if(mrg_isKey(key, 0x20007))
            mrg_requestIngameMenu();
    }

    public static void game_keyReleased(int key)
    {
    }

    /**
     * Asks for a repaint every frame until game_exit is called.
     */
    public static boolean game_logic()
    {
        if(exitGame)
            return false;
        repaintScreen = true;
        return true;
    }

    /**
     * Draws two bars whose widths grow with time, wrapping at 240, and a centred caption over
     * them.
     */
    public static void demo_effect1(int time)
    {
        p_activeGraphics.setColor(16750865);
        p_activeGraphics.fillRect(0, 0, time / 6 % 240, 299);
        p_activeGraphics.setColor(16755251);
        p_activeGraphics.fillRect(0, 74, time / 4 % 240, 149);
        p_activeGraphics.setColor(11171601);
        gfx_drawString(0, "Sample Studio", 120, 149, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws two bars whose heights grow with time, wrapping at 299, and a centred caption over
     * them.
     */
    public static void demo_effect2(int time)
    {
        p_activeGraphics.setColor(1153535);
        p_activeGraphics.fillRect(0, 0, 240, time / 6 % 299);
        p_activeGraphics.setColor(3386111);
        p_activeGraphics.fillRect(60, 0, 120, time / 4 % 299);
        p_activeGraphics.setColor(1144746);
        gfx_drawString(0, "LOL WTF!", 120, 149, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * For the first 1024 ms, sweeps a gradient in from the right edge until it covers the screen
     * after 512 ms; its dark side starts shading after about 490 ms. After that it fills the
     * screen with one colour.
     */
    public static void design_arrows(int start, int now)
    {
        int elapsed = now - start;
        if(elapsed < 1024)
        {
            int progress = elapsed / 2;
            int darken = progress - 245;
            if(progress > 256)
                progress = 256;
            if(darken < 0)
                darken = 0;
            int lightColor = gfx_blendColor(16777215, 1153535, progress);
            int darkColor = gfx_blendColor(0, 1153535, darken);
            int width = 240 * progress / 256;
            vertGradient(240 - width, 0, width, 299, darkColor, lightColor, 32);
        } else
        {
            p_activeGraphics.setColor(1153535);
            p_activeGraphics.fillRect(0, 0, 240, 299);
        }
    }

    /**
     * Plays a timeline keyed on t. Each test t << 8 < X means t < X / 256 ms, so 3276800 is 12800
     * ms; the shift overflows once t reaches 8388608 ms. The scenes are Julia set with titles to
     * 12800, twister to 19200, grid to 25600, twister to 32000, grid to 38400, landscape to 51200,
     * landscape with tunnel window to 64000, reflected landscape to 118400, and then a closing
     * grid with the last text box. Font 1024 outlines text in p_bgColor, and fade = t % 256 pulses
     * the colours.
     */
    public static void game_paint()
    {
        if(startTime == -1)
        {
            startTime = (int)System.currentTimeMillis();
            gametime = 0;
            smoothtime = 0;
            mrg_resetTime();
        }
        t = (int)(System.currentTimeMillis() - startTime);
        p_activeGraphics.setColor(0);
        if(t << 8 < 3276800)
        {
            julia_paint(t);
            int fade = t % 256;
            p_activeGraphics.setColor(fade / 2 << 16 | fade << 8 | fade);
            int inverse = 256 - fade;
            p_bgColor = inverse << 16 | inverse << 8 | inverse / 2;
            if(t << 8 < 1638400)
            {
                gfx_drawString(1024, p_allTexts[37], 120, 149, Graphics.BOTTOM | Graphics.HCENTER);
            } else
            {
                gfx_drawString(1024, p_allTexts[35], 120, (149 - gfx_getFontHeight(0) / 2) + 3, Graphics.BOTTOM | Graphics.HCENTER);
                p_activeGraphics.setColor(inverse << 16 | inverse << 8 | inverse);
                int back = 256 - inverse;
                p_bgColor = back << 16 | back << 8 | back;
                gfx_drawString(1024, p_allTexts[36], 120, 149 + gfx_getFontHeight(0) + (4 * sinTbl[(t >> 1) % 360] >> 15), Graphics.BOTTOM | Graphics.HCENTER);
            }
            // From 11200 to 12800 ms, a grey fill covers the screen with its level falling from
            // 256 to 56.
            if(t << 8 >= 2867200)
            {
                int level = 256 - (t - 11200) / 8;
                p_activeGraphics.setColor(level | level << 8 | level << 16);
                p_activeGraphics.fillRect(0, 0, 240, 299);
            }
        } else
        if(t << 8 < 4915200)
        {
            int fade = t % 256;
            twister_paint(t);
            p_activeGraphics.setColor(fade << 16);
            int inverse = 256 - fade;
            p_bgColor = inverse << 16 | inverse / 2 << 8;
            tb_draw(1024, 4, 8, 0);
            once = false;
        } else
        if(t << 8 < 6553600)
        {
            int fade = t % 256;
            p_activeGraphics.setColor(fade << 8);
            int inverse = 256 - fade;
            draw_oidi(t - 4000);
            p_bgColor = inverse << 8 | inverse / 2;
            if(t << 8 < 6144000)
            {
                // once makes the text box of text 43 be built a single time per visit; the next
                // scene clears it again.
                if(!once)
                {
                    p_tb_make(1024, p_allTexts[43], 232, 283, true);
                    once = true;
                }
                tb_draw(1024, 4, 8, 0);
            } else
            {
                once = false;
            }
        } else
        if(t << 8 < 8192000)
        {
            int fade = t % 256;
            p_activeGraphics.setColor(fade << 16 | fade << 8 | fade);
            int inverse = 256 - fade;
            p_bgColor = inverse << 16 | inverse << 8 | inverse;
            twister_paint(t);
            if(t << 8 >= 7372800)
            {
                // 102400 / 256 gives 400 ms, so image 3 alternates between its base and its type-4
                // variant every 400 ms.
                if(((t << 8) / 102400 & 1) == 1)
                    gfx_drawImage(3, 120, 149, Graphics.VCENTER | Graphics.HCENTER, 4);
                else
                    gfx_drawImage(3, 120, 149, Graphics.VCENTER | Graphics.HCENTER, 0);
            } else
            if(t << 8 < 6963200)
                gfx_drawString(1024, p_allTexts[44], 120, 149, Graphics.BOTTOM | Graphics.HCENTER);
            else
            if(t << 8 >= 6963200)
                gfx_drawString(1024, p_allTexts[45], 120, 149, Graphics.BOTTOM | Graphics.HCENTER);
            if(t << 8 >= 7782400)
                gfx_drawString(1024, p_allTexts[46], 120, 149, Graphics.BOTTOM | Graphics.HCENTER);
        } else
        if(t << 8 < 9830400)
        {
            int fade = (t - 11200) % 256;
            p_activeGraphics.setColor(fade << 16 | fade << 8 | fade);
            int inverse = 256 - fade;
            p_bgColor = inverse << 16 | inverse << 8 | inverse;
            draw_oidi(t);
            if(((t >> 1 << 8) / 102400 & 1) == 1)
                gfx_drawImage(5, 120, 299, Graphics.BOTTOM | Graphics.HCENTER, 0);
            else
                gfx_drawImage(5, 120, 299, Graphics.BOTTOM | Graphics.HCENTER, 4);
            if(t << 8 >= 8601600)
                gfx_drawString(1024, p_allTexts[36], 120, 149 + (4 * sinTbl[(t >> 1) % 360] >> 15), Graphics.BOTTOM | Graphics.HCENTER);
        } else
        if(t << 8 < 13107200)
        {
            once = false;
            // pulse = 250 - t mod 400, so during the first 250 ms of each 400 ms the height scale
            // rises by up to 1000 above 256.
            int pulse = 250 - ((t << 8) % 102400 >> 8);
            int heightScale = 256;
            if(pulse > 0)
                heightScale += pulse << 2;
            landscape_paint(t, t, false, true, heightScale, 256);
            int sceneStart = 41600;
            // The sprites cross in one direction until 46400 ms, halfway between 41600 and 51200,
            // and then return mirrored using variant type 4.
            int sceneMiddle = sceneStart + (51200 - sceneStart >> 1);
            int elapsed = t - sceneStart;
            int x = elapsed * 540 / (sceneMiddle - sceneStart);
            int sprite = 46;
            if(((t << 8) / 102400 & 1) == 1)
                sprite = 47;
            if(elapsed + sceneStart < sceneMiddle)
            {
                gfx_drawImage(3, x - 100, 149, Graphics.VCENTER | Graphics.LEFT, 4);
                gfx_drawImage(sprite, x, 149, Graphics.VCENTER | Graphics.LEFT, 0);
            } else
            {
                gfx_drawImage(3, 960 - (x * 2 - 240) + 300 - 10, 149, Graphics.VCENTER | Graphics.LEFT, 0);
                gfx_drawImage(sprite, 960 - (x * 2 - 240) + 74 + 300, 149, Graphics.VCENTER | Graphics.LEFT, 4);
            }
        } else
        if(t << 8 < 16384000)
        {
            if(t - 51200 >= 2000 && once)
            {
                if(t - 62000 > 0)
                {
                    int pulse = 250 - ((t << 8) % 102400 >> 8);
                    int heightScale = 256;
                    if(pulse > 0)
                        heightScale += pulse << 2;
                    // After 62000 ms the landscape height fades linearly to zero over 2000 ms.
                    int fadedScale = heightScale * ((2000 - (t - 62000) << 8) / 2000) >> 8;
                    landscape_paint(t - 51200, t - 51200, false, true, fadedScale, 256);
                }
            } else
            {
                if(t - 51200 >= 2000)
                    once = true;
                int pulse = 250 - ((t << 8) % 102400 >> 8);
                int heightScale = 256;
                if(pulse > 0)
                    heightScale += pulse << 2;
                landscape_paint(t, t, false, true, heightScale, 256);
            }
            int distortion = (t - 64000 << 10) / 25600;
            tunnel_paintWindow(t, 0, distortion, 256, texture2, 64, 64, 51200, 64000);
        } else
        if(t << 8 < 30310400)
        {
            landscape_paint(t - 64000, t - 51200, true, false, 0, 256);
            // Once, at 101200 ms, both clocks are pushed forward by 3000 ms; once is cleared again
            // at 116800 ms so the closing scene can build its text box.
            if(t << 8 >= 25907200 && !once)
            {
                once = true;
                gametime += 3000;
                smoothtime += 3000;
            }
            if(t << 8 >= 29900800)
                once = false;
        } else
        {
            int fade = (t - 11200) % 256;
            p_activeGraphics.setColor(fade << 16 | fade << 8 | fade);
            int inverse = 256 - fade;
            p_bgColor = inverse << 16 | inverse << 8 | inverse;
            draw_oidi(t);
            gfx_drawImage(5, 120, 299 + (4 * sinTbl[(t >> 1) % 360] >> 15) + 8, Graphics.BOTTOM | Graphics.HCENTER, 0);
            if(!once)
            {
                p_tb_make(1024, p_allTexts[47], 232, 283, true);
                once = true;
            } else
            {
                tb_draw(1024, 4, 8, 0);
            }
        }
        p_activeGraphics.setColor(0xff0000);
        repaintAll = false;
    }

    /**
     * Passing false to GameCanvas keeps key events delivered to keyPressed and keyReleased.
     */
    public MrGame()
    {
        super(false);
    }

    /**
     * Publishes the midlet and this canvas to the static methods, switches to full screen, and
     * creates the game thread without starting it; run executes once p_thread.start() is called.
     */
    public MrGame(S midlet)
    {
        super(false);
        p_midlet = midlet;
        p_mrgame = this;
        setFullScreenMode(true);
        p_thread = new Thread(this);
    }
}
