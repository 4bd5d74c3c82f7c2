/*
 * Shared start-up for running as an applet or as a standalone window. setupApplet puts an
 * AppletImageLoader inside the applet, while setupFrame builds a GameFrame with an ImageLoader
 * placed inside its borders. Both store the surface in canvas and its parent in container.
 * Subclasses supply begin and shutdown, which start and stop call.
 */
package unnamed;

import applet.image.AppletImageLoader;
import graphics.render.RenderCanvas;
import app.window.GameFrame;
import app.window.ImageLoader;

import java.applet.Applet;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Insets;

abstract class AppletBase extends Applet {
        public static int scaleX = 1;
        public static int scaleY = 1;
        
	public RenderCanvas canvas;
	public GameFrame frame;
	public Container container;
	public boolean running;
	
	public abstract void shutdown();
	public abstract void begin();
	
	public void setupApplet(int width, int height) {
			System.out.println("init"); 
			canvas = new AppletImageLoader(this, width*scaleX, height*scaleY);
			setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0)); add(canvas); canvas.setBounds(0, 0, width, height);
			container = this; 
			System.out.println("init finished"); 
	}
	
	/**
	 * Sizes are multiplied by the static scale factors first; e.g. 176x208 at scale 2 gives a
	 * 352x416 frame and canvas.
	 */
	public void setupFrame(int width, int height) { frame = new GameFrame("-[ e MeRG e ]-", width*scaleX, height*scaleY);
	canvas = new ImageLoader(frame, width*scaleX, height*scaleY); frame.show();
	// setLayout(null) is applied to the applet itself; the canvas is positioned by hand at the
	// frame's left and top insets so it sits inside the border.
	container = frame; setLayout(null); Insets insets = frame.getInsets();
	canvas.setBounds(insets.left, insets.top, width*scaleX, height*scaleY); container.add(canvas); }
	
        public void stop() { shutdown(); System.out.println("stop finished"); } 
        public void start() { System.out.println("start"); running = true; begin(); System.out.println("start finished"); }
	
	private final void resetFields() {
		frame = null;
		running = false;
	}
	
	AppletBase() { resetFields(); }
}
