/*
 * Turns AWT mouse and key events on a container into calls on a GameCanvas. Keys are filtered
 * through keyDown, so repeated presses of a held key and releases with no press are dropped before
 * pressKey and releaseKey. Mouse positions are shifted by the frame insets (zero in applet mode)
 * and divided by the scale factors. They are stored in mouseX and mouseY, which the press and
 * release handlers use in place of the event's own position. The constructor registers the handler
 * on the container.
 */
package unnamed;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class InputHandler implements MouseListener, MouseMotionListener, KeyListener {
	private static final int KEY_LIMIT = 1024;
	
	public int mouseX, mouseY;
	public boolean leftDown, rightDown;
	public boolean[] keyDown;
	private GameCanvas game;
	private Container container;
	
	public void keyTyped(KeyEvent event) {}
	public void keyPressed(KeyEvent event) { int keycode = event.getKeyCode(); 
		// Codes of 1024 or more skip the table and pass on every time; for others, auto-repeat
		// stops here after the first press.
		if (keycode < KEY_LIMIT && keyDown[keycode]) return;
		if (keycode < KEY_LIMIT) { keyDown[keycode] = true; }
		game.pressKey(keycode);
	}
	
	public void keyReleased(KeyEvent event) { int keycode = event.getKeyCode();
		if (keycode < KEY_LIMIT && !keyDown[keycode]) return;
		if (keycode < KEY_LIMIT) { keyDown[keycode] = false; }
		game.releaseKey(keycode);
		}

	public void mouseMoved(MouseEvent event) {
		try {
			// Only left and top are used, so applet mode subtracts nothing; e.g. with insets left
			// 4, top 23 at scale 2, event (100, 63) gives (48, 20). Any Throwable prints a dot and
			// drops the move.
			Insets insets = game.host.ignoreInsets ? new Insets(0, 0, 1000, 1000) : game.applet.frame.getInsets();
			mouseX = event.getX() - insets.left;
			mouseY = event.getY() - insets.top;
			mouseX /= game.applet.scaleX;
			mouseY /= game.applet.scaleY;
			
			game.onPointerMove(mouseX, mouseY);
		} catch (Throwable e) { System.out.print("."); }
	}
	
	/**
	 * The position is updated first, so onPointerDrag follows onPointerMove with the same new
	 * coordinates.
	 */
	public void mouseDragged(MouseEvent event) { mouseMoved(event); game.onPointerDrag(mouseX, mouseY); }
	
	public void mouseClicked(MouseEvent event) {}
	
	public void mouseEntered(MouseEvent event) { container.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR)); }

	/**
	 * -1 marks the pointer as outside; a press with no move since then reports (-1, -1).
	 */
	public void mouseExited(MouseEvent event) { mouseX = mouseY = -1; }

	/**
	 * Button 3 also calls onStart; button 1 reports the last moved position to onPointerPress.
	 */
	public void mousePressed(MouseEvent event) {
		if ((event.getModifiers() & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK) { leftDown = true; game.onPointerPress(mouseX, mouseY); }
		if ((event.getModifiers() & MouseEvent.BUTTON2_MASK) == MouseEvent.BUTTON2_MASK) { rightDown = true; }
		if ((event.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK) { game.onStart(); rightDown = true; }
		}

	public void mouseReleased(MouseEvent event) {
		if ((event.getModifiers() & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK) { leftDown = false; game.onPointerRelease(mouseX, mouseY); }
		if ((event.getModifiers() & MouseEvent.BUTTON2_MASK) == MouseEvent.BUTTON2_MASK) { rightDown = false; }
		if ((event.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK) { rightDown = false; }
	}
	
	private final void resetState() {
		mouseX = mouseY = -1;
		leftDown = rightDown = false;
		keyDown = new boolean[KEY_LIMIT];
	}
	
	/**
	 * The cast means any EmulatorBase that is not a GameCanvas throws ClassCastException here.
	 */
	public InputHandler(EmulatorBase game, Container container) { resetState();
		this.game = (GameCanvas) game; this.container = container; System.out.println("input init");
		container.addMouseListener(this); container.addMouseMotionListener(this); container.addKeyListener(this);
		for (int i = 0; i < KEY_LIMIT; i++) { keyDown[i] = false; } }
}
