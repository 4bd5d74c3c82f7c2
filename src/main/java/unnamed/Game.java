/*
 * Entry point for both launch modes. As an applet, init sets up a 176x208 surface and start calls
 * begin. As an application, main builds a window of that size, calls begin, and checks every 200
 * ms until shutdown sets finished.
 */
package unnamed;

public final class Game extends AppletBase {
	public static GameCanvas gameCanvas;
	public static boolean finished = false;
	/** True in applet mode, where the pointer is read with no frame borders. */
	public boolean ignoreInsets = false;

	public final void begin() {
		try {
			Game.gameCanvas = new GameCanvas(this);
			Game.gameCanvas.applet = this;
			Game.gameCanvas.attach(canvas, container);
			// Any exception while starting is swallowed, leaving the game not running and nothing
			// logged.
			GameCanvas.gameThread.start();
		} catch (Exception e) {}
	}
	
	public final void init() { ignoreInsets = true; setupApplet(176, 208); }
	/**
	 * In the standalone path start is never called, so running stays false and shutdown exits the
	 * process at once.
	 */
	public final void shutdown() { GameCanvas.stopGame(); finished = true; if (!running) System.exit(0); }

	public static final void main(String args[]) throws Exception {
		Game app = new Game();
		app.setupFrame(176, 208);
		app.begin();
		while (!finished) try { Thread.sleep(200); } catch (Exception e) {}
		System.exit(0);
	}
}
