package unnamed;

import graphics.render.RenderCanvas;

public final class Game extends AppletBase {
	public static GameCanvas loader;
	public static boolean finished = false;
	/** True in applet mode, where the pointer is read with no frame borders. */
	public boolean ignoreInsets = false;

	public final void begin() {
		RenderCanvas loader = canvas;
		try {
			Game.loader = new GameCanvas(this);
			Game.loader.applet = this;
			Game.loader.attach(canvas, container);
			// Any exception thrown during setup is swallowed, and the game thread then never
			// starts.
			GameCanvas.gameThread.start();
		} catch (Exception e) {}
	}
	
	public final void init() { ignoreInsets = true; setupApplet(176, 208); }
	/**
	 * Exits at once only when start() never ran, as in main.
	 */
	public final void shutdown() { GameCanvas.stopGame(); finished = true; if (!running) System.exit(0); }

	public static final void main(String args[]) throws Exception {
		Game app = new Game();
		app.setupFrame(176, 208);
		app.begin();
		// Polls every 200 ms until shutdown sets finished.
		while (!finished) try { Thread.sleep(200); } catch (Exception e) {}
		System.exit(0);
	}
}
