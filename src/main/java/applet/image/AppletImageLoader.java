/*
 * Loads images for an applet, either from its code base by name or from a slice of a byte array,
 * and provides the three loaders that RenderCanvas leaves abstract. Each loader registers the
 * image with a fresh MediaTracker and blocks in waitForAll until AWT has decoded it. loadPixels
 * then copies the decoded image into an int array with a PixelGrabber.
 */
package applet.image;

import graphics.render.RenderCanvas;

import java.applet.Applet;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

public class AppletImageLoader extends RenderCanvas {
  private Applet applet;
  
  /**
   * Rows are w wide, so source pixel (x, y) lands at index y*w+x. Returns null if the grab is
   * interrupted or the ABORT bit is set. An interrupted tracker wait is ignored, and grabPixels
   * still waits for the data itself.
   */
  public int[] loadPixels(String name, int w, int h) {
    int[] ret = new int[w * h];
    
    MediaTracker loadTrack;
    Image image;
    PixelGrabber grabber;
    
    /* create things */
    loadTrack = new MediaTracker(applet);
    
    /* get image and attach to tracker */
    image = applet.getImage(applet.getCodeBase(), name);
    loadTrack.addImage(image, 0);
    
    try {
      loadTrack.waitForAll();
    } catch (InterruptedException iex) {}
    
    grabber = new PixelGrabber(image, 0, 0, w, h, ret, 0, w);
    
    try {
      grabber.grabPixels();
    } catch (InterruptedException iex) {
      System.err.println("interrupted waiting for pixels! "+name);
      return null;
    }
    
    if ((grabber.getStatus() & ImageObserver.ABORT) != 0) {
      System.err.println("image fetch aborted or errored: "+name);
      return null;
    }
    
    return ret;
  }
  
  public Image loadImage(String name) {
    MediaTracker loadTrack;
    Image ret;
    
    /* create things */
    loadTrack = new MediaTracker(applet);
    
    /* load the image */
    ret = applet.getImage(applet.getCodeBase(), name);
    loadTrack.addImage(ret, 0);
    
    try {
      loadTrack.waitForAll();
    } catch (InterruptedException iex) {}
    
    return ret;
  }
  
  public Image loadImageBytes(byte[] buf, int offset, int length) {
    /* copy the requested slice */
    byte[] slice = new byte[length];
    // Copies bytes offset to offset+length-1; a range past the end of buf throws
    // ArrayIndexOutOfBoundsException before any decoding starts.
    for (int i = 0; i < length; i++)
      slice[i] = buf[i + offset];
    
    MediaTracker loadTrack = new MediaTracker(applet);
    Image ret = Toolkit.getDefaultToolkit().createImage(slice);
    loadTrack.addImage(ret, 0);
    
    try {
      loadTrack.waitForAll();
    } catch (InterruptedException iex) {
      System.out.println("loadTrack.wait kusi");
      iex.printStackTrace();
    }
    
    return ret;
  }
  
  /**
   * Buffer and on-screen sizes are equal, so paintFrame draws the image unscaled.
   */
  public AppletImageLoader(Applet ap, int w, int h) {
    super(w,h,w,h);
    applet = ap;
  }
  
  public AppletImageLoader(Applet ap, int bufw, int bufh, int width, int height) {
    super(bufw, bufh, width, height);
    applet = ap;
  }
}
