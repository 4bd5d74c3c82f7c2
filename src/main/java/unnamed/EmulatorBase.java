/*
 * Connects AWT input and output to a game. Key codes pass through a special-key table and then a
 * remap table before reaching onKeyDown or onKeyUp. updateFrame renders into an offscreen ARGB
 * image, reads its pixels back and copies them to the display canvas, doubling each pixel at scale
 * 2. attach must run before updateFrame or any input, since it sizes buffer and pixels and creates
 * the InputHandler. The static lock keeps frame grabbing and the screenshot and animation saves
 * from running at the same time.
 */
package unnamed;

import graphics.render.RenderCanvas;
import app.store.RecordStore;
import app.imageexport.ImageExporterFactory;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;

abstract class EmulatorBase {
	public static int keyMapSize = 0;
	/**
	 * Parallel 512-entry tables filled by mapKey; lookup tries every pair in order, so a later
	 * pair can remap the result of an earlier one.
	 */
	public static int[] keyFrom, keyTo;
	
	public static int specialKeyCount = 0;
	public static int[] specialKeys, specialActions;
	
	public static boolean recording = false;
	public static boolean autofire = false;
	/**
	 * Held while a frame is grabbed into pixels and while pixels are written to a file, so a save
	 * never reads a half-grabbed frame.
	 */
	public static Object lock = new Object();
	
	/**
	 * Action codes kept in specialActions and dispatched by handleSpecialKey.
	 */
	public static final int SPEED_UP = -1;
	public static final int SPEED_DOWN = -2;
	public static final int STOP = -3;
	public static final int SCREENSHOT = -4;
	public static final int RECORD = -5;
	public static final int CYCLE_VARIANT = -6;
	public static final int DELETE_RECORD_STORES = -7;
	
	public static final int AUTOFIRE = -8;
	public static final int INCOMING_CALL = -9;

	/**
	 * There is no bounds check; a 513th call throws ArrayIndexOutOfBoundsException.
	 */
	public static void mapKey(int from, int to) {
		keyFrom[keyMapSize] = from; keyTo[keyMapSize] = to; keyMapSize++;
	}
	
	public static void addSpecialKey(int key, int action) {
		specialKeys[specialKeyCount] = key; specialActions[specialKeyCount] = action;
		specialKeyCount++;
	}
	
	public RenderCanvas display;
	public BufferedImage buffer;
	private InputHandler input;
	public int width, height;
	public int[] pixels;
	public int speed;
	public AppletBase applet;
	public int variant;
	
	public abstract void render(Graphics buffer);
	public abstract void onKeyDown(int keycode);
	public abstract void onKeyUp(int keycode);
	public abstract void setVariant(int index);
	public abstract String getTitle();
	public abstract int getVariantCount();
	public abstract void onIncomingCall();
	public abstract void onCallEnded();
	
	/**
	 * A null title falls back to getTitle(); in applet mode frame is null and nothing changes.
	 */
	public void setWindowTitle(String title) {
		if (title == null) title = getTitle();
		if (applet.frame == null) return;
		applet.frame.setTitle(title);
	}

	/**
	 * speed is the number of blend passes in updateFrame; it is clamped at 0 but has no upper
	 * limit. variant wraps, e.g. with 3 variants it goes 0, 1, 2, 0.
	 */
	public void handleSpecialKey(int key) {
		System.out.println("special key : " + key);
		switch (key) {
		case SPEED_UP: speed++; break;
		case SPEED_DOWN: speed--; if (speed < 0) speed = 0; break;
		case STOP: applet.stop(); break;
		case SCREENSHOT: saveScreenshot(); break;
		case RECORD: recording = !recording; if (recording) setWindowTitle("Saving animation!"); else setWindowTitle(null); break;
		case CYCLE_VARIANT: variant++; if (variant >= getVariantCount()) variant = 0; setVariant(variant); break;
		// Deletes the record stores under the default path.
		case DELETE_RECORD_STORES: RecordStore.deleteDirectory(RecordStore.buildPath(null)); break;
		case AUTOFIRE: autofire = !autofire;
			if (autofire) setWindowTitle("Autofire!"); else setWindowTitle(null);
			break;
		// onCallEnded follows onIncomingCall at once, so the game sees an interruption of no
		// length.
		case INCOMING_CALL: onIncomingCall(); System.out.println("*** Incoming call/message"); onCallEnded(); break;
		}
	}

	/**
	 * A special key consumes the event and skips remapping; otherwise the key is remapped, then
	 * top-row digits become numpad codes, e.g. VK_3 (0x33) becomes VK_NUMPAD3 (0x63).
	 */
	public void pressKey(int key) {
		for (int i = 0; i < specialKeyCount; i++) if (key == specialKeys[i]) { handleSpecialKey(specialActions[i]); return; }
		for (int i = 0; i < keyMapSize; i++) if (key == keyFrom[i]) key = keyTo[i];
		// digit keys are passed on as the matching numpad keys
		switch (key) {
		case KeyEvent.VK_0: case KeyEvent.VK_1: case KeyEvent.VK_2: case KeyEvent.VK_3: case KeyEvent.VK_4:
		case KeyEvent.VK_5: case KeyEvent.VK_6: case KeyEvent.VK_7: case KeyEvent.VK_8: case KeyEvent.VK_9:
			key = key - KeyEvent.VK_0 + KeyEvent.VK_NUMPAD0; 
		}
		
		onKeyDown(key);
	}

	/**
	 * Mirrors pressKey so a release reports the same code as its press; special keys have no
	 * release action.
	 */
	public void releaseKey(int key) {
		for (int i = 0; i < specialKeyCount; i++) if (key == specialKeys[i]) { return; }
		for (int i = 0; i < keyMapSize; i++) if (key == keyFrom[i]) key = keyTo[i];
		switch (key) {
		case KeyEvent.VK_0: case KeyEvent.VK_1: case KeyEvent.VK_2: case KeyEvent.VK_3: case KeyEvent.VK_4:
		case KeyEvent.VK_5: case KeyEvent.VK_6: case KeyEvent.VK_7: case KeyEvent.VK_8: case KeyEvent.VK_9:
			key = key - KeyEvent.VK_0 + KeyEvent.VK_NUMPAD0; 
		}
		
		onKeyUp(key);
	}
	
	/**
	 * Game size is the canvas buffer divided by the scale; e.g. a 352x416 buffer at scale 2 gives
	 * a 176x208 image and a 36608-entry pixels array.
	 */
	public void attach(RenderCanvas display, Container container) {
		this.display = display;
		this.width = display.bufferWidth / applet.scaleX;
		this.height = display.bufferHeight / applet.scaleY;
		buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		pixels = new int[width * height];
		this.input = new InputHandler(this, container);
		setWindowTitle(null);
	}
	
	/**
	 * Leaves only the display in the container, and focuses it so key events reach the
	 * InputHandler.
	 */
	public void resetGraphics() { applet.container.removeAll();	applet.container.add(display);
		applet.container.addMouseListener(input); applet.container.addMouseMotionListener(input); applet.container.addKeyListener(input);
		applet.container.setVisible(true); applet.container.requestFocus(); System.out.println("resetgfx done"); }
	
	public void onFrameReady() {}
	
	/**
	 * Reads width*height pixels from the image's top-left corner into pixels in row-major order;
	 * an interrupt is only logged.
	 */
	public void grabImage(Image image, int[] pixels) {
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
		try { grabber.grabPixels(); } catch (InterruptedException e) { System.err.println("fkuk1"); }
	}
	
	public void updateFrame() {
		// Each frame sends two release-and-press pairs of NUMPAD5, which S is also mapped to.
		if (autofire) { onKeyUp(KeyEvent.VK_NUMPAD5); onKeyDown(KeyEvent.VK_NUMPAD5); onKeyUp(KeyEvent.VK_NUMPAD5); onKeyDown(KeyEvent.VK_NUMPAD5); }
		synchronized (lock) {
		render(buffer.getGraphics()); buffer.getGraphics().setColor(new Color(0xff00)); buffer.flush();
		
		grabImage(buffer, pixels);
		renderCount++;
		{
			// At scale 1 the display buffer matches the game image and is copied one to one.
			if (applet.scaleX == 1 && applet.scaleY == 1)
				for (int i = 0; i < width*height; i++)
					display.pixels[i] = pixels[i];
			else
				if (applet.scaleX == 2 && applet.scaleY == 2) {
					int offset = 0;
					// dy is one row of the doubled display, so source pixel (x,y) starts at 2*y*dy
					// + 2*x; e.g. width 176 gives dy 352, and pixel (1,1) fills 706, 707, 1058 and
					// 1059.
					int dy = width * 2;
					for (int y = 0; y < height; y++)
					{
						int t=offset+2*y*dy;
						for (int x = 0; x < width; x++)
						{
							int t2=t+2*x;
							// With speed 0, p is copied unchanged; each pass halves the distance
							// to the old display pixel, so higher speeds keep more of the previous
							// frame. Masking with 0xfefefe clears each channel's low bit so
							// halving does not carry between channels, and the result keeps no
							// alpha bits.
							int p=pixels[x+y*width];
							// blend with the previous frame once per speed step, then fill a 2x2 block
							for (int i = 0; i < speed; i++)
								p=((display.pixels[t2] & 0xfefefe) + (p & 0xfefefe)) >> 1;
							display.pixels[t2]=p;
							t2++;
							display.pixels[t2]=p;
							t2+=dy-1;
							display.pixels[t2]=p;
							t2++;
							display.pixels[t2]=p;
						}
					}
				}
				else {
					System.out.println("unknown scale factor in MiddletAppletCanvas "+applet.scaleX+":"+applet.scaleY);
				}
		}
		// While recording, one PNG is written for every frame, with the lock still held.
		if (recording) saveAnimationFrame();
		display.update(null);
		}
	}
	
	public int screenshotIndex;
	
	/**
	 * Zero-pads to at least three digits, e.g. index 7 gives screenshot007.png and index 1234
	 * gives screenshot1234.png; returns null if that file exists in the working directory.
	 */
	public String screenshotFileName(String ext) {
		String num = "" + screenshotIndex;
		while (num.length() < 3) num = "0" + num;
		
		String name = "screenshot" + num + '.' + ext;
		if (new File(name).exists()) return null;
		return name;
	}
	
	/**
	 * Advances screenshotIndex past existing files and leaves it on the free index, so the next
	 * call checks that name again and moves on only once the file exists.
	 */
	public String freeScreenshotName(String ext) {
		while (true) { if (screenshotFileName(ext) != null) break;
		else screenshotIndex++; }
		
		return screenshotFileName(ext);
	}
	
	public void saveScreenshot() {
		synchronized (lock) { ImageExporterFactory.create(width, height, pixels, "png").save(freeScreenshotName("png")); }
	}
	
	public int animationIndex;
	
	/**
	 * Same scheme as screenshotFileName with four digits, e.g. index 12 gives animation0012.png.
	 */
	public String animationFileName(String ext) {
		String num = "" + animationIndex;
		while (num.length() < 4) num = "0" + num;
		
		String name = "animation" + num + '.' + ext;
		if (new File(name).exists()) return null;
		return name;
	}
	
	public String freeAnimationName(String ext) {
		while (true) { if (animationFileName(ext) != null) break;
		else animationIndex++; }
		
		return animationFileName(ext);
	}
	
	public void saveAnimationFrame() {
		synchronized (lock) { ImageExporterFactory.create(width, height, pixels, "png").save(freeAnimationName("png")); }
	}
	
	/**
	 * Counts frames grabbed by updateFrame.
	 */
	int renderCount;
	
	private final void resetState() {
		speed = variant = renderCount = screenshotIndex = animationIndex = 0;
		
	}
	
	EmulatorBase() { resetState(); }
	
	static {
		// Runs once when the class loads, so the tables are shared by all instances. Q W E / A S D
		// / Z X C form a 3x3 grid over numpad digits 1 to 9, and the function keys, plus, minus,
		// shift and escape are bound to actions.
		keyMapSize = 0;
		keyFrom = new int[512]; keyTo = new int[512];
		specialKeyCount = 0;
		specialKeys = new int[512]; specialActions = new int[512];
		
		mapKey(KeyEvent.VK_ENTER, 127);
		mapKey(KeyEvent.VK_BACK_SPACE, 34);
		mapKey(KeyEvent.VK_INSERT, 127);
		mapKey(KeyEvent.VK_HOME, 35);
		mapKey(KeyEvent.VK_PAGE_UP, 34);
		
		mapKey(KeyEvent.VK_Q, KeyEvent.VK_NUMPAD1);
		mapKey(KeyEvent.VK_W, KeyEvent.VK_NUMPAD2);
		mapKey(KeyEvent.VK_E, KeyEvent.VK_NUMPAD3);
		mapKey(KeyEvent.VK_A, KeyEvent.VK_NUMPAD4);
		mapKey(KeyEvent.VK_S, KeyEvent.VK_NUMPAD5);
		mapKey(KeyEvent.VK_D, KeyEvent.VK_NUMPAD6);
		mapKey(KeyEvent.VK_Z, KeyEvent.VK_NUMPAD7);
		mapKey(KeyEvent.VK_X, KeyEvent.VK_NUMPAD8);
		mapKey(KeyEvent.VK_C, KeyEvent.VK_NUMPAD9);
		
		addSpecialKey(KeyEvent.VK_PLUS, SPEED_UP);
		addSpecialKey(KeyEvent.VK_SHIFT, SPEED_DOWN);
		addSpecialKey(KeyEvent.VK_MINUS, SPEED_DOWN);
		addSpecialKey(KeyEvent.VK_ESCAPE, STOP);
		addSpecialKey(KeyEvent.VK_F1, SCREENSHOT);
		addSpecialKey(KeyEvent.VK_F2, RECORD);
		addSpecialKey(KeyEvent.VK_F3, CYCLE_VARIANT);
		addSpecialKey(KeyEvent.VK_F4, INCOMING_CALL);
		addSpecialKey(KeyEvent.VK_F5, DELETE_RECORD_STORES);
		addSpecialKey(KeyEvent.VK_F9, AUTOFIRE);
	}
}
