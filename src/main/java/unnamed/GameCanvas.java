package unnamed;

import java.awt.Color;
import java.awt.Graphics;

/**
 * The canvas of the desktop and applet host. render shows what the canvas holds: title, variant,
 * speed, the last key and pointer events and the calls.
 */
class GameCanvas extends EmulatorBase implements Runnable {
	public static Thread gameThread;
	private static volatile boolean stopped;

	public Game host;
	public String title, key = "", pointer = "";
	public int pointerX = -1, pointerY = -1, calls, callsEnded;

	/**
	 * The title is the frame's; an applet has no frame and none.
	 */
	GameCanvas(Game host) {
		this.host = host;
		title = host.frame == null ? "" : host.frame.getTitle();
		stopped = false;
		gameThread = new Thread(this);
	}

	/**
	 * The loop runs until stopGame, about 25 frames a second.
	 */
	public void run() {
		while (!stopped) {
			updateFrame();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
	}

	public static void stopGame() {
		stopped = true;
	}

	public void render(Graphics g) {
		g.setColor(Color.black);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.green);
		g.drawString(getTitle(), 4, 14);
		g.drawString("variant " + variant + " of " + getVariantCount(), 4, 34);
		g.drawString("speed " + speed + (autofire ? " autofire" : ""), 4, 50);
		g.drawString("key " + key, 4, 66);
		g.drawString("pointer " + pointer, 4, 82);
		g.drawString("calls " + calls + " ended " + callsEnded, 4, 98);
		g.drawString("frame " + renderCount, 4, 114);
		g.drawLine(pointerX - 4, pointerY, pointerX + 4, pointerY);
		g.drawLine(pointerX, pointerY - 4, pointerX, pointerY + 4);
	}

	public void onKeyDown(int keycode) {
		key = "down " + keycode;
	}

	public void onKeyUp(int keycode) {
		key = "up " + keycode;
	}

	public void onPointerMove(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointer = "move " + x + "," + y;
	}

	public void onPointerDrag(int x, int y) {
		pointer = "drag " + x + "," + y;
	}

	public void onPointerPress(int x, int y) {
		pointer = "press " + x + "," + y;
	}

	public void onPointerRelease(int x, int y) {
		pointer = "release " + x + "," + y;
	}

	public void onStart() {
		pointer = "start";
	}

	public void setVariant(int index) {
		variant = index;
	}

	public String getTitle() {
		return title;
	}

	public int getVariantCount() {
		return 2;
	}

	public void onIncomingCall() {
		calls++;
	}

	public void onCallEnded() {
		callsEnded++;
	}
}
