/*
 * Runs a 128x128 canvas on its own thread that shows a splash, a table-driven menu system and a
 * timed intro built from software-rendered effects. Graphics come from packed resource frames that
 * encodeFrame turns into uncompressed PNG bytes so the platform can create Images, with mirrored
 * and rotated variants built from a saved copy of each frame. run() drives each frame: it advances
 * a smoothed clock, drains the key queue that keyPressed and keyReleased fill on the event thread,
 * steps either the menu or the intro, and waits for paint(), which only draws after
 * requestRepaint. All fields are static and shared between these stages, and loadIndex must run
 * first because the later loaders take their offsets and counts from resourceTable and
 * resourceSizes.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Extends GameCanvas with key events left on (super(false)) and is its own Runnable, so one
 * instance both receives the key callbacks and runs the game loop on gameThread.
 */
public final class GameView extends GameCanvas implements Runnable
{
    /**
     * Number of player slots: setVolume walks slots 0..PLAYERS-1 and stopAllSounds walks sound
     * groups 0..PLAYERS-1.
     */
    private static final int PLAYERS = 1;
    private static final int MAX_IMAGES = 142;
    /**
     * Capacity of chunkBuffer; encodeFrame caps each stored block (4087 bytes for indexed frames,
     * 1015 units of up to 4 bytes for RGBA) so the 5 block-header bytes plus the payload stay
     * within it.
     */
    private static final int MAX_CHUNKS = 4096;
    /**
     * Size of pixelBuffer and frameBuffer: decodeImage reads a raw frame into the tail of
     * pixelBuffer while encodeFrame writes the PNG from index 0.
     */
    private static final int FRAME_SIZE = 33975;
    
    /**
     * Four-byte PNG chunk type codes passed to writeChunk, which both copies them into the output
     * and folds them into the chunk CRC.
     */
    public static final byte[] chunkIhdr = "IHDR".getBytes();
    public static final byte[] chunkPlte = "PLTE".getBytes();
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] chunkIend = "IEND".getBytes();
    public static final byte[] chunkIdat = "IDAT".getBytes();
    
    /**
     * Lookup table for the reflected CRC-32 that PNG chunks use, built lazily by updateCrc on
     * first use.
     */
    public static int[] crcTable;
    /**
     * Running CRC register shared by updateCrc and writeChunk; writeChunk seeds it with all ones
     * and writes its complement.
     */
    public static int crc;
    /**
     * Next write index in pixelBuffer for the PNG being built; encodeFrame resets it to 0 on each
     * call.
     */
    public static int writePos;
    public static int pngLength;
    /**
     * True when the last frame encoded had type byte 255 (four bytes per pixel); flipFrame and
     * rotateFrame then move four bytes per pixel and scale their steps by 4.
     */
    public static boolean hasAlpha;
    /**
     * RGB565 colour tables indexed by a frame's type byte; loadPalette fills them and encodeFrame
     * expands them into PLTE chunks.
     */
    public static short palette[][];
    
    /**
     * Scratch data for the chunk being written: IHDR fields, palette bytes, or a stored deflate
     * block with its 5-byte header at 0..4 and its payload from index 5.
     */
    public static byte chunkBuffer[] = new byte[MAX_CHUNKS];
    /**
     * Holds the raw frame being decoded (placed near its end by decodeImage) and the PNG output
     * built from index 0; readU16 and the transforms read and write frame data here.
     */
    public static byte pixelBuffer[] = new byte[FRAME_SIZE];
    /**
     * Copy of the raw frame, header included, so the transforms can read the original pixels while
     * rewriting them in pixelBuffer.
     */
    public static byte frameBuffer[] = new byte[FRAME_SIZE];
    
    /**
     * Start of the current raw frame in pixelBuffer and its width and height, set by loadFrame.
     */
    public static int frameOffset, frameWidth, frameHeight;
    /**
     * Image slots: each base image is followed by its transformed variants. imageFlags[slot] holds
     * the transform code of the variant stored at slot+1, and the value 15 ends the list.
     */
    public static Image[] images = new Image[MAX_IMAGES];
    public static int imageFlags[] = new int[MAX_IMAGES];
    
    // length of the frame header that precedes the pixel data
    public static int frameSize;
    
    public static boolean paletteLoaded = false;
    
    public static boolean soundLoaded[];
    /**
     * One Player and ToneControl per slot; loadSound fills the slot named by resourceTable[164+i]
     * for each sound.
     */
    public static Player[] players;
    public static ToneControl[] toneControls;
    public static PlayerListener playerListener;
    /**
     * Set by initSound; until then stopAllSounds does nothing and loadSound calls initSound first.
     */
    public static boolean soundReady = false;
    public static VolumeControl volumeControl;
    
    /**
     * Fonts chosen by the style codes 0, 1, 2 and 16 in fontForStyle and fontHeight.
     */
    public static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font fontDefault = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Colour drawText uses for its shadow and outline copies; the main text is drawn in the
     * Graphics colour.
     */
    public static int textColor;
    /**
     * Cache for applyFont, which skips setFont when the same Graphics, frame number and style come
     * again; paint resets the style to -1.
     */
    public static int cachedFontStyle = -1;
    public static int cachedFrame = -1;
    public static Graphics cachedGraphics = null;
    
    /**
     * Stored clip rectangle; intersectClip narrows the Graphics clip without changing these
     * fields, so applyClip can restore it afterwards.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 128;
    public static int clipHeight = 128;
    
    public static Graphics3D graphics3D;
    
    /**
     * Clock state advanced by updateTimer: nowTime is real milliseconds since startTime, frameTime
     * a smoothed version of it, and frameDelta the smoothed step, never negative.
     */
    public static int frameNumber, frameTime;
    public static int accumulatedTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean timerPaused;
    public static int nowTime, lastFrameTime;
    public static int sampleCount, averageDelta;
    public static int startTime;
    /**
     * The last four nowTime samples, oldest first, used for the average frame step.
     */
    public static int frameTimes[] = new int[4];
    
    /**
     * Five option bytes saved as record "ropt": index 0 gates sound playback, 1 vibration, 2 the
     * backlight and 3 holds the volume 0..64.
     */
    public static byte options[];
    /**
     * Per-sound type codes read from "i"; loadSound builds a MIDI player for type 1 and a
     * tone-sequence player for type 11.
     */
    public static byte soundTypes[];
    
    /**
     * Shorts read from "i" holding counts, first ids and offsets for strings, images, sounds,
     * menus and key lists, each group at its own fixed base position.
     */
    public static short resourceTable[];
    
    /**
     * Ints read from "i": per-group skip offsets into "l", image byte counts from index 4, and
     * sound offsets and sizes from index 142.
     */
    public static int resourceSizes[];
    
    public static boolean gameLoaded;
    
    public static byte defaultVolume;
    
    /**
     * Set by showLoading; renderScreen then draws the loading box once and clears it.
     */
    public static boolean showingMessage;
    public static int dotCount;
    /**
     * The single open resource stream; openResource replaces it and closeResource closes it and
     * sets it to null.
     */
    public static DataInputStream resourceStream;
    
    /**
     * updateLights turns the light on only when both lightsEnabled and options[2] allow it;
     * lastLightsTime is the nowTime of the last call from run().
     */
    public static boolean lightsEnabled = true;
    public static long lastLightsTime = 0L;
    
    /**
     * Localised strings by index, loaded in groups by loadStrings; a group counts as loaded once
     * its first slot is non-null.
     */
    public static String[] strings = new String[50];
    
    /**
     * Key events queued by keyPressed and keyReleased and drained by processKeys; the stored codes
     * are shifted into 0..109 so they can index keyDown.
     */
    public static int[] keyQueue = new int[20];
    public static boolean[] keyDown = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueSize = 0;
    /**
     * Set by each queued key event; run() keeps yielding after a repaint while this keeps being
     * set.
     */
    public static boolean keysChanged;
    
    /**
     * Graphics of the paint in progress, set by paint; all drawing helpers write through it, and
     * loadFrameRgb swaps it for an off-screen Graphics for a moment.
     */
    public static Graphics graphics;
    /**
     * Handshake with paint: requestRepaint sets repaintRequested and clears paintFinished, and
     * paint sets paintFinished once it has drawn.
     */
    public static boolean repaintRequested = false;
    public static boolean paintFinished;
    
    /**
     * inGameplay stays set while a started intro is paused in the menu; gameActive is true while
     * the intro runs instead of the menu; loadingScreenActive makes renderScreen draw the loading
     * screen; hidden makes run() sleep.
     */
    public static boolean inGameplay;
    public static boolean gameActive;
    public static boolean loadingScreenActive;
    public static boolean hidden;
    public static boolean needsRepaint;
    
    public static MainMidlet midlet;
    
    public static Thread gameThread;
    
    public static GameView instance;
    
    public static int lastKeyTime;
    
    /**
     * Monitor for run()'s idle wait on the menu; keyPressed notifies it.
     */
    public static Object lock = new Object();
    
    /**
     * frozen makes tickMenu return false, which run() takes as the signal to start or resume
     * gameplay; splashMode routes keys and drawing to the splash; dialogOpen shows a confirmation
     * page for menu entry dialogIndex.
     */
    public static boolean menuVisible;
    public static boolean frozen;
    public static boolean splashMode;
    public static boolean dialogOpen;
    public static boolean dialogShown;
    public static boolean menuLoaded;
    public static int dialogIndex;
    public static String dialogText;
    
    private static final int MENU_LEVELS = 5;
    
    /**
     * menuStack holds the menu id at each depth and menuSelectionStack the cursor to restore when
     * popping back to that depth.
     */
    public static int[] menuStack = new int[MENU_LEVELS];
    public static int[] menuSelectionStack = new int[MENU_LEVELS];
    
    private static final int MAX_MENU_ITEMS = 8;
    /**
     * Entry indices of the current list menu, after loadMenuItems has left out hidden entries.
     */
    public static int[] menuItems = new int[MAX_MENU_ITEMS];
    public static int menuDepth;
    public static int menuCursor;
    public static int itemCount;
    
    /**
     * 0 for a list menu, 1 for a scrolling text page.
     */
    public static int menuType;
    
    public static int menuTitleIndex;
    public static int scrollOffset;
    public static String menuText;
    public static int pendingMenu;
    public static int pendingSelection;
    
    /**
     * textScroll is the first line shown on a text page; visibleItems is how many list rows fit
     * between the title and the soft keys.
     */
    public static int textScroll;
    public static int visibleItems;
    
    /**
     * Dialog scrolling is counted in pages; drawMenu multiplies it by linesPerPage to get the
     * first line.
     */
    public static int dialogScroll;
    public static int linesPerPage;
    
    private static final int MAX_TEXT_LINES = 100;
    
    /**
     * Results of layoutText: lineCount lines, pageCount = lineCount / linesPerPage rounded up, and
     * maxScroll = lineCount - linesPerPage, which is negative when every line fits on one page.
     */
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    
    /**
     * Per line: a Graphics anchor, or -65535 for a two-part line whose right part is in
     * lineSecondText.
     */
    public static int lineFlags[] = new int[MAX_TEXT_LINES];
    public static String lineText[] = new String[MAX_TEXT_LINES];
    public static String lineSecondText[] = new String[MAX_TEXT_LINES];
    
    /**
     * False while layoutText rebuilds the lines, so drawTextPage draws nothing from half-built
     * arrays.
     */
    public static boolean textReady;
    
    /**
     * Arguments of the last layoutText call made with applyValues; run() replays them when
     * gameplay resumes, because menus reuse the same line arrays.
     */
    public static int lineWidth;
    public static int textFont, textX, textY;
    public static String textValue;
    
    /**
     * Sine and cosine for whole degrees 0..359 in 16.16 fixed point, built by initTables.
     */
    public static int[] sinTable;
    public static int[] cosTable;
    
    /**
     * frameTime of the last throttled loading-screen repaint.
     */
    public static int lastRepaintTime;
    
    public static Random random;
    /**
     * 128x128 ARGB software frame filled by the effects and drawn by flushFrame; pixelIndex is the
     * effects' write cursor into it.
     */
    public static int frameRgb[];
    public static int pixelIndex;
    /**
     * 64x64 RGB textures copied from sprites 44 and 45 by loadTextures.
     */
    public static int noiseA[], noiseB[];
    /**
     * Per-pixel tunnel tables from initPlasma: depth, angle and darkening.
     */
    public static int plasmaA[], plasmaB[];
    public static short plasmaShade[];
    /**
     * Grid parameters drawWarp sets before calling drawTunnel.
     */
    public static int outlinePass;
    public static int dotStep;
    public static int dotThreshold;
    public static int dotScale;
    public static int tunnelDepth;
    public static int tunnelOffset;
    public static int scrollX;
    public static int scrollY;
    
    /**
     * Run boundaries for each row of the 64x64 Mandelbrot grid; fractalFrame counts frames to pick
     * which rows are recomputed in full.
     */
    public static int[] fractalCache;
    public static int fractalFrame;
    /**
     * introDone ends gameplay through canProceed; animFlag guards one-off steps inside a
     * renderIntro section; animStart is the wall-clock start of the intro and animTime the
     * milliseconds since then.
     */
    public static boolean introDone;
    public static boolean animFlag;
    public static int animTime;
    public static int animStart;
    
    /**
     * Creates an instance without touching the static fields; only the other constructor sets
     * instance, midlet and gameThread.
     */
    public GameView()
    {
        super(false);
    }
    
    /**
     * Publishes this object as the static instance that the static helpers use, switches to full
     * screen and creates gameThread around run(); the thread is not started here.
     */
    public GameView(MainMidlet midletRef)
    {
        super(false);
        midlet = midletRef;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
    
    /**
     * Builds the 256-entry table for the reflected CRC-32 polynomial 0xEDB88320 that PNG uses:
     * entry n is n shifted right eight times, xoring in the polynomial whenever the bit shifted
     * out is 1.
     */
    public static final void buildCrcTable()
    {
        crcTable = new int[256];
        
        for(int n = 0; n < 256; ++n)
        {
            int c = n;
            
            for(int k = 0; k < 8; ++k)
                c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
            
            crcTable[n] = c;
        }
    }
    
    /**
     * Folds the first len bytes into crc one byte at a time through the table. The caller seeds
     * crc with 0xffffffff and complements the result, as writeChunk does.
     */
    public static final void updateCrc(byte[] buffer, int len)
    {
        if(crcTable == null)
            buildCrcTable();
        
        for(int i = 0; i < len; i++)
            crc = crcTable[(crc ^ buffer[i]) & 0xff] ^ (crc >>> 8);
    }
    
    /**
     * Writes value big-endian into chunkBuffer[offset..offset+3]; for example 300 gives the bytes
     * 0, 0, 1, 44.
     */
    public static final void writeInt(int offset, int value)
    {
        chunkBuffer[offset] = (byte)(value >>> 24);
        chunkBuffer[offset + 1] = (byte)((value >>> 16) & 0xff);
        chunkBuffer[offset + 2] = (byte)((value >>> 8) & 0xff);
        chunkBuffer[offset + 3] = (byte)(value & 0xff);
    }
    
    /**
     * Appends len bytes to the PNG output at writePos.
     */
    public static final void copyToFrame(byte[] buffer, int len)
    {
        for(int i = 0; i < len; i++)
            pixelBuffer[writePos++] = buffer[i];
    }
    
    /**
     * Appends value big-endian at writePos, the byte order PNG lengths and CRCs need.
     */
    public static final void writeInt32(int value)
    {
        pixelBuffer[writePos++] = (byte)(value >>> 24);
        pixelBuffer[writePos++] = (byte)(value >>> 16);
        pixelBuffer[writePos++] = (byte)(value >>> 8);
        pixelBuffer[writePos++] = (byte)value;
    }
    
    /**
     * Emits one PNG chunk: the 4-byte length, the type, size bytes from chunkBuffer, then the CRC
     * over type and data. A chunk takes size + 12 bytes of output, so IEND with size 0 takes 12.
     */
    public static final void writeChunk(byte[] code, int size)
    {
        crc = 0xffffffff;
        writeInt32(size);
        copyToFrame(code, 4);
        copyToFrame(chunkBuffer, size);
        updateCrc(code, 4);
        updateCrc(chunkBuffer, size);
        writeInt32(~crc);
    }
    
    // builds an uncompressed PNG at the start of pixelBuffer from the frame at pos
    public static final int encodeFrame(int pos) throws Exception
    {
        // The raw frame is a big-endian width and height, a type byte, then the pixels: 4 bytes
        // per pixel in b, g, r, a order when the type is 255, otherwise one palette index per
        // pixel looked up in palette[type]. Returns the position just past the pixels, where
        // decodeImage reads the variant list. The zlib stream uses stored (uncompressed) deflate
        // blocks only, each sent in its own IDAT chunk.
        writePos = 0;
        
        // The fixed 8-byte PNG signature.
        final byte[] magic = { -119, 'P', 'N', 'G', '\r', '\n', 26, '\n' };
        
        copyToFrame(magic, 8);
        
        int width = readU16(pos);
        pos += 2;
        int height = readU16(pos);
        pos += 2;
        // Java bytes are signed; adding 256 turns the type into 0..255, so 255 first appears as
        // -1.
        int type = pixelBuffer[pos];
        pos++;
        if(type < 0)
            type += 256;
        
        // IHDR: width, height, bit depth 8, colour type 6 (RGBA) or 3 (palette), then compression,
        // filter and interlace method all 0.
        writeInt(0, width);
        writeInt(4, height);
        
        chunkBuffer[8] = 8;
        
        hasAlpha = type == 0xff;
        
        if(hasAlpha)
            chunkBuffer[9] = 6;
        else
            chunkBuffer[9] = 3;
        
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        
        writeChunk(chunkIhdr, 13);
        
        if(type != 0xff)
        {
            // Index 0 is skipped; the one-byte tRNS chunk below gives it the byte in
            // chunkBuffer[0], the top byte of the width written for IHDR, which is 0 for any width
            // under 2^24, so index 0 is fully transparent.
            for(int i = 1; i < palette[type].length; i++)
            {
                short rgb = palette[type][i];
                // RGB565 to 8 bits per channel by copying the top bits into the low bits: red 31
                // becomes (31<<3)+(31>>2) = 255 and green 63 becomes 252+3 = 255.
                int red = (rgb >> 11) & 0x1f;
                chunkBuffer[i * 3] = (byte)((red << 3) + (red >> 2));
                int green = (rgb >> 5) & 0x3f;
                chunkBuffer[i * 3 + 1] = (byte)((green << 2) + (green >> 4));
                int blue = rgb & 0x1f;
                chunkBuffer[i * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
            }
            
            writeChunk(chunkPlte, palette[type].length * 3 + 3);
            writeChunk(chunkTrns, 1);
        }
        
        // Bytes consumed before the pixels, counted from frameOffset; transformFrame copies that
        // many header bytes back, and the flips and rotation start writing pixels after them.
        frameSize = pos - frameOffset;
        
        // begin zlib data
        
        chunkBuffer[0] = 0x78;
        chunkBuffer[1] = -38;
        
        // The two bytes are the zlib header 0x78 0xDA (-38 as a signed byte), sent as a 2-byte
        // IDAT chunk; PNG decoders join all IDAT data into one stream.
        writeChunk(chunkIdat, 2);
        
        // adler32 sums
        int lo = 1;
        // lo starts at 1 and hi at 0 as Adler-32 requires; both are reduced modulo 65521 after
        // every uncompressed byte.
        int hi = 0;
        // Units to emit: one filter byte plus width pixels per row. A 10x2 frame gives 22 units,
        // which fit in a single block.
        int remaining = (width + 1) * height;
        int column = 0;
        
        do
        {
            // Caps each stored block so its payload plus the 5-byte block header fits in
            // chunkBuffer; an RGBA unit can take 4 bytes, hence the smaller cap.
            int n = remaining;
            if(type == 0xff && n > 1015)
                n = 1015;
            else if(n > 4087)
                n = 4087;
            
            remaining -= n;
            
            if(type == 0xff)
            {
                // Turns units into bytes: a filter-byte unit adds one 0 byte, a pixel adds r, g
                // and b, reordered from the stored b, g, r, a, and then its alpha.
                int blockSize = 0;
                for(int p = 0; p < n; p++)
                {
                    int a = 0;
                    // the first byte of each row is the filter byte
                    if(column % (width + 1) != 0)
                    {
                        int b = pixelBuffer[pos];
                        pos++;
                        int g = pixelBuffer[pos];
                        pos++;
                        int r = pixelBuffer[pos];
                        pos++;
                        a = pixelBuffer[pos];
                        pos++;
                        if(a < 0)
                            a += 256;
                        if(r < 0)
                            r += 256;
                        if(g < 0)
                            g += 256;
                        if(b < 0)
                            b += 256;
                        
                        chunkBuffer[5 + blockSize] = (byte)r;
                        lo += r;
                        hi += lo;
                        lo %= 65521;
                        hi %= 65521;
                        blockSize++;
                        
                        chunkBuffer[5 + blockSize] = (byte)g;
                        lo += g;
                        hi += lo;
                        lo %= 65521;
                        hi %= 65521;
                        blockSize++;
                        
                        chunkBuffer[5 + blockSize] = (byte)b;
                        lo += b;
                        hi += lo;
                        lo %= 65521;
                        hi %= 65521;
                        blockSize++;
                    }
                    // column counts units across blocks, so a row split between two blocks still
                    // gets its filter byte in the right place.
                    column++;
                    
                    // For a filter-byte unit a is still 0, which is filter type None; for a pixel
                    // it is the alpha.
                    chunkBuffer[5 + blockSize] = (byte)a;
                    if(a < 0)
                        a += 256;
                    lo += a;
                    hi += lo;
                    lo %= 65521;
                    hi %= 65521;
                    blockSize++;
                }
                // n becomes the block's length in bytes, which the LEN field below needs.
                n = blockSize;
            }
            else
            {
                // Indexed rows: a 0 filter byte, then one palette index per pixel, one byte each.
                for(int blockSize = 0; blockSize < n; blockSize++)
                {
                    int b = 0;
                    if(column % (width + 1) != 0)
                    {
                        b = pixelBuffer[pos];
                        pos++;
                    }
                    column++;
                    chunkBuffer[5 + blockSize] = (byte)b;
                    if(b < 0)
                        b += 256;
                    lo += b;
                    hi += lo;
                    lo %= 65521;
                    hi %= 65521;
                }
            }
            
            // Stored block header: BFINAL set only on the last block with BTYPE 00, then LEN and
            // its one's complement NLEN, both little-endian. For n = 22 the bytes are 22, 0, 233,
            // 255.
            if(remaining == 0)
                chunkBuffer[0] = 1;
            else
                chunkBuffer[0] = 0;
            
            chunkBuffer[1] = (byte)(n & 0xff);
            chunkBuffer[2] = (byte)((n >>> 8) & 0xff);
            chunkBuffer[3] = (byte)(0xffff - n & 0xff);
            chunkBuffer[4] = (byte)(0xffff - n >>> 8 & 0xff);
            
            writeChunk(chunkIdat, n + 5);
        }
        while(remaining > 0);
        
        // Adler-32 trailer with hi in the upper 16 bits, written big-endian, then IEND; pngLength
        // records the total PNG size for createImageFromBytes.
        writeInt(0, (hi << 16) + lo);
        writeChunk(chunkIdat, 4);
        writeChunk(chunkIend, 0);
        pngLength = writePos;
        
        return pos;
    }
    
    /**
     * Reads an unsigned big-endian 16-bit value from pixelBuffer; bytes 1 and 44 give 300.
     */
    public static final int readU16(int offset)
    {
        int b1 = pixelBuffer[offset];
        int b2 = pixelBuffer[offset + 1];
        if(b1 < 0)
            b1 += 256;
        if(b2 < 0)
            b2 += 256;
        return (b1 << 8) + b2;
    }
    
    /**
     * Reads palettes once. Each palette starts with a count byte (0..255) followed by count-1
     * RGB565 shorts; slot 0 keeps its default of 0. If reading fails, paletteLoaded stays false
     * and the next call tries again.
     */
    public static final void loadPalette()
    {
        if(paletteLoaded)
            return;
            
        try
        {
            // Reads "p" from its start; the stream stays open until the next openResource or
            // closeResource closes it.
            openResource("p", 0L);
            
            int paletteCount = resourceStream.readByte();
            if(paletteCount < 0)
                paletteCount += 256;
            palette = new short[paletteCount][];
            for(int i = 0; i < paletteCount; i++)
            {
                int colorCount = resourceStream.readByte();
                if(colorCount < 0)
                    colorCount += 256;
                palette[i] = new short[colorCount];
                for(int j = 1; j < colorCount; j++)
                    palette[i][j] = resourceStream.readShort();
            }
            
            paletteLoaded = true;
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Decodes the PNG bytes into an immutable Image; a malformed PNG makes createImage throw,
     * which decodeImage catches.
     */
    public static final Image createImageFromBytes(byte[] data, int offset, int len)
    {
        return Image.createImage(data, offset, len);
    }
    
    /**
     * Records where the raw frame starts and its dimensions, then copies length bytes into
     * frameBuffer so that frameBuffer[0] is the frame's first header byte.
     */
    public static final void loadFrame(int offset, int length)
    {
        frameOffset = offset;
        frameWidth = readU16(offset);
        frameHeight = readU16(offset + 2);
        
        for(int k = 0; k < length; k++)
            frameBuffer[k] = pixelBuffer[k + offset];
    }
    
    /**
     * Writes the frame's pixels mirrored back into pixelBuffer after the header, reading the
     * untouched copy in frameBuffer. The source is read in row order; dstPos starts at the
     * destination of the first pixel and moves by srcStep per pixel, and dstStep is added after
     * each row.
     */
    public static final void flipFrame(boolean flipHorizontal, boolean flipVertical)
    {
        int srcStep = 1;
        int dstStep = 0;
        int dstPos = frameOffset + frameSize;
        int srcPos = frameSize;
        
        // Horizontal: start at the end of row 0 and walk left. After a row dstPos is one before
        // that row's start, so adding 2*width reaches the end of the next row; with a vertical
        // flip as well, the walk just continues backwards and needs no row jump.
        if(flipHorizontal)
        {
            srcStep = -1;
            dstPos += hasAlpha ? (frameWidth - 1) * 4 : frameWidth - 1;
            if(!flipVertical)
                dstStep = frameWidth * 2;
        }
        // Vertical: start at the last row and walk right; after each row, -2*width moves from the
        // end of that row to the start of the row above.
        if(flipVertical)
        {
            dstPos += hasAlpha ? frameWidth * (frameHeight - 1) * 4 : frameWidth * (frameHeight - 1);
            if(!flipHorizontal)
                dstStep = -frameWidth * 2;
        }
        
        int x = frameWidth;
        int y = frameHeight;
        
        while(y-- > 0)
        {
            while(x-- > 0)
            {
                pixelBuffer[dstPos] = frameBuffer[srcPos];
                if(hasAlpha)
                {
                    pixelBuffer[dstPos + 1] = frameBuffer[srcPos + 1];
                    pixelBuffer[dstPos + 2] = frameBuffer[srcPos + 2];
                    pixelBuffer[dstPos + 3] = frameBuffer[srcPos + 3];
                    dstPos += srcStep * 4;
                    srcPos += 4;
                }
                else
                {
                    dstPos += srcStep;
                    srcPos++;
                }
            }
            
            // The row jump and per-pixel step are counted in pixels, so they are scaled by 4 for
            // RGBA frames.
            dstPos += hasAlpha ? dstStep * 4 : dstStep;
            
            x = frameWidth;
        }
    }
    
    /**
     * Writes the frame transposed and optionally mirrored into a destination whose width is the
     * old height H. Source pixel at row r, column c goes to index c*H + r with no flags; flipX
     * gives c*H + (H-1-r), a clockwise quarter turn; flipY gives (W-1-c)*H + r; both give
     * (W-1-c)*H + (H-1-r).
     */
    public static final void rotateFrame(boolean flipX, boolean flipY)
    {
        // width and height swap places in the header
        pixelBuffer[frameOffset] = frameBuffer[2];
        pixelBuffer[frameOffset + 1] = frameBuffer[3];
        pixelBuffer[frameOffset + 2] = frameBuffer[0];
        pixelBuffer[frameOffset + 3] = frameBuffer[1];
        
        int x = frameWidth;
        int y = frameHeight;
        // srcStep moves one destination row (H pixels) per source pixel, and dstStep undoes a
        // finished row's W*H advance and shifts one column. Example with W=3, H=2: row 0 fills
        // indices 0, 2 and 4, then -6+1 brings dstPos to 1 for row 1.
        int srcStep = frameHeight;
        int dstStep = -frameWidth * frameHeight + 1;
        int dstPos = frameOffset + frameSize;
        int srcPos = frameSize;
        
        if(flipX && flipY)
        {
            srcStep = -frameHeight;
            dstStep = frameHeight * frameWidth - 1;
            dstPos += hasAlpha ? (frameWidth * frameHeight - 1) * 4 : frameWidth * frameHeight - 1;
        }
        else if(flipX)
        {
            dstStep = -frameHeight * frameWidth - 1;
            dstPos += hasAlpha ? (frameHeight - 1) * 4 : frameHeight - 1;
        }
        else if(flipY)
        {
            dstStep = frameHeight * frameWidth + 1;
            srcStep = -frameHeight;
            dstPos += hasAlpha ? frameHeight * (frameWidth - 1) * 4 : frameHeight * (frameWidth - 1);
        }
        
        while(y-- > 0)
        {
            while(x-- > 0)
            {
                pixelBuffer[dstPos] = frameBuffer[srcPos];
                if(hasAlpha)
                {
                    pixelBuffer[dstPos + 1] = frameBuffer[srcPos + 1];
                    pixelBuffer[dstPos + 2] = frameBuffer[srcPos + 2];
                    pixelBuffer[dstPos + 3] = frameBuffer[srcPos + 3];
                    dstPos += srcStep * 4;
                    srcPos += 4;
                }
                else
                {
                    dstPos += srcStep;
                    srcPos++;
                }
            }
            dstPos += hasAlpha ? dstStep * 4 : dstStep;
            x = frameWidth;
        }
    }
    
    /**
     * Rebuilds the frame in pixelBuffer from frameBuffer with transform type 1..7 applied, then
     * re-encodes it as PNG; any other type leaves the pixels unchanged. Types 4 and 5 are
     * horizontal and vertical mirrors, 2 is a half turn, and 1, 3, 6 and 7 go through rotateFrame.
     */
    public static final void transformFrame(int type) throws Exception
    {
        // restore the header, then rearrange the pixels
        for(int i = 0; i < frameSize; i++)
            pixelBuffer[i + frameOffset] = frameBuffer[i];
        
        // Restoring the header matters after a rotateFrame, which swapped the width and height
        // bytes; flips leave the header as it is. Every variant is built from the same original in
        // frameBuffer.
        switch(type)
        {
            case 1:
                rotateFrame(true, false);
                break;
            case 2:
                flipFrame(true, true);
                break;
            case 3:
                rotateFrame(false, true);
                break;
            case 4:
                flipFrame(true, false);
                break;
            case 5:
                flipFrame(false, true);
                break;
            case 6:
                rotateFrame(false, false);
                break;
            case 7:
                rotateFrame(true, true);
                break;
            default:
                break;
        }
        
        encodeFrame(frameOffset);
    }
    
    /**
     * Returns the image slot for an image. With a nonzero variant, it scans imageFlags from the
     * image's base until it finds that variant code, or stops at the 15 terminator and returns
     * that slot. A variant that is not present therefore yields the terminator position.
     */
    public static final int findImageIndex(int image, int variant)
    {
        // resourceTable from index 24 maps an image id to its first slot in images.
        int base = resourceTable[24 + image];
        int flag;
        
        if(variant != 0)
        {
            do
            {
                flag = imageFlags[base];
                if(flag == 15)
                    return base;
                base++;
            }
            while(flag != variant);
        }
        
        return base;
    }
    
    /**
     * Height of the base image; a rotated variant can have its width and height swapped relative
     * to it.
     */
    public static final int imageHeight(int index)
    {
        int base = findImageIndex(index, 0);
        return images[base].getHeight();
    }
    
    public static final int imageWidth(int index)
    {
        int base = findImageIndex(index, 0);
        return images[base].getWidth();
    }
    
    public static final void loadImageGroup(int group)
    {
        // Both resourceTable reads use group as an offset, so the count and the first id come from
        // neighbouring entries. The group counts as loaded once the first image slot is filled.
        int count = resourceTable[22 + group];
        int first = resourceTable[23 + group];
        // The palette must be loaded before any frame is encoded, since indexed frames look up
        // palette[type].
        loadPalette();
        // If the group's first image slot is already filled, the group was decoded before and
        // nothing is read.
        int base = findImageIndex(first, 0);
        if(images[base] != null)
            return;
        try
        {
            openResource("g" + group, 0L);
            for(int i = 0; i < count; i++)
            {
                // Keeps the clock running and may repaint the loading screen between images.
                tickFrame(2, first);
                decodeImage(first);
                first++;
            }
            closeResource();
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Reads image n's raw bytes (resourceSizes[4+n] of them) from the open stream into the tail of
     * pixelBuffer, encodes the base PNG at the front and then builds each listed variant. The byte
     * after the pixels holds a count in its low four bits, followed by that many transform codes.
     * Errors are swallowed, leaving the remaining slots empty.
     */
    public static final void decodeImage(int n)
    {
        try
        {
            int count = resourceSizes[4 + n];
            // Places the data so it ends one byte before the end of the buffer; the PNG is then
            // written from index 0 of the same buffer.
            int dstOffset = FRAME_SIZE - count - 1;
            
            readFully(dstOffset, count, pixelBuffer);
            
            loadFrame(dstOffset, count);
            dstOffset = encodeFrame(dstOffset);
            
            // createImage takes the pngLength bytes at index 0 before the next encode overwrites
            // them.
            images[resourceTable[24 + n]] = createImageFromBytes(pixelBuffer, 0, pngLength);
            
            int variantCount = pixelBuffer[dstOffset++];
            
            if((variantCount & 0xf) > 0)
            {
                int[] variants = new int[variantCount & 0xf];
                for(int i = 0; i < variants.length; i++)
                    variants[i] = pixelBuffer[dstOffset++];
                for(int i = 0; i < variants.length; i++)
                {
                    transformFrame(variants[i]);
                    
                    images[resourceTable[24 + n] + i + 1] = createImageFromBytes(pixelBuffer, 0, pngLength);
                    // imageFlags[slot] records which transform the next slot holds, and 15 after
                    // the last one stops findImageIndex. Example: codes 4 and 2 at base B fill
                    // images B+1 and B+2 and set flags 4, 2, 15 at B..B+2.
                    imageFlags[resourceTable[24 + n] + i] = variants[i];
                }
                
                imageFlags[resourceTable[24 + n] + variants.length] = 15;
            }
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Draws a clipW x clipH window of sprite n, whose top-left is at (sourceX, sourceY) inside the
     * sprite, at the anchored (x, y). It narrows the clip to the window, draws the whole sprite
     * shifted so the window lines up, then restores the stored clip; windows wholly outside the
     * 128x128 screen are skipped.
     */
    public static final void drawOffsetSprite(int n, int x, int y, int anchor,
        int clipW, int clipH, int sourceX, int sourceY)
    {
        x -= alignX(anchor, clipW);
        y -= alignY(anchor, clipH);
        
        if(x < 128 && y < 128 && x + clipW >= 0 && y + clipH >= 0)
        {
            intersectClip(x, y, clipW, clipH);
            drawSprite(n, x - sourceX, y - sourceY, 0, 0);
            applyClip();
        }
    }
    
    /**
     * Anchoring uses the base image's size, then the variant's slot is looked up and drawn with
     * anchor 0, top-left.
     */
    public static final void drawSprite(int n, int x, int y, int anchor, int variant)
    {
        int width = imageWidth(n);
        int height = imageHeight(n);
        
        x -= alignX(anchor, width);
        y -= alignY(anchor, height);
        
        int index = findImageIndex(n, variant);
        
        graphics.drawImage(images[index], x, y, 0);
    }
    
    /**
     * Maps volume 0..64 onto the player scale: level*100>>6 gives 50 for 32 and 100 for 64, which
     * is clamped to 99. The *256>>8 step leaves the value as it is.
     */
    public static final void setVolume(int level)
    {
        if(players != null)
        {
            int lev = (level * 100 >> 6) * 256 >> 8;
            if(lev > 99)
                lev = 99;
            else if(lev < 0)
                lev = 0;
            for(int i = 0; i < PLAYERS; i++)
                if(players[i] != null)
                {
                    volumeControl = (VolumeControl)players[i].getControl("VolumeControl");
                    volumeControl.setLevel(lev);
                }
        }
    }
    
    /**
     * Creates the player arrays and an empty listener; soundReady then lets stopAllSounds and
     * loadSound use them.
     */
    public static final void initSound()
    {
        soundLoaded = new boolean[PLAYERS];
        
        playerListener = new PlayerListener()
        {
            public final void playerUpdate(Player p,
                String event, Object eventData)
            {
            }
        };
        
        players = new Player[PLAYERS];
        toneControls = new ToneControl[PLAYERS];
        
        for(int i = 0; i < PLAYERS; i++)
            soundLoaded[i] = false;
        
        soundReady = true;
    }
    
    public static final void loadSound(int group)
    {
        // A group is loaded once; soundLoaded is set only after every sound was read, so a failure
        // leaves the group to be tried again.
        if(!soundReady)
            initSound();
        
        if(soundLoaded[group])
            return;
            
        // resourceTable[162+group] is the number of sounds and [163+group] the first one.
        // resourceSizes[142+first] is how many bytes to skip into "s" before that first sound.
        int first = resourceTable[163 + group];
        int count = resourceTable[162 + group];
        
        int offset = resourceSizes[142 + first];
        
        try
        {
            openResource("s", offset);
            
            // Sounds are read in file order; types other than 1 and 11 are skipped by their size
            // so the next sound's bytes stay aligned.
            for(int i = first; i < first + count; i++)
            {
                final int soundType = soundTypes[i];
                int size = resourceSizes[143 + i];
                if(soundType == 1)
                {
                    int playerIndex = resourceTable[164 + i];
                    byte[] buf = new byte[size];
                    readFully(0, size, buf);
                    // The MIDI player is prefetched here, before playSound calls start().
                    players[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(buf, 0, size), "audio/midi");
                    players[playerIndex].prefetch();
                    players[playerIndex].addPlayerListener(playerListener);
                }
                else if(soundType == 11)
                {
                    int playerIndex = resourceTable[164 + i];
                    byte[] buf = new byte[size];
                    readFully(0, size, buf);
                    // Tone sequences go to a realized tone-device player, and setSequence takes
                    // the raw bytes read from the resource.
                    players[playerIndex] = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
                    players[playerIndex].realize();
                    toneControls[playerIndex] = (ToneControl)players[playerIndex]
                                                .getControl("ToneControl");
                    toneControls[playerIndex].setSequence(buf);
                }
                else
                    skipBytes(size);
            }
            
            soundLoaded[group] = true;
            
            // Applies the saved volume to the newly created players.
            setVolume(options[3]);
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Starts the player in slot. loopCount 1 keeps the player's current count, 0 becomes -1 (loop
     * until stopped), and other values go to setLoopCount as they are.
     */
    public static final void playSound(int slot, int loopCount)
    {
        try
        {
            if(loopCount != 1)
            {
                if(loopCount == 0)
                    loopCount = -1;
                players[slot].setLoopCount(loopCount);
            }
            
            players[slot].start();
        }
        catch(Exception e)
        {
        }
    }
    
    public static final void startPlayer(int slot, int loopCount)
    {
        try
        {
            players[slot].start();
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Stops everything first, so one sound plays at a time, and plays nothing while options[0] is
     * 0. The player slot comes from resourceTable[164+index]; MIDI sounds use times, tone sounds
     * are simply started.
     */
    public static final void playSoundEffect(int index, int internal, int times)
    {
        stopAllSounds();
        
        if(options[0] == 0)
            return;
            
        final int soundType = soundTypes[index];
        
        if(soundType == 1)
            playSound(resourceTable[164 + index], times);
        if(soundType == 11)
            startPlayer(resourceTable[164 + index], times);
    }
    
    /**
     * Stops the player of sound index when it is a MIDI or tone sound; errors are ignored.
     */
    public static final void stopSound(int index)
    {
        final int slot = resourceTable[164 + index];
        final int soundType = soundTypes[index];
        
        if(soundType == 1)
        {
            try
            {
                players[slot].stop();
            }
            catch(Exception e)
            {
            }
        }
        if(soundType == 11)
        {
            try
            {
                players[slot].stop();
            }
            catch(Exception e)
            {
            }
        }
    }
    
    /**
     * Stops each sound of a loaded group; resourceTable[162+group] and [163+group] give its count
     * and first index, as in loadSound.
     */
    public static final void stopSoundGroup(int group)
    {
        if(soundLoaded[group])
        {
            int first = resourceTable[163 + group];
            int count = resourceTable[162 + group];
            for(int i = first; i < first + count; i++)
                stopSound(i);
        }
    }
    
    /**
     * Guarded by soundReady because soundLoaded does not exist before initSound.
     */
    public static final void stopAllSounds()
    {
        if(soundReady)
            for(int i = 0; i < PLAYERS; i++)
                stopSoundGroup(i);
    }
    
    /**
     * Offset to subtract from x for an anchor: half the width for HCENTER, all of it for RIGHT,
     * else 0; width 21 with HCENTER gives 10.
     */
    public static final int alignX(int alignment, int w)
    {
        if((alignment & Graphics.HCENTER) != 0)
            return w >> 1;
        else if((alignment & Graphics.RIGHT) != 0)
            return w;
        else
            return 0;
    }
    
    /**
     * Vertical counterpart: VCENTER gives h/2, BOTTOM gives h, anything else 0.
     */
    public static final int alignY(int alignment, int h)
    {
        if((alignment & Graphics.VCENTER) != 0)
            return h >> 1;
        else if((alignment & Graphics.BOTTOM) != 0)
            return h;
        else
            return 0;
    }
    
    /**
     * Draws text with optional effects. The low 7 bits pick the font; bit 0x200 adds a copy one
     * pixel left and down, 0x400 four side-neighbour copies and 0x800 four diagonal copies, all in
     * textColor, before the text itself in the caller's Graphics colour. Style 1024 is font 0 with
     * the side outline.
     */
    public static final void drawText(int style, String text, int x, int y, int alignment)
    {
        applyFont(graphics, style & 0x7f);
        int color = graphics.getColor();
        graphics.setColor(textColor);
        if((style & 0x200) != 0)
            graphics
            .drawString(text, x - 1, y + 1, alignment);
        if((style & 0x400) != 0)
        {
            graphics.drawString(text, x - 1, y, alignment);
            graphics.drawString(text, x, y - 1, alignment);
            graphics.drawString(text, x + 1, y, alignment);
            graphics.drawString(text, x, y + 1, alignment);
        }
        if((style & 0x800) != 0)
        {
            graphics.drawString(text, x - 1, y - 1, alignment);
            graphics.drawString(text, x + 1, y - 1, alignment);
            graphics.drawString(text, x + 1, y + 1, alignment);
            graphics.drawString(text, x - 1, y + 1, alignment);
        }
        // Restores the colour read before the effect copies so the main text is drawn in it.
        graphics.setColor(color);
        graphics.drawString(text, x, y, alignment);
    }
    
    public static final int textWidth(int font, String text)
    {
        // Uses fontForStyle, which returns null for unknown codes, so only 0, 1, 2 and 16 are
        // valid here.
        return fontForStyle(font).stringWidth(text);
    }
    
    public static final Font fontForStyle(int style)
    {
        switch(style & 127)
        {
            case 0:
                return fontSmall;
                
            case 1:
                return fontMedium;
                
            case 2:
                return fontLarge;
                
            case 16:
                return fontDefault;
        }
        
        return null;
    }
    
    /**
     * Calls setFont only when the Graphics, frame number or style differ from the last call. paint
     * resets cachedFontStyle to -1, so the first call in each paint always sets the font.
     */
    public static final void applyFont(Graphics g, int style)
    {
        style &= 127;
        if(cachedGraphics == g && cachedFrame == frameNumber && cachedFontStyle == style)
            return;
        cachedGraphics = g;
        cachedFrame = frameNumber;
        cachedFontStyle = style;
        g.setFont(fontForStyle(cachedFontStyle));
    }
    
    /**
     * Height of the font for a style code; unknown codes give -1.
     */
    public static final int fontHeight(int font)
    {
        switch(font & 127)
        {
            case 0:
                return fontSmall.getHeight();
                
            case 1:
                return fontMedium.getHeight();
                
            case 2:
                return fontLarge.getHeight();
                
            case 16:
                return fontDefault.getHeight();
        }
        
        return -1;
    }
    
    /**
     * Stores the clip that applyClip and intersectClip fall back to, and applies it at once.
     */
    public static final void setClipRect(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }
    
    public static final void applyClip()
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Sets the Graphics clip to the given rectangle cut down to the stored clip, without storing
     * it. Width and height become right and bottom edges first; x=-5, w=20 inside a 0..128 clip
     * gives setClip(0, y, 15, ...).
     */
    public static final void intersectClip(int x, int y, int width, int height)
    {
        width += x;
        height += y;
        if(x < clipX)
            x = clipX;
        if(y < clipY)
            y = clipY;
        if(width > clipWidth + clipX)
            width = clipWidth + clipX;
        if(height > clipHeight + clipY)
            height = clipHeight + clipY;
        graphics.setClip(x, y, width - x, height - y);
    }
    
    /**
     * Fills from the smaller x up to but not including the larger, so equal ends draw nothing.
     */
    public static final void drawHLine(int x1, int y, int x2)
    {
        if (x2 < x1) { int temp = x1; x1 = x2; x2 = temp; }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * Fills a triangle with horizontal spans. The three swaps sort the vertices by y; edge slopes
     * are x steps per row in 8.8 fixed point, so 10 pixels over 20 rows gives 128. Rows y1..y2-1
     * span the 1-2 and 1-3 edges and rows y2..y3-1 the 2-3 and 1-3 edges, so row y3 itself is not
     * drawn.
     */
    public static final void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        int temp;
        if (y2 < y1) { temp = y2; y2 = y1; y1 = temp; temp = x2; x2 = x1; x1 = temp; }
        if (y3 < y2) { temp = y3; y3 = y2; y2 = temp; temp = x3; x3 = x2; x2 = temp; }
        if (y2 < y1) { temp = y2; y2 = y1; y1 = temp; temp = x2; x2 = x1; x1 = temp; }

        // Skips triangles that lie wholly above or below the 128-pixel screen.
        if (y3 < 0 || y1 > 128) return;

        int dy1 = y2 - y1;
        int dy2 = y3 - y1;
        int dy3 = y3 - y2;

        int dx1 = 0, dx2 = 0, dx3 = 0;
        if (dy1 != 0) dx1 = ((x2 - x1) << 8) / dy1;
        if (dy2 != 0) dx2 = ((x3 - x1) << 8) / dy2;
        if (dy3 != 0) dx3 = ((x3 - x2) << 8) / dy3;

        int cx1 = 0, cx2 = 0;
        for (int y = y1; y < y2; y++)
        {
            drawHLine(x1 + (cx1 >> 8), y, x1 + (cx2 >> 8));
            cx1 += dx1;
            cx2 += dx2;
        }

        // cx2 keeps going along the long 1-3 edge; only the short-edge accumulator restarts at
        // vertex 2.
        cx1 = 0;
        for (int y = y2; y < y3; y++)
        {
            drawHLine(x2 + (cx1 >> 8), y, x1 + (cx2 >> 8));
            cx1 += dx3;
            cx2 += dx2;
        }
    }
    
    /**
     * Fetches the M3G Graphics3D singleton once.
     */
    public static final void init3D()
    {
        if(graphics3D == null)
        {
            graphics3D = Graphics3D.getInstance();
        }
    }
    
    /**
     * Sets the time origin for nowTime. The millisecond clock is cut to int, but only differences
     * from startTime are used.
     */
    public static final void startTimer()
    {
        startTime = (int)System.currentTimeMillis();
        frameTime = nowTime = lastFrameTime = 0;
        resetTimers();
    }
    
    /**
     * Restarts frame counting and the smoothing history from the current time, so the next
     * updateTimer does not see the gap as one long frame.
     */
    public static final void resetTimers()
    {
        frameNumber = sampleCount = frameDelta = accumulatedTime = 0;
        timerPaused = false;
        frameTime = (int)System.currentTimeMillis() - startTime;
        for(int i = 0; i < frameTimes.length; i++)
            frameTimes[i] = 0;
        lastLightsTime = 0L;
        blinkOn = true;
        lastBlinkTime = 0;
    }
    
    /**
     * Advances the smoothed clock once per frame. frameTime moves by the average step of the
     * recent samples and then a quarter of the way to the real time: frameTime 1000, average 40
     * and nowTime 1100 give 1040, then +15, so 1055 and a frameDelta of 55.
     */
    public static final void updateTimer()
    {
        frameNumber++;
        lastFrameTime = frameTime;
        int now = (int)System.currentTimeMillis();
        nowTime = now - startTime;
        
        int delta = nowTime - lastFrameTime;
        
        for(int i = 0; i < frameTimes.length - 1; i++)
            frameTimes[i] = frameTimes[i + 1];
            
        frameTimes[frameTimes.length - 1] = nowTime;
        if(sampleCount < frameTimes.length)
            sampleCount++;
            
        averageDelta = (nowTime - frameTimes[frameTimes.length - sampleCount])
                       / sampleCount;
                       
        frameDelta = frameTime;
        frameTime += averageDelta;
        frameTime += (nowTime - frameTime) >> 2;
        frameDelta = frameTime - frameDelta;
        
        // A real-time jump of more than a second either way counts as a 10 ms frame, and negative
        // steps count as 0.
        if(delta < -1000 || delta > 1000)
            frameDelta = 10;
            
        if(frameDelta < 0)
            frameDelta = 0;
            
        // accumulatedTime grows only while gameplay runs and the timer is not paused.
        if(gameActive && !timerPaused)
            accumulatedTime += frameDelta;
            
        // blinkOn flips whenever more than 300 ms of frameTime have passed since the last flip.
        if(frameTime - lastBlinkTime > 300)
        {
            blinkOn = !blinkOn;
            lastBlinkTime = frameTime;
        }
    }
    
    /**
     * Loads the 5 option bytes; a missing record or one of another length is replaced by defaults:
     * flags 0..2 on, volume 64 and option 4 zero. defaultVolume keeps the loaded volume for
     * command 7 to restore.
     */
    public static final void loadOptions()
    {
        options = readRecord("ropt");
        if(options == null || options.length != 5)
        {
            options = new byte[5];
            for(int i = 0; i < options.length; i++)
                options[i] = 0;
            options[0] = 1;
            options[1] = 1;
            options[2] = 1;
            options[3] = 0x40;
        }
        
        defaultVolume = options[3];
    }
    
    public static final void saveOptions()
    {
        writeRecord("ropt", options);
    }
    
    /**
     * Reads index resource "i" in a fixed layout: 1 sound-type byte, 260 big-endian shorts for
     * resourceTable and 144 ints for resourceSizes. It has to run before the string, image and
     * sound loaders, which take their positions from these tables.
     */
    public static final void loadIndex()
    {
        try
        {
            openResource("i", 0L);
            soundTypes = new byte[1];
            readFully(0, soundTypes.length, soundTypes);
            resourceTable = new short[260];
            for(int i = 0; i < resourceTable.length; i++)
                resourceTable[i] = resourceStream.readShort();
            resourceSizes = new int[144];
            for(int i = 0; i < resourceSizes.length; i++)
                resourceSizes[i] = resourceStream.readInt();
            closeResource();
        }
        catch(IOException e)
        {
        }
    }
    
    /**
     * Chooses what paint draws: the loading screen (message box or splash bar) while waitForPaint
     * is active, the menu outside gameplay, otherwise the intro.
     */
    public static final void renderScreen()
    {
        if(loadingScreenActive)
        {
            if(showingMessage)
            {
                // Successive loading paints draw 1, 2 and then 3 dots. The box is sized from the
                // text with all three dots plus a quarter, so its width stays put while the dots
                // change; text 80 wide gives a 100-pixel box centred on x=64.
                String dots = strings[29];
                for(int i = 0; i < 1 + dotCount % 3; i++)
                    dots = dots + '.';
                dotCount++;
                int textWidth = textWidth(0, strings[29] + "...");
                int boxWidth = textWidth + (textWidth >> 2);
                int textHeight = fontSmall.getHeight();
                int boxY = 64 - (textHeight >> 1) - textHeight;
                // A black copy one pixel left and two down, under the grey box, acts as its
                // shadow.
                graphics.setColor(0);
                graphics.fillRect(64 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, textHeight << 1);
                graphics.setColor(0x777777);
                graphics.fillRect(64 - (boxWidth >> 1), boxY, boxWidth, textHeight << 1);
                graphics.setColor(0xffffff);
                graphics.drawRect(64 - (boxWidth >> 1), boxY, boxWidth, textHeight << 1);
                graphics.setColor(0xffffff);
                drawText(0, dots, 64 - (textWidth(0, strings[29] + "...") >> 1), 64, Graphics.BOTTOM | Graphics.LEFT);
                // The message is drawn once per showLoading call.
                showingMessage = false;
                return;
            }
            drawSplash();
            return;
        }
        if(!gameActive)
        {
            drawMenu();
            return;
        }
        renderIntro();
    }
    
    /**
     * Loaders call this to keep the clock and the loading screen moving; nothing happens until
     * initGame has set gameLoaded.
     */
    public static final void tickFrame(int kind, int index)
    {
        if(!gameLoaded)
            return;
        updateTimer();
        throttleRepaint(kind, index);
    }
    
    /**
     * Asks for one loading-message repaint and blocks the calling thread until it has been
     * painted.
     */
    public static final void showLoading()
    {
        showingMessage = true;
        waitForPaint();
    }
    
    /**
     * Called when the canvas is hidden: in splash mode it feeds the key from resourceTable[4]
     * through keyPressed, then stops all sound, drops from gameplay to the menu and sets hidden so
     * run() sleeps.
     */
    public final void hideNotify()
    {
        if(splashMode)
            instance.keyPressed(resourceTable[4] - 50);
        stopAllSounds();
        if(gameActive)
            exitGameplay();
        hidden = true;
    }
    
    /**
     * Clears keys held before hiding and asks for a repaint when the canvas comes back.
     */
    public final void showNotify()
    {
        clearKeys();
        needsRepaint = true;
        if(splashMode)
            instance.keyPressed(resourceTable[4] - 50);
        hidden = false;
    }
    
    /**
     * Returns record 1 of the named record store, or null when the store does not exist or reading
     * fails. Closing is a separate step, so the store is closed even when getRecord throws.
     */
    public static final byte[] readRecord(String name)
    {
        RecordStore rs = null;
        byte[] record = null;
        
        try
        {
            rs = RecordStore.openRecordStore(name, false);
            
            record = rs.getRecord(1);
        }
        catch(Exception e)
        {
        }
        
        try
        {
            if(rs != null)
                rs.closeRecordStore();
        }
        catch(Exception e)
        {
        }
        
        return record;
    }
    
    /**
     * Stores data as record 1, creating the store when missing, adding the record to an empty
     * store and replacing it otherwise; returns false if any step fails.
     */
    public static final boolean writeRecord(String name, byte[] data)
    {
        RecordStore rs = null;
        boolean ok = true;
        
        try
        {
        
            rs = RecordStore.openRecordStore(name, true);
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            
            out.write(data, 0, data.length);
            
            data = out.toByteArray();
            
            if(rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
        }
        catch(Exception e)
        {
            ok = false;
        }
        
        try
        {
            if(rs != null)
                rs.closeRecordStore();
        }
        catch(Exception e)
        {
        }
        
        return ok;
    }
    
    public static final void closeResource()
    {
        if(resourceStream != null)
        {
            try
            {
                resourceStream.close();
            }
            catch(Exception e)
            {
            }
            resourceStream = null;
        }
    }
    
    /**
     * Opens a JAR resource by name from the root and skips offset bytes into it. Any previous
     * stream is closed first, so on failure resourceStream is left null. tickFrame runs first, so
     * a loading repaint can happen before the read.
     */
    public static final void openResource(String filename, long offset)
    {
        try
        {
            tickFrame(4, (int)offset);
            
            closeResource();
            
            final DataInputStream dis = new DataInputStream(
                instance.getClass().getResourceAsStream("/" + filename));
            long remaining = offset;
            // skip may skip fewer bytes than asked, so it is repeated until the whole offset is
            // consumed.
            while(remaining > 0)
                remaining -= dis.skip(remaining);
                
            resourceStream = dis;
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Fills buffer[offset..offset+count-1] from resourceStream, repeating read because one call
     * can return fewer bytes than requested.
     */
    public static final void readFully(int offset, int count, byte[] buffer)
    throws IOException
    {
        while(count > 0)
        {
            int read = resourceStream.read(buffer, offset, count);
            offset += read;
            count -= read;
        }
    }
    
    public static final void skipBytes(long count) throws IOException
    {
        while(count > 0)
            count -= resourceStream.skip(count);
    }
    
    /**
     * Vibrates for the given time at level 50 when options[1] is set; a running vibration is
     * stopped first so the new duration starts now.
     */
    public static final void vibrate(int milliseconds)
    {
        if(options[1] != 0)
        {
            try
            {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, milliseconds);
            }
            catch(Exception e)
            {
            }
        }
    }
    
    /**
     * Turns light 0 fully on or off from lightsEnabled and options[2]; run() repeats this every
     * 3000 ms.
     */
    public static final void updateLights()
    {
        boolean on = lightsEnabled && options[2] != 0;
        try
        {
            DeviceControl.setLights(0, on ? 100 : 0);
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Loads string group group from "l": it skips resourceSizes[group] bytes, then reads one
     * modified-UTF-8 string per slot from resourceTable[17+group] up to but not including
     * resourceTable[18+group]. A group whose first slot is already set is not read again.
     */
    public static final void loadStrings(int group)
    {
        if(strings[resourceTable[17 + group]] != null)
            return;
        try
        {
            openResource("l", resourceSizes[group]);
            for(int i = resourceTable[17 + group]; i < resourceTable[17 + (group + 1)]; i++)
                strings[i] = resourceStream.readUTF();
            closeResource();
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Replaces the first "%" + paramNo with param; only two characters are removed, so paramNo
     * must be a single digit. ("Quit %1?", "game", 1) gives "Quit game?", and text without the
     * marker comes back unchanged.
     */
    public static final String replacePlaceholder(String text, String param, int paramNo)
    {
        int index = text.indexOf("%" + paramNo);
        if(index == -1)
            return text;
        return text.substring(0, index) + param
               + text.substring(index + 2, text.length());
    }
    
    /**
     * Empties the key queue and marks every key as released.
     */
    public static final void clearKeys()
    {
        keyQueueSize = 0;
        for(int i = 0; i < 110; i++)
            keyDown[i] = false;
    }
    
    /**
     * Runs on the event thread. It records the key time and wakes run()'s idle wait, then shifts
     * the code and queues it as a press. When only one free entry is left, the whole queue and
     * keyDown are cleared first, dropping unprocessed events.
     */
    public final void keyPressed(int key)
    {
        lastKeyTime = frameTime;
        
        synchronized(lock)
        {
            lock.notifyAll();
        }
        
        // Key codes are shifted by MainMidlet.buffer[0] - 1 and then by +50 into keyDown's 0..109 range.
        // Codes outside -50..59 are dropped.
        key += MainMidlet.buffer[0];
        key--;
        
        if(key + 50 >= 110 || key < -50)
            return;
            
        keysChanged = true;
        
        if(keyQueueSize >= keyQueue.length - 1)
            clearKeys();
        key += 50;
        keyQueue[keyQueueSize] = key;
        keyQueuePressed[keyQueueSize] = true;
        keyQueueSize++;
    }
    
    /**
     * Queues a release for processKeys; the code is range-checked and shifted by +50 as it
     * arrives.
     */
    public final void keyReleased(int key)
    {
        if(key + 50 >= 110 || key < -50)
            return;
            
        keysChanged = true;
        
        if(keyQueueSize >= keyQueue.length - 1)
            clearKeys();
        key += 50;
        keyQueue[keyQueueSize] = key;
        keyQueuePressed[keyQueueSize] = false;
        keyQueueSize++;
    }
    
    /**
     * Runs on the game thread. Presses, in queue order, set keyDown and go to handleKey in the
     * menu or handleGameKey in gameplay; releases only clear keyDown.
     */
    public final void processKeys()
    {
        for(int i = 0; i < keyQueueSize; i++)
        {
            int key = keyQueue[i];
            
            if(keyQueuePressed[i])
            {
                keyDown[key] = true;
                
                if(!gameActive)
                    handleKey(key);
                else
                    handleGameKey(key);
            }
            else if(keyDown[key])
                keyDown[key] = false;
        }
        
        keyQueueSize = 0;
    }
    
    // scan codes of 65536 and above hold a count (high half) and an offset (low half) of a key list in the resource table
    public static final boolean keyMatches(int key, int keySet)
    {
        // Example: a keySet of 0x20003 (131075) is a list of 2 codes at resourceTable[3] and [4];
        // a keySet below 65536 is compared with key directly.
        if(keySet < 65536)
        {
            boolean result = false;
            if(key == keySet)
                result = true;
            return result;
        }
        
        for(int i = 0; i < (keySet >> 16); i++)
            if(resourceTable[(keySet & 0xFFFF) + i] == key)
                return true;
                
        return false;
    }
    
    /**
     * paintFinished goes false before repaint so waiters see the new paint; serviceRepaints blocks
     * until the pending paint has run.
     */
    public final void requestRepaint()
    {
        paintFinished = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }
    
    /**
     * Draws only when requestRepaint asked for it; any other paint call just resets the font cache
     * and returns.
     */
    public final void paint(Graphics g)
    {
        cachedFontStyle = -1;
        
        if(!repaintRequested)
            return;
        repaintRequested = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        renderScreen();
        paintFinished = true;
    }
    
    /**
     * Shows the loading screen and yields until it has been painted; loadingScreenActive is set
     * only around this paint so renderScreen picks the loading screen. If a paint is already
     * pending it returns at once instead of waiting.
     */
    public static final void waitForPaint()
    {
        if(!paintFinished)
            return;
        needsRepaint = false;
        loadingScreenActive = true;
        instance.requestRepaint();
        do
            try
            {
                Thread.yield();
            }
            catch(Exception e)
            {
            }
        while(!paintFinished);
        loadingScreenActive = false;
    }
    
    /**
     * One-time setup after loadIndex: clock, options, string group 1, menu state and intro state.
     * gameLoaded is set after the first string load, so that load does not try to repaint.
     */
    public static final void initGame()
    {
        if(gameLoaded)
            return;
            
        startTimer();
        
        loadOptions();
        
        loadStrings(1);
        
        gameLoaded = true;
        
        resetMenuState();
        
        resetAnimation();
    }
    
    /**
     * Game loop on gameThread. After setup, each pass while visible updates the clock, re-applies
     * the lights every 3 s, handles keys and then steps either gameplay (canProceed) or the menu
     * (tickMenu). Setting gameThread to null, as stopGame does, ends the loop at the next check.
     */
    public final void run()
    {
        gameLoaded = false;
        paintFinished = true;
        loadIndex();
        init3D();
        initGame();
        inGameplay = false;
        gameActive = false;
        loadingScreenActive = false;
        needsRepaint = false;
        showingMessage = false;
        hidden = false;
        updateMenu();
        clearKeys();
        
        mainLoop:
        for(;;)
        {
            if(gameThread == null)
                return;
            menuVisible = false;
            do
            {
                if(!hidden)
                {
                    updateTimer();
                    
                    if(nowTime - lastLightsTime >= 3000L)
                    {
                        updateLights();
                        lastLightsTime = nowTime;
                    }
                    processKeys();
                    if(gameThread == null)
                        return;
                    if(gameActive)
                    {
                        // canProceed returning false ends gameplay: effect buffers are freed,
                        // timers reset and the menu rebuilt as a fresh start, since inGameplay is
                        // cleared.
                        if(!canProceed())
                        {
                            if(gameThread == null)
                                return;
                            releaseAll();
                            resetTimers();
                            inGameplay = false;
                            gameActive = false;
                            needsRepaint = false;
                            updateMenu();
                            clearKeys();
                        }
                    }
                    else if(!tickMenu())
                    {
                        // tickMenu returns false only when the menu is frozen, which starts
                        // gameplay: the first time startGameInit runs; on a resume the last saved
                        // text is laid out again, because the menus reuse the same line arrays.
                        if(gameThread == null)
                            return;
                        needsRepaint = false;
                        gameActive = true;
                        if(!inGameplay)
                        {
                            clearDialog();
                            resetTimers();
                            inGameplay = true;
                            startGameInit();
                        }
                        else if(textValue != null)
                            layoutText(textFont, textValue, textX, textY, false);
                        clearKeys();
                    }
                    if(gameThread == null)
                        return;
                    // After a repaint request it keeps yielding until the paint has finished and
                    // one yield passes with no new key event.
                    if(needsRepaint)
                    {
                        instance.requestRepaint();
                        
                        do
                        {
                            keysChanged = false;
                            try
                            {
                                Thread.yield();
                            }
                            catch(Exception e)
                            {
                            }
                        }
                        while(!paintFinished || keysChanged);
                        
                        needsRepaint = false;
                    }
                    else
                    {
                        if(gameThread == null)
                            return;
                        try
                        {
                            Thread.yield();
                        }
                        catch(Exception e)
                        {
                        }
                    }
                    
                    // Idle: on a visible menu with no key for 10 s of frameTime, block on lock for
                    // up to 10 s; keyPressed wakes it. Timers are reset afterwards so the pause
                    // does not count as frame time.
                    boolean idleMenu = !gameActive & menuVisible;
                    boolean keyTimeout = lastKeyTime + 10000 < frameTime;
                    if(idleMenu & keyTimeout)
                        synchronized(lock)
                        {
                            try
                            {
                                lock.wait(10000L);
                            }
                            catch(Exception e)
                            {
                                resetTimers();
                                lastKeyTime = frameTime;
                            }
                            
                            resetTimers();
                        }
                    // Back to the outer loop, which clears menuVisible before the next pass;
                    // drawMenu sets it again when it paints a list or text menu.
                    continue mainLoop;
                }
                
                // While hidden, the loop sleeps in 100 ms steps.
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception e)
                {
                }
            }
            while(gameThread != null);
            return;
        }
    }
    
    /**
     * Ends run() at its next check, stops sound and saves the options.
     */
    public static final void stopGame()
    {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }
    
    public static final void exitApp()
    {
        midlet.quit();
    }
    
    /**
     * Leaves gameplay but keeps inGameplay, so updateMenu opens the in-game menu.
     */
    public static final void exitGameplay()
    {
        gameActive = false;
        updateMenu();
    }
    
    /**
     * Starts on the splash with no pending menu or selection and no dialog.
     */
    public static final void resetMenuState()
    {
        splashMode = true;
        dialogShown = false;
        menuLoaded = false;
        pendingMenu = -1;
        pendingSelection = -1;
        dialogOpen = false;
    }
    
    /**
     * Rebuilds the menu stack for the current state. In splash mode it only loads string group 2.
     * In gameplay it opens pendingSelection, or menu 2, and stops sound; otherwise it opens menu 0
     * and then pendingMenu if one is set. The first time outside gameplay, setFrozen makes the
     * next tickMenu start gameplay.
     */
    public static final void updateMenu()
    {
        if(splashMode)
        {
            loadStrings(2);
            return;
        }
        
        // List rows that fit between the title (12 + medium font height) and the soft-key row;
        // heights 12 and 14 give (127 - 12 - 26) / 12 = 7.
        visibleItems = (127 - fontHeight(0) - (12 + fontHeight(1)))
                       / fontHeight(0);
        frozen = false;
        resetMenu();
        if(inGameplay)
        {
            if(pendingSelection != -1)
            {
                pushMenu(pendingSelection);
                pendingSelection = -1;
            }
            else
                pushMenu(2);
                
            stopAllSounds();
            return;
        }
        
        loadStrings(0);
        
        if(!menuLoaded)
        {
            setFrozen();
            menuLoaded = true;
        }
        pushMenu(0);
        if(pendingMenu != -1)
        {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }
    
    public static final void clearDialog()
    {
        menuText = null;
        dialogText = null;
    }
    
    /**
     * One menu frame: the splash always repaints; a frozen menu returns false so run() starts
     * gameplay; otherwise scrollOffset moves just enough to keep menuCursor visible, so cursor 7
     * with 5 visible rows and offset 0 gives offset 3.
     */
    public static final boolean tickMenu()
    {
        if(splashMode)
        {
            if(!dialogShown && !dialogOpen)
            {
                dialogShown = true;
            }
            
            needsRepaint = true;
            return true;
        }
        
        if(frozen)
            return false;
        
        while(scrollOffset > menuCursor)
            scrollOffset--;
        while(scrollOffset + visibleItems <= menuCursor)
            scrollOffset++;
            
        if(menuType == 0)
        {
            fontHeight(1);
            fontHeight(0);
        }
        
        needsRepaint = true;
        
        return true;
    }
    
    public static final boolean handleDialog(int index)
    {
        // The menu entries in resourceTable start at 200, 4 shorts each: action, value, hint
        // flag and string index. A value of 1 asks for confirmation the first time; the dialog
        // then replays the action with handleMenuAction(dialogIndex, 1).
        short value = resourceTable[200 + (index * 4 + 1)];
        // Only entries with value 1 ask first. The dialog text puts the entry's name into
        // strings[14] and is laid out in the menu's text area; returning false makes the caller
        // hold the action back for now.
        if(!dialogOpen && value == 1)
        {
            dialogOpen = true;
            dialogIndex = index;
            dialogText = replacePlaceholder(strings[14], strings[resourceTable[200 + (index
                                            * 4 + 3)]], 1);
            layoutText(0, dialogText, 120, 127 - fontHeight(0) - (12 + fontHeight(1)), false);
            dialogScroll = 0;
            return false;
        }
        return true;
    }
    
    /**
     * Performs menu entry index for a key mode: 1 select, 2 and 3 the two slider keys from
     * handleKey. Action 1 opens submenu value, 4 flips options[value] between 0 and 1 and saves, 5
     * adjusts a slider, and 2 and 3 run handleCommand or handleGameAction with the entry index
     * after any confirmation.
     */
    public static final void handleMenuAction(int index, int mode)
    {
        short action = resourceTable[200 + index * 4];
        short value = resourceTable[200 + (index * 4 + 1)];
        
        if(action == 1 && mode == 1)
            pushMenu(value);
                
        if(action == 4 && mode == 1)
        {
            // After the flip, side effects follow the option: 0 silences what is playing, 1 gives
            // a 300 ms vibration when just turned on, 2 re-applies the lights.
            options[value] = (byte)(1 - options[value]);
            saveOptions();
            if(value == 0)
                stopAllSounds();
            if(value == 1 && options[1] != 0)
                vibrate(300);
            if(value == 2)
                updateLights();
        }
        if(action == 5)
        {
            // Mode 1 toggles mute (change 100); modes 2 and 3 step up or down.
            if(mode == 1)
                adjustVolume(value, 100);
            if(mode == 2)
                adjustVolume(value, 1);
            if(mode == 3)
                adjustVolume(value, -1);
            if(value == 0 && options[value] == 0)
                stopAllSounds();
            saveOptions();
        }
        if(action == 2 && mode == 1 && handleDialog(index))
            handleCommand(index);
        if(action == 3 && mode == 1 && handleDialog(index))
            handleGameAction(index);
    }
    
    /**
     * Codes are menu entry indices: 10 freezes the menu to enter gameplay, 5 exits, 12 goes back
     * one level, 13 confirms the open dialog, 14 cancels it, and 7 restores the loaded volume (64
     * if it was 0) and turns sound on.
     */
    public static final void handleCommand(int code)
    {
        if(code == 10)
            frozen = true;
        if(code == 5)
            exitApp();
        if(code == 12)
            popMenu();
        if(code == 13)
        {
            // dialogOpen is still true during this replay, so handleDialog lets the stored entry
            // run instead of asking again; it is cleared only afterwards.
            handleMenuAction(dialogIndex, 1);
            dialogOpen = false;
        }
        if(code == 14)
            dialogOpen = false;
        if(code == 7)
        {
            options[3] = defaultVolume;
            if(options[3] == 0)
                options[3] = 64;
            options[0] = 1;
            setVolume(options[3]);
        }
    }
    
    /**
     * Menu keys. With a dialog open, key sets 196612 and 43 replay entries 13 and 14, and the two
     * scroll sets move dialogScroll within 0..pageCount-1. In splash mode only set 262153 leaves
     * the splash. Otherwise list menus move the cursor, text pages scroll, and key 43 backs out.
     */
    public static final void handleKey(int key)
    {
        if(dialogOpen)
        {
            if(keyMatches(key, 196612))
                handleMenuAction(13, 1);
            if(keyMatches(key, 43))
                handleMenuAction(14, 1);
            if(keyMatches(key, 131072) && --dialogScroll < 0)
                dialogScroll = 0;
            if(keyMatches(key, 131074) && ++dialogScroll >= pageCount - 1)
                dialogScroll = pageCount - 1;
            return;
        }
        if(splashMode)
        {
            if(keyMatches(key, 262153))
            {
                splashMode = false;
                updateMenu();
                clearKeys();
            }
            return;
        }
        switch(menuType)
        {
            case 0:
            {
                int seek = 0;
                if(keyMatches(key, 131072))
                    seek = -1;
                if(keyMatches(key, 131074))
                    seek = 1;
                // Moves in steps with wraparound until it reaches an entry whose flag at offset +2
                // is 0, so greyed entries (flag 1) are skipped; blinking restarts on each step.
                while(seek != 0)
                {
                    blinkOn = true;
                    lastBlinkTime = frameTime;
                    menuCursor += seek;
                    if(menuCursor < 0)
                        menuCursor = itemCount - 1;
                    if(menuCursor >= itemCount)
                        menuCursor = 0;
                    
                    // stop at the first selectable entry
                    if(resourceTable[200 + (menuItems[menuCursor] * 4 + 2)] == 0)
                        seek = 0;
                }
                
                int index = menuItems[menuCursor];
                
                // Select runs the entry with mode 1; the other two sets send modes 2 and 3, which
                // only slider entries (action 5) use.
                if(keyMatches(key, 196612) || keyMatches(key, 131085)
                || keyMatches(key, 131087))
                {
                    int mode = 1;
                    if(keyMatches(key, 196612))
                    {}
                    else if(keyMatches(key, 131085))
                        mode = 2;
                    else if(keyMatches(key, 131087))
                        mode = 3;
                        
                    handleMenuAction(index, mode);
                }
                break;
            }
            
            case 1:
                if(keyMatches(key, 131074))
                    textScroll++;
                if(keyMatches(key, 131072))
                    textScroll--;
                if(textScroll > maxScroll)
                    textScroll = maxScroll;
                if(textScroll < 0)
                    textScroll = 0;
                break;
                
            default:
                break;
        }
        
        // At the root, back runs entry 10 in gameplay and entry 5 otherwise; deeper it runs entry
        // 12.
        if(keyMatches(key, 43))
        {
            if(menuDepth == 0)
            {
                if(inGameplay)
                    handleMenuAction(10, 1);
                else
                    handleMenuAction(5, 1);
                return;
            }
            handleMenuAction(12, 1);
        }
    }
    
    /**
     * Empties the menu stack; pushMenu then fills level 0 without saving a cursor.
     */
    public static final void resetMenu()
    {
        menuDepth = -1;
    }
    
    /**
     * Loads the menu on top of the stack. Its record starts at resourceTable[165 +
     * resourceTable[195 + id]]: type and title string, then for lists a count and that many entry
     * indices, where -1 and entries flagged 2 are left out. Text menus hold a count and a string
     * id and lay that text out.
     */
    public static final void loadMenuItems()
    {
        int menuIndex = menuStack[menuDepth];
        short offset = resourceTable[195 + menuIndex];
        menuType = resourceTable[165 + offset];
        menuTitleIndex = resourceTable[165 + (offset + 1)];
        itemCount = scrollOffset = 0;
        if(menuType == 0)
        {
            for(int i = 3; i < (resourceTable[165 + (offset + 2)] + 3); i++)
            {
                final short linkIndex = resourceTable[165 + (offset + i)];
                if(linkIndex != -1 && resourceTable[200 + (linkIndex * 4 + 2)] != 2)
                {
                    menuItems[itemCount] = linkIndex;
                    itemCount++;
                }
            }
            return;
        }
        if(menuType == 1)
        {
            final short count = resourceTable[165 + (offset + 2)];
            final short textId = resourceTable[165 + (offset + 3)];
            // With a count other than 1, menuText keeps its previous value; menu 3 also gets
            // strings[2] after a blank line.
            if(count == 1)
            {
                menuText = strings[textId];
                if(menuIndex == 3)
                    menuText = menuText + "\n\n" + strings[2];
            }
            layoutText(0, menuText, 120, 127 - fontHeight(0) - (12 + fontHeight(1)), false);
            textScroll = 0;
            // A text page counts as one item.
            itemCount++;
        }
    }
    
    /**
     * Saves the cursor of the level being left, then opens menu index one level deeper with the
     * cursor at 0; the stacks hold MENU_LEVELS levels.
     */
    public static final void pushMenu(int index)
    {
        if(menuDepth >= 0)
            menuSelectionStack[menuDepth] = menuCursor;
        menuDepth++;
        menuStack[menuDepth] = index;
        menuCursor = 0;
        loadMenuItems();
    }
    
    /**
     * Returns to the previous level, restoring its saved cursor and reloading its items.
     */
    public static final void popMenu()
    {
        menuDepth--;
        menuCursor = menuSelectionStack[menuDepth];
        loadMenuItems();
    }
    
    /**
     * Draws up and down arrows centred in the soft-key row: each triangle is drawn black, then red
     * one pixel right and up, which leaves a black edge. Nothing is drawn while the loading
     * message is shown.
     */
    public static final void drawScrollArrows(boolean arrowUp, boolean arrowDown)
    {
        if(showingMessage)
            return;
        int y = 127 - fontHeight(0) + (fontHeight(0) >> 1);
        int dist = fontHeight(0) >> 1;
        int x = 64;
        graphics.setColor(0);
        if(arrowUp)
            drawTriangle(x - dist, y - 1, x, y - dist - 1, x + dist, y - 1);
        if(arrowDown)
            drawTriangle(x - dist, y + 1, x, y + dist + 1, x + dist, y + 1);
        y--;
        x++;
        graphics.setColor(0xFF0000);
        if(arrowUp)
            drawTriangle(x - dist, y - 1, x, y - dist - 1, x + dist, y - 1);
        if(arrowDown)
            drawTriangle(x - dist, y + 1, x, y + dist + 1, x + dist, y + 1);
    }
    
    /**
     * Same layout and shadow as drawScrollArrows, but arrowUp draws a triangle pointing left of
     * x=64 and arrowDown one pointing right. tipOffset is made odd, so 6 becomes 7.
     */
    public static final void drawSliderArrows(boolean arrowUp, boolean arrowDown)
    {
        if(showingMessage)
            return;
        int y = 127 - fontHeight(0) + (fontHeight(0) >> 1);
        int dist = fontHeight(0) >> 1;
        int x = 64;
        int tipOffset = dist;
        if((tipOffset & 1) == 0)
            tipOffset++;
        graphics.setColor(0);
        if(arrowUp)
            drawTriangle(x - 1, y - dist, x - tipOffset, y, x - 1,
                y + dist);
        if(arrowDown)
            drawTriangle(x + 1, y - dist, x + tipOffset, y, x + 1,
                y + dist);
        y--;
        x++;
        graphics.setColor(0xFF0000);
        if(arrowUp)
            drawTriangle(x - 1, y - dist, x - tipOffset, y, x - 1,
                y + dist);
        if(arrowDown)
            drawTriangle(x + 1, y - dist, x + tipOffset, y, x + 1,
                y + dist);
    }
    
    /**
     * Left and right soft-key labels in the bottom row, left-aligned at x=2 and right-aligned at
     * x=126; -1 omits a label.
     */
    public static final void drawSoftKeys(int leftId, int rightId)
    {
        if(showingMessage)
            return;
        textColor = 0;
        graphics.setColor(0xaaaaaa);
        if(leftId != -1)
            drawText(0, strings[leftId], 2, 127 - fontHeight(0), Graphics.TOP | Graphics.LEFT);
        if(rightId != -1)
            drawText(0, strings[rightId], 126, 127 - fontHeight(0), Graphics.TOP | Graphics.RIGHT);
    }
    
    public static final void drawTitle()
    {
        textColor = 0;
        graphics.setColor(0xff0000);
        drawText(1, strings[menuTitleIndex], 64, 8, Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * Paints the menu screen: a dialog page, the splash, or the current list or text menu with its
     * title, arrows and soft keys.
     */
    public static final void drawMenu()
    {
        setClipRect(0, 0, 128, 128);
        
        if(dialogOpen)
        {
            graphics.setColor(0x777777);
            graphics.fillRect(0, 0, 128, 128);
            int y = 12 + fontHeight(1);
            graphics.setColor(0xaaaaaa);
            drawTextPage(0, 4, y, dialogScroll * linesPerPage);
            boolean arrowUp = false;
            if(dialogScroll > 0)
                arrowUp = true;
            boolean arrowDown = false;
            if(dialogScroll < pageCount - 1)
                arrowDown = true;
            drawScrollArrows(arrowUp, arrowDown);
            drawSoftKeys(12, 13);
            return;
        }
        if(splashMode)
        {
            // Each splash paint queues the key from resourceTable[4]; handleKey then leaves the
            // splash when that key is in set 262153.
            pressSelectKey();
            drawSoftKeys(34, -1);
            return;
        }
        
        menuVisible = true;
        
        graphics.setColor(0x777777);
        graphics.fillRect(0, 0, 128, 128);
        int y = 12 + fontHeight(1);
        drawTitle();
        int leftKey = -1;
        int rightKey = 0;
        boolean arrowUp = false;
        boolean arrowDown = false;
        // Right soft-key label: 16 below the root, 19 at the root during gameplay, 18 otherwise. A
        // left label appears only for the selected entry when it is not greyed: 17 for toggles and
        // sliders, 15 for the rest.
        if(menuDepth > 0)
            rightKey = 16;
        else if(inGameplay)
            rightKey = 19;
        else
            rightKey = 18;
        switch(menuType)
        {
            case 0:
                for(int i = scrollOffset; i < itemCount
                        && i - scrollOffset < visibleItems; i++)
                {
                    int offset = menuItems[i] * 4;
                    short action = resourceTable[200 + offset];
                    short value = resourceTable[200 + (offset + 1)];
                    short hintFlag = resourceTable[200 + (offset + 2)];
                    short stringIndex = resourceTable[200 + (offset + 3)];
                    String name = strings[stringIndex];
                    int color = 0xaaaaaa;
                    // Toggles show "name : " followed by strings[20] when the option is 1 and
                    // strings[21] otherwise.
                    if(action == 4)
                    {
                        String optionName = name + " : ";
                        if(options[value] == 1)
                            name = optionName + strings[20];
                        else
                            name = optionName + strings[21];
                    }
                    int x = 64;
                    // Centres the pair of name and 32-pixel slider: strip is where the slider
                    // starts, and the name is centred so it ends there. A name 40 wide gives strip
                    // 64 - 36 + 40 = 68, name centre 48 and the slider at 68..100. Slider 0 shows
                    // options[3], the volume.
                    if(action == 5)
                    {
                        name += " : ";
                        int nameWidth = textWidth(0, name);
                        int strip = 64 - (nameWidth + sliderWidth(value) >> 1) + nameWidth;
                        x = strip - (nameWidth >> 1);
                        if(value == 0)
                            drawSlider(strip, y, sliderWidth(3), fontHeight(0), options[3], 3);
                        else
                            drawSlider(strip, y, sliderWidth(value), fontHeight(0), options[
                                value], value);
                        if(i == menuCursor)
                            drawSliderArrows(true, true);
                    }
                    if(hintFlag == 1)
                        color = 0x555555;
                    else if(i == menuCursor)
                    {
                        color = 0xffffff;
                        if(action != 4 && action != 5)
                            leftKey = 15;
                        else
                            leftKey = 17;
                    }
                    textColor = 0;
                    graphics.setColor(color);
                    drawText(0, name, x, y, Graphics.TOP | Graphics.HCENTER);
                    y += fontHeight(0);
                }
                if(scrollOffset > 0)
                    arrowUp = true;
                // The down arrow shows while rows remain below the window.
                if(scrollOffset < itemCount - visibleItems)
                    arrowDown = true;
                drawScrollArrows(arrowUp, arrowDown);
                drawSoftKeys(leftKey, rightKey);
                return;
            
            case 1:
                graphics.setColor(0xaaaaaa);
                drawTextPage(0, 4, 12 + fontHeight(1), textScroll);
                if(textScroll > 0)
                    arrowUp = true;
                if(textScroll < maxScroll)
                    arrowDown = true;
                drawScrollArrows(arrowUp, arrowDown);
                drawSoftKeys(-1, rightKey);
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Volume slider (option 0 only) in steps of 8 over 0..64. Mode 100 toggles between 0 and 64;
     * stepping up past 64 wraps to 0 and down below 0 wraps to 64, so 64 + 8 = 72 becomes 0.
     * options[0] follows, being 0 only at volume 0.
     */
    public static final void adjustVolume(int option, int change)
    {
        if(option == 0)
        {
            if(change == 100)
            {
                if(options[3] > 0)
                    options[3] = 0;
                else
                    options[3] = 64;
            }
            else if(change > 0)
            {
                if((options[3] += 8) > 64)
                    options[3] = 0;
            }
            else if((options[3] -= 8) < 0)
                options[3] = 64;
            
            if(options[3] == 0)
                options[0] = 0;
            else
                options[0] = 1;
            
            setVolume(options[3]);
        }
    }
    
    public static final int sliderWidth(int option)
    {
        return 32;
    }
    
    /**
     * Draws 8 segments across stripWidth, each stripWidth/8 pixels wide with a one-pixel gap,
     * using 8.8 fixed point. Segment i is lit when amount*8/64 > i, so volume 32 lights 4 segments
     * and 64 lights all 8.
     */
    public static final void drawSlider(int x, int y, int stripWidth, int stripHeight, int amount, int optionIndex)
    {
        int width = (stripWidth << 8) / 8;
        for(int i = 0; i < 8; i++)
        {
            if(amount * 8 >> 6 > i)
                graphics.setColor(0xffffffff);
            else
                graphics.setColor(0xff444444);
            graphics.fillRect(x + i * (width >> 8), y + 1,
                (width >> 8) - 1, stripHeight - 2);
        }
    }
    
    // splits text into lines that fit the given width; control characters switch alignment
    public static final void layoutText(int fontStyle, String text,
        int width, int height, boolean applyValues)
    {
        // With applyValues the arguments are kept for run() to replay. The lines go into the
        // shared lineText, lineSecondText and lineFlags arrays that every text page and dialog
        // uses.
        if(applyValues)
        {
            textFont = fontStyle;
            textValue = text;
            textX = width;
            textY = height;
        }
        int pos = 0;
        // lineStart is the index just before the current line's first character; lastBlank is the
        // last space on the line, or -1.
        int lineStart = -1;
        int lastBlank = -1;
        int currentStyle = Graphics.TOP | Graphics.HCENTER;
        for(int i = 0; i < MAX_TEXT_LINES; i++)
        {
            lineText[i] = null;
            lineSecondText[i] = null;
        }
        System.gc();
        lineWidth = width;
        linesPerPage = height / fontHeight(fontStyle);
        if(linesPerPage < 1)
            linesPerPage = 1;
        lineCount = 0;
        
        String firstPart = null;
        int splitPos = -1;
        boolean hasText = false;
        int lastTime = (int)System.currentTimeMillis();
        textReady = false;
        for(; pos < text.length(); pos++)
        {
            // Outside gameplay, a long layout shows the loading message every 250 ms.
            if(!inGameplay && (int)(System.currentTimeMillis() - lastTime) > 250)
            {
                showLoading();
                lastTime = (int)System.currentTimeMillis();
            }
            
            boolean breakHere = true;
            boolean backUp = false;
            
            int cut = pos;
            int newMode = -1;
            
            // A newline keeps breakHere true and ends the line. Characters 0x14, 0x16 and 0x15
            // select left, centre and right alignment; in left alignment the first 0x15 on a line
            // instead splits it into a left part and a right-aligned part. Any other character is
            // text and does not break.
            char ch = text.charAt(pos);
            if(ch != '\n')
            {
                if(ch == '\u0014')
                    newMode = Graphics.TOP | Graphics.LEFT;
                else if(ch == '\u0016')
                    newMode = Graphics.TOP | Graphics.HCENTER;
                else if(ch == '\u0015')
                {
                    if(currentStyle == (Graphics.TOP | Graphics.LEFT) && splitPos < 0)
                    {
                        firstPart = text.substring(lineStart + 1, pos);
                        splitPos = pos;
                        breakHere = false;
                        ch = ' ';
                    }
                    else
                        newMode = Graphics.TOP | Graphics.RIGHT;
                }
                else
                {
                    hasText = true;
                    breakHere = false;
                }
            }
            
            // A mode character before any text on the line changes the alignment at once and is
            // skipped by moving lineStart past it; after text it ends the line, and the new mode
            // applies to the next one.
            if(!hasText && newMode != -1)
            {
                currentStyle = newMode;
                breakHere = false;
                newMode = -1;
                lineStart++;
            }
            else if(!breakHere)
            {
                // When the line up to this character reaches the width, the break goes at the
                // split point (the rest turns right-aligned), else at the last space, else just
                // before this character.
                if(textWidth(fontStyle, text.substring(lineStart + 1, pos + 1)) >= lineWidth)
                {
                    breakHere = true;
                    if(splitPos >= 0)
                    {
                        cut = splitPos;
                        splitPos = -1;
                        newMode = Graphics.TOP | Graphics.RIGHT;
                    }
                    else if(lastBlank != -1)
                        cut = lastBlank;
                    else
                    {
                        // Without a space the cut falls mid-word, and backUp later moves lineStart
                        // back one so the character at cut starts the next line instead of being
                        // dropped as a separator. If "abcde" is too wide, the line is "abc" and
                        // the next one starts at "d".
                        cut = pos - 1;
                        backUp = true;
                    }
                }
            }
            if(ch == ' ')
                lastBlank = pos;
                
            // The last character always ends the line, with cut at the end of the text.
            if(!breakHere && pos == text.length() - 1)
            {
                breakHere = true;
                cut = text.length();
            }
            
            if(breakHere)
            {
                // A pending split stores both parts and the flag -65535 for drawTextPage.
                if(splitPos >= 0)
                {
                    lineText[lineCount] = firstPart;
                    lineSecondText[lineCount] = text.substring(splitPos + 1, cut);
                    lineFlags[lineCount] = -65535;
                    splitPos = -1;
                }
                else
                {
                    lineText[lineCount] = text.substring(lineStart + 1, cut);
                    lineFlags[lineCount] = currentStyle;
                }
                
                // Continue after the cut; the loop's pos++ moves past the separator at cut.
                lineStart = cut;
                pos = cut;
                
                if(backUp)
                    lineStart--;
                    
                lineCount++;
                lastBlank = -1;
                hasText = false;
                
                if(newMode != -1)
                    currentStyle = newMode;
            }
        }
        // pageCount rounds up: 11 lines at 5 per page give 3 pages, and maxScroll is 6.
        pageCount = 0;
        while(pageCount * linesPerPage < lineCount)
            pageCount++;
        maxScroll = lineCount - linesPerPage;
        
        textReady = true;
        System.gc();
    }
    
    /**
     * Draws up to linesPerPage lines from firstLine at y, one font height apart. Centred lines are
     * anchored at x + lineWidth/2 and right-aligned ones at x + lineWidth; a split line draws its
     * left part at x and its right part right-aligned at x + lineWidth.
     */
    public static final void drawTextPage(int fontStyle, int x, int y, int firstLine)
    {
        if(!textReady)
            return;
            
        int i = firstLine;
        while(i < firstLine + linesPerPage && i < lineCount)
        {
            if(i < 0 || i >= MAX_TEXT_LINES)
            {
                i++;
                continue;
            }
                
            int flags = lineFlags[i];
            int lineX = x;
            boolean extendDraw = false;
            
            if(flags == -65535)
            {
                flags = Graphics.TOP | Graphics.LEFT;
                extendDraw = true;
            }
            if((flags & Graphics.HCENTER) != 0)
                lineX = x + (lineWidth >> 1);
            if((flags & Graphics.RIGHT) != 0)
                lineX = x + lineWidth;
            drawText(fontStyle, lineText[i], lineX, y, flags);
            if(extendDraw)
                drawText(fontStyle, lineSecondText[i], lineX + lineWidth, y, Graphics.TOP | Graphics.RIGHT);
            y += fontHeight(fontStyle);
            i++;
        }
    }
    
    public static final void initTables()
    {
        if(sinTable != null)
            return;
        // Cosine in 16.16 for whole degrees, built with the recurrence c[n+1] = 2cos(1°)c[n] -
        // c[n-1] in 2.30 fixed point. Only indices 0..89 are computed; the rest come from
        // symmetry. Index 90 holds 0 and 180 holds -65536, so this table, shifted by 90 degrees,
        // is what sinTable copies. sin[i] = cos[(i+270)%360].
        sinTable = new int[360];
        cosTable = new int[360];
        long a = 1073741824L, b = 1073578287L;
        cosTable[0] = (int)(a >> 14);
        cosTable[1] = (int)(b >> 14);
        for(int i = 2; i < 90; i++)
        {
            long c = (b * 2147156574L >> 30) - a;
            cosTable[i] = (int)(c >> 14);
            a = b;
            b = c;
        }
        cosTable[90] = 0;
        // The second quadrant mirrors the first with the sign flipped; 181..359 then mirror 1..179
        // about 180.
        for(int i = 89; i > 0; i--)
            cosTable[90 + i] = -cosTable[90 - i];
        cosTable[180] = -65536;
        for(int i = 179; i > 0; i--)
            cosTable[180 + i] = cosTable[180 - i];
        // Example: sinTable[0] = cosTable[270] = cosTable[90] = 0, and sinTable[90] = cosTable[0]
        // = 65536.
        for(int i = 359; i >= 0; i--)
            sinTable[i] = cosTable[(270 + i) % 360];
    }
    
    /**
     * Repaints the loading screen at most once per 100 ms of frameTime. If frameTime went
     * backwards, as after a timer reset, the last time is pulled 1000 ms behind so the next call
     * repaints.
     */
    public static final void throttleRepaint(int kind, int index)
    {
        if(lastRepaintTime > frameTime)
            lastRepaintTime = frameTime - 1000;
        if(frameTime - lastRepaintTime > 100)
        {
            waitForPaint();
            lastRepaintTime = frameTime;
        }
    }
    
    /**
     * Background plus an 8-pixel bar moving one pixel per 8 ms; phase % 136 - 8 runs from -8 to
     * 127, so the bar enters from off-screen left and repeats every 1088 ms.
     */
    public static final void drawSplash()
    {
        int phase = frameTime >> 3;
        graphics.setColor(0x213516);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0x744573);
        graphics.fillRect(phase % 136 - 8, 0, 8, 128);
    }
    
    /**
     * Makes the next tickMenu return false, which run() takes as the start of gameplay.
     */
    public static final void setFrozen()
    {
        frozen = true;
    }
    
    /**
     * Entry index 1 freezes the menu to resume gameplay and 11 exits.
     */
    public static final void handleGameAction(int action)
    {
        if(action == 1)
            frozen = true;
        if(action == 11)
            exitApp();
    }
    
    /**
     * Feeds the code stored at resourceTable[4], offset by -50, through keyPressed as if that key
     * had been pressed.
     */
    public static final void pressSelectKey()
    {
        instance.keyPressed(resourceTable[4] - 50);
    }
    
    /**
     * Linear mix per channel with ratio 0..256: 0 gives c1 and 256 gives c2. 0xff0000 with 0 at
     * 128 gives red 255*128>>8 = 127, so 0x7f0000. The result has no alpha byte.
     */
    public static final int blendColor(int c1, int c2, int ratio)
    {
        int iratio = 256 - ratio;
        return (((c1 & 0xff) * iratio + (c2 & 0xff) * ratio) >> 8)
                + ((((c1 & 0xff00) >> 8) * iratio + ((c2 & 0xff00) >> 8) * ratio)
                   >> 8 << 8)
                + ((((c1 & 0xff0000) >> 16) * iratio + ((c2 & 0xff0000) >> 16)
                    * ratio) >> 8 << 16);
    }
    
    /**
     * Fills w x h with steps vertical bands going from color1 to color2. Positions and channels
     * are kept in 8.8 fixed point, and each band is one pixel wider than its step so rounding
     * leaves no gaps: w 128 with 16 steps gives 8-pixel steps and 9-pixel fills.
     */
    public static final void fillGradientRect(int x, int y, int w, int h, int color1, int color2, int steps)
    {
        if(x >= 128 || x + w < 0 || y >= 128 || y + h < 0 || w < 0 || h < 0)
            return;
        int stepW = (w << 8) / steps;
        int stride = (stepW >> 8) + 1;
        int currcr = color1 >> 16 & 0xff;
        int currcg = color1 >> 8 & 0xff;
        int currcb = color1 & 0xff;
        int diffr = ((color2 >> 16 & 0xff) - currcr << 8) / steps;
        int diffg = ((color2 >> 8 & 0xff) - currcg << 8) / steps;
        int diffb = ((color2 & 0xff) - currcb << 8) / steps;
        currcr <<= 8;
        currcg <<= 8;
        currcb <<= 8;
        for(int i = x << 8; i < x + w << 8; i += stepW)
        {
            graphics.setColor((currcr << 8 & 0xff0000)
                              + (currcg & 0xff00) + (currcb >> 8 & 0xff));
            graphics.fillRect(i >> 8, y, stride, h);
            currcr += diffr;
            currcg += diffg;
            currcb += diffb;
        }
    }
    
    public static final int absValue(int x)
    {
        if(x < 0)
            return -x;
        return x;
    }
    
    /**
     * Creates the generator on first use.
     */
    public static final int randomAbs()
    {
        if(random == null)
            random = new Random();
        return absValue(random.nextInt());
    }
    
    // square root in 8.8 fixed point by Newton iteration
    public static final int integerSqrt(int x)
    {
        // Input and output are both 8.8: Newton steps toward sqrt(x << 8) and stop when two
        // estimates differ by less than 256 (1.0). x = 25 << 8 = 6400 goes 3328, 1910, 1383, 1283,
        // close to 5.0 = 1280. A zero estimate is replaced by 1 to avoid dividing by 0.
        int x0;
        int x1 = x;
        
        do
        {
            x0 = x1;
            if(x0 == 0)
                x0 = 1;
            x1 = x0 + (x << 8) / x0;
            x1 = x1 >> 1;
        }
        while(x0 - x1 >= 256 || x1 - x0 >= 256);
        
        return x1;
    }
    
    /**
     * Copies sprite imageIndex into buffer as ARGB by drawing it into a new mutable image of the
     * same size. graphics is swapped for the image's Graphics because drawSprite draws through the
     * shared field, then restored. The buffer must hold width x height ints.
     */
    public static final void loadFrameRgb(int imageIndex, int[] buffer)
    {
        Image image = Image.createImage(imageWidth(imageIndex),
            imageHeight(imageIndex));
        Graphics saved = graphics;
        graphics = image.getGraphics();
        drawSprite(imageIndex, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        graphics = saved;
        image.getRGB(buffer, 0, imageWidth(imageIndex), 0, 0, imageWidth(imageIndex),
            imageHeight(imageIndex));
        System.gc();
    }
    
    /**
     * Draws the whole 128x128 frameRgb at the origin with alpha processing on.
     */
    public static final void flushFrame()
    {
        graphics.drawRGB(frameRgb, 0, 128, 0, 0, 128, 128, true);
    }
    
    /**
     * Copies count pixels within frameRgb; a count of 128 copies one row.
     */
    public static final void copyFrameRows(int from, int to, int count)
    {
        System.arraycopy(frameRgb, from, frameRgb, to, count);
    }
    
    public static final void initBuffer()
    {
        frameRgb = new int[128 * 128];
        pixelIndex = 0;
    }
    
    public static final void releaseBuffer()
    {
        frameRgb = null;
    }
    
    /**
     * Copies sprites 44 and 45 into 64x64 buffers, so both sprites must already be loaded.
     */
    public static final void loadTextures()
    {
        noiseA = new int[64 * 64];
        loadFrameRgb(44, noiseA);
        noiseB = new int[64 * 64];
        loadFrameRgb(45, noiseB);
    }
    
    /**
     * Builds a perspective floor from noiseA in the top half of frameRgb, 2x2 pixels per sample,
     * then mirrors it into the bottom half with a wave and draws the frame. With clear set the
     * floor becomes a height field: each sample is extruded downward by a length that grows with
     * its brightness and shade and shrinks lower on the screen.
     */
    public static final void drawBackground(int phase, boolean clear, int shade, int waveAmp)
    {
        // band shifts the texture by 63 texels for every 64 units of phase; hPhase is the
        // horizontal texture position in fixed point, advanced by 16384 per two screen pixels.
        int band = phase >> 6;
        int bandBase = band * 63;
        int hPhase = -524288 + (phase << 4);
        
        // mark every pixel as empty so the stretched columns only fill untouched ones
        if(clear)
            for(int i = 0; i < 128 * 128 - 1; i += 2)
                frameRgb[i] = 0xfff00000;
                
        int rowAcc = 0;
        // Screen rows i step by 2 and rowAcc equals i; rowAcc*32/(64-rowAcc) gives a texture row
        // that climbs faster toward the middle: 0 at i=0, 10 at i=16 and 32 at i=32.
        for(int i = 0; i < 63; i += 2)
        {
            int rowIndex = ((rowAcc << 5) / (64 - rowAcc) & 63) * 63;
            int fade = 0;
            // Rows below 32 fade toward black, with fade 128 at i=48.
            if(i > 32)
                fade = (i - 32) * 256 / 32;
            pixelIndex = i * 128;
            for(int j = 0; j < 127; j += 2)
            {
                if(clear)
                {
                    int c = noiseA[rowIndex + (hPhase / (64 - rowAcc) >> 8 & 63) + bandBase + 3969 & 4095];
                    int savedPos = pixelIndex;
                    int red = ((c & 0xff0000) >> 16);
                    int green = ((c & 0xff00) >> 8);
                    int blue = ((c & 0xff));
                    // Extrusion length in rows: brightness/4 scaled by (64-i)/512 and by
                    // shade/256. A white texel at i=0 with shade 256 gives 191*64>>9 = 23, drawing
                    // 12 blocks of two rows.
                    int amount = (red + green + blue) >> 2;
                    amount = amount * (64 - i) >> 9;
                    amount = (amount * shade) >> 8;
                    if(i > 32)
                        c = blendColor(c, 0, fade);
                    for(int k = 0; k < amount + 1; k += 2)
                    {
                        // pixelIndex only advances after a write, so meeting a pixel already
                        // filled ends the extrusion there, and rows drawn earlier stay in front;
                        // nothing goes past row 63.
                        if(i + k >= 64)
                            continue;
                        if(frameRgb[pixelIndex] != 0xfff00000)
                            continue;
                        frameRgb[pixelIndex] = 0xff000000 | c;
                        frameRgb[pixelIndex + 1] = 0xff000000 | c;
                        frameRgb[pixelIndex + 128] = 0xff000000 | c;
                        frameRgb[pixelIndex + 128 + 1] = 0xff000000 | c;
                        pixelIndex += 256;
                    }
                    pixelIndex = savedPos;
                }
                else
                {
                    int c = noiseA[rowIndex + (hPhase / (64 - rowAcc) >> 8 & 63) + bandBase + 3969 & 4095];
                    if(i < 32)
                    {
                        frameRgb[pixelIndex] = 0xff000000 | c;
                        frameRgb[pixelIndex + 1] = 0xff000000 | c;
                        frameRgb[pixelIndex + 128] = 0xff000000 | c;
                        frameRgb[pixelIndex + 128 + 1] = 0xff000000 | c;
                    }
                    else
                    {
                        frameRgb[pixelIndex] = 0xff000000
                            | (0xff000000 | blendColor(c, 0, fade));
                        frameRgb[pixelIndex + 1] = 0xff000000
                            | (0xff000000 | blendColor(c, 0, fade));
                        frameRgb[pixelIndex + 128] = 0xff000000
                            | (0xff000000 | blendColor(c, 0, fade));
                        frameRgb[pixelIndex + 128 + 1] = 0xff000000
                            | (0xff000000 | blendColor(c, 0, fade));
                    }
                }
                
                hPhase += 16384;
                pixelIndex += 2;
            }
            hPhase = (phase << 4) - (256 << 10);
            rowAcc += 2;
        }
        
        // mirror the upper half into the lower half with a wave
        for(int i = 0; i < 64; i++)
        {
            // Rows closer to the middle sample further into the upper half, shifted by a sine
            // wave scaled by waveAmp/65536. The sample row is clamped to 0..63.
            int dstRow = i + (((sinTable[((i) - (((-i - 1) << 8) / (64 - i + 1)) + (phase >> 2)) % 360] >> 6)
                             * waveAmp) >> 16);
            if(dstRow < 0)
                dstRow = 0;
            if(dstRow >= 64)
                dstRow = 64 - 1;
            // Row 127-i receives upper-half row dstRow; with waveAmp 0 that is row i, a plain
            // mirror, and waveAmp 256 shifts it by up to sin/64*256/65536 = ±4 rows.
            copyFrameRows(dstRow * 128, (128 - i - 1) * 128, 128);
        }
        flushFrame();
    }
    
    /**
     * Draws the backdrop with drawBackground, then, with showLayers, parallax sprites whose x
     * positions scroll at different rates of phase, each with a wavy reflection from
     * drawWaveSprite. seed drives the backdrop and phase the sprites.
     */
    public static final void renderScene(int phase, int seed, boolean showLayers,
        boolean showFront, int shade, int waveAmp)
    {
        // Layer offsets: porty moves one pixel per 64 units of phase, the others at 350, 470 and
        // 280 per 16384; phase 16384 puts porty at -256 + 176 = -80.
        int porty = -phase >> 6;
        int starx = -phase * 350 >> 14;
        int clouds = -phase * 470 >> 14;
        int aliens = -phase * 280 >> 14;
        int plane = -phase * 350 >> 14;
        
        porty += 176;
        starx += 176;
        clouds += 352;
        aliens += 528;
        plane += 528;
        
        if(waveAmp < 0)
            waveAmp = 0;
            
        drawBackground(seed, showFront, shade, waveAmp);
        
        if(showLayers)
        {
            drawWaveSprite(1, phase, porty, 64, 0, waveAmp, true);
            
            // Bobs between 8 and 16: sin*9 >> 17 stays within ±4.
            int cloudHeight = 12 + (sinTable[(phase >> 3) % 360] * 9 >> 17);
            
            drawWaveSprite(3, phase, starx + 128, 96 + cloudHeight, cloudHeight, waveAmp, true);
            
            for(int i = 0; i < 7; i++)
            {
                // Seven sprites move on a circle of radius 60; each id is 11 plus a value modulo
                // 32 that changes with phase, in opposite directions for even and odd i.
                int sprite = 11 + ((i + 2352) * 671 + (i % 2 * 2 - 1) * (phase >> 6)) % 32;
                int sx = aliens + 128 + (sinTable[(i * 51 + (phase >> 5)) % 360] * 60 >> 16);
                int sy = -sinTable[(90 + i * 51 + (phase >> 5)) % 360] * 60 >> 16;
                drawWaveSprite(sprite, phase, sx, 80 + sy, sy, waveAmp, false);
            }
            
            int bandY = clouds + 440;
            drawWaveSprite(5, phase, bandY, 94, 0, waveAmp, true);
            if(bandY < 38 && bandY > 0)
                drawWaveSprite(9, phase, bandY + 50, 57, -37, waveAmp, false);
                              
            // Triangle wave from 0 to 80 over 512 steps of phase >> 4: 80 at phase >> 4 = 128 and
            // 0 at 384.
            int tilt = absValue(((phase >> 4) - 128) % 512 - 256) * 80 >> 8;
            int tower = -plane + 2 - 352 - 64;
            
            drawWaveSprite(7, phase, tower, 112 + tilt, tilt, waveAmp, true);
            if(tower - 20 > 0 && tower < 128)
                drawWaveSprite(10, phase, tower - 40, 112 + tilt - 37, tilt - 37, waveAmp, false);
        }
    }
    
    // draws a sprite above the water line and its wavy reflection below it
    public static final void drawWaveSprite(int spriteId, int phase, int x, int y, int offset, int waveAmp, boolean reflectNext)
    {
        // The sprite is clipped to end at the water line y - offset, and the reflection is clipped
        // to start there.
        setClipRect(0, 0, 128, y - offset);
        drawSprite(spriteId, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
        setClipRect(0, y - offset, 128, 128 - (y - offset));
        // With reflectNext the reflection uses the next image id, otherwise the sprite itself.
        int reflection = reflectNext ? spriteId + 1 : spriteId;
        
        int count = imageHeight(reflection);
        int spriteW = imageWidth(reflection);
        
        for(int i = 0; i < count; i++)
        {
            // Each reflection row picks a source row bent by a sine wave. Rows closer to the
            // line use a larger phase term.
            int stripe = (count - i - 1 << 8) / (i + 1);
            
            int topOff = offset << 1;
            if(topOff < 0)
                topOff = 0;
                
            // depth is the source row: count - i mirrors the sprite when the wave term is 0, and
            // it is clamped to 0..count-1. Each reflection row is drawn as a one-pixel-high window
            // by drawOffsetSprite, 2*offset above y + i.
            int depth = count - (i + ((sinTable[(topOff + i + stripe + (phase >> 2)) % 360] >> 6) * waveAmp >> 16));
            
            if(depth < 0)
                depth = 0;
            if(depth >= count)
                depth = count - 1;
            drawOffsetSprite(reflection, x, y + i - (offset << 1), Graphics.TOP | Graphics.LEFT, spriteW, 1, 0, depth);
        }
        setClipRect(0, 0, 128, 128);
    }
    
    // polynomial arctangent approximation in 16.16 fixed point for |x| <= 1
    public static final int atanPolynomial(long value)
    {
        // Horner evaluation of an odd polynomial, p(x²)·x, with x² in 16.16, giving the angle in
        // 16.16.
        long xx2 = value * value >> 16;
        long p = (1365L * xx2 >> 16) - 5579L;
        p = (p * xx2 >> 16) + 11805L;
        p = (p * xx2 >> 16) - 21646L;
        p = (p * xx2 >> 16) + 65527L;
        return (int)(p * value >> 16);
    }
    
    /**
     * For |x| > 1 it uses atan(x) = ±π/2 - atan(1/x), so the polynomial only gets arguments within
     * ±1.
     */
    public static final int fixedAtan(long value)
    {
        // 16777216 / (value >> 8) is 1/value in 16.16.
        if(value > 65536L)
            return 102943 - atanPolynomial(16777216L / (value >> 8));
        if(value < -65536L)
            return -102943 - atanPolynomial(16777216L / (value >> 8));
        return atanPolynomial(value);
    }
    
    /**
     * Precomputes per-pixel tables for a 128x128 area centred on (64, 64); type 0 also fills the
     * angle table. At offset (3, 4) the 8.8 distance comes out about 1283 (5.0), giving depth
     * 163840000/1283 >> 8 & 63 = 50 and shade 99.
     */
    public static final void initPlasma(int type)
    {
        plasmaA = new int[128 * 128];
        plasmaB = new int[128 * 128];
        plasmaShade = new short[128 * 128];
        int n = 0;
        int y = -64;
        
        for(int j = 0; j < 128; j++)
        {
            int x = -64;
            for(int i = 0; i < 128; i++)
            {
                n++;
                // plasmaA holds the tunnel depth (inverse distance from the centre), plasmaB the
                // angle (type 0 only) and plasmaShade a brightness falloff, each 128x128. The distance
                // is stored in 8.8 and floored at 1 to avoid dividing by zero.
                int dist = integerSqrt(x * x + y * y << 8);
                if(dist == 0)
                    dist = 1;
                plasmaA[j * 128 + i] = 163840000 / dist >> 8 & 63;
                if(type == 0)
                {
                    int div = n * (x << 8);
                    if(div == 0)
                        div = n << 8;
                    plasmaB[j * 128 + i] = 61 * fixedAtan((n * y << 24) / div >> 8) >> 16 & 63;
                }
                
                int brightNoise = 32768000 / dist >> 8;
                if(brightNoise > 255)
                    brightNoise = 255;
                plasmaShade[j * 128 + i] = (short)brightNoise;
                
                x++;
            }
            y++;
        }
    }
    
    /**
     * Draws a window of the tunnel tables into frameRgb at (left+2, top+2), each table row as two
     * screen rows, coloured from the 64x64 colorMap by depth a and angle b and darkened by
     * plasmaShade; it then flushes and draws sprite 43 at (left, top). The window slides in from
     * x=128 to 50 during the first 2000 ms after sceneStart (89 after 1000 ms) and drops toward
     * the bottom in the last 2000 ms before sceneEnd.
     */
    public static final void drawPlasma(int time, int type, int waveScale, int driftScale,
        int[] colorMap, int width, int height, int sceneStart, int sceneEnd)
    {
        int elapsed = time - sceneStart;
        int left = 128 - elapsed * 78 / 2000;
        if(left < 50)
            left = 50;
            
        int top = 24;
        if(sceneEnd - (sceneStart + elapsed) < 2000)
            top = 24 + (2000 - (sceneEnd - (sceneStart + elapsed))) * 128 / 2000;
            
        int phase = time >> 9;
        int shiftA = time >> 4;
        int shiftB = time >> 6;
        // The sampling origin circles around (32, 32) with radius 32*driftScale/256, at different
        // rates in x and y.
        int startX = 32 + (sinTable[(time >> 5) % 360] * (32 * driftScale >> 8) >> 16);
        int startY = 32 + (sinTable[(time >> 6) % 360] * (32 * driftScale >> 8) >> 16);
        
        // The loop bounds stop rows and columns that would run past the 128-pixel frame.
        for(int j = startY; j < (height >> 1) + startY
                && top + 2 + (j + 1) * 2 - startY * 2 < 128; j++)
        {
            int wave = phase;
            pixelIndex = (top + 2 + j * 2 - startY * 2) * 128 + (left + 2);
            for(int i = startX; i < width + startX
                    && left + 2 + (i - startX) < 128; i++)
            {
                wave += 2;
                // Per-sample ripples of up to 32*waveScale/256 texels are added to both
                // coordinates and wrapped to 0..63.
                int densityOffset1 = sinTable[(j + wave * 2) % 360] * (32 * waveScale >> 8) >> 16 & 63;
                int densityOffset2 = sinTable[(i + wave + 128) % 360] * (32 * waveScale >> 8) >> 16 & 63;
                
                int a = 0;
                int b = 0;
                
                if(type == 0)
                {
                    a = plasmaA[j * 128 + i] + shiftA + densityOffset1 & 63;
                    b = plasmaB[j * 128 + i] + shiftB + densityOffset2 & 63;
                }
                else if(type == 1)
                {
                    a = plasmaA[j * 128 + i >> 1] + shiftA + densityOffset1 & 63;
                    b = plasmaB[j * 128 + i >> 1] + shiftB + densityOffset2 & 63;
                }
                
                // The angle coordinate also sways by sin*24 >> 15, up to ±48 before wrapping to
                // 0..63.
                int c = colorMap[a * 64 + (b + (sinTable[(time >> 7) % 360] * 24 >> 15) & 63)];
                
                int red = ((c & 0xff0000) >> 16);
                int green = ((c & 0xff00) >> 8);
                int blue = ((c & 0xff));
                short shade = plasmaShade[(j << 7) + i];
                // Each channel is lowered by the shade and clamped at 0, so pixels near the centre
                // come out darker.
                red -= shade;
                if(red < 0)
                    red = 0;
                green -= shade;
                if(green < 0)
                    green = 0;
                blue -= shade;
                if(blue < 0)
                    blue = 0;
                int packed = red << 16 | green << 8 | blue;
                frameRgb[pixelIndex] = 0xff000000 | packed;
                frameRgb[pixelIndex + 1] = 0xff000000 | packed;
                frameRgb[pixelIndex + 128] = 0xff000000 | packed;
                frameRgb[pixelIndex + 128 + 1] = 0xff000000 | packed;
                pixelIndex++;
            }
        }
        
        flushFrame();
        
        drawSprite(43, left, top, Graphics.TOP | Graphics.LEFT, 0);
    }
    
    /**
     * Sets up the dot tunnel: a yellow gradient background, an outline pass chosen from depth,
     * fixed grid parameters, and a centre offset eased one eighth of the way per call toward a
     * sine target. sin << 2 reaches 262144, which is 32 pixels after drawTunnel's >> 13.
     */
    public static final void drawWarp(int phase)
    {
        outlinePass = randomAbs() % 4;
        fillGradientRect(0, 0, 128, 128, 0xefcf30, 0xffff00, 16);
        int frame = phase * 7;
        int depth = 8388608 - frame / 8192;
        outlinePass = depth % 3 + 1;
        dotStep = 5;
        dotThreshold = 3;
        dotScale = depth * 13 % 512;
        tunnelDepth = 500000;
        tunnelOffset = 100;
        scrollX = ((scrollX * 7 + ((sinTable[(phase * 5 >> 7) % 360] << 2))) >> 3);
        scrollY = ((scrollY * 7 + ((sinTable[((phase + 53 >> 5) + 90) % 360] << 2))) >> 3);
        
        // The starting layer depth cycles through 16384..24575 as phase advances, while depth,
        // falling with phase, seeds the layers' patterns.
        drawTunnel(scrollX, scrollY, (frame % 8192) + 16384, 1, depth);
    }
    
    // draws one layer of the dot grid in four quarters, then the next deeper layer
    public static final void drawTunnel(int ox, int oy, int depth, int pass, int seed)
    {
        // Layers at depth 4096 or less are not drawn. Each call draws one layer and recurses up to
        // pass 3 with depth 8192 smaller and seed one lower.
        if(depth < 4096 + 1)
            return;
        // Layers blend toward the background yellow as depth nears 24576: depth 20480 or less
        // gives fade 0 and the pure tint, 24576 gives 256 and 0xefdf20.
        int fade = 256 - ((24576 - depth) >> 4);
        if(fade < 0)
            fade = 0;
        
        int[] tints = new int[] { 0x7f1f1f, 0 };
        
        graphics.setColor(blendColor(tints[seed % 2], 0xefdf20, fade));
        // Grid spacing shrinks as depth grows and is in 1/8192-pixel units; positions become
        // pixels around the centre as 64 + (value >> 13). Depth 20480 gives (500000*128/16480 +
        // 100)*7 = 27881, about 3.4 pixels.
        int spacing = tunnelDepth * 128 / (depth - 4000) + tunnelOffset;
        
        spacing *= 7;
        
        int row = 0;
        // Dot size and half size scale with spacing and dotScale.
        int size = spacing * dotScale >> 21;
        int halfSize = spacing * dotScale >> 22;
        int growth = 0;
        // Some seeds spread the rows: spacing grows by 1/32 per row going up and shrinks by 1/64
        // per row going down.
        if(seed % 15 > 10)
            growth = 512;
        int every = (seed % 11) + 1;
        int phaseOff = (seed % 3);
        int baseSpacing = spacing;
        
        int yCur = oy - spacing;
        // The four loops cover the grid quarters up-left, down-right, up-right and down-left. Each
        // runs until it leaves the screen, and a row or column whose index & every is phaseOff
        // gets a double gap.
        while(64 + (yCur >> 13) + size > 0)
        {
            spacing += spacing * growth >> 14;
            int col = 0;
            int xCur = ox - spacing;
            while(64 + (xCur >> 13) + size > 0)
            {
                int px = 64 + (xCur >> 13);
                int py = 64 + (yCur >> 13);
                // Keeps a dot only when (px*py + spacing) % dotStep is at most dotThreshold, which
                // thins the grid into a pattern; on the outline pass some dots become 4x4 outlines
                // instead of squares.
                if((px * py + spacing) % dotStep <= dotThreshold)
                {
                    if(pass == outlinePass && (col + row + pass + ox + oy & depth >> 7) == 0)
                        graphics.drawRect(px - 2, py - 2, 4, 4);
                    else
                        graphics.fillRect(px - halfSize, py - halfSize, size, size);
                }
                if((col & every) == phaseOff)
                    xCur -= spacing << 1;
                xCur -= spacing;
                col++;
            }
            if((row & every) == phaseOff)
                yCur -= spacing << 1;
            yCur -= spacing;
            row++;
        }
        
        row = 0;
        spacing = baseSpacing;
        yCur = oy + spacing;
        while(64 + (yCur >> 13) < 128)
        {
            spacing -= spacing * growth >> 15;
            int col = 0;
            int xCur = ox + spacing;
            while(64 + (xCur >> 13) < 128)
            {
                int px = 64 + (xCur >> 13);
                int py = 64 + (yCur >> 13);
                if((px * py + spacing) % dotStep <= dotThreshold)
                {
                    if(pass == outlinePass && (col + row + pass + ox + oy & depth >> 8) == 0)
                        graphics.drawRect(px - 2, py - 2, 4, 4);
                    else
                        graphics.fillRect(px - halfSize, py - halfSize, size, size);
                }
                if((col & every) == phaseOff)
                    xCur += spacing << 1;
                xCur += spacing;
                col++;
            }
            if((row & every) == phaseOff)
                yCur += spacing << 1;
            yCur += spacing;
            row++;
        }
        
        row = 0;
        spacing = baseSpacing;
        yCur = oy - spacing;
        while(64 + (yCur >> 13) + size > 0)
        {
            spacing += spacing * growth >> 14;
            int col = 0;
            int xCur = ox + spacing;
            while(64 + (xCur >> 13) < 128)
            {
                int px = 64 + (xCur >> 13);
                int py = 64 + (yCur >> 13);
                if((px * py + spacing) % dotStep <= dotThreshold)
                {
                    if(pass == outlinePass && (col + row + pass + ox + oy & depth >> 9) == 0)
                        graphics.drawRect(px - 2, py - 2, 4, 4);
                    else
                        graphics.fillRect(px - halfSize, py - halfSize, size, size);
                }
                if((col & every) == phaseOff)
                    xCur += spacing << 1;
                xCur += spacing;
                col++;
            }
            if((row & every) == phaseOff)
                yCur -= spacing << 1;
            yCur -= spacing;
            row++;
        }
        
        row = 0;
        spacing = baseSpacing;
        yCur = oy + spacing;
        while(64 + (yCur >> 13) < 128)
        {
            spacing -= spacing * growth >> 15;
            int col = 0;
            int xCur = ox - spacing;
            while(64 + (xCur >> 13) + size > 0)
            {
                int px = 64 + (xCur >> 13);
                int py = 64 + (yCur >> 13);
                if((px * py + spacing) % dotStep <= dotThreshold)
                {
                    if(pass == outlinePass && (col + row + pass + ox + oy & depth >> 10) == 0)
                        graphics.drawRect(px - 2, py - 2, 4, 4);
                    else
                        graphics.fillRect(px - halfSize, py - halfSize, size, size);
                }
                if((col & every) == phaseOff)
                    xCur -= spacing << 1;
                xCur -= spacing;
                col++;
            }
            if((row & every) == phaseOff)
                yCur += spacing << 1;
            yCur += spacing;
            row++;
        }

        if(pass < 3)
        {
            drawTunnel(ox, oy, (depth - 8192), (pass + 1), seed - 1);
        }
    }
    
    /**
     * Horizontal bar at a sine height within ±32 of y=64; it is 8 pixels tall at the centre line
     * and thinner away from it (3 tall at 16 pixels off), and draws nothing once the height
     * reaches 0 or below.
     */
    public static final void drawWaveBar(int phase, int color, int y)
    {
        graphics.setColor(color);
        int wy = 64 + (sinTable[(phase + y) % 360] * 32 >> 16);
        int h = 8 - absValue(64 - wy) * 40 / 128;
        graphics.fillRect(0, wy - (h >> 1), 128, h);
    }
    
    /**
     * Black background, ten bars blending from 0xff9080 to 0x800f90 spaced 16 degrees apart, then
     * one sprite per screen row. Each row uses sprite 48 + slice + band*30, with slice 0..29 and
     * band 0..2 from wave terms, centred at 64 + w1 where w1 is within ±8.
     */
    public static final void drawWaveScene(int phase)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        
        for(int i = 0; i < 10; i++)
            drawWaveBar(phase >> 4,
                blendColor(0xff9080, 0x800f90, i * 255 / 10), i * 16);
                
        for(int i = 0; i < 128; i++)
        {
            int t = phase >> 4;
            int w1 = sinTable[(t * 3 + i * 2) % 360] >> 13;
            int w2 = sinTable[(t * 4 + i) % 360] >> 13;
            int w3 = sinTable[((phase >> 8) + (i >> 3)) % 360] * 40 >> 14;
                                  
            int slice = absValue((phase >> 5) + w1
                              + (sinTable[t * 2 % 360] >> 14) - w2) % 30;
            
            int band = absValue(i + w3) % 3;
            
            int odd = 0;
            
            if(band % 3 == 2)
                odd = 1;
                
            drawSprite(48 + slice + band * 30, 64 + w1 + (1 - odd), i, Graphics.TOP | Graphics.HCENTER, 0);
        }
    }
    
    // Mandelbrot zoom; rows not recomputed this frame only follow the cached iteration boundaries
    public static final void drawMandelbrot(int phase)
    {
        // Values are fixed point with 24 fraction bits: the grid runs from -1.0 (x0, y0 = -2^24)
        // in steps of 1/32 (524288), and squaring through >> 12 keeps that scale. A point escapes
        // when |z|² reaches 8 or after 15 iterations; c drifts with phase.
        if(fractalCache == null)
            fractalCache = new int[64 * 64];
        int cReal = (phase << 9) + 2500000;
        int cImag = (phase << 5) + 250000;
        int y0 = -16777216;
        for(int row = 0; row < 64; row++)
        {
            int x0 = -16777216;
            // Every fifth row, rotating with fractalFrame, is computed in full; the first frame
            // computes all rows.
            if((row + fractalFrame) % 5 == 0 || fractalFrame == 0)
            {
                int prevIter = -1;
                int run = row * 64;
                pixelIndex = row * 2 * 128;
                for(int col = 0; col < 64; col++)
                {
                    int zr = x0 + 524288 * col;
                    int zi = y0;
                    int iter = 0;
                    int zr2;
                    int zi2;
                    while((zr2 = (zr >> 12) * (zr >> 12)) + (zi2 = (zi >> 12) * (zi >> 12)) < 134217728 && iter < 15)
                    {
                        // 2·zr·zi, using zr >> 11 instead of >> 12 for the factor 2.
                        zi = (zr >> 11) * (zi >> 12) + cImag;
                        zr = zr2 - zi2 + cReal;
                        iter++;
                    }
                    // Grey level from the count: 15 gives 0xf0f0f0.
                    int color = (iter & 15) * 0x101010;
                    frameRgb[pixelIndex] = 0xff000000 | color;
                    frameRgb[pixelIndex + 1] = 0xff000000 | color;
                    frameRgb[pixelIndex + 128] = 0xff000000 | color;
                    frameRgb[pixelIndex + 128 + 1] = 0xff000000 | color;
                    pixelIndex += 2;
                    // Each change of count stores one entry: the previous run's count in the low
                    // 16 bits, the column of the change in bits 16..30, and the existing direction
                    // bit. The entry at row*64 only marks the start, since prevIter is -1, and the
                    // update path skips it.
                    if(iter != prevIter)
                    {
                        fractalCache[run] = prevIter | col << 16 | fractalCache[run] >>> 31 << 31;
                        prevIter = iter;
                        run++;
                    }
                }
                // column 64 marks the end of the row
                fractalCache[run] = prevIter | 0x400000;
            }
            else
            {
                // Rows not recomputed test one pixel per boundary. With dir 0 the pixel at the
                // edge is checked against the run to its left; on a match it is painted and the
                // edge moves right. With dir 1 the pixel left of the edge is checked against the
                // run to its right and the edge moves left. A mismatch reverses dir; the walk
                // stops at the terminator, whose column is 64.
                int run = row * 64 + 1;
                do
                {
                    int entry = fractalCache[run];
                    int value = entry & 0xffff;
                    int edge = entry >> 16 & 0x7fff;
                    int dir = entry >>> 31;
                    int zr = x0 + 524288 * (edge - dir);
                    int zi = y0;
                    int iter = 0;
                    int zr2;
                    int zi2;
                    while((zr2 = (zr >> 12) * (zr >> 12)) + (zi2 = (zi >> 12) * (zi >> 12)) < 134217728 && iter < 15)
                    {
                        zi = (zr >> 11) * (zi >> 12) + cImag;
                        zr = zr2 - zi2 + cReal;
                        iter++;
                    }
                    if((fractalCache[run + dir] & 0xffff) == iter)
                    {
                        int color = (iter & 15) * 0x101010;
                        pixelIndex = row * 2 * 128 + (edge - dir) * 2;
                        frameRgb[pixelIndex] = 0xff000000 | color;
                        frameRgb[pixelIndex + 1] = 0xff000000 | color;
                        frameRgb[pixelIndex + 128] = 0xff000000 | color;
                        frameRgb[pixelIndex + 128 + 1] = 0xff000000 | color;
                        edge += 1 - dir * 2;
                    }
                    else
                    {
                        dir ^= 1;
                    }
                    fractalCache[run] = value | edge << 16 | dir << 31;
                    run++;
                }
                while((fractalCache[run] >> 16 & 0x7fff) < 64);
            }
            y0 += 524288;
        }
        fractalFrame++;
        flushFrame();
    }
    
    /**
     * animStart -1 makes renderIntro restart its timeline on the next paint.
     */
    public static final void resetAnimation()
    {
        animTime = -1;
        animStart = -1;
        animFlag = false;
    }
    
    /**
     * String group 3 is loaded before strings[43] is laid out, and images before loadTextures
     * copies sprites 44 and 45; the sine tables are built before any effect draws. strings[43] is
     * laid out with applyValues so a resume can lay it out again.
     */
    public static final void startGameInit()
    {
        loadSound(0);
        loadStrings(3);
        loadImageGroup(0);
        introDone = false;
        layoutText(1024, strings[43], 120, 112, true);
        initTables();
        initBuffer();
        loadTextures();
        initPlasma(0);
        playSoundEffect(0, 128, 1);
    }
    
    /**
     * Frees the effect frame buffer when gameplay ends.
     */
    public static final void releaseAll()
    {
        releaseBuffer();
    }
    
    /**
     * In gameplay only key set 131079 acts, returning to the menu.
     */
    public static final void handleGameKey(int key)
    {
        if(keyMatches(key, 131079))
            exitGameplay();
    }
    
    /**
     * Keeps gameplay going, with a repaint every frame, until introDone is set.
     */
    public static final boolean canProceed()
    {
        if(introDone)
            return false;
        needsRepaint = true;
        return true;
    }
    
    /**
     * Plays the intro as a timeline on animTime, the milliseconds since the first call. A test
     * (animTime << 8) < N << 10 means animTime < 4N, so the sections end at 12800, 19200, 25600,
     * 32000, 38400, 51200, 64000 and 118400 ms, and the last one runs after that. animFlag makes
     * one-off layouts and time skips happen once per section.
     */
    public static final void renderIntro()
    {
        if(animStart == -1)
        {
            animStart = (int)System.currentTimeMillis();
            accumulatedTime = 0;
            frameTime = 0;
            resetTimers();
        }
        animTime = (int)(System.currentTimeMillis() - animStart);
        int phase = 0;
        graphics.setColor(0);
        // 0..12800 ms: Mandelbrot with fading text, strings[39] before 6400 ms and then
        // strings[37] with a bobbing strings[38].
        if((animTime << 8) < 3200 << 10)
        {
            drawMandelbrot(animTime);
            phase = animTime % 256;
            graphics.setColor(phase / 2 << 16 | phase << 8 | phase);
            int fade = 256 - phase;
            textColor = fade << 16 | fade << 8 | fade / 2;
            if((animTime << 8) < 1600 << 10)
                drawText(1024, strings[39], 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
            else
            {
                drawText(1024, strings[37], 64, 64 - fontHeight(0) / 2 + 3, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(fade << 16 | fade << 8 | fade);
                int fade2 = 256 - fade;
                textColor = fade2 << 16 | fade2 << 8 | fade2;
                drawText(1024, strings[38], 64, 64 + fontHeight(0)
                         + (4 * sinTable[(animTime >> 1) % 360] >> 15), Graphics.BOTTOM | Graphics.HCENTER);
            }
            
            // From 11200 ms a flat fill covers the screen, its level dropping from 256 by one per
            // 8 ms, so 156 at 12000 ms.
            if((animTime << 8) >= 2800 << 10)
            {
                phase = 256 - (animTime - 11200) / 8;
                
                graphics.setColor(phase | phase << 8 | phase << 16);
                graphics.fillRect(0, 0, 128, 128);
            }
        }
        else if((animTime << 8) < 4800 << 10)
        {
            // 12800..19200 ms: wave scene with the page laid out in startGameInit.
            phase = animTime % 256;
            drawWaveScene(animTime);
            graphics.setColor(phase << 16);
            int fade = 256 - phase;
            textColor = fade << 16 | fade / 2 << 8;
            drawTextPage(1024, 4, 8, 0);
            
            animFlag = false;
        }
        else if((animTime << 8) < 6400 << 10)
        {
            // 19200..25600 ms: dot tunnel; strings[45] is laid out once and shown until 24000 ms.
            phase = animTime % 256;
            graphics.setColor(phase << 8);
            int fade = 256 - phase;
            drawWarp(animTime - 4000);
            textColor = fade << 8 | fade / 2;
            if((animTime << 8) < 6000 << 10)
            {
                if(!animFlag)
                {
                    layoutText(1024, strings[45], 120, 112, true);
                    animFlag = true;
                }
                drawTextPage(1024, 4, 8, 0);
            }
            else
            {
                animFlag = false;
            }
        }
        else if((animTime << 8) < 8000 << 10)
        {
            // 25600..32000 ms: wave scene. Before 28800 ms it shows strings[46], switching to
            // strings[47] at 27200 ms; from 28800 ms sprite 3 alternates with its variant 4, a
            // horizontal mirror, every 400 ms, and from 30400 ms strings[48] is drawn as well.
            phase = animTime % 256;
            graphics.setColor(phase << 16 | phase << 8 | phase);
            int fade = 256 - phase;
            textColor = fade << 16 | fade << 8 | fade;
            drawWaveScene(animTime);
            if((animTime << 8) >= 7200 << 10)
            {
                if((((animTime << 8) / (100 << 10)) & 1) == 1)
                    drawSprite(3, 64, 64, Graphics.HCENTER | Graphics.VCENTER, 4);
                else
                    drawSprite(3, 64, 64, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            else if((animTime << 8) < 6800 << 10)
                drawText(1024, strings[46], 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
            else if((animTime << 8) >= 6800 << 10)
                drawText(1024, strings[47], 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
            if((animTime << 8) >= 7600 << 10)
            {
                drawText(1024, strings[48], 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        else if((animTime << 8) < 9600 << 10)
        {
            // 32000..38400 ms: dot tunnel with sprite 5 switching to its mirror every 800 ms and,
            // from 33600 ms, a bobbing strings[38].
            phase = (animTime - 11200) % 256;
            graphics.setColor(phase << 16 | phase << 8 | phase);
            int fade = 256 - phase;
            textColor = fade << 16 | fade << 8 | fade;
            drawWarp(animTime);
            if((((animTime >> 1) << 8) / (100 << 10) & 1) == 1)
                drawSprite(5, 64, 128, Graphics.BOTTOM | Graphics.HCENTER, 0);
            else
                drawSprite(5, 64, 128, Graphics.BOTTOM | Graphics.HCENTER, 4);
            if((animTime << 8) >= 8400 << 10)
            {
                drawText(1024, strings[38], 64, 64
                         + (4 * sinTable[(animTime >> 1) % 360] >> 15), Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        else if((animTime << 8) < 12800 << 10)
        {
            animFlag = false;
        
            // 38400..51200 ms: backdrop only, without layers. pulse is 250 minus the position
            // within each 400 ms cycle, so for the first 250 ms of a cycle shade rises above 256,
            // up to 1256.
            int pulse = 250 - (((animTime << 8) % (100 << 10)) >> 8);
            int shade = 256;
            if(pulse > 0)
                shade = 256 + (pulse << 2);
            renderScene(animTime, animTime, false, true, shade, 256);
            int start = 41600;
            int end = start + 4800;
            int elapsed = animTime - start;
            // The pair crosses to the right between 41600 and 46400 ms, with x going from 0 to
            // 278; before 41600 ms x is negative and off-screen. Afterwards they come back
            // leftward twice as fast, with their mirroring swapped.
            int x = elapsed * 278 / 4800;
            int spriteId = 46;
            if((((animTime << 8) / (100 << 10)) & 1) == 1)
                spriteId = 47;
            if(elapsed + start < end)
            {
                drawSprite(3, x - 50, 64, Graphics.VCENTER | Graphics.LEFT, 4);
                drawSprite(spriteId, x, 64, Graphics.VCENTER | Graphics.LEFT, 0);
            }
            else
            {
                drawSprite(3, 512 - (x * 2 - 128) + 150 - 10, 64, Graphics.VCENTER | Graphics.LEFT, 0);
                drawSprite(spriteId, 512 - (x * 2 - 128) + 38 + 150, 64, Graphics.VCENTER | Graphics.LEFT, 4);
            }
        }
        else if((animTime << 8) < 16000 << 10)
        {
            // 51200..64000 ms: plasma over the backdrop. For the first 2000 ms the backdrop is
            // redrawn every frame; then animFlag is set and it is only redrawn after 62000 ms,
            // fading out over 2000 ms, while frameRgb keeps the last backdrop in between.
            if(animTime - 51200 >= 2000 && animFlag)
            {
                if(animTime - 62000 > 0)
                {
                    int pulse = 250 - (((animTime << 8) % (100 << 10)) >> 8);
                    int shade = 256;
                    if(pulse > 0)
                        shade = 256 + (pulse << 2);
                    // At 63000 ms fade is half of shade.
                    int fade = shade * ((2000 - (animTime - 62000) << 8) / 2000) >> 8;
                    renderScene(animTime - 51200, animTime - 51200, false,
                        true, fade, 256);
                }
            }
            else
            {
                if(animTime - 51200 >= 2000)
                    animFlag = true;
                int pulse = 250 - (((animTime << 8) % (100 << 10)) >> 8);
                int shade = 256;
                if(pulse > 0)
                    shade = 256 + (pulse << 2);
                renderScene(animTime, animTime, false, true, shade, 256);
            }
            
            // waveScale runs from -512 at 51200 ms to 0 at 64000 ms.
            int waveScale = (animTime - 64000 << 10) / 25600;
            drawPlasma(animTime, 0, waveScale, 256, noiseB, 64, 64, 51200, 64000);
        }
        else if((animTime << 8) < 29600 << 10)
        {
            // 64000..118400 ms: full scene with sprite layers and no height field. At 101200 ms
            // the clocks jump ahead by 3000 ms once, and animFlag is cleared again at 116800 ms.
            renderScene(animTime - 64000, animTime - 51200, true, false, 0, 256);
            if((animTime << 8) >= 25300 << 10 && !animFlag)
            {
                animFlag = true;
                accumulatedTime += 3000;
                frameTime += 3000;
            }
            if((animTime << 8) >= 29200 << 10)
                animFlag = false;
        }
        else
        {
            // From 118400 ms: dot tunnel with a bobbing sprite 5; strings[49] is laid out on the
            // first frame and drawn from the next one on.
            phase = (animTime - 11200) % 256;
            graphics.setColor(phase << 16 | phase << 8 | phase);
            int fade = 256 - phase;
            textColor = fade << 16 | fade << 8 | fade;
            drawWarp(animTime);
            drawSprite(5, 64, 128 + (4 * sinTable[(animTime >> 1) % 360] >> 15) + 8, Graphics.BOTTOM | Graphics.HCENTER, 0);
            if(!animFlag)
            {
                layoutText(1024, strings[49], 120, 112, true);
                animFlag = true;
            }
            else
            {
                drawTextPage(1024, 4, 8, 0);
            }
        }
        
        graphics.setColor(0xff0000);
    }
}
