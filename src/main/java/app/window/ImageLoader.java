/*
 * Extends RenderCanvas with blocking image loading: from a file path into a packed int array, from
 * a classpath resource, or from a slice of a byte array. Each loader fetches the default AWT
 * toolkit on first use, registers the image with a MediaTracker bound to the owning frame, and
 * waits until it is decoded before returning. The constructors either open a new GameFrame or
 * attach to a frame the caller supplies, and pass buffer and display sizes on to RenderCanvas.
 */
package app.window;

import graphics.render.RenderCanvas;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

public class ImageLoader extends RenderCanvas {
	private Frame frame;
	private Toolkit toolkit;
	
	/**
	 * Returns width*height ARGB values in row-major order (index x + y*width), cut from the
	 * image's top-left corner, or null if the grab is interrupted or reports ABORT.
	 */
	public int[] loadPixels(String name, int width, int height) {
		if (toolkit == null) toolkit = Toolkit.getDefaultToolkit();
		int pixels[] = new int[width * height];
		MediaTracker tracker = new MediaTracker(frame);
		Image image = toolkit.getImage(name);
		tracker.addImage(image, 0);
		// An interrupt here is ignored; grabPixels below still waits for the pixels itself.
		try { tracker.waitForAll(); } catch (InterruptedException e) {}
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
		try { grabber.grabPixels(); } catch (InterruptedException e) {
		System.err.println("interrupted waiting for pixels!"); return null; }
		if ((grabber.getStatus() & ImageObserver.ABORT) != 0) {
		System.err.println("image fetch aborted or errored");
		return null; }
		return pixels;
	}

	public Image loadImage(String name) {
		if (toolkit == null) toolkit = Toolkit.getDefaultToolkit();
		MediaTracker tracker = new MediaTracker(frame);
		// The name is resolved against the runtime class's package unless it starts with '/', and
		// the image is returned even if the wait was interrupted.
		Image image = toolkit.getImage(getClass().getResource(name));
		tracker.addImage(image, 0);
		try { tracker.waitForAll(); } catch (InterruptedException e) {
			System.out.println("loadTrack.wait kusi");
			e.printStackTrace();
		}
		return image;
	}

	public Image loadImageBytes(byte[] bytes, int offset, int length) {
		byte[] slice = new byte[length];
		// Copies bytes[offset] through bytes[offset+length-1] so createImage decodes only that
		// span; e.g. offset 10 and length 4 copy indices 10 to 13.
		for (int i = 0; i < length; i++) slice[i] = bytes[i + offset];
		if (toolkit == null) toolkit = Toolkit.getDefaultToolkit();
		MediaTracker tracker = new MediaTracker(frame);
		Image image = toolkit.createImage(slice);
		tracker.addImage(image, 0);
		try { tracker.waitForAll(); } catch (InterruptedException e) {
			System.out.println("loadTrack.wait kusi");
			e.printStackTrace();
		}
		return image;
	}
	
	public Frame getFrame() { return frame; }
	
	private final void clearToolkit() {
		this.toolkit = null;
	}
	
	/**
	 * The new frame's inner area is the display size plus 8 by 27; e.g. 176x208 becomes 184x235.
	 */
	public ImageLoader(String title, int width, int height) { super(width, height, width, height); clearToolkit();
		frame = new GameFrame(this, title, width + 8, height + 27); frame.show(); }
	public ImageLoader(String title, int bufw, int bufh, int width, int height) { super(bufw, bufh, width, height); clearToolkit();
		frame = new GameFrame(this, title, width + 8, height + 27); frame.show(); }
	public ImageLoader(Frame frame, int width, int height) { super(width, height, width, height); clearToolkit();
		this.frame = frame; }
	public ImageLoader(Frame frame, int bufw, int bufh, int width, int height) { super(bufw, bufh, width, height); clearToolkit();
		this.frame = frame; }
}
