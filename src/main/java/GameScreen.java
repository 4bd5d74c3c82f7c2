/*
 * Runs the whole program on one full-screen canvas. It reads packed resources from the jar (data
 * tables, strings, palettes, sprite tiles and sounds), rebuilds each packed tile as an in-memory
 * PNG so the platform image decoder can load it, drives a table-based menu, and during gameplay
 * plays a timed sequence of software-rendered effects. The game thread in run updates a smoothed
 * clock, drains keys queued by keyPressed and keyReleased, and ticks the menu or the sequence; it
 * then calls requestRepaint and yields until paint has drawn the frame. Almost all state is static
 * and shared between that thread and the platform callbacks, with frameReady, repaintPending and
 * keyEvent as the handshake. pngBuf is shared scratch: raw tile bytes are read into its end while
 * PNG output is written from index 0.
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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

/**
 * Passing false to the GameCanvas constructor keeps key events flowing, so presses and releases
 * arrive through keyPressed and keyReleased.
 */
final public class GameScreen extends GameCanvas implements Runnable {

	/**
	 * CRC-32 lookup table for PNG chunk checksums, built on first use by updateCrc.
	 */
	public static int[] crcTable;

	/**
	 * Running CRC of the chunk being written; writeChunk starts it at -1 and writes its
	 * complement.
	 */
	public static int crc;

	/**
	 * Next write position in pngBuf; convertTileToPng resets it to 0, so each PNG starts at the
	 * front of the buffer.
	 */
	public static int pngOutPos;

	/**
	 * Byte length of the last PNG built, passed to createImageFromBytes.
	 */
	public static int pngDataLength;

	/**
	 * True when the last converted tile stored four bytes per pixel (colour byte 255) rather than
	 * one palette index; the blit routines read it to size their pixel steps.
	 */
	public static boolean isRgba;

	public static final byte[] chunkIhdr = "IHDR".getBytes();

	public static final byte[] chunkPlte = "PLTE".getBytes();

	public static final byte[] chunkTrns = "tRNS".getBytes();

	public static final byte[] chunkIend = "IEND".getBytes();

	public static final byte[] chunkIdat = "IDAT".getBytes();

	/**
	 * One palette per colour byte value below 255, with RGB565 entries; loadPaletteTable fills
	 * from index 1, so entry 0 is never read from the resource.
	 */
	public static short[][] palettes;

	public static boolean paletteLoaded = false;

	/**
	 * Data area for one chunk, sized to fit the largest stored block. That is 5 header bytes plus
	 * 4087 palette bytes (4092), or 1015 RGBA entries of up to 4 bytes plus 5 (4065).
	 */
	public static byte[] chunkBuf = new byte[4096];

	/**
	 * decodeSpriteSheet reads a packed tile into the end of this buffer, and convertTileToPng
	 * writes the PNG from index 0.
	 */
	public static byte[] pngBuf = new byte[254085];

	/**
	 * Unchanged copy of the current packed tile from index 0, so each transformed variant is
	 * rebuilt from the original pixels after pngBuf has been overwritten.
	 */
	public static byte[] tileBuf = new byte[254085];

	/**
	 * Position of the packed tile inside pngBuf, set by loadTileHeader together with its width and
	 * height.
	 */
	public static int tileOffset;

	public static int tileWidth;

	public static int tileHeight;

	/**
	 * Decoded images by slot; a sprite's variants sit in the slots right after its base image.
	 */
	public static Image[] images = new Image[142];

	/**
	 * imageFlags[i] holds the transform id of the image in slot i + 1, and 15 marks the end of a
	 * sprite's variant list.
	 */
	public static int[] imageFlags = new int[142];

	/**
	 * Bytes between the tile start and its pixel data (2 for width, 2 for height and 1 colour
	 * byte, so 5), set by convertTileToPng. The blit routines start reading pixels at this offset
	 * in tileBuf.
	 */
	public static int tileLength;

	/**
	 * One flag per sound group, set only after loadSoundGroup has read the whole group.
	 */
	public static boolean[] soundLoaded;

	/**
	 * Sound id last started by playSound, or -1 when nothing is playing; stopSound acts only when
	 * it is not -1.
	 */
	public static int currentSound;

	/**
	 * Raw MIDI or tone-sequence bytes per sound slot, filled by loadSoundGroup.
	 */
	public static byte[][] soundData;

	/**
	 * Listener attached to each MIDI player; it ignores every event.
	 */
	public static final PlayerListener PLAYER_LISTENER = new PlayerListener() {
		public final void playerUpdate(Player player, String event, Object data) {
		}
	};

	public static Player player;

	/**
	 * Set by initSound; loadSoundGroup and stopSound depend on it before touching the sound arrays
	 * or the player.
	 */
	public static boolean soundReady = false;

	/**
	 * Font for style 0; getFontForStyle maps styles 0, 1, 2 and 16 to the four fonts declared
	 * here.
	 */
	public static Font fontLarge;

	static {
		fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	}

	public static Font fontMedium;

	static {
		fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	}

	public static Font fontSmall;

	static {
		fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	}

	public static Font fontTiny;

	static {
		fontTiny = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Colour of the shadow and outline passes in drawTextStyled; the main text uses the colour
	 * already set on the Graphics.
	 */
	public static int textColor;

	/**
	 * Together with lastClipStamp and lastGraphics, this caches the last font set, so
	 * setFontForStyle skips repeated setFont calls within a frame; paint resets it to -1.
	 */
	public static int lastFontStyle = -1;

	public static int lastClipStamp = -1;

	public static Graphics lastGraphics = null;

	/**
	 * Current viewport, kept by setViewport. setClipRect intersects with it and applyClip restores
	 * it; it defaults to the full 240 x 294 screen.
	 */
	public static int clipX = 0;

	public static int clipY = 0;

	public static int clipWidth = 240;

	public static int clipHeight = 294;

	/**
	 * Obtained once by initGraphics3d.
	 */
	public static Graphics3D graphics3d;

	/**
	 * Incremented once per updateFrameTimer call; also serves as the frame stamp of the font
	 * cache.
	 */
	public static int frameCounter;

	/**
	 * Smoothed milliseconds since startMillis, advanced by updateFrameTimer; the menus, idle
	 * detection and blinking read this clock.
	 */
	public static int elapsedMillis;

	/**
	 * Sum of frameDelta while gameplay runs and the timer is not paused.
	 */
	public static int gameTicks;

	/**
	 * Milliseconds the smoothed clock advanced in the last update. It is clamped to at least 0 and
	 * forced to 10 after a real-time jump of over one second.
	 */
	public static int frameDelta;

	/**
	 * Toggled each time more than 300 ms of smoothed time pass; menu navigation resets it to true.
	 */
	public static boolean blinkPhase;

	public static int blinkTime;

	public static boolean timerPaused;

	/**
	 * Real milliseconds since startMillis at the start of the current frame.
	 */
	public static int frameStartMillis;

	public static int lastFrameMillis;

	public static int frameSampleCount;

	/**
	 * Average spacing over the stored timestamps in frameTimes, computed in updateFrameTimer.
	 */
	public static int averageFrameMillis;

	public static int startMillis;

	/**
	 * The last four frame start times, oldest first.
	 */
	public static int[] frameTimes = new int[4];

	/**
	 * Three persisted bytes in record store "ropt". Entry 0 enables sound (playSound returns at
	 * once when it is 0) and entry 1 enables vibration.
	 */
	public static byte[] options;

	/**
	 * Per sound id: 1 plays as MIDI and 11 as a tone sequence; other types are skipped when
	 * loading.
	 */
	public static byte[] soundTypes;

	/**
	 * 257 shorts read from resource "i". At fixed offsets they hold key sets, string ranges,
	 * sprite slots, sound ranges, and menu and item records.
	 */
	public static short[] dataTable;

	/**
	 * 144 ints from resource "i": string group offsets, sprite sizes, and sound offsets and sizes.
	 */
	public static int[] dataOffsets;

	/**
	 * False until startGame completes; progressTick does nothing before then.
	 */
	public static boolean systemReady;

	/**
	 * Set by showLoadingScreen; renderFrame draws the loading box once and clears it.
	 */
	public static boolean loadingBoxPending;

	/**
	 * Counts loading box draws so the trailing dots cycle from one to three.
	 */
	public static int dotCount;

	/**
	 * The single open resource stream; openResource closes any previous one first.
	 */
	public static DataInputStream resourceStream;

	public static String[] strings = new String[48];

	/**
	 * Key events queued by the callbacks and drained by processKeys on the game thread;
	 * keyDownFlags marks each entry as a press or a release. At most 19 entries are kept before
	 * the queue is cleared.
	 */
	public static int[] keyBuffer = new int[20];

	/**
	 * Held state per key index. Indices are key codes plus 14, so codes -14 to 59 map to 0 to 73.
	 */
	public static boolean[] keyState = new boolean[74];

	public static boolean[] keyDownFlags = new boolean[20];

	public static int keyCount = 0;

	/**
	 * Set on every queued key event; run keeps waiting while events keep arriving during a
	 * repaint.
	 */
	public static boolean keyEvent;

	/**
	 * Graphics used by every draw helper; paint sets it, and renderCachedImage swaps it briefly
	 * for an offscreen image.
	 */
	public static Graphics currentGraphics;

	/**
	 * Set only by requestRepaint; paint draws nothing unless it is set, so platform-initiated
	 * repaints are ignored.
	 */
	public static boolean repaintPending = false;

	/**
	 * True when the last requested frame has been painted; cleared by requestRepaint.
	 */
	public static boolean frameReady;

	/**
	 * True once gameplay has started (startGameInit ran); stays true while the in-game menu is
	 * shown.
	 */
	public static boolean inGame;

	/**
	 * True while gameplay runs rather than the menu.
	 */
	public static boolean gameActive;

	/**
	 * Makes renderFrame draw the loading box or splash instead of the menu or gameplay; set only
	 * inside waitForPaint.
	 */
	public static boolean loadingScreenActive;

	/**
	 * Set while the canvas is hidden; run sleeps in 100 ms steps meanwhile.
	 */
	public static boolean hidden;

	/**
	 * Asks run to repaint and wait for that frame during the current loop pass.
	 */
	public static boolean needsYield;

	public static GameMidlet midlet;

	/**
	 * Setting this to null (stopGame) makes run return at its next check.
	 */
	public static Thread gameThread;

	public static GameScreen instance;

	/**
	 * Smoothed time of the last key press, used to detect an idle menu.
	 */
	public static int lastInputMillis;

	/**
	 * An idle run waits on this monitor; keyPressed notifies it, so input wakes the loop.
	 */
	public static Object frameLock = new Object();

	/**
	 * Set when drawMenu draws a normal menu and cleared at the start of each loop pass; the idle
	 * wait can start only while it is set.
	 */
	public static boolean menuVisible;

	/**
	 * While true, tickMenu returns false and run switches to gameplay.
	 */
	public static boolean menuSuspended;

	/**
	 * True on the title screen, until a key from set 327690 is pressed.
	 */
	public static boolean inTitle;

	public static boolean inDialog;

	public static boolean titleHeld;

	public static boolean menuInitialized;

	public static int dialogItem;

	public static String dialogText;

	/**
	 * Menu ids per level, up to five levels; menuIndexStack saves the selection of each level that
	 * pushMenu leaves.
	 */
	public static int[] menuStack = new int[5];

	public static int[] menuIndexStack = new int[5];

	/**
	 * Item ids of the entries of the current list menu, at most eight.
	 */
	public static int[] menuItems = new int[8];

	/**
	 * Index of the current level in menuStack, -1 when the stack is empty.
	 */
	public static int menuDepth;

	public static int menuSelection;

	public static int menuItemCount;

	/**
	 * 0 for an item list, 1 for a scrollable text page.
	 */
	public static int menuType;

	public static int menuTitleId;

	public static int menuScroll;

	public static String menuText;

	/**
	 * Menu pushed on top of the main menu the next time enterMenu builds it, or -1 for none;
	 * pendingAction does the same for the in-game menu.
	 */
	public static int pendingMenu;

	public static int pendingAction;

	public static int textScroll;

	public static int visibleRows;

	public static int dialogScroll;

	public static int rowsPerPage;

	public static int textLineCount;

	public static int dialogPageCount;

	public static int textMaxScroll;

	/**
	 * Laid-out lines from layoutText, up to 100. lineFlags holds a Graphics anchor per line, or
	 * -65535 for a two-column line whose right part is in lineSecondary.
	 */
	public static int[] lineFlags = new int[100];

	public static String[] lineText = new String[100];

	public static String[] lineSecondary = new String[100];

	/**
	 * False while layoutText rebuilds the lines, so drawTextPage draws nothing mid-layout.
	 */
	public static boolean textReady;

	/**
	 * Width of the text box in pixels, taken from the x argument of layoutText.
	 */
	public static int textWidth;

	/**
	 * Together with textSource, textX and textY, these are the arguments of the last layoutText
	 * call made with reset true; run lays the text out again from them when gameplay resumes.
	 */
	public static int textStyle;

	public static int textX;

	public static int textY;

	public static String textSource;

	/**
	 * 360 entries in 16.16 fixed point, one per degree, built by initSinTable.
	 */
	public static int[] sinTable;

	public static int[] cosTable;

	/**
	 * Smoothed time of the last paint forced by throttleRepaint.
	 */
	public static int lastRepaintTime;

	public static Random random;

	/**
	 * Software frame of 240 x 294 ARGB pixels, drawn to the screen by flushPixels.
	 */
	public static int[] pixelBuf;

	public static int pixelPos;

	/**
	 * Pixels of sprites 44 and 45, 4096 each; noiseA is the floor texture and noiseB the plasma
	 * palette.
	 */
	public static int[] noiseA;

	public static int[] noiseB;

	/**
	 * 128 x 128 lookup tables built by initPlasma: a ring index, an angle index and a darkening
	 * amount per point.
	 */
	public static int[] plasmaA;

	public static int[] plasmaB;

	public static short[] plasmaShade;

	/**
	 * Tunnel pass whose dots may be drawn as outlines instead of filled squares.
	 */
	public static int outlinePass;

	/**
	 * A tunnel dot is drawn when (px * py + size) % dotStep is at most dotThreshold.
	 */
	public static int dotStep;

	public static int dotThreshold;

	public static int tunnelDepth;

	public static int tunnelOffset;

	public static int dotScale;

	/**
	 * Eased centre offsets of the tunnel, in the 13-fraction-bit units renderTunnel uses.
	 */
	public static int scrollX;

	public static int scrollY;

	/**
	 * Run boundaries of each fractal row, kept between frames.
	 */
	public static int[] fractalCache;

	/**
	 * Frames drawn by renderMandelbrot; a value of 0 forces a full recompute of every row.
	 */
	public static int fractalFrame;

	public static boolean introDone;

	/**
	 * Set once a stage of the sequence has done its one-time work (laying out text or adding
	 * time), and cleared when that stage ends.
	 */
	public static boolean introFlag;

	/**
	 * Milliseconds since the sequence started; introStart is the real time it started, or -1
	 * before the first frame.
	 */
	public static int introTick;

	public static int introStart;

	/**
	 * Each of the 256 entries is its index shifted right eight times, XORed with the reflected
	 * polynomial 0xedb88320 whenever the bit shifted out is 1; this is the CRC-32 that PNG uses.
	 */
	public static final void buildCrcTable() {
		crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) != 0)
					c = 0xedb88320 ^ (c >>> 1);
				else
					c >>>= 1;
			}
			crcTable[n] = c;
		}

	}

	/**
	 * Folds the first length bytes of data into crc one byte at a time. The & 0xff keeps the table
	 * index in range although Java bytes are signed.
	 */
	public static final void updateCrc(byte[] data, int length) {
		if (crcTable == null)
			buildCrcTable();
		for (int i = 0; i < length; i++) {
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
		}

	}

	/**
	 * Stores value big-endian in chunkBuf at offset, the byte order PNG uses.
	 */
	public static final void putIntAt(int offset, int value) {
		chunkBuf[offset] = (byte) (value >>> 24);
		chunkBuf[offset + 1] = (byte) ((value >>> 16) & 0xff);
		chunkBuf[offset + 2] = (byte) ((value >>> 8) & 0xff);
		chunkBuf[offset + 3] = (byte) (value & 0xff);

	}

	public static final void writePngBytes(byte[] src, int length) {
		for (int i = 0; i < length; i++)
			pngBuf[pngOutPos++] = src[i];

	}

	/**
	 * Appends value big-endian to pngBuf.
	 */
	public static final void writePngInt(int value) {
		pngBuf[pngOutPos++] = (byte) (value >>> 24);
		pngBuf[pngOutPos++] = (byte) (value >>> 16);
		pngBuf[pngOutPos++] = (byte) (value >>> 8);
		pngBuf[pngOutPos++] = (byte) value;

	}

	// Writes a PNG chunk: length, type, the first bytes of chunkBuf, CRC.
	public static final void writeChunk(byte[] type, int length) {
		// The CRC covers the type and the data but not the length, as PNG defines; chunkBuf must
		// already hold the data.
		crc = -1;
		writePngInt(length);
		writePngBytes(type, 4);
		writePngBytes(chunkBuf, length);
		updateCrc(type, 4);
		updateCrc(chunkBuf, length);
		writePngInt(~crc);

	}

	// Builds a PNG (stored, uncompressed deflate blocks) from a packed tile
	// starting at srcPos inside pngBuf; returns the position after the tile.
	public static final int convertTileToPng(int srcPos) throws Exception {
		// The input at srcPos is width and height as big-endian shorts, then one colour byte (255
		// for RGBA, else a palette number), then the pixels. The PNG goes to pngBuf from index 0.
		pngOutPos = 0;
		// PNG file signature.
		writePngBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
		int width = readShortBe(srcPos);
		srcPos += 2;
		int height = readShortBe(srcPos);
		srcPos += 2;

		int colorType = pngBuf[srcPos];
		srcPos++;
		if (colorType < 0)
			colorType += 256;
		putIntAt(0, width);
		putIntAt(4, height);
		// IHDR: bit depth 8, colour type 6 (RGBA) or 3 (palette), then the default compression and
		// filter methods and no interlace.
		chunkBuf[8] = 8;
		isRgba = colorType == 255;
		if (isRgba)
			chunkBuf[9] = 6;
		else
			chunkBuf[9] = 3;
		chunkBuf[10] = 0;
		chunkBuf[11] = 0;
		chunkBuf[12] = 0;
		writeChunk(chunkIhdr, 13);
		if (colorType != 255) {
			// RGB565 palette entries expanded to 8 bits per channel
			for (int p = 1; p < palettes[colorType].length; p++) {
				short entry = palettes[colorType][p];
				// Each 5- or 6-bit channel is widened by repeating its top bits: red 31 gives (31
				// << 3) + (31 >> 2) = 255, so full intensity stays full.
				int red = (entry >> 11) & 0x1f;
				chunkBuf[p * 3] = (byte) ((red << 3) + (red >> 2));
				int green = (entry >> 5) & 0x3f;
				chunkBuf[p * 3 + 1] = (byte) ((green << 2) + (green >> 4));
				int blue = entry & 0x1f;
				chunkBuf[p * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
			}

			writeChunk(chunkPlte, palettes[colorType].length * 3 + 3);

			writeChunk(chunkTrns, 1);
		}
		// This is measured before any pixel is read, so it counts only the header bytes; with
		// srcPos equal to tileOffset it is 5.
		tileLength = srcPos - tileOffset;

		// The two zlib header bytes go in their own IDAT; PNG decoders join all IDAT data into one
		// stream, so the stream may be split across chunks.
		chunkBuf[0] = 120;
		chunkBuf[1] = -38;
		writeChunk(chunkIdat, 2);

		// Adler-32 of the raw image data
		int adlerA = 1;
		int adlerB = 0;

		// Each raw row is a filter byte (0, no filter) followed by the pixels, giving (width + 1)
		// * height entries. A 3 x 2 palette tile has 8 entries, all in one stored block, with
		// entries 0 and 4 as filter bytes.
		int remaining = (width + 1) * height;

		int rowPos = 0;
		do {
			// The caps keep a block within chunkBuf after its 5-byte header, since an RGBA entry
			// expands to 4 bytes.
			int blockLen = remaining;
			if (colorType == 255 && blockLen > 1015)
				blockLen = 1015;
			else if (blockLen > 4087)
				blockLen = 4087;
			remaining -= blockLen;

			if (colorType == 255) {
				int blockPos = 0;
				for (int i = 0; i < blockLen; i++) {
					int value = 0;
					// Position 0 of every row is the filter byte, written as 0 without consuming
					// input.
					if (rowPos % (width + 1) != 0) {
						int byte0 = pngBuf[srcPos];
						srcPos++;
						int byte1 = pngBuf[srcPos];
						srcPos++;
						int byte2 = pngBuf[srcPos];
						srcPos++;
						int byte3 = pngBuf[srcPos];
						srcPos++;
						if (byte3 < 0)
							byte3 += 256;
						if (byte2 < 0)
							byte2 += 256;
						if (byte1 < 0)
							byte1 += 256;
						if (byte0 < 0)
							byte0 += 256;

						// The first three source bytes are written in reverse order and the fourth
						// last, so source bytes B, G, R, A become PNG's R, G, B, A. Every output
						// byte also updates both Adler-32 sums.
						chunkBuf[blockPos + 5] = (byte) byte2;

						adlerA = (adlerA + byte2) % 65521;
						adlerB = (adlerB + adlerA) % 65521;
						blockPos++;

						chunkBuf[blockPos + 5] = (byte) byte1;
						adlerA = (adlerA + byte1) % 65521;
						adlerB = (adlerB + adlerA) % 65521;
						blockPos++;

						chunkBuf[blockPos + 5] = (byte) byte0;

						adlerA = (adlerA + byte0) % 65521;
						adlerB = (adlerB + adlerA) % 65521;
						blockPos++;
						value = byte3;
					}
					rowPos++;
					chunkBuf[blockPos + 5] = (byte) value;
					if (value < 0)
						value += 256;

					adlerA = (adlerA + value) % 65521;
					adlerB = (adlerB + adlerA) % 65521;
					blockPos++;
				}

				// From here on, blockLen is the byte count actually written, which the block
				// header needs.
				blockLen = blockPos;
			} else {
				for (int i = 0; i < blockLen; i++) {
					int value = 0;
					if (rowPos % (width + 1) != 0) {
						value = pngBuf[srcPos];
						srcPos++;
					}
					rowPos++;
					chunkBuf[i + 5] = (byte) value;
					if (value < 0)
						value += 256;

					adlerA = (adlerA + value) % 65521;
					adlerB = (adlerB + adlerA) % 65521;
				}
			}

			// Stored deflate block header. The first byte sets BFINAL on the last block, with
			// block type 0 (stored); then come LEN little-endian and NLEN, its ones' complement.
			// For blockLen 8 the bytes are 08 00 F7 FF.
			if (remaining == 0)
				chunkBuf[0] = 1;
			else
				chunkBuf[0] = 0;

			chunkBuf[1] = (byte) (blockLen & 0xff);
			chunkBuf[2] = (byte) ((blockLen >>> 8) & 0xff);
			chunkBuf[3] = (byte) (65535 - blockLen & 0xff);
			chunkBuf[4] = (byte) (65535 - blockLen >>> 8 & 0xff);

			writeChunk(chunkIdat, blockLen + 5);
		} while (remaining > 0);

		// zlib trailer: the Adler-32 written big-endian, with sum B in the high half.
		putIntAt(0, (adlerB << 16) + adlerA);
		writeChunk(chunkIdat, 4);
		writeChunk(chunkIend, 0);
		pngDataLength = pngOutPos;
		// Returns the position after the pixel data, so decodeSpriteSheet can read the variant
		// list stored there.
		return srcPos;
	}

	/**
	 * Reads an unsigned big-endian 16-bit value from pngBuf; bytes 0x01 and 0xF0 give 496.
	 */
	public static final int readShortBe(int pos) {
		int hi = pngBuf[pos];
		int lo = pngBuf[pos + 1];
		if (hi < 0)
			hi += 256;
		if (lo < 0)
			lo += 256;
		return (hi << 8) + lo;
	}

	/**
	 * Reads resource "p": a count byte, then per palette a size byte and size - 1 big-endian
	 * shorts into entries 1 onward. On any exception paletteLoaded stays false, so the next call
	 * tries again.
	 */
	public static final void loadPaletteTable() {
		if (paletteLoaded)
			return;
		try {
			openResource("p", 0L);

			int count = resourceStream.readByte();
			if (count < 0)
				count += 256;
			palettes = new short[count][];
			for (int i = 0; i < count; i++) {

				int size = resourceStream.readByte();
				if (size < 0)
					size += 256;

				palettes[i] = new short[size];
				for (int j = 1; j < size; j++)
					palettes[i][j] = resourceStream.readShort();
			}

			paletteLoaded = true;
		} catch (Exception e) {
		}
	}

	public static final Image createImageFromBytes(byte[] bytes, int offset,
			int length) {
		return Image.createImage(bytes, offset, length);
	}

	/**
	 * Records where the tile lies and its size, then copies its len bytes into tileBuf from index
	 * 0, so later transforms read from an unchanged copy.
	 */
	public static final void loadTileHeader(int tileOff, int len) {
		tileOffset = tileOff;
		tileWidth = readShortBe(tileOff);
		tileHeight = readShortBe(tileOff + 2);
		for (int i = 0; i < len; i++)
			tileBuf[i] = pngBuf[i + tileOff];

	}

	/**
	 * Copies the pixels from tileBuf back into pngBuf, mirrored. step is the per-pixel direction,
	 * and skip is added after each row.
	 */
	public static final void blitTile(boolean flipX, boolean flipY) {
		int step = 1;
		int skip = 0;
		int dst = tileOffset + tileLength;
		int src = tileLength;

		// Mirroring in x starts at the row's last pixel and walks backward. With width 3, a row is
		// written at +2, +1 and +0, leaving dst one pixel before the row, so a skip of 6 jumps to
		// the last pixel of the next row.
		if (flipX) {
			step = -1;
			dst += isRgba ? ((tileWidth - 1) * 4) : (tileWidth - 1);
			if (!flipY)
				skip = tileWidth * 2;
		}
		// Mirroring in y starts at the last row; after a row is written forward, dst sits at the
		// next row's start, so skip = -2 * width lands on the previous row. With both flips,
		// walking backward from the last pixel needs no skip.
		if (flipY) {
			dst += isRgba ? (tileWidth * (tileHeight - 1) * 4)
					: (tileWidth * (tileHeight - 1));
			if (!flipX)
				skip = -tileWidth * 2;
		}
		for (int y = 0; y < tileHeight; y++) {
			for (int x = 0; x < tileWidth; x++) {
				pngBuf[dst] = tileBuf[src];
				if (isRgba) {
					pngBuf[dst + 1] = tileBuf[src + 1];
					pngBuf[dst + 2] = tileBuf[src + 2];
					pngBuf[dst + 3] = tileBuf[src + 3];
					dst += step * 4;
					src += 4;
				} else {
					dst += step;
					src++;
				}
			}

			// Skip is counted in pixels, so RGBA tiles scale it by 4.
			dst += isRgba ? (skip * 4) : skip;
		}
	}

	// Transposes the tile (width and height swapped) with optional flips.
	public static final void blitTileRotated(boolean flipX, boolean flipY) {
		// Writes the swapped width and height into the tile header.
		pngBuf[tileOffset] = tileBuf[2];
		pngBuf[tileOffset + 1] = tileBuf[3];
		pngBuf[tileOffset + 2] = tileBuf[0];
		pngBuf[tileOffset + 3] = tileBuf[1];

		// The destination width equals the source height, so stepping one source pixel right moves
		// one destination row down. For width 2 and height 3 without flips, row 0 writes 0 and 3;
		// then dst = 6 and skip -5 give 1, and row 1 writes 1 and 4, so source (x, y) lands at x *
		// 3 + y.
		int step = tileHeight;
		int skip = -tileWidth * tileHeight + 1;
		int dst = tileOffset + tileLength;
		int src = tileLength;

		if (flipX && flipY) {
			step = -tileHeight;
			skip = tileHeight * tileWidth - 1;
			dst += isRgba ? (((tileWidth * tileHeight) - 1) * 4)
					: (tileWidth * tileHeight - 1);
		} else if (flipX) {
			skip = -tileHeight * tileWidth - 1;
			dst += isRgba ? ((tileHeight - 1) * 4) : (tileHeight - 1);
		} else if (flipY) {
			skip = tileHeight * tileWidth + 1;
			step = -tileHeight;
			dst += isRgba ? (tileHeight * (tileWidth - 1) * 4)
					: (tileHeight * (tileWidth - 1));
		}

		for (int y = 0; y < tileHeight; y++) {
			for (int x = 0; x < tileWidth; x++) {
				pngBuf[dst] = tileBuf[src];
				if (isRgba) {
					pngBuf[dst + 1] = tileBuf[src + 1];
					pngBuf[dst + 2] = tileBuf[src + 2];
					pngBuf[dst + 3] = tileBuf[src + 3];
					dst += step * 4;
					src += 4;
				} else {
					dst += step;
					src++;
				}
			}

			dst += isRgba ? (skip * 4) : skip;
		}
	}

	/**
	 * Restores the header bytes from tileBuf, rewrites the pixels through the blit chosen by mode,
	 * and converts the result to a PNG. Modes 2, 4 and 5 mirror (both axes, x, y), mode 6
	 * transposes, and modes 1, 3 and 7 transpose with mirroring; other modes leave the pixel bytes
	 * as they are.
	 */
	public static final void transformTile(int mode) throws Exception {
		for (int i = 0; i < tileLength; i++)
			pngBuf[i + tileOffset] = tileBuf[i];

		switch (mode) {
		case 1:
			blitTileRotated(true, false);
			break;
		case 2:
			blitTile(true, true);
			break;
		case 3:
			blitTileRotated(false, true);
			break;
		case 4:
			blitTile(true, false);
			break;
		case 5:
			blitTile(false, true);
			break;
		case 6:
			blitTileRotated(false, false);
			break;
		case 7:
			blitTileRotated(true, true);
			break;
		default:
			break;
		}
		convertTileToPng(tileOffset);
	}

	// Finds the image slot of a sprite's transformed variant; 15 ends the list.
	public static final int findImageIndex(int baseIndex, int variant) {
		// From offset 26, dataTable maps a sprite id to its base slot.
		int index = dataTable[26 + baseIndex];
		if (variant == 0)
			return index;

		int flag;
		// Walks the variant ids from the base slot until it finds variant, then returns the slot
		// after it. With flags [4, 5, 15] from slot b, variant 5 gives b + 2, and variant 7
		// reaches the 15 at b + 2 and returns that slot.
		do {
			if ((flag = imageFlags[index]) == 15)
				return index;
			index++;
		} while (flag != variant);

		return index;
	}

	public static final int getSpriteHeight(int id) {
		// The size comes from the base image, not a variant; a transposed variant has width and
		// height swapped.
		int index = findImageIndex(id, 0);
		return images[index].getHeight();
	}

	public static final int getSpriteWidth(int id) {
		int index = findImageIndex(id, 0);
		return images[index].getWidth();
	}

	public static final void loadSpriteGroup(int group) {
		// dataTable offsets 24 and 25 give a group's sprite count and first sprite id. The method
		// returns early when that sprite's base slot already holds an image, so each group is
		// decoded once. Palettes load first because convertTileToPng reads them.
		short count = dataTable[24 + group];
		int imageIndex = dataTable[25 + group];
		loadPaletteTable();
		if (images[findImageIndex(imageIndex, 0)] != null)
			return;
		try {
			openResource("g" + group, 0L);
			for (int i = 0; i < count; i++) {
				// Lets the loading screen repaint during long loads.
				progressTick(2, imageIndex);

				decodeSpriteSheet(imageIndex);
				imageIndex++;
			}

			closeResource();
		} catch (Exception e) {
		}
	}

	public static final void decodeSpriteSheet(int imageIndex) {
		try {
			// Reads one packed tile of dataOffsets[4 + imageIndex] bytes into the end of pngBuf; a
			// size of 1000 starts at 253084, so the PNG written from index 0 grows toward it.
			int size = dataOffsets[4 + imageIndex];

			int start = 254085 - size - 1;
			readFully(start, size, pngBuf);
			loadTileHeader(start, size);

			int pos = convertTileToPng(start);

			images[dataTable[26 + imageIndex]] = createImageFromBytes(pngBuf,
					0, pngDataLength);
			// After the pixels comes a byte whose low four bits count the variants, followed by
			// one transform id per variant.
			int flagByte = pngBuf[pos++];
			int extra = flagByte & 0xf;
			if (extra > 0) {
				// The ids are copied out before any transform because transformTile rewrites
				// pngBuf.
				int[] ids = new int[extra];
				for (int i = 0; i < extra; i++)
					ids[i] = pngBuf[pos++];

				for (int i = 0; i < extra; i++) {
					transformTile(ids[i]);
					images[dataTable[26 + imageIndex] + i + 1] = createImageFromBytes(
							pngBuf, 0, pngDataLength);
					imageFlags[dataTable[26 + imageIndex] + i] = ids[i];
				}

				// Terminator for findImageIndex, written only when the sprite has variants.
				imageFlags[dataTable[26 + imageIndex] + extra] = 15;
				return;
			}
		} catch (Exception e) {
		}
	}

	public static final void drawSpriteClipped(int spriteId, int x, int y,
			int anchor, int width, int height, int offX, int offY) {
		// Draws only a width x height window of a sprite. The clip is set to the window, cut to
		// the viewport, and the sprite is shifted by offX and offY so its pixel at (offX, offY)
		// lands on the window corner. The method draws nothing when the window lies entirely off
		// the 240 x 294 screen, and restores the viewport clip afterward.
		int drawX = x - getAnchorX(anchor, width);
		int drawY = y - getAnchorY(anchor, height);
		if (drawX >= 240 || drawY >= 294 || drawX + width < 0
				|| drawY + height < 0)
			return;
		setClipRect(drawX, drawY, width, height);
		drawSprite(spriteId, drawX - offX, drawY - offY, 0, 0);
		applyClip();
	}

	public static final void drawSprite(int spriteId, int x, int y, int anchor,
			int frame) {
		// The anchor is resolved by hand from the base image size, and the chosen variant is then
		// drawn with anchor 0 (top-left); frame is a variant id for findImageIndex.
		int spriteW = getSpriteWidth(spriteId);
		int spriteH = getSpriteHeight(spriteId);
		int drawX = x - getAnchorX(anchor, spriteW);
		int drawY = y - getAnchorY(anchor, spriteH);
		int index = findImageIndex(spriteId, frame);
		currentGraphics.drawImage(images[index], drawX, drawY, 0);
	}

	public static final void initSound() {
		// Allocates a single sound slot and a single group flag.
		player = null;
		currentSound = -1;
		soundLoaded = new boolean[1];
		soundData = new byte[1][];
		for (int i = 0; i < 1; i++)
			soundLoaded[i] = false;

		soundReady = true;
	}

	public static final void loadSoundGroup(int group) {
		if (!soundReady)
			initSound();
		if (soundLoaded[group])
			return;
		// Sound ids first to first + count - 1 come from dataTable offsets 165 and 164, and the
		// group's byte offset in resource "s" from dataOffsets[142 + first]. Sounds of other types
		// are skipped so the stream stays aligned for the next entry. The group is marked loaded
		// only after every sound was read.
		short first = dataTable[165 + group];

		short count = dataTable[164 + group];
		int offset = dataOffsets[142 + first];
		try {
			openResource("s", offset);
			for (int i = first; i < first + count; i++) {
				progressTick(3, i);

				byte type = soundTypes[i];

				int size = dataOffsets[143 + i];
				if (type != 1 && type != 11) {
					skipFully(size);
				} else {
					short slot = dataTable[166 + i];

					soundData[slot] = new byte[size];
					readFully(0, size, soundData[slot]);
				}
			}
			soundLoaded[group] = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces any current sound. A loops value of 1 plays once with the default setting; 0
	 * becomes -1, which the Player API treats as looping forever; other values are passed as the
	 * loop count. Failures are ignored.
	 */
	public static final void playMidi(int index, int loops) {
		stopSound();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(
					soundData[index]), "audio/midi");
			player.prefetch();
			player.addPlayerListener(PLAYER_LISTENER);
			if (loops != 1) {
				if (loops == 0)
					loops = -1;
				player.setLoopCount(loops);
			}
			player.start();
		} catch (Exception e) {
		}
	}

	public static final void playTone(int index, int unused) {
		stopSound();
		try {
			player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
			// getControl needs at least a realized player, so realize comes before the tone
			// sequence is set.
			player.realize();
			((ToneControl) player.getControl("ToneControl"))
					.setSequence(soundData[index]);
			player.start();
		} catch (Exception e) {
		}
	}

	public static final void playSound(int soundId, int x, int loops) {
		// Does nothing while sound is off in options[0]. The sound's type picks MIDI (1) or tone
		// (11) playback of its slot, and loops is forwarded to playMidi.
		if (options[0] == 0)
			return;
		stopSound();
		byte type = soundTypes[soundId];
		short slot = dataTable[166 + soundId];
		if (type == 1)
			playMidi(slot, loops);
		else if (type == 11)
			playTone(slot, loops);
		currentSound = soundId;
	}

	public static final void stopSound() {
		// Acts only while a sound is marked current; stop or close failures are ignored, and the
		// state is reset either way.
		if (currentSound != -1 && soundReady) {
			try {
				player.stop();
				player.close();
			} catch (Exception e) {
			}
			player = null;
			currentSound = -1;
		}
	}

	public static final void fillRectClipped(int x, int y, int w, int h) {
		// Normalises negative sizes, rejects rectangles wholly off the 240 x 294 screen, then
		// clamps the rest to it. x -10 with w 30 becomes x 0 with w 20, and y 280 with h 30
		// becomes h 14.
		if (h < 0) {
			y += h;
			h = -h;
		}
		if (w < 0) {
			x += w;
			w = -w;
		}
		if (x >= 240 || y >= 294 || x + w < 0 || y + h < 0)
			return;
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (y + h >= 294)
			h = 294 - y;
		if (x + w >= 240)
			w = 240 - x;
		currentGraphics.fillRect(x, y, w, h);
	}

	public static final int getAnchorX(int anchor, int width) {
		// The offset to subtract is half the width for HCENTER, rounded down (31 gives 15), or the
		// full width for RIGHT; otherwise it is 0.
		if ((anchor & Graphics.HCENTER) != 0)
			return width >> 1;
		if ((anchor & Graphics.RIGHT) != 0)
			return width;
		return 0;
	}

	public static final int getAnchorY(int anchor, int height) {
		// Same rule vertically: half the height for VCENTER, the full height for BOTTOM.
		if ((anchor & Graphics.VCENTER) != 0)
			return height >> 1;
		if ((anchor & Graphics.BOTTOM) != 0)
			return height;
		return 0;
	}

	// Style bits 512, 1024 and 2048 add shadow and outline passes in textColor.
	public static final void drawTextStyled(int style, String text, int x,
			int y, int anchor) {
		// Only the low seven bits choose the font, so style 1024 uses font 0 with the four-side
		// outline.
		setFontForStyle(currentGraphics, style & 127);
		int color = currentGraphics.getColor();
		currentGraphics.setColor(textColor);
		if ((style & 512) != 0)
			currentGraphics.drawString(text, x - 1, y + 1, anchor);
		if ((style & 1024) != 0) {
			currentGraphics.drawString(text, x - 1, y, anchor);
			currentGraphics.drawString(text, x, y - 1, anchor);
			currentGraphics.drawString(text, x + 1, y, anchor);
			currentGraphics.drawString(text, x, y + 1, anchor);
		}
		if ((style & 2048) != 0) {
			currentGraphics.drawString(text, x - 1, y - 1, anchor);
			currentGraphics.drawString(text, x + 1, y - 1, anchor);
			currentGraphics.drawString(text, x + 1, y + 1, anchor);
			currentGraphics.drawString(text, x - 1, y + 1, anchor);
		}
		// The main text uses the colour the caller had set, saved before the outline passes.
		currentGraphics.setColor(color);
		currentGraphics.drawString(text, x, y, anchor);
	}

	public static final int styledStringWidth(int style, String text) {
		return getFontForStyle(style).stringWidth(text);
	}

	public static final Font getFontForStyle(int style) {
		// Styles other than 0, 1, 2 and 16 in the low seven bits give null.
		switch (style & 127) {
		case 0:
			return fontLarge;
		case 1:
			return fontMedium;
		case 2:
			return fontSmall;
		case 16:
			return fontTiny;
		default:
			return null;
		}
	}

	public static final void setFontForStyle(Graphics graphics, int style) {
		int key = style & 127;
		// Skips setFont when the same Graphics already has this style in the same frame.
		if (lastGraphics == graphics && lastClipStamp == frameCounter
				&& lastFontStyle == key)
			return;
		lastGraphics = graphics;
		lastClipStamp = frameCounter;
		lastFontStyle = key;
		graphics.setFont(getFontForStyle(key));
	}

	public static final int getFontHeight(int style) {
		// Returns -1 for an unknown style.
		switch (style & 127) {
		case 0:
			return fontLarge.getHeight();
		case 1:
			return fontMedium.getHeight();
		case 2:
			return fontSmall.getHeight();
		case 16:
			return fontTiny.getHeight();
		default:
			return -1;
		}
	}

	public static final void setViewport(int x, int y, int w, int h) {
		// Stores the viewport and applies it as the clip.
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
		applyClip();
	}

	public static final void applyClip() {
		currentGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static final void setClipRect(int x, int y, int w, int h) {
		// Intersects the rectangle with the viewport: viewport 0, 0, 240, 100 and rectangle 10,
		// 90, 50, 20 give the clip 10, 90, 50, 10.
		int right = x + w;
		int bottom = y + h;
		if (x < clipX)
			x = clipX;
		if (y < clipY)
			y = clipY;
		if (right > clipWidth + clipX)
			right = clipWidth + clipX;
		if (bottom > clipHeight + clipY)
			bottom = clipHeight + clipY;
		currentGraphics.setClip(x, y, right - x, bottom - y);
	}

	public static final void drawHLine(int x1, int y, int x2) {
		// Fills from the smaller x up to but not including the larger one on row y.
		if (x2 < x1) {
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
		fillRectClipped(x1, y, x2 - x1, 1);
	}

	public static final void fillTriangle(int x1, int y1, int x2, int y2,
			int x3, int y3) {
		// Three compare-and-swap steps sort the vertices so that y1 <= y2 <= y3, moving each x
		// with its y.
		if (y2 < y1) {
			int tmp = y2;
			y2 = y1;
			y1 = tmp;
			int tmpX = x2;
			x2 = x1;
			x1 = tmpX;
		}
		if (y3 < y2) {
			int tmp = y3;
			y3 = y2;
			y2 = tmp;
			int tmpX = x3;
			x3 = x2;
			x2 = tmpX;
		}
		if (y2 < y1) {
			int tmp = y2;
			y2 = y1;
			y1 = tmp;
			int tmpX = x2;
			x2 = x1;
			x1 = tmpX;
		}
		// Nothing is drawn when the triangle lies wholly above or below the screen.
		if (y3 < 0 || y1 > 294)
			return;
		// Edge slopes are in 8.8 fixed point (x per scanline), and a zero-height edge keeps slope
		// 0. For (0,0), (10,10), (0,20), slopeA is 256, slopeB 0 and slopeC -256.
		int spanA = y2 - y1;
		int spanB = y3 - y1;
		int spanC = y3 - y2;
		int slopeA = 0;
		int slopeB = 0;
		int slopeC = 0;
		if (spanA != 0)
			slopeA = (x2 - x1 << 8) / spanA;
		if (spanB != 0)
			slopeB = (x3 - x1 << 8) / spanB;
		if (spanC != 0)
			slopeC = (x3 - x2 << 8) / spanC;
		int xa = 0;
		int xb = 0;
		// Fills the upper part between edges 1-2 and 1-3, then the lower part between edges 2-3
		// and 1-3; xb carries on along the long edge 1-3. Row y3 itself is not drawn.
		for (int y = y1; y < y2; y++) {
			drawHLine(x1 + (xa >> 8), y, x1 + (xb >> 8));
			xa += slopeA;
			xb += slopeB;
		}

		int xc = 0;
		for (int y = y2; y < y3; y++) {
			drawHLine(x2 + (xc >> 8), y, x1 + (xb >> 8));
			xc += slopeC;
			xb += slopeB;
		}
	}

	public static final void initGraphics3d() {
		if (graphics3d == null)
			graphics3d = Graphics3D.getInstance();
	}

	public static final void initTimer() {
		// Sets the clock origin to the current real time and zeroes the clocks.
		startMillis = (int) System.currentTimeMillis();
		elapsedMillis = 0;
		frameStartMillis = 0;
		lastFrameMillis = 0;
		resetTimer();
	}

	public static final void resetTimer() {
		frameCounter = 0;
		frameSampleCount = 0;
		frameDelta = 0;
		gameTicks = 0;
		timerPaused = false;
		// Recomputes elapsedMillis from the real clock, so time spent paused or waiting does not
		// show up later as one large frameDelta.
		elapsedMillis = (int) System.currentTimeMillis() - startMillis;
		for (int i = 0; i < 4; i++)
			frameTimes[i] = 0;

		blinkPhase = true;
		blinkTime = 0;
	}

	// Smooths the frame clock over the last four frame timestamps.
	public static final void updateFrameTimer() {
		frameCounter++;
		lastFrameMillis = elapsedMillis;
		frameStartMillis = (int) System.currentTimeMillis() - startMillis;
		// Real time since the previous smoothed reading; more than one second either way counts as
		// a jump.
		int elapsed = frameStartMillis - lastFrameMillis;
		for (int i = 0; i < 3; i++)
			frameTimes[i] = frameTimes[i + 1];

		frameTimes[3] = frameStartMillis;
		if (frameSampleCount < 4)
			frameSampleCount++;
		// Average spacing over the stored samples: starts of 100, 150, 200 and 250 with four
		// samples give (250 - 100) / 4 = 37.
		averageFrameMillis = (frameStartMillis - frameTimes[4 - frameSampleCount])
				/ frameSampleCount;
		frameDelta = elapsedMillis;
		// The smoothed clock advances by the average, then closes a quarter of the gap to real
		// time. From 200, adding 37 gives 237; with real time 250 it becomes 237 + 13 / 4 = 240,
		// so frameDelta is 40.
		elapsedMillis += averageFrameMillis;
		elapsedMillis += frameStartMillis - elapsedMillis >> 2;
		frameDelta = elapsedMillis - frameDelta;
		if (elapsed < -1000 || elapsed > 1000)
			frameDelta = 10;
		if (frameDelta < 0)
			frameDelta = 0;
		if (gameActive && !timerPaused)
			gameTicks += frameDelta;
		if (elapsedMillis - blinkTime > 300) {
			blinkPhase = !blinkPhase;
			blinkTime = elapsedMillis;
		}
	}

	public static final void loadOptions() {
		// Falls back to the defaults [1, 1, 0], sound and vibration on, when the record is missing
		// or is not exactly three bytes.
		options = readRecord("ropt");
		if (options == null || options.length != 3) {
			options = new byte[3];
			for (int i = 0; i < 3; i++)
				options[i] = 0;
			options[0] = 1;
			options[1] = 1;
		}
	}

	public static final void saveOptions() {
		writeRecord("ropt", options);
	}

	public static final void loadDataTables() {
		try {
			// Resource "i" holds one sound type byte, then 257 big-endian shorts, then 144
			// big-endian ints. Only IOException is caught; entries not read stay 0.
			openResource("i", 0L);

			soundTypes = new byte[1];
			readFully(0, 1, soundTypes);

			dataTable = new short[257];
			for (int i = 0; i < 257; i++)
				dataTable[i] = resourceStream.readShort();

			dataOffsets = new int[144];
			for (int i = 0; i < 144; i++)
				dataOffsets[i] = resourceStream.readInt();
			closeResource();
		} catch (IOException e) {
		}
	}

	public static final void renderFrame() {
		// There are three modes. While waitForPaint holds loadingScreenActive, this draws either
		// the loading box once (when requested) or the moving splash; otherwise it draws the menu
		// or, during gameplay, the sequence.
		if (loadingScreenActive) {
			if (loadingBoxPending) {
				String dots = strings[28];
				// Cycles one to three dots. The box width is measured with three dots plus a
				// quarter, so it stays fixed while the dots change; with a text width of 80 the
				// box is 100 wide and starts at x 70.
				for (int i = 0; i < 1 + dotCount % 3; i++)
					dots += '.';
				dotCount++;
				int textW;
				int boxW = (textW = styledStringWidth(0, strings[28] + "..."))
						+ (textW >> 2);
				int height = fontLarge.getHeight();
				// The box is two font heights tall, with its top one and a half heights above the
				// screen middle at y 147. Its shadow is drawn 1 px left and 2 px lower.
				int boxY = 147 - (height >> 1) - height;
				currentGraphics.setColor(0);
				fillRectClipped(120 - (boxW >> 1) - 1, boxY + 2, boxW,
						height << 1);
				currentGraphics.setColor(7829367);
				fillRectClipped(120 - (boxW >> 1), boxY, boxW, height << 1);
				currentGraphics.setColor(16777215);
				currentGraphics.drawRect(120 - (boxW >> 1), boxY, boxW,
						height << 1);
				currentGraphics.setColor(16777215);
				drawTextStyled(0, dots,
						120 - (styledStringWidth(0, strings[28] + "...") >> 1),
						147, Graphics.BOTTOM | Graphics.LEFT);
				loadingBoxPending = false;
				return;
			}
			drawSplash();
			return;
		}
		if (!gameActive)
			drawMenu();
		else
			renderIntro();
	}

	public static final void progressTick(int kind, int index) {
		// Loaders call this to advance the clock and possibly force a repaint, so the loading
		// screen animates. It does nothing before startGame has finished.
		if (!systemReady)
			return;
		updateFrameTimer();
		throttleRepaint(kind, index);
	}

	public static final void showLoadingScreen() {
		// Requests the loading box for the next forced paint and waits for that paint.
		loadingBoxPending = true;
		waitForPaint();
	}

	public final void hideNotify() {
		// Platform callback when the canvas leaves the screen. On the title screen it queues the
		// key from dataTable[4]; it then stops sound, returns gameplay to the menu, and makes run
		// sleep.
		if (inTitle)
			instance.keyPressed(dataTable[4] - 14);
		stopSound();
		if (gameActive)
			exitGameplay();
		hidden = true;
	}

	public final void showNotify() {
		// On return this drops keys held while hidden, queues the title key again if needed, and
		// makes run repaint on its next pass.
		resetKeys();
		needsYield = true;
		if (inTitle)
			instance.keyPressed(dataTable[4] - 14);
		hidden = false;
	}

	public static final byte[] readRecord(String name) {
		// Returns record 1 of the named store without creating the store, or null if the store is
		// missing or unreadable. The store is closed in every case.
		RecordStore store = null;
		byte[] data = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			data = store.getRecord(1);
		} catch (Exception e) {
		}
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
		return data;
	}

	public static final boolean writeRecord(String name, byte[] data) {
		// Creates the store if needed, then adds the first record or overwrites record 1. It
		// returns false if any step failed, a null data array included.
		RecordStore store = null;
		boolean ok = true;
		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			if (store.getNumRecords() == 0)
				store.addRecord(bytes, 0, bytes.length);
			else
				store.setRecord(1, bytes, 0, bytes.length);
		} catch (Exception e) {
			ok = false;
		}
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
		return ok;
	}

	public static final void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}

			resourceStream = null;
		}
	}

	public static final void openResource(String name, long offset) {
		// Opens "/" + name through the class's getResourceAsStream and skips to offset, looping
		// because skip may skip fewer bytes than asked. progressTick runs first, so opening may
		// trigger a loading-screen paint.
		try {
			progressTick(4, (int) offset);
			closeResource();
			DataInputStream stream = new DataInputStream(instance.getClass()
					.getResourceAsStream("/" + name));
			while (offset > 0L)
				offset -= stream.skip(offset);
			resourceStream = stream;
		} catch (Exception e) {
		}
	}

	public static final void readFully(int offset, int length, byte[] dest)
			throws IOException {
		// Loops because read may return fewer bytes than requested, filling dest from offset.
		while (length > 0) {
			int read = resourceStream.read(dest, offset, length);
			offset += read;
			length -= read;
		}
	}

	public static final void skipFully(long count) throws IOException {
		// Loops for the same reason as readFully, since skip may skip fewer bytes than asked.
		while (count > 0L)
			count -= resourceStream.skip(count);
	}

	public static final void vibrate(int duration) {
		// Vibrates only when vibration is enabled in options[1].
		if (options[1] != 0)
			GameMidlet.display.vibrate(duration);
	}

	public static final void loadStringGroup(int group) {
		// Group g occupies string slots dataTable[19 + g] up to dataTable[20 + g] - 1 and starts
		// at byte dataOffsets[g] of resource "l", each string in DataInput UTF format. The method
		// returns early when the group's first slot is already filled.
		if (strings[dataTable[19 + group]] != null)
			return;
		try {
			openResource("l", dataOffsets[group]);
			for (int i = dataTable[19 + group]; i < dataTable[19 + (group + 1)]; i++)
				strings[i] = resourceStream.readUTF();
			closeResource();
		} catch (Exception e) {
		}
	}

	public static final String replaceToken(String text, String value, int idx) {
		int at;
		// Replaces the first "%" followed by idx and removes two characters, so replaceToken("Buy
		// %1?", "X", 1) gives "Buy X?". Text without the token is returned unchanged.
		if ((at = text.indexOf("%" + idx)) == -1)
			return text;
		return text.substring(0, at) + value
				+ text.substring(at + 2, text.length());
	}

	public static final void resetKeys() {
		// Drops queued events and releases every held key.
		keyCount = 0;
		for (int i = 0; i < 74; i++)
			keyState[i] = false;
	}

	public final void keyPressed(int keyCode) {
		// Runs on the platform's event thread: it records the input time, wakes an idle run loop,
		// and queues a press for processKeys.
		lastInputMillis = elapsedMillis;
		synchronized (frameLock) {
			frameLock.notifyAll();
		}
		int code;
		// The code is adjusted by GameMidlet.buffer[0] - 1 and kept only if its index, code + 14,
		// lies within 0 to 73.
		if ((code = (keyCode + GameMidlet.buffer[0]) - 1) + 14 >= 74
				| code < -14)
			return;
		keyEvent = true;
		// When 19 events are pending, the queue is dropped before the new one is stored, so
		// keyBuffer never overflows.
		if (keyCount >= 19)
			resetKeys();
		keyBuffer[keyCount] = code + 14;
		keyDownFlags[keyCount] = true;
		keyCount++;
	}

	public final void keyReleased(int keyCode) {
		// These three release codes become presses of -10, -11 and -12 instead of releases.
		if (keyCode == -21) {
			keyPressed(-10);
			return;
		}
		if (keyCode == -22) {
			keyPressed(-11);
			return;
		}
		if (keyCode == -20) {
			keyPressed(-12);
			return;
		}
		// Other releases are queued at index keyCode + 14, without the buffer[0] adjustment that
		// presses get.
		if (keyCode + 14 >= 74 | keyCode < -14)
			return;
		keyEvent = true;
		if (keyCount >= 19)
			resetKeys();
		keyBuffer[keyCount] = keyCode + 14;
		keyDownFlags[keyCount] = false;
		keyCount++;
	}

	public final void processKeys() {
		// Drains the queue on the game thread. A press marks the key held and goes to the menu or
		// gameplay handler; a release clears the held flag.
		for (int i = 0; i < keyCount; i++) {
			int code = keyBuffer[i];
			if (keyDownFlags[i]) {
				keyState[code] = true;
				if (!gameActive)
					handleKeyAction(code);
				else
					handleGameKey(code);
			} else if (keyState[code])
				keyState[code] = false;
		}

		keyCount = 0;
	}

	// Below 65536 the set is a single key; otherwise the high half is a count
	// and the low half an offset into dataTable.
	public static final boolean isKeyInSet(int key, int set) {
		if (set < 65536) {
			boolean match = false;
			if (key == set)
				match = true;
			return match;
		}

		// 262148 is 4 << 16 | 4, so the key matches if it equals any of dataTable[4] to
		// dataTable[7]; 131072 checks dataTable[0] and dataTable[1].
		for (int i = 0; i < set >> 16; i++)
			if (dataTable[(set & 0xffff) + i] == key)
				return true;
		return false;
	}

	public final void requestRepaint() {
		// Clears frameReady and marks the repaint as requested; serviceRepaints then waits until
		// the pending paint has been delivered.
		frameReady = false;
		repaintPending = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics graphics) {
		// The font cache is reset because each paint may bring a new Graphics state. Only repaints
		// requested through requestRepaint draw anything.
		lastFontStyle = -1;
		if (!repaintPending)
			return;
		repaintPending = false;
		currentGraphics = graphics;
		renderFrame();
		frameReady = true;
	}

	public static final void waitForPaint() {
		// Forces one loading-screen frame from the game thread. It does nothing while an earlier
		// requested frame is still unpainted, and otherwise spins with yields until paint sets
		// frameReady again.
		if (!frameReady)
			return;
		needsYield = false;
		loadingScreenActive = true;
		instance.requestRepaint();
		do {
			try {
				Thread.yield();
			} catch (Exception e) {
			}
		} while (!frameReady);

		loadingScreenActive = false;
	}

	public static final void startGame() {
		// Runs once. systemReady is set only after the first options and strings are loaded, so
		// progressTick stays quiet during those loads.
		if (systemReady)
			return;
		initTimer();
		loadOptions();
		loadStringGroup(1);
		systemReady = true;
		resetMenuState();
		resetIntro();
	}

	public final void run() {
		// frameReady starts true so the first waitForPaint can run. Each pass waits while hidden,
		// updates the clock, handles keys, then ticks either gameplay or the menu. Every blocking
		// point rechecks gameThread, so stopGame ends the loop promptly.
		systemReady = false;
		frameReady = true;
		loadDataTables();
		initGraphics3d();
		startGame();
		inGame = false;
		gameActive = false;
		loadingScreenActive = false;
		needsYield = false;
		loadingBoxPending = false;
		hidden = false;
		enterMenu();

		resetKeys();

		while (true) {
			if (gameThread == null) {
				return;
			}

			menuVisible = false;
			while (hidden) {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
				if (gameThread == null)
					return;
			}

			updateFrameTimer();
			processKeys();
			if (gameThread == null)
				return;
			if (gameActive) {
				// When the sequence reports it is finished, gameplay resources are freed and the
				// main menu returns with inGame cleared.
				if (!canContinue()) {
					if (gameThread == null)
						return;
					releaseResources();
					resetTimer();
					inGame = false;
					gameActive = false;
					needsYield = false;
					enterMenu();
					resetKeys();
				}
			} else if (!tickMenu()) {
				if (gameThread == null)
					return;
				needsYield = false;
				gameActive = true;
				if (!inGame) {
					clearPending();
					resetTimer();
					inGame = true;
					startGameInit();
				} else if (textSource != null)
					layoutText(textStyle, textSource, textX, textY, false);
				resetKeys();
			}
			if (gameThread == null)
				return;
			// Requests a frame and yields until it is painted. keyEvent is cleared on each spin,
			// so the wait continues while keys keep arriving.
			if (needsYield) {
				instance.requestRepaint();
				do {
					keyEvent = false;
					try {
						Thread.yield();
					} catch (Exception e) {
					}
				} while (!frameReady || keyEvent);
				needsYield = false;
			} else {
				if (gameThread == null) {
					return;
				}

				try {
					Thread.yield();
				} catch (Exception e) {
				}

			}
			// Sleep while an idle menu has seen no input for ten seconds
			boolean idleMenu = !gameActive & menuVisible;
			boolean idleLong = false;
			// Idle means no key press for more than 10000 ms of smoothed time.
			if (lastInputMillis + 10000 < elapsedMillis)
				idleLong = true;
			if (idleMenu & idleLong) {
				// Waits up to 10 s or until keyPressed notifies; the timer is reset afterward so
				// the pause does not count as frame time.
				synchronized (frameLock) {
					try {
						frameLock.wait(10000L);
					} catch (Exception e) {
						resetTimer();
						lastInputMillis = elapsedMillis;
					}

					resetTimer();
				}
			}
		}
	}

	public static final void stopGame() {
		// Clearing gameThread makes run return at its next check; options are saved on the way
		// out.
		gameThread = null;
		stopSound();
		saveOptions();
	}

	public static final void exitApp() {
		midlet.quit();
	}

	public static final void exitGameplay() {
		// inGame stays set, so enterMenu builds the in-game menu.
		gameActive = false;
		enterMenu();
	}

	public static final void resetMenuState() {
		inTitle = true;
		titleHeld = false;
		menuInitialized = false;
		pendingMenu = -1;
		pendingAction = -1;
		inDialog = false;
	}

	public static final void enterMenu() {
		// On the title screen only the title strings are loaded. Otherwise visibleRows is the
		// number of rows between the title area and the soft key row; with both font heights 20
		// that is (293 - 20 - 42) / 20 = 11.
		if (inTitle) {
			loadStringGroup(2);
			return;
		}
		visibleRows = ((293 - getFontHeight(0))
				- (22 + getFontHeight(1))) / getFontHeight(0);
		menuSuspended = false;
		resetMenuIndex();
		// During gameplay the stack starts at pendingAction or at menu 2, and sound stops.
		if (inGame) {
			if (pendingAction != -1) {
				pushMenu(pendingAction);
				pendingAction = -1;
			} else
				pushMenu(2);
			stopSound();

			return;
		}
		loadStringGroup(0);
		// On the very first entry the menu is suspended, so the next tickMenu returns false and
		// run starts gameplay straight away.
		if (!menuInitialized) {
			setMenuSuspended();
			menuInitialized = true;
		}
		pushMenu(0);
		if (pendingMenu != -1) {
			pushMenu(pendingMenu);
			pendingMenu = -1;
		}
	}

	public static final void clearPending() {
		menuText = null;
		dialogText = null;
	}

	public static final boolean tickMenu() {
		// The title screen just keeps run repainting.
		if (inTitle) {
			if (!titleHeld && !inDialog) {
				titleHeld = true;
			}
			needsYield = true;
			return true;
		}
		if (menuSuspended)
			return false;
		// Moves menuScroll until the selection is on screen: selection 12 with 11 visible rows and
		// scroll 0 gives scroll 2.
		for (; menuScroll > menuSelection; menuScroll--)
			;

		for (; menuScroll + visibleRows <= menuSelection; menuScroll++)
			;

		if (menuType == 0) {
			getFontHeight(1);
			getFontHeight(0);
		}

		needsYield = true;
		return true;
	}

	public static final boolean checkMenuItem(int item) {
		// Item records are four shorts at dataTable[201 + item * 4]: action, value, flag and label
		// string id. For command items a value of 1 asks for confirmation. The first activation
		// opens a dialog from strings[13] with "%1" replaced by the item label and returns false;
		// confirming activates the item again while inDialog is still true, so this then returns
		// true.
		short action = dataTable[201 + (item * 4 + 1)];
		if (!inDialog && action == 1) {
			inDialog = true;
			dialogItem = item;
			dialogText = replaceToken(
					strings[13],
					strings[dataTable[201 + (item * 4 + 3)]], 1);
			layoutText(0, dialogText, 226,
					(293 - getFontHeight(0)) - (22 + getFontHeight(1)), false);
			dialogScroll = 0;
			return false;
		}
		return true;
	}

	public static final void activateMenuItem(int item, int trigger) {
		// Only trigger 1 acts. Action 1 opens submenu value, 4 toggles options[value] and saves
		// it, 2 runs a menu command and 3 a gameplay command, both of them behind checkMenuItem.
		short action = dataTable[201 + (item * 4)];
		short value = dataTable[201 + (item * 4 + 1)];
		if (action == 1 && trigger == 1)
			pushMenu(value);
		if (action == 4 && trigger == 1) {
			options[value] = (byte) (1 - options[value]);
			saveOptions();
			// Turning sound off stops the current sound, and turning vibration on gives a 300 ms
			// vibration.
			if (value == 0)
				stopSound();
			if (value == 1 && options[1] != 0)
				vibrate(300);
		}
		if (action == 2 && trigger == 1 && checkMenuItem(item))
			runMenuCommand(item);
		if (action == 3 && trigger == 1 && checkMenuItem(item))
			handleGameAction(item);
	}

	public static final void runMenuCommand(int item) {
		// Commands by item id: 9 suspends the menu so gameplay resumes, and 5 quits. 11 goes back
		// a level, 12 confirms the dialog by activating dialogItem before closing it, 13 closes
		// the dialog, and 7 turns sound on.
		if (item == 9)
			menuSuspended = true;
		if (item == 5)
			exitApp();
		if (item == 11)
			popMenu();
		if (item == 12) {
			activateMenuItem(dialogItem, 1);
			inDialog = false;
		}
		if (item == 13)
			inDialog = false;
		if (item == 7)
			options[0] = 1;
	}

	public static final void handleKeyAction(int key) {
		// Key sets are packed as in isKeyInSet. 262148 confirms or selects, key 3 is back, 131072
		// and 131074 move up and down, and 327690 leaves the title screen.
		if (inDialog) {
			if (isKeyInSet(key, 262148))
				activateMenuItem(12, 1);
			if (isKeyInSet(key, 3))
				activateMenuItem(13, 1);

			// The dialog page stays within 0 to dialogPageCount - 1.
			if (isKeyInSet(key, 131072) && --dialogScroll < 0)
				dialogScroll = 0;
			if (isKeyInSet(key, 131074)
					&& ++dialogScroll >= dialogPageCount - 1)
				dialogScroll = dialogPageCount - 1;

			return;
		}
		if (inTitle) {
			if (isKeyInSet(key, 327690)) {
				inTitle = false;
				enterMenu();
				resetKeys();
			}
			return;
		}
		switch (menuType) {
		case 0: {
			int move = 0;
			if (isKeyInSet(key, 131072))
				move = -1;
			if (isKeyInSet(key, 131074))
				move = 1;
			// Moves in the chosen direction, wrapping at both ends, and keeps moving past items
			// whose flag field is nonzero.
			while (move != 0) {
				blinkPhase = true;
				blinkTime = elapsedMillis;
				menuSelection += move;
				if (menuSelection < 0)
					menuSelection = menuItemCount - 1;
				if (menuSelection >= menuItemCount)
					menuSelection = 0;

				if (dataTable[201 + (menuItems[menuSelection] * 4 + 2)] == 0)
					move = 0;
			}

			int item = menuItems[menuSelection];
			// Sets 131087 and 131089 give triggers 2 and 3, which activateMenuItem ignores.
			if (!isKeyInSet(key, 262148) && !isKeyInSet(key, 131087)
					&& !isKeyInSet(key, 131089))
				break;
			int trigger = 1;
			if (!isKeyInSet(key, 262148)) {
				if (isKeyInSet(key, 131087))
					trigger = 2;
				else if (isKeyInSet(key, 131089))
					trigger = 3;
			}
			activateMenuItem(item, trigger);
			break;
		}
		case 1:
			if (isKeyInSet(key, 131074))
				textScroll++;
			if (isKeyInSet(key, 131072))
				textScroll--;
			if (textScroll > textMaxScroll)
				textScroll = textMaxScroll;
			if (textScroll < 0)
				textScroll = 0;
			break;
		default:
			break;
		}
		// Back at the root resumes gameplay (item 9) or quits (item 5); at a deeper level it pops
		// one level (item 11).
		if (isKeyInSet(key, 3)) {
			if (menuDepth == 0) {
				if (inGame)
					activateMenuItem(9, 1);
				else
					activateMenuItem(5, 1);
				return;
			}
			activateMenuItem(11, 1);
		}
	}

	public static final void resetMenuIndex() {
		menuDepth = -1;
	}

	public static final void loadMenuEntry() {
		// Menu records start at dataTable[167 + dataTable[196 + id]]: type, title string id and
		// count, then either the item ids of a list or the string id of a text page. List entries
		// of -1, or with flag 2, are left out.
		int entry = menuStack[menuDepth];
		short offset = dataTable[196 + entry];
		menuType = dataTable[167 + offset];
		menuTitleId = dataTable[167 + (offset + 1)];
		menuItemCount = 0;
		menuScroll = 0;
		if (menuType == 0) {
			for (int i = 3; i < dataTable[167 + (offset + 2)] + 3; i++) {
				short item;
				if ((item = dataTable[167 + (offset + i)]) != -1
						&& dataTable[201 + (item * 4 + 2)] != 2) {
					menuItems[menuItemCount] = item;
					menuItemCount++;
				}
			}

			return;
		}
		if (menuType == 1) {
			short count = dataTable[167 + (offset + 2)];

			short textId = dataTable[167 + (offset + 3)];
			// A count other than 1 keeps the menuText set earlier by a caller. Menu 3 gets
			// strings[2] appended after a blank line.
			if (count == 1) {
				menuText = strings[textId];
				if (entry == 3)
					menuText = menuText + "\n\n" + strings[2];
			}

			layoutText(0, menuText, 226, (293 - getFontHeight(0))
					- (22 + getFontHeight(1)), false);
			textScroll = 0;
			menuItemCount++;
		}
	}

	public static final void pushMenu(int menu) {
		// Saves the selection of the level being left so popMenu can restore it; the stack holds
		// five levels.
		if (menuDepth >= 0)
			menuIndexStack[menuDepth] = menuSelection;
		menuDepth++;
		menuStack[menuDepth] = menu;
		menuSelection = 0;
		loadMenuEntry();
	}

	public static final void popMenu() {
		menuDepth--;
		menuSelection = menuIndexStack[menuDepth];
		loadMenuEntry();
	}

	public static final void drawScrollArrows(boolean up, boolean down) {
		// The arrows are centred on the bottom text row at x 120 and are half a font height tall.
		// A shadow pass is drawn first, then the coloured pass 1 px right and 1 px up; nothing is
		// drawn while the loading box is pending.
		if (loadingBoxPending)
			return;

		int y = (293 - getFontHeight(0)) + (getFontHeight(0) >> 1);
		int halfH = getFontHeight(0) >> 1;
		int span = halfH;

		currentGraphics.setColor(0);
		if (up)
			fillTriangle(120 - span, y - 1, 120, y - halfH - 1, 120 + span,
					y - 1);
		if (down)
			fillTriangle(120 - span, y + 1, 120, y + halfH + 1, 120 + span,
					y + 1);

		y--;
		currentGraphics.setColor(16711680);
		if (up)
			fillTriangle(120 - span + 1, y - 1, 120 + 1, y - halfH - 1,
					120 + span + 1, y - 1);
		if (down)
			fillTriangle(120 - span + 1, y + 1, 120 + 1, y + halfH + 1,
					120 + span + 1, y + 1);
	}

	public static final void drawSoftKeys(int leftId, int rightId) {
		// Labels sit on the bottom row: the left one left-anchored at x 3, the right one
		// right-anchored at x 237. An id of -1 draws nothing.
		if (loadingBoxPending)
			return;
		textColor = 0;
		currentGraphics.setColor(11184810);
		if (leftId != -1)
			drawTextStyled(0, strings[leftId], 3, 293 - getFontHeight(0),
					Graphics.TOP | Graphics.LEFT);
		if (rightId != -1)
			drawTextStyled(0, strings[rightId], 237, 293 - getFontHeight(0),
					Graphics.TOP | Graphics.RIGHT);
	}

	public static final void drawTitle() {
		textColor = 0;
		currentGraphics.setColor(16711680);
		drawTextStyled(1, strings[menuTitleId], 120, 18, Graphics.TOP
				| Graphics.HCENTER);
	}

	public static final void drawMenu() {
		// The dialog, the title and the normal menu each draw a full screen. The dialog pages by
		// whole screens, so page n starts at line n * rowsPerPage.
		setViewport(0, 0, 240, 294);
		if (inDialog) {
			currentGraphics.setColor(7829367);
			fillRectClipped(0, 0, 240, 294);
			int y = 22 + getFontHeight(1);
			currentGraphics.setColor(11184810);
			drawTextPage(0, 7, y, dialogScroll * rowsPerPage);
			boolean up = false;
			if (dialogScroll > 0)
				up = true;
			boolean down = false;
			if (dialogScroll < dialogPageCount - 1)
				down = true;
			drawScrollArrows(up, down);

			drawSoftKeys(11, 12);
			return;
		}
		if (inTitle) {
			// Queues the select key on every title frame.
			pressSelectKey();
			drawSoftKeys(32, -1);
			return;
		}
		menuVisible = true;
		currentGraphics.setColor(7829367);
		fillRectClipped(0, 0, 240, 294);
		int y = 22 + getFontHeight(1);
		drawTitle();
		int leftKey = -1;
		int rowCount = 0;
		boolean up = false;
		boolean down = false;
		int rightKey;
		// Right soft key label: 15 inside a submenu, 18 at the root during gameplay, 17 otherwise.
		if (menuDepth > 0)
			rightKey = 15;
		else if (inGame)
			rightKey = 18;
		else
			rightKey = 17;
		switch (menuType) {
		case 0:
			for (int i = menuScroll; i < menuItemCount
					&& i - menuScroll < visibleRows; i++) {
				int entryBase = menuItems[i] * 4;
				short action = dataTable[201 + entryBase];
				short value = dataTable[201 + (entryBase + 1)];
				short flag = dataTable[201 + (entryBase + 2)];
				short labelId = dataTable[201 + (entryBase + 3)];
				String label = strings[labelId];
				int color = 11184810;
				// Toggle items show their option value as strings[19] when it is 1, otherwise
				// strings[20].
				if (action == 4) {
					String prefix = label + " : ";
					if (options[value] == 1)
						label = prefix + strings[19];
					else
						label = prefix + strings[20];
				}
				// Flag 1 greys the item out. The selected item also picks the left soft key label:
				// 16 for actions 4 and 5, 14 otherwise.
				if (flag == 1)
					color = 5592405;
				else if (i == menuSelection) {
					color = 16777215;
					if (action != 4 && action != 5)
						leftKey = 14;
					else
						leftKey = 16;
				}
				textColor = 0;
				currentGraphics.setColor(color);
				drawTextStyled(0, label, 120, y,
						Graphics.TOP | Graphics.HCENTER);
				y += getFontHeight(0);
			}

			if (menuScroll > 0)
				up = true;
			if (menuScroll < menuItemCount - visibleRows)
				down = true;
			drawScrollArrows(up, down);
			drawSoftKeys(leftKey, rightKey);
			return;
		case 1: {
			currentGraphics.setColor(11184810);
			drawTextPage(0, 7, 22 + getFontHeight(1), textScroll);
			if (textScroll > 0)
				up = true;
			if (textScroll < textMaxScroll)
				down = true;
			drawScrollArrows(up, down);
			drawSoftKeys(-1, rightKey);
			break;
		}
		default:
			break;
		}
	}

	// Word-wraps text into lineText; char 20/22/21 switch the line anchor and
	// a 21 inside a 20-line splits it into two columns.
	public static final void layoutText(int style, String text, int x, int y,
			boolean reset) {
		// With reset true the arguments are saved, so run can lay the same text out again later.
		if (reset) {
			textStyle = style;
			textSource = text;
			textX = x;
			textY = y;
		}
		int lineStart = 0;
		int lastSpace = -1;
		int lastSplit = -1;
		int lineMode = Graphics.TOP | Graphics.HCENTER;
		for (int i = 0; i < 100; i++) {
			lineText[i] = null;
			lineSecondary[i] = null;
		}
		System.gc();
		textWidth = x;
		// Rows per page, at least 1; y 278 with a 20 px font gives 13.
		rowsPerPage = y / getFontHeight(style);
		if (rowsPerPage < 1)
			rowsPerPage = 1;
		textLineCount = 0;
		String firstPart = null;
		int splitPos = -1;
		int wordCount = 0;
		int startTime = (int) System.currentTimeMillis();
		int overflow = 0;
		textReady = false;
		for (; lineStart < text.length(); lineStart++) {
			// Outside gameplay, a slow layout shows the loading box every 250 ms.
			if (!inGame
					&& (int) (System.currentTimeMillis() - startTime) > 250) {
				showLoadingScreen();
				startTime = (int) System.currentTimeMillis();
			}
			boolean breakHere = true;
			boolean lineEnd = false;
			int cut = lineStart;
			int newMode = -1;
			char ch;
			// Character 10 forces a line break, and 20 and 22 set left or centre alignment.
			// Character 21 either starts the second column of a left-aligned line or sets right
			// alignment; any other character is ordinary text.
			switch (ch = text.charAt(lineStart)) {
			case 10:
				break;
			case 20:
				newMode = Graphics.TOP | Graphics.LEFT;
				break;
			case 22:
				newMode = Graphics.TOP | Graphics.HCENTER;
				break;
			case 21:
				if (lineMode == (Graphics.TOP | Graphics.LEFT) && splitPos < 0) {
					firstPart = text.substring(lastSpace + 1, lineStart);
					splitPos = lineStart;
					breakHere = false;
					ch = ' ';
				} else
					newMode = Graphics.TOP | Graphics.RIGHT;
				break;
			default:
				wordCount = 1;
				breakHere = false;
				break;
			}
			// A mode character at the start of a line switches alignment and is dropped from the
			// text. One inside a line ends the line there, and the new mode applies from the next
			// line.
			if (wordCount == 0 && newMode != -1) {
				lineMode = newMode;
				breakHere = false;
				newMode = -1;
				lastSpace++;
			} else if (!breakHere) {
				// Measures the line so far, including this character. Once that reaches textWidth,
				// the line ends at the column split or at the last space. With no space, it ends
				// before the previous character, which then starts the next line.
				if (styledStringWidth(style, text.substring(lastSpace + 1,
						lineStart + 1)) >= textWidth) {
					breakHere = true;
					if (splitPos >= 0) {
						cut = splitPos;
						splitPos = -1;
						newMode = Graphics.TOP | Graphics.RIGHT;
					} else if (lastSplit != -1)
						cut = lastSplit;
					else {
						cut = lineStart - 1;
						lineEnd = true;
					}
				}
			}
			if (ch == ' ')
				lastSplit = lineStart;
			// The last character ends the final line.
			if (!breakHere && lineStart == text.length() - 1) {
				breakHere = true;
				cut = text.length();
			}
			if (breakHere) {
				if (splitPos >= 0) {
					lineText[textLineCount] = firstPart;
					lineSecondary[textLineCount] = text.substring(
							splitPos + 1, cut);
					// -65535 marks a two-column line. drawTextPage draws lineText left-anchored and
					// lineSecondary right-anchored at the far edge.
					lineFlags[textLineCount] = -65535;
					splitPos = -1;
				} else {
					lineText[textLineCount] = text
							.substring(lastSpace + 1, cut);
					// Line modes are Graphics anchors.
					lineFlags[textLineCount] = lineMode;
				}

				// The next line begins after cut.
				lastSpace = cut;
				lineStart = cut;
				if (lineEnd)
					lastSpace--;
				textLineCount++;
				lastSplit = -1;
				wordCount = 0;
				if (newMode != -1)
					lineMode = newMode;
			}
		}

		// dialogPageCount rounds up, so 27 lines at 13 rows give 3 pages. textMaxScroll can be
		// negative for short text, and handleKeyAction then clamps textScroll to 0.
		for (dialogPageCount = 0; dialogPageCount * rowsPerPage < textLineCount; dialogPageCount++)
			;

		textMaxScroll = textLineCount - rowsPerPage;
		textReady = true;
		System.gc();
	}

	public static final void drawTextPage(int style, int x, int y,
			int firstLine) {
		// Draws up to rowsPerPage lines from firstLine, one font height apart, skipping indices
		// outside the 100-line store.
		if (!textReady)
			return;
		int line = firstLine;
		int count = 0;
		while (line < firstLine + rowsPerPage && line < textLineCount) {
			if (line >= 0 && line < 100) {

				int flags = lineFlags[line];
				int lx = x;
				boolean wrap = false;
				if (flags == -65535) {
					flags = Graphics.TOP | Graphics.LEFT;
					wrap = true;
				}
				// HCENTER and RIGHT move the x origin to the centre or right edge of the text box.
				if ((flags & Graphics.HCENTER) != 0)
					lx = x + (textWidth >> 1);
				if ((flags & Graphics.RIGHT) != 0)
					lx = x + textWidth;
				drawTextStyled(style, lineText[line], lx, y, flags);
				// The right part of a two-column line is anchored at the box's far edge.
				if (wrap)
					drawTextStyled(style, lineSecondary[line], lx
							+ textWidth, y, Graphics.TOP | Graphics.RIGHT);
				y += getFontHeight(style);
			}
			line++;
		}
	}

	// Fixed-point (16.16) cosine table by recurrence; sinTable is derived from it.
	public static final void initSinTable() {
		// Runs once. a starts at 1.0 in 2.30 fixed point, and each step computes c = b * k - a,
		// the two-term recurrence of a cosine sequence; >> 14 turns 2.30 into 16.16. Only the
		// first quadrant is computed, and the rest is filled by symmetry.
		if (sinTable != null)
			return;
		sinTable = new int[360];
		cosTable = new int[360];
		long a = 1073741824L;
		long b = 1073578287L;
		cosTable[0] = (int) (a >> 14);
		cosTable[1] = (int) (b >> 14);
		for (int i = 2; i < 90; i++) {
			long c = (b * 2147156574L >> 30) - a;
			cosTable[i] = (int) (c >> 14);
			a = b;
			b = c;
		}
		cosTable[90] = 0;
		// cos(90° + i) = -cos(90° - i).
		for (int i = 89; i > 0; i--)
			cosTable[i + 90] = -cosTable[90 - i];

		cosTable[180] = -65536;
		// cos(180° + i) = cos(180° - i).
		for (int i = 179; i > 0; i--)
			cosTable[i + 180] = cosTable[180 - i];

		// sin(i) = cos(i + 270°), that is cos(i - 90°).
		for (int i = 359; i >= 0; i--)
			sinTable[i] = cosTable[(i + 270) % 360];

	}

	public static final void throttleRepaint(int kind, int index) {
		// Forces at most one loading-screen paint per 100 ms of smoothed time. If the clock went
		// backward after a timer reset, the stamp moves 1000 ms back so the next call paints.
		if (lastRepaintTime > elapsedMillis)
			lastRepaintTime = elapsedMillis - 1000;
		if (elapsedMillis - lastRepaintTime > 100) {
			waitForPaint();
			lastRepaintTime = elapsedMillis;
		}
	}

	public static final void drawSplash() {
		// A 15 px band moves right one pixel per 8 ms, wrapping every 255 px and starting 15 px
		// left of the screen.
		int phase = elapsedMillis >> 3;
		currentGraphics.setColor(2176278);
		fillRectClipped(0, 0, 240, 294);
		currentGraphics.setColor(7619955);
		fillRectClipped((phase % 255) - 15, 0, 15, 294);
	}

	public static final void setMenuSuspended() {
		menuSuspended = true;
	}

	public static final void handleGameAction(int command) {
		// Gameplay commands: 1 suspends the menu so gameplay runs, and 10 quits.
		if (command == 1)
			menuSuspended = true;
		if (command == 10)
			exitApp();
	}

	public static final void pressSelectKey() {
		instance.keyPressed(dataTable[4] - 14);
	}

	public static final int blendColor(int c1, int c2, int amount) {
		// Mixes each 8-bit channel, where amount 0 gives c1 and 256 gives c2. Channel values 200
		// and 100 at amount 64 give (200 * 192 + 100 * 64) >> 8 = 175.
		int inv = 256 - amount;
		return ((c1 & 255) * inv + (c2 & 255) * amount >> 8)
				+ ((((c1 & 0xff00) >> 8) * inv + ((c2 & 0xff00) >> 8)
						* amount >> 8) << 8)
				+ ((((c1 & 16711680) >> 16) * inv + ((c2 & 16711680) >> 16)
						* amount >> 8) << 16);
	}

	public static final void fillGradient(int x, int y, int w, int h,
			int fromColor, int toColor, int steps) {
		// Draws vertical bands from left to right, with colour and position in 8.8 fixed point.
		// Each band is one pixel wider than the step, so rounding leaves no gaps: w 240 with 16
		// steps gives a 15 px step and 16 px bands.
		if (x >= 240 || x + w < 0 || y >= 294 || y + h < 0 || w < 0 || h < 0)
			return;
		int stepW;
		int stride = ((stepW = (w << 8) / steps) >> 8) + 1;
		int r0 = fromColor >> 16 & 255;
		int g0 = fromColor >> 8 & 255;
		int b0 = fromColor & 255;
		int dr = ((toColor >> 16 & 255) - r0 << 8) / steps;
		int dg = ((toColor >> 8 & 255) - g0 << 8) / steps;
		int db = ((toColor & 255) - b0 << 8) / steps;
		int fr = r0 << 8;
		int fg = g0 << 8;
		int fb = b0 << 8;
		for (int px = x << 8; px < (x + w << 8); px += stepW) {
			// The channels carry 8 fraction bits, so red is shifted up and masked, green is masked
			// in place, and blue is shifted down.
			currentGraphics.setColor((fr << 8 & 16711680) + (fg & 65280)
					+ (fb >> 8 & 255));
			fillRectClipped(px >> 8, y, stride, h);
			fr += dr;
			fg += dg;
			fb += db;
		}
	}

	public static final int absValue(int value) {
		if (value < 0)
			return -value;
		return value;
	}

	public static final int nextRandomAbs() {
		// The Random is created on first use.
		if (random == null)
			random = new Random();
		return absValue(random.nextInt());
	}

	// Newton iteration square root in 8.8 fixed point.
	public static final int sqrtFixed(int value) {
		// Converges on the square root of value << 8, which is the 8.8 root when value is 8.8. It
		// stops when two guesses differ by less than 256: value 256 returns 256 at once, value 0
		// returns 0, and value 6400 returns 1283, close to 5.0 (1280).
		int guess = 0;
		int current = value;
		while (true) {
			if (current == 0)
				current = 1;
			int next = current + (value << 8) / current >> 1;
			if (current - next < 256 && next - current < 256)
				return next;
			current = next;
		}
	}

	public static final void renderCachedImage(int imageIndex, int[] dest) {
		// Renders a sprite into an offscreen image and reads its ARGB pixels into dest, with a row
		// stride of the sprite width, so dest needs width * height entries. currentGraphics is
		// swapped for the draw and restored afterward.
		Image image = Image.createImage(getSpriteWidth(imageIndex),
				getSpriteHeight(imageIndex));
		Graphics saved = currentGraphics;
		currentGraphics = image.getGraphics();
		drawSprite(imageIndex, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
		currentGraphics = saved;
		image.getRGB(dest, 0, getSpriteWidth(imageIndex), 0, 0,
				getSpriteWidth(imageIndex), getSpriteHeight(imageIndex));
		System.gc();
	}

	public static final void flushPixels() {
		// Draws the whole software frame with alpha processing on.
		currentGraphics.drawRGB(pixelBuf, 0, 240, 0, 0, 240, 294, true);
	}

	public static final void copyPixels(int src, int dst, int count) {
		System.arraycopy(pixelBuf, src, pixelBuf, dst, count);
	}

	public static final void allocPixelBuf() {
		// 240 * 294 = 70560 pixels.
		pixelBuf = new int[70560];
		pixelPos = 0;
	}

	public static final void freePixelBuf() {
		pixelBuf = null;
	}

	public static final void loadNoiseTextures() {
		// Sprites 44 and 45 must already be loaded.
		noiseA = new int[4096];
		renderCachedImage(44, noiseA);
		noiseB = new int[4096];
		renderCachedImage(45, noiseB);
	}

	// Perspective floor from noiseA in the upper half, mirrored with a wave
	// into the lower half.
	public static final void renderBackground(int phase, boolean clear,
			int shade, int waveAmp) {
		// bandBase scrolls the texture rows with phase. hPhase is the horizontal texture
		// coordinate with 8 fraction bits, divided by the row's distance above row 147 for
		// perspective.
		int bandBase = (phase >> 6) * 63;
		int hPhase = -983040 + (phase << 4);
		int rowAcc = 0;
		if (clear) {
			// Clear mode marks every other pixel with a marker value, so the extrusion below
			// writes only pixels not yet covered.
			for (int i = 0; i < 70559; i += 2)
				pixelBuf[i] = -1048576;

		}
		for (int row = 0; row < 146; row += 2) {
			// The texture row for screen row r is (r * 32) / (147 - r), wrapped to 64, so rows
			// near 147 move through the texture faster. The upper half is filled in 2 x 2 blocks.
			int rowIndex = ((rowAcc << 5) / (147 - rowAcc) & 63) * 63;

			int fade = 0;
			// Rows below 74 fade toward black; row 110 gets a fade of 36 * 256 / 73 = 126.
			if (row > 74)
				fade = (row - 74) * 256 / 73;
			pixelPos = row * 240;
			for (int col = 0; col < 239; col += 2) {
				if (clear) {
					int color = noiseA[rowIndex
							+ (hPhase / (147 - rowAcc) >> 8 & 63) + bandBase
							+ 3969 & 4095];
					int savedPos = pixelPos;
					// Clear mode extrudes each sample downward, two rows at a time, by a height
					// from its brightness (sum of channels / 4), scaled by the distance to row 147
					// and by shade.
					int amount = ((((color & 16711680) >> 16)
							+ ((color & 65280) >> 8) + (color & 255) >> 2)
							* (147 - row) >> 9)
							* shade >> 8;
					if (row > 74)
						color = ((color & 16711935) * (256 - fade) + 0
								& -16711936 | (color & 65280)
								* (256 - fade) + 0 & 16711680) >> 8;
					for (int k = 0; k < amount + 1; k += 2) {
						if (row + k < 147 && pixelBuf[pixelPos] == -1048576) {
							pixelBuf[pixelPos] = -16777216 | color;
							pixelBuf[pixelPos + 1] = -16777216 | color;
							pixelBuf[pixelPos + 240] = -16777216 | color;
							pixelBuf[pixelPos + 240 + 1] = -16777216 | color;
							pixelPos += 480;
						}
					}
					pixelPos = savedPos;
				} else {
					int color = noiseA[rowIndex
							+ (hPhase / (147 - rowAcc) >> 8 & 63) + bandBase
							+ 3969 & 4095];
					if (row < 74) {
						pixelBuf[pixelPos] = -16777216 | color;
						pixelBuf[pixelPos + 1] = -16777216 | color;
						pixelBuf[pixelPos + 240] = -16777216 | color;
						pixelBuf[pixelPos + 240 + 1] = -16777216 | color;
					} else {
						pixelBuf[pixelPos] = -16777216
								| (-16777216 | ((color & 16711935)
										* (256 - fade) + 0 & -16711936 | (color & 65280)
										* (256 - fade) + 0 & 16711680) >> 8);
						pixelBuf[pixelPos + 1] = -16777216
								| (-16777216 | ((color & 16711935)
										* (256 - fade) + 0 & -16711936 | (color & 65280)
										* (256 - fade) + 0 & 16711680) >> 8);
						pixelBuf[pixelPos + 240] = -16777216
								| (-16777216 | ((color & 16711935)
										* (256 - fade) + 0 & -16711936 | (color & 65280)
										* (256 - fade) + 0 & 16711680) >> 8);
						pixelBuf[pixelPos + 240 + 1] = -16777216
								| (-16777216 | ((color & 16711935)
										* (256 - fade) + 0 & -16711936 | (color & 65280)
										* (256 - fade) + 0 & 16711680) >> 8);
					}
				}
				hPhase += 16384;
				pixelPos += 2;
			}

			hPhase = -491520 + (phase << 4);
			rowAcc += 2;
		}
		// Mirrors rows 0 to 146 into rows 293 down to 147. Each mirrored row is taken from a
		// source row shifted by a sine wobble of size waveAmp and clamped to 0 to 146.
		for (int row = 0; row < 147; row++) {
			int shift = (-row - 1 << 8) / (147 - row + 1);
			int dstRow;
			if ((dstRow = row + ((sinTable[(row - shift + (phase >> 2)) % 360] >> 6)
					* waveAmp >> 16)) < 0)
				dstRow = 0;
			if (dstRow >= 147)
				dstRow = 146;

			copyPixels(dstRow * 240, (294 - row - 1) * 240, 240);
		}
		flushPixels();
	}

	public static final void renderScene(int phase, int seed,
			boolean showLayers, boolean showFront, int shade, int waveAmp) {
		// The parallax offsets bg1 to bg5 move at different rates of phase. The background uses
		// seed for its motion and showFront as its clear mode, and the layers are drawn only when
		// showLayers is set.
		int bg1 = -phase >> 6;
		int bg2 = -phase * 350 >> 14;
		int bg3 = -phase * 470 >> 14;
		int bg4 = -phase * 280 >> 14;
		int bg5 = -phase * 350 >> 14;
		bg1 += 176;
		bg2 += 176;
		bg3 += 352;
		bg4 += 528;
		bg5 += 528;
		if (waveAmp < 0)
			waveAmp = 0;
		renderBackground(seed, showFront, shade, waveAmp);
		if (showLayers) {
			renderLayer(1, phase, bg1, 147, 0, waveAmp, true);

			int hill = 24 + (sinTable[(phase >> 3) % 360] * 18 >> 17);
			renderLayer(3, phase, bg2 + 240, 220 + hill, hill, waveAmp, true);
			// Seven sprites with ids from 11 to 42 move on a circle of radius 113 px: x follows
			// the sine, and y the sine 90° ahead.
			for (int i = 0; i < 7; i++) {
				int sprite = 11 + ((i + 2352) * 671 + (i % 2 * 2 - 1)
						* (phase >> 6)) % 32;
				int sx = bg4 + 240 + (sinTable[(i * 51 + (phase >> 5)) % 360] * 113 >> 16);
				int sy = -sinTable[(90 + i * 51 + (phase >> 5)) % 360] * 113 >> 16;

				renderLayer(sprite, phase, sx, 183 + sy, sy, waveAmp, false);
			}
			int bandY = bg3 + 440;
			renderLayer(5, phase, bandY, 227, 0, waveAmp, true);
			if (bandY < 60 && bandY > 0)
				renderLayer(9, phase, bandY + 100, 153, -74, waveAmp, false);
			// tilt is a triangle wave of phase between 0 and 80.
			int tilt = absValue(((phase >> 4) - 128) % 512 - 256) * 80 >> 8;
			int tower = -bg5 + 2 - 352 - 120;
			renderLayer(7, phase, tower, 258 + tilt, tilt, waveAmp, true);
			if (tower - 40 > 0 && tower < 240)
				renderLayer(10, phase, tower - 80,
						(258 + tilt) - 74, tilt - 74, waveAmp, false);
		}
	}

	// Draws a sprite above the water line, then its wavy reflection one row
	// at a time below it.
	public static final void renderLayer(int spriteId, int phase,
			int x, int y, int offset, int waveAmp, boolean reflectNext) {
		// The sprite is clipped above the water line at y - offset and drawn bottom-left anchored
		// at (x, y).
		setViewport(0, 0, 240, y - offset);
		drawSprite(spriteId, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
		setViewport(0, y - offset, 240, 294 - (y - offset));
		// Some layers use the next sprite id as their reflection image.
		if (reflectNext)
			spriteId++;
		int count = getSpriteHeight(spriteId);
		int spriteW = getSpriteWidth(spriteId);
		for (int i = 0; i < count; i++) {
			// Each reflected row i takes source row count - i - wobble, clamped, and draws it as a
			// 1 px slice at y + i - 2 * offset. Without wobble, row i shows source row count - i,
			// an upside-down copy.
			int stripe = (count - i - 1 << 8) / (i + 1);
			int topOff;
			if ((topOff = offset << 1) < 0)
				topOff = 0;
			int depth;
			if ((depth = count - (i + ((sinTable[(topOff + i + stripe + (phase >> 2)) % 360] >> 6)
					* waveAmp >> 16))) < 0)
				depth = 0;
			if (depth >= count)
				depth = count - 1;

			drawSpriteClipped(spriteId, x, y + i - (offset << 1), Graphics.TOP | Graphics.LEFT,
					spriteW, 1, 0, depth);
		}

		// Restores the full-screen viewport.
		setViewport(0, 0, 240, 294);
	}

	public static final int atanPolynomial(long value) {
		long sq = value * value >> 16;
		// Arctangent of value (at most 1.0) as an odd polynomial, evaluated Horner-style in 16.16.
		return (int) (((((((((1365L
				* sq >> 16) - 5579L)
				* sq >> 16) + 11805L)
				* sq >> 16) - 21646L)
				* sq >> 16) + 65527L)
				* value >> 16);
	}

	public static final int fixedAtan(long value) {
		// Above 1.0 the reciprocal is used. 16777216 / (value >> 8) is 1/value in 16.16; for
		// example, 131072 (2.0) gives 32768 (0.5).
		if (value > 65536L)
			return 102943 - atanPolynomial(16777216L / (value >> 8));
		if (value < -65536L)
			return -102943 - atanPolynomial(16777216L / (value >> 8));
		return atanPolynomial(value);
	}

	public static final void initPlasma(int mode) {
		// Tables over a 128 x 128 grid centred on (64, 64), computed from the 8.8 distance to the
		// centre. plasmaA holds rings from inverse distance, plasmaB (mode 0) comes from fixedAtan
		// of the ratio of cy to dx, and plasmaShade is a darkening that grows toward the centre,
		// capped at 255. For a distance of 1280, plasmaA is (163840000 / 1280 >> 8) & 63 = 52 and
		// the shade is 100.
		plasmaA = new int[16384];
		plasmaB = new int[16384];
		plasmaShade = new short[16384];
		int index = 0;

		int row = 0;
		int cy = -64;
		while (row < 128) {
			int cx = 0;
			int dx = -64;
			while (cx < 128) {
				index++;
				int dist;
				if ((dist = sqrtFixed(dx * dx + cy * cy << 8)) == 0)
					dist = 1;

				plasmaA[row * 128 + cx] = 163840000 / dist >> 8 & 0x3f;
				if (mode == 0) {
					int denom;
					// index multiplies the numerator and denominator alike; where dx is 0, the
					// zero denominator is replaced by index << 8.
					if ((denom = index * (dx << 8)) == 0)
						denom = index << 8;

					plasmaB[row * 128 + cx] = 61 * fixedAtan((index
							* cy << 24)
							/ denom >> 8) >> 16 & 0x3f;
				}
				int shade;
				if ((shade = 32768000 / dist >> 8) > 255)
					shade = 255;

				plasmaShade[row * 128 + cx] = (short) shade;
				cx++;
				dx++;
			}
			row++;
			cy++;
		}
	}

	public static final void renderPlasma(int phase, int mode, int waveAmp,
			int offsetAmp, int[] palette, int width, int height, int start,
			int end) {
		// Draws a window of the plasma into pixelBuf in 2 x 2 blocks, then frames it with sprite
		// 43. The window slides in from the right as phase passes start, by 217 px per 2000 ms
		// down to x 23 (1000 ms in gives 132), and sinks during the last 2000 ms before end.
		int dx = phase - start;
		int left;
		if ((left = 240 - dx * 217 / 2000) < 23)
			left = 23;
		int top = 5;
		if (end - (start + dx) < 2000)
			top = 5 + (2000 - (end - (start + dx))) * 294 / 2000;
		int wavePhase = phase >> 9;

		int shiftA = phase >> 4;
		int shiftB = phase >> 6;
		// offA and offB sway the sample origin around 32 by up to 32 * offsetAmp / 256.
		int offA = 32 + (sinTable[(phase >> 5) % 360] * (32 * offsetAmp >> 8) >> 16);
		int offB;
		for (int row = offB = 32 + (sinTable[(phase >> 6) % 360]
				* (32 * offsetAmp >> 8) >> 16); row < height + offB
				&& top + 6 + (row + 1) * 2 - offB * 2 < 294; row++) {
			int rowAcc = wavePhase;
			pixelPos = (top + 6 + row * 2 - offB * 2) * 240 + (left + 7);
			for (int col = offA; col < width + offA
					&& left + 7 + (col - offA) * 2 < 240; col++) {
				rowAcc += 2;
				// Sine ripples scaled by waveAmp and the phase shifts animate the two indices,
				// both wrapped with & 63.
				int idxA = sinTable[(row + rowAcc * 2) % 360]
						* (32 * waveAmp >> 8) >> 16 & 0x3f;
				int idxB = sinTable[(col + rowAcc + 128) % 360]
						* (32 * waveAmp >> 8) >> 16 & 0x3f;
				int pa = 0;
				int pb = 0;
				if (mode == 0) {
					pa = plasmaA[row * 128 + col] + shiftA + idxA & 0x3f;
					pb = plasmaB[row * 128 + col] + shiftB + idxB & 0x3f;
				} else if (mode == 1) {
					pa = plasmaA[row * 128 + col >> 1] + shiftA + idxA & 0x3f;
					pb = plasmaB[row * 128 + col >> 1] + shiftB + idxB & 0x3f;
				}

				// Looks up row pa and column pb of a 64 x 64 palette, then subtracts the shade
				// from each channel, clamped at 0.
				int colorValue = palette[pa * 64
						+ (pb + (sinTable[(phase >> 7) % 360] * 24 >> 15) & 0x3f)];
				short shade = plasmaShade[(row << 7) + col];

				int cr = (colorValue & 16711680) >> 16;

				int cg = (colorValue & 65280) >> 8;
				int cb = colorValue & 0xff;
				int nr;
				if ((nr = cr - shade) < 0)
					nr = 0;

				int ng;
				if ((ng = cg - shade) < 0)
					ng = 0;

				int nb;
				if ((nb = cb - shade) < 0)
					nb = 0;

				int packed = nr << 16 | ng << 8 | nb;
				pixelBuf[pixelPos] = -16777216 | packed;
				pixelBuf[pixelPos + 1] = -16777216 | packed;
				pixelBuf[pixelPos + 240] = -16777216 | packed;
				pixelBuf[pixelPos + 240 + 1] = -16777216 | packed;
				pixelPos += 2;
			}
		}

		flushPixels();
		drawSprite(43, left, top, Graphics.TOP | Graphics.LEFT, 0);
	}

	public static final void renderWarp(int phase) {
		// A gradient background plus the dot tunnel. scrollX and scrollY ease toward their sine
		// targets by one eighth per frame, so moving from 0 toward 800 takes a first step of 100.
		outlinePass = nextRandomAbs() % 4;
		fillGradient(0, 0, 240, 294, 15716144, 16776960, 16);
		int t;
		int depth;
		// The layer depth cycles from 16384 to 24575 with time, and a slowly decreasing value
		// serves as the seed for tints and spacing patterns.
		outlinePass = (depth = 8388608 - (t = phase * 7) / 8192) % 3 + 1;
		dotStep = 5;
		dotThreshold = 3;
		dotScale = depth * 13 % 512;
		tunnelDepth = 500000;
		tunnelOffset = 100;
		scrollX = scrollX * 7 + (sinTable[(phase * 5 >> 7) % 360] << 2) >> 3;
		scrollY = scrollY * 7 + (sinTable[((phase + 53 >> 5) + 90) % 360] << 2) >> 3;
		renderTunnel(scrollX, scrollY, t % 8192 + 16384, 1, depth);
	}

	// Draws a grid of dots in four quadrants around the centre, then recurses
	// to a deeper layer up to pass 3.
	public static final void renderTunnel(int ox, int oy, int depth,
			int pass, int seed) {
		// Layers at depth 4096 or less are skipped.
		if (depth < 4097)
			return;
		int fade;
		// fade is 0 up to depth 20480 and 256 at 24576; it blends this layer's tint toward a fixed
		// colour.
		if ((fade = 256 - (24576 - depth >> 4)) < 0)
			fade = 0;
		int[] tints = new int[2];
		tints[0] = 8331039;
		currentGraphics.setColor(blendColor(tints[seed % 2], 15720224, fade));
		// Grid spacing grows as depth nears 4000. Coordinates carry 13 fraction bits and are
		// centred on (120, 147); depth 16384 gives (120000000 / 12384 + 100) * 7 = 68523, about 8
		// px.
		int size = (tunnelDepth * 240 / (depth - 4000) + tunnelOffset) * 7;
		int rowA = 0;
		int dotSize = size * dotScale >> 21;
		int halfDot = size * dotScale >> 22;
		int cx = ox;
		int cy = oy;
		int skewStep = 0;
		// seed decides the skew (spacing grows by 1/32 per row going up and shrinks by 1/64 going
		// down), how often an extra double gap is inserted, and its phase.
		if (seed % 15 > 10)
			skewStep = 512;
		int every = seed % 11 + 1;
		int phaseOff = seed % 3;
		int base = size;

		int yStart = cy - size;
		// Up-left quadrant. The next three loops cover down-right, up-right and down-left, each
		// walking outward until it leaves the screen.
		while (147 + (yStart >> 13) + dotSize > 0) {
			size += size * skewStep >> 14;
			int colIdx = 0;
			int xCur = cx - size;
			while (120 + (xCur >> 13) + dotSize > 0) {
				int px = 120 + (xCur >> 13);
				int py = 147 + (yStart >> 13);
				// On the outline pass, some dots become 4 x 4 outlines instead of filled squares.
				if ((px * py + size) % dotStep <= dotThreshold) {
					if (pass == outlinePass
							&& (colIdx + rowA + pass + ox + oy & depth >> 7) == 0)
						currentGraphics.drawRect(px - 2, py - 2, 4, 4);
					else
						fillRectClipped(px - halfDot, py - halfDot, dotSize, dotSize);
				}
				if ((colIdx & every) == phaseOff)
					xCur -= size << 1;
				xCur -= size;
				colIdx++;
			}
			if ((rowA & every) == phaseOff)
				yStart -= size << 1;
			yStart -= size;
			rowA++;
		}

		int rowB = 0;
		int stepB = base;
		int yB = cy + stepB;
		while (147 + (yB >> 13) < 294) {
			stepB -= stepB * skewStep >> 15;
			int colB = 0;
			int xB = cx + stepB;
			while (120 + (xB >> 13) < 240) {
				int px = 120 + (xB >> 13);
				int py = 147 + (yB >> 13);
				if ((px * py + stepB) % dotStep <= dotThreshold) {
					if (pass == outlinePass
							&& (colB + rowB + pass + ox + oy & depth >> 8) == 0)
						currentGraphics.drawRect(px - 2, py - 2, 4, 4);
					else
						fillRectClipped(px - halfDot, py - halfDot, dotSize, dotSize);
				}
				if ((colB & every) == phaseOff)
					xB += stepB << 1;
				xB += stepB;
				colB++;
			}
			if ((rowB & every) == phaseOff)
				yB += stepB << 1;
			yB += stepB;
			rowB++;
		}

		int rowC = 0;
		int stepC = base;
		int yC = cy - stepC;
		while (147 + (yC >> 13) + dotSize > 0) {
			stepC += stepC * skewStep >> 14;
			int colC = 0;
			int xC = cx + stepC;
			while (120 + (xC >> 13) < 240) {
				int px = 120 + (xC >> 13);
				int py = 147 + (yC >> 13);
				if ((px * py + stepC) % dotStep <= dotThreshold) {
					if (pass == outlinePass
							&& (colC + rowC + pass + ox + oy & depth >> 9) == 0)
						currentGraphics.drawRect(px - 2, py - 2, 4, 4);
					else
						fillRectClipped(px - halfDot, py - halfDot, dotSize, dotSize);
				}
				if ((colC & every) == phaseOff)
					xC += stepC << 1;
				xC += stepC;
				colC++;
			}
			if ((rowC & every) == phaseOff)
				yC -= stepC << 1;
			yC -= stepC;
			rowC++;
		}

		int rowD = 0;
		int stepD = base;
		int yD = cy + stepD;
		while (147 + (yD >> 13) < 294) {
			stepD -= stepD * skewStep >> 15;
			int colD = 0;
			int xD = cx - stepD;
			while (120 + (xD >> 13) + dotSize > 0) {
				int px = 120 + (xD >> 13);
				int py = 147 + (yD >> 13);
				if ((px * py + stepD) % dotStep <= dotThreshold) {
					if (pass == outlinePass
							&& (colD + rowD + pass + ox + oy & depth >> 10) == 0)
						currentGraphics.drawRect(px - 2, py - 2, 4, 4);
					else
						fillRectClipped(px - halfDot, py - halfDot, dotSize, dotSize);
				}
				if ((colD & every) == phaseOff)
					xD -= stepD << 1;
				xD -= stepD;
				colD++;
			}
			if ((rowD & every) == phaseOff)
				yD += stepD << 1;
			yD += stepD;
			rowD++;
		}
		// Recurses into the next, deeper layer, for at most three passes.
		if (pass < 3)
			renderTunnel(ox, oy, depth - 8192, pass + 1, seed - 1);
	}

	public static final void drawWaveBar(int phase, int color, int y) {
		// The bar swings around y 147 by up to 73 px; it is 8 px tall at the centre and thinner
		// away from it.
		currentGraphics.setColor(color);
		int wy = 147 + (sinTable[(phase + y) % 360] * 73 >> 16);
		int h = 8 - absValue(147 - wy) * 40 / 294;
		fillRectClipped(0, wy - (h >> 1), 240, h);
	}

	public static final void drawWaveScene(int phase) {
		// A black screen with ten bars blended between two colours, then one sprite per scanline.
		// Sprite 48 + slice + band * 30 picks one of 30 slices in one of three bands, shifted
		// sideways by a sine.
		currentGraphics.setColor(0);
		fillRectClipped(0, 0, 240, 294);
		for (int i = 0; i < 10; i++) {
			drawWaveBar(phase >> 4,
					blendColor(16748672, 8392592, i * 255 / 10), i * 16);
		}
		for (int y = 0; y < 294; y++) {
			int t = phase >> 4;
			int w1 = sinTable[(t * 3 + y * 2) % 360] >> 13;
			int w2 = sinTable[(t * 4 + y) % 360] >> 13;
			int w3 = sinTable[((phase >> 8) + (y >> 3)) % 360] * 40 >> 14;
			int slice = absValue((phase >> 5) + w1 + (sinTable[t * 2 % 360] >> 14)
					- w2)
					% 30;
			int band = absValue(y + w3) % 3;
			int odd = 0;
			if (band % 3 == 2)
				odd = 1;
			drawSprite(48 + slice + band * 30, 120 + w1 + (1 - odd), y, Graphics.TOP | Graphics.HCENTER, 0);
		}
	}

	// Fractal render at half resolution; rows not fully recomputed this frame
	// only re-evaluate the stored run boundaries.
	public static final void renderMandelbrot(int phase) {
		// Runs 120x147 samples, drawn as 2x2 blocks to fill 240x294. fractalCache holds 120 packed
		// entries per row: the low 16 bits are an iteration value, bits 16 to 30 a column, and bit
		// 31 a direction flag.
		if (fractalCache == null)
			fractalCache = new int[17640];
		// The constant c moves with phase. Coordinates have 24 fraction bits: x starts at
		// -16777200 and takes 120 steps of 279620, covering about 2.0, while y starts at -16663053
		// and steps 228261 per row.
		int cre = (phase << 9) + 2500000;
		int cim = (phase << 5) + 250000;
		int y0 = -16663053;
		for (int row = 0; row < 147; row++) {
			int x0 = -16777200;
			// Every fifth row, staggered by frame, is computed in full, and so is every row on the
			// first frame.
			if ((row + fractalFrame) % 5 == 0 || fractalFrame == 0) {
				int prevRun = -1;
				int runBase = row * 120;
				pixelPos = row * 2 * 240;
				for (int col = 0; col < 120; col++) {
					int zr = x0 + 279620 * col;
					int zi = y0;
					int iter = 0;
					int zr2;
					int zi2;
					// Iteration stops once |z|² reaches 134217728 (8.0 at 24 fraction bits) or
					// after 15 iterations.
					while ((zr2 = (zr >> 12) * (zr >> 12))
							+ (zi2 = (zi >> 12) * (zi >> 12)) < 134217728
							&& iter < 15) {
						zi = (zr >> 11) * (zi >> 12) + cim;
						zr = zr2 - zi2 + cre;
						iter++;
					}

					// Multiplying iter by 16 on each channel gives a grey level.
					int shade = (iter & 0xf) * 1052688;
					pixelBuf[pixelPos] = -16777216 | shade;
					pixelBuf[pixelPos + 1] = -16777216 | shade;
					pixelBuf[pixelPos + 240] = -16777216 | shade;
					pixelBuf[pixelPos + 240 + 1] = -16777216 | shade;
					pixelPos += 2;
					// Each change of iteration count closes a run. The entry stores the previous
					// run's value and the column where it ended, keeping the old direction bit.
					if (iter != prevRun) {
						fractalCache[runBase] = prevRun | col << 16
								| fractalCache[runBase] >>> 31 << 31;
						prevRun = iter;
						runBase++;
					}
				}

				// A sentinel with column 120 ends the row's list.
				fractalCache[runBase] = prevRun | 7864320;
			} else {
				// Each stored boundary tests the pixel beside it in its current direction. If that
				// pixel now has the value of the run it would join, the pixel is repainted and the
				// boundary moves over it; otherwise the direction flips for the next frame.
				int idx = row * 120 + 1;
				do {
					int packed;
					int runCol = (packed = fractalCache[idx]) & 0xffff;
					int runX = packed >> 16 & 32767;
					int runFlag = packed >>> 31;
					int zr = x0 + 279620 * (runX - runFlag);
					int zi = y0;
					int iter = 0;
					int zr2;
					int zi2;
					while ((zr2 = (zr >> 12) * (zr >> 12))
							+ (zi2 = (zi >> 12) * (zi >> 12)) < 134217728
							&& iter < 15) {
						zi = (zr >> 11) * (zi >> 12) + cim;
						zr = zr2 - zi2 + cre;
						iter++;
					}

					if ((fractalCache[idx + runFlag] & 0xffff) == iter) {
						int shade = (iter & 0xf) * 1052688;
						pixelPos = row * 2 * 240 + (runX - runFlag) * 2;
						pixelBuf[pixelPos] = -16777216 | shade;
						pixelBuf[pixelPos + 1] = -16777216 | shade;
						pixelBuf[pixelPos + 240] = -16777216 | shade;
						pixelBuf[pixelPos + 240 + 1] = -16777216 | shade;
						runX += 1 - runFlag * 2;
					} else
						runFlag ^= 1;
					fractalCache[idx] = runCol | runX << 16 | runFlag << 31;
					idx++;
				} while ((fractalCache[idx] >> 16 & 0x7fff) < 120);
			}
			y0 += 228261;
		}
		fractalFrame++;
		flushPixels();
	}

	public static final void resetIntro() {
		introTick = -1;
		introStart = -1;
		introFlag = false;
	}

	public static final void startGameInit() {
		// Loads the sound, strings and sprites before the text layout and noise textures that read
		// them, then starts sound 0 once.
		loadSoundGroup(0);
		loadStringGroup(3);
		loadSpriteGroup(0);
		introDone = false;
		layoutText(1024, strings[41], 232, 278, true);
		initSinTable();
		allocPixelBuf();
		loadNoiseTextures();
		initPlasma(0);
		playSound(0, 128, 1);
	}

	public static final void releaseResources() {
		freePixelBuf();
	}

	public static final void handleGameKey(int key) {
		// Keys in set 131080 (dataTable[8] and dataTable[9]) leave gameplay.
		if (isKeyInSet(key, 131080))
			exitGameplay();
	}

	public static final boolean canContinue() {
		// Gameplay continues, repainting every pass, until introDone is set.
		if (introDone)
			return false;
		needsYield = true;
		return true;
	}

	// Timeline of the intro; introTick is milliseconds since it started.
	public static final void renderIntro() {
		// The first frame of the sequence records the start and zeroes the clocks.
		if (introStart == -1) {
			introStart = (int) System.currentTimeMillis();
			gameTicks = 0;
			elapsedMillis = 0;
			resetTimer();
		}
		introTick = (int) (System.currentTimeMillis() - introStart);
		currentGraphics.setColor(0);
		// Stage ends are compared as introTick << 8, so 3276800 is 12800 ms. The fractal with
		// titles runs to 12800, the wave scene to 19200, the tunnel to 25600, the wave scene with
		// a blinking sprite to 32000, and the tunnel again to 38400. The floor scene with crossing
		// sprites follows to 51200, the plasma window to 64000, and the full scene to 118400, then
		// the closing tunnel with text.
		if (introTick << 8 < 3276800) {
			renderMandelbrot(introTick);
			int phase = introTick % 256;
			currentGraphics.setColor(phase / 2 << 16 | phase << 8 | phase);
			int fade;
			textColor = (fade = 256 - phase) << 16 | fade << 8 | fade / 2;
			// strings[37] is shown until 6400 ms, then strings[35] and strings[36].
			if (introTick << 8 < 1638400) {
				drawTextStyled(1024, strings[37], 120, 147, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				drawTextStyled(1024, strings[35], 120,
						147 - getFontHeight(0) / 2 + 3, Graphics.BOTTOM | Graphics.HCENTER);
				currentGraphics.setColor(fade << 16 | fade << 8 | fade);
				int fade2;
				textColor = (fade2 = 256 - fade) << 16 | fade2 << 8 | fade2;
				drawTextStyled(1024, strings[36], 120, 147 + getFontHeight(0)
						+ (4 * sinTable[(introTick >> 1) % 360] >> 15), Graphics.BOTTOM | Graphics.HCENTER);
			}
			// From 11200 ms the screen is filled with a colour that dims by one step per 8 ms,
			// reaching 156 at 12000 ms.
			if (introTick << 8 >= 2867200) {
				int fadeOut = 256 - (introTick - 11200) / 8;
				currentGraphics.setColor(fadeOut | (fadeOut << 8)
						| (fadeOut << 16));
				fillRectClipped(0, 0, 240, 294);
			}
		} else if (introTick << 8 < 4915200) {
			int phase = introTick % 256;
			drawWaveScene(introTick);
			currentGraphics.setColor(phase << 16);
			int fade;
			textColor = (fade = 256 - phase) << 16 | fade / 2 << 8;
			drawTextPage(1024, 4, 8, 0);
			introFlag = false;
		} else if (introTick << 8 < 6553600) {
			int phase = introTick % 256;
			currentGraphics.setColor(phase << 8);
			int fade = 256 - phase;
			renderWarp(introTick - 4000);
			textColor = fade << 8 | fade / 2;
			// Before 24000 ms, the text from strings[43] is laid out once and then drawn on each
			// frame.
			if (introTick << 8 < 6144000) {
				if (!introFlag) {
					layoutText(1024, strings[43], 232, 278, true);
					introFlag = true;
				}
				drawTextPage(1024, 4, 8, 0);
			} else
				introFlag = false;
		} else if (introTick << 8 < 8192000) {
			int phase = introTick % 256;
			currentGraphics.setColor(phase << 16 | phase << 8 | phase);
			int fade;
			textColor = (fade = 256 - phase) << 16 | fade << 8 | fade;
			drawWaveScene(introTick);
			// From 28800 ms, sprite 3 alternates between variants 4 and 0 every 400 ms.
			if (introTick << 8 >= 7372800) {
				if (((introTick << 8) / 102400 & 1) == 1)
					drawSprite(3, 120, 147, Graphics.HCENTER | Graphics.VCENTER, 4);
				else
					drawSprite(3, 120, 147, Graphics.HCENTER | Graphics.VCENTER, 0);
			} else if (introTick << 8 < 6963200)
				drawTextStyled(1024, strings[44], 120, 147, Graphics.BOTTOM | Graphics.HCENTER);
			else if (introTick << 8 >= 6963200)
				drawTextStyled(1024, strings[45], 120, 147, Graphics.BOTTOM | Graphics.HCENTER);
			if (introTick << 8 >= 7782400)
				drawTextStyled(1024, strings[46], 120, 147, Graphics.BOTTOM | Graphics.HCENTER);
		} else if (introTick << 8 < 9830400) {
			int phase = (introTick - 11200) % 256;
			currentGraphics.setColor(phase << 16 | phase << 8 | phase);
			int fade;
			textColor = (fade = 256 - phase) << 16 | fade << 8 | fade;
			renderWarp(introTick);
			if (((introTick >> 1 << 8) / 102400 & 1) == 1)
				drawSprite(5, 120, 294, Graphics.BOTTOM | Graphics.HCENTER, 0);
			else
				drawSprite(5, 120, 294, Graphics.BOTTOM | Graphics.HCENTER, 4);
			if (introTick << 8 >= 8601600)
				drawTextStyled(1024, strings[36], 120,
						147 + (4 * sinTable[(introTick >> 1) % 360] >> 15), Graphics.BOTTOM | Graphics.HCENTER);
		} else if (introTick << 8 < 13107200) {
			introFlag = false;
			// A brightness pulse every 400 ms: shade is 256 + 4 * (250 - tick % 400) while that
			// term is positive. That gives 1256 at the start of each period and 256 from 250 ms
			// on.
			int phase = 250 - ((introTick << 8) % 102400 >> 8);
			int shade = 256;
			if (phase > 0)
				shade = 256 + (phase << 2);
			renderScene(introTick, introTick, false, true, shade, 256);
			int start = 41600;
			int end = start + 4800;
			int progress;
			// From 41600 ms the sprites cross to the right at 540 px per 4800 ms, and they come
			// back after 46400 ms.
			int x = (progress = introTick - start) * 540 / 4800;
			int spriteId = 46;
			if (((introTick << 8) / 102400 & 1) == 1)
				spriteId = 47;
			if (progress + start < end) {
				drawSprite(3, x - 100, 147, Graphics.VCENTER | Graphics.LEFT, 4);
				drawSprite(spriteId, x, 147, Graphics.VCENTER | Graphics.LEFT, 0);
			} else {
				drawSprite(3, 960 - (x * 2 - 240) + 300 - 10, 147, Graphics.VCENTER | Graphics.LEFT, 0);
				drawSprite(spriteId, 960 - (x * 2 - 240) + 74 + 300, 147, Graphics.VCENTER | Graphics.LEFT, 4);
			}
		} else if (introTick << 8 < 16384000) {
			// After 53200 ms, only frames from 62000 ms on draw the scene, fading it out over 2000
			// ms; the plasma window is drawn over it.
			if (introTick - 51200 >= 2000 && introFlag) {
				if (introTick - 62000 > 0) {
					int phase = 250 - ((introTick << 8) % 102400 >> 8);
					int shade = 256;
					if (phase > 0)
						shade = 256 + (phase << 2);
					int faded = shade * ((2000 - (introTick - 62000) << 8) / 2000) >> 8;
					renderScene(introTick - 51200, introTick - 51200,
							false, true, faded, 256);
				}
			} else {
				if (introTick - 51200 >= 2000)
					introFlag = true;
				int phase = 250 - ((introTick << 8) % 102400 >> 8);
				int shade = 256;
				if (phase > 0)
					shade = 256 + (phase << 2);
				renderScene(introTick, introTick, false, true, shade, 256);
			}
			// waveAmp is negative before 64000 ms.
			int waveAmp = (introTick - 64000 << 10) / 25600;
			renderPlasma(introTick, 0, waveAmp, 256, noiseB, 64, 64,
					51200, 64000);
		} else if (introTick << 8 < 30310400) {
			int phase = 0;
			renderScene(introTick - 64000, introTick - 51200, true,
					false, 0, 256);
			// At 101200 ms both clocks jump forward by 3000 ms, once.
			if (introTick << 8 >= 25907200 && !introFlag) {
				introFlag = true;
				gameTicks += 3000;
				elapsedMillis += 3000;
			}

			if (introTick << 8 >= 29900800)
				introFlag = false;
		} else {
			int phase = (introTick - 11200) % 256;
			currentGraphics.setColor(phase << 16 | phase << 8 | phase);
			int fade;
			textColor = (fade = 256 - phase) << 16 | fade << 8 | fade;
			renderWarp(introTick);
			drawSprite(5, 120, 294
					+ (4 * sinTable[(introTick >> 1) % 360] >> 15) + 8,
					Graphics.BOTTOM | Graphics.HCENTER, 0);
			// strings[47] is laid out on the first frame of this stage and drawn on the later
			// ones.
			if (!introFlag) {
				layoutText(1024, strings[47], 232, 278, true);
				introFlag = true;
			} else
				drawTextPage(1024, 4, 8, 0);
		}
		currentGraphics.setColor(16711680);
	}

	public GameScreen() {
		// Key events stay enabled.
		super(false);
	}

	public GameScreen(GameMidlet owner) {
		// Links the instance the static code uses, takes the whole screen, and creates the game
		// thread; run begins only once that thread is started.
		super(false);
		midlet = owner;
		instance = this;
		setFullScreenMode(true);
		gameThread = new Thread(this);
	}
}
