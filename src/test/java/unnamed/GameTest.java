/*
 * Opens a 176x208 Game frame before each test, and after each test stops its game thread and
 * disposes the frame. The tests feed synthetic key and mouse events straight to the frame's
 * InputHandler. They read the results back from fields of Game.gameCanvas such as key, pointer,
 * variant and speed. functionKeys points user.home at a temporary folder, and stop puts it back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.PixelGrabber;
import java.io.File;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Opens the frame as Game.main does, so it needs a display (.ci/run starts Xvfb); without one
 * the tests are skipped.
 */
public class GameTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private Game app;
	private GameCanvas game;
	private InputHandler input;
	/**
	 * Read when the test object is built, before any test changes user.home.
	 */
	private String home = System.getProperty("user.home");

	@Before
	public void start() {
		// Without a display the assumption skips the test instead of failing it.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		app = new Game();
		// As in applet mode, so that Esc does not end the test's JVM.
		app.running = true;
		app.setupFrame(176, 208);
		app.begin();
		game = Game.gameCanvas;
		// The frame's first key listener is taken to be the InputHandler; the cast fails if it is
		// anything else.
		input = (InputHandler) app.frame.getKeyListeners()[0];
	}

	@After
	public void stop() throws Exception {
		System.setProperty("user.home", home);
		// A skipped test never reached new Game(), so app is null and there is nothing to stop.
		if (app == null) return;
		GameCanvas.stopGame();
		// The join waits at most 2 seconds for the game thread to end.
		GameCanvas.gameThread.join(2000);
		app.frame.dispose();
	}

	/**
	 * Calling the handler directly, rather than through the AWT event queue, makes its effect
	 * visible as soon as the call returns.
	 */
	private void key(int code) {
		input.keyPressed(new KeyEvent(app.frame, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	private void keyUp(int code) {
		input.keyReleased(new KeyEvent(app.frame, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	private void tap(int code) {
		key(code);
		keyUp(code);
	}

	/**
	 * Adds the frame's insets to canvas coordinates; the handler takes them off again, so (30, 40)
	 * comes back as "move 30,40".
	 */
	private MouseEvent mouse(int id, int buttons, int x, int y) {
		Insets insets = app.frame.getInsets();
		return new MouseEvent(app.frame, id, 0, buttons, x + insets.left, y + insets.top, 1, false);
	}

	/**
	 * The timeout bounds the wait for the first three rendered frames.
	 */
	@Test(timeout = 10000)
	public void drawsFramesUntilEscape() throws Exception {
		while (game.renderCount < 3) Thread.sleep(20);
		int[] shown = new int[176 * 208];
		new PixelGrabber(app.canvas.image, 0, 0, 176, 208, shown, 0, 176).grabPixels();
		boolean green = false;
		// The check passes if any shown pixel is opaque pure green.
		for (int i = 0; i < shown.length; i++) green |= shown[i] == 0xff00ff00;
		assertTrue(green);
		// Escape must end the game thread within 2 seconds and set Game.finished.
		key(KeyEvent.VK_ESCAPE);
		GameCanvas.gameThread.join(2000);
		assertFalse(GameCanvas.gameThread.isAlive());
		assertTrue(Game.finished);
	}

	@Test
	public void mapsKeysAndPointer() {
		key(KeyEvent.VK_Q);
		// Each press or release shows as "down" or "up" followed by the mapped key code.
		assertEquals("down 97", game.key);
		keyUp(KeyEvent.VK_Q);
		assertEquals("up 97", game.key);
		key(KeyEvent.VK_5);
		assertEquals("down 101", game.key);
		key(KeyEvent.VK_ENTER);
		assertEquals("down 127", game.key);
		// A repeated press of a held key is dropped.
		key(KeyEvent.VK_5);
		assertEquals("down 127", game.key);
		key(KeyEvent.VK_PAGE_UP);
		assertEquals("down 34", game.key);
		key(KeyEvent.VK_HOME);
		assertEquals("down 35", game.key);

		input.mouseMoved(mouse(MouseEvent.MOUSE_MOVED, 0, 30, 40));
		assertEquals("move 30,40", game.pointer);
		input.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 30, 40));
		assertEquals("press 30,40", game.pointer);
		input.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_MASK, 50, 60));
		assertEquals("drag 50,60", game.pointer);
		input.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON1_MASK, 50, 60));
		assertEquals("release 50,60", game.pointer);
		// A right-button press reports "start" instead of a position.
		input.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_MASK, 50, 60));
		assertEquals("start", game.pointer);
	}

	@Test
	public void functionKeys() throws Exception {
		// With the game thread stopped, frames advance only through the test's own updateFrame
		// calls.
		GameCanvas.stopGame();
		GameCanvas.gameThread.join(2000);
		System.setProperty("user.home", dir.getRoot().getPath());
		System.setProperty("mrg.rms_basedir", "rms");
		// A store folder rms/scores holding one record file gives F5 something to delete.
		File store = dir.newFolder("rms", "scores");
		new File(store, "1").createNewFile();

		// The free name is taken before F1, so the file F1 writes under it exists for delete to
		// remove.
		File shot = new File(game.freeScreenshotName("png"));
		tap(KeyEvent.VK_F1);
		assertTrue(shot.delete());

		tap(KeyEvent.VK_F2);
		assertEquals("Saving animation!", app.frame.getTitle());
		// While saving is on, one updateFrame writes a frame under the next free animation name; a
		// second F2 puts the game's title back.
		File frame = new File(game.freeAnimationName("png"));
		game.updateFrame();
		assertTrue(frame.delete());
		tap(KeyEvent.VK_F2);
		assertEquals(game.title, app.frame.getTitle());

		// F3 toggles the variant between 0 and 1.
		tap(KeyEvent.VK_F3);
		assertEquals(1, game.variant);
		tap(KeyEvent.VK_F3);
		assertEquals(0, game.variant);

		// F4 makes one call, and that call is also ended.
		tap(KeyEvent.VK_F4);
		assertEquals(1, game.calls);
		assertEquals(1, game.callsEnded);

		// F5 deletes the record store folder.
		tap(KeyEvent.VK_F5);
		assertFalse(store.exists());

		tap(KeyEvent.VK_F9);
		// After F9 and one frame update the key reads "down 101", the code the 5 key maps to.
		game.updateFrame();
		assertEquals("down 101", game.key);
		tap(KeyEvent.VK_F9);

		tap(KeyEvent.VK_PLUS);
		tap(KeyEvent.VK_PLUS);
		tap(KeyEvent.VK_SHIFT);
		// Two plus taps followed by a shift tap leave the speed at 1, and two minus taps bring it
		// back to 0.
		assertEquals(1, game.speed);
		tap(KeyEvent.VK_MINUS);
		tap(KeyEvent.VK_MINUS);
		assertEquals(0, game.speed);
	}
}
