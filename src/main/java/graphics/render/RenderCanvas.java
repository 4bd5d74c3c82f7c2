/*
 * An AWT component whose image is backed by an int framebuffer through an animated
 * MemoryImageSource. Callers write into pixels, and paintFrame pushes the change to the image and
 * draws it, stretched to width×height when that differs from the buffer size. The Sprite from
 * getSprite wraps the same pixels array, so blits into it land in the frame directly. Subclasses
 * supply image loading.
 */
package graphics.render;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

public abstract class RenderCanvas extends Component {
  /**
   * Row-major: pixel (x, y) is at y*bufferWidth+x.
   */
  public int[] pixels; // framebuffer
  public int[] auxPixels; // aux framebuffer
  public int bufferWidth, bufferHeight; // pixel counts
  public int width, height; // the size of the canvas in the window (can be scaled)
  
  protected DirectColorModel colorModel;
  
  public Image image;
  protected MemoryImageSource source;
  
  public Dimension getMinimumSize() {
    return new Dimension(width, height);
  }
  public Dimension getPreferredSize() {
    return new Dimension(width, height);
  }
  public Dimension getMaximumSize() {
    return new Dimension(width, height);
  }
  
  /**
   * Reallocates both buffers, the source, the image and the sprite. References to the old pixels
   * array no longer reach the screen after this.
   */
  public void setup(int buf_width, int buf_height, int width, int height) {
    bufferWidth = buf_width;
    bufferHeight = buf_height;
    this.width = width;
    this.height = height;
    
    pixels = new int[buf_width * buf_height];
    auxPixels = new int[buf_width * buf_height];
    setSize(width, height);

    source = new MemoryImageSource(buf_width, buf_height, colorModel, pixels, 0, buf_width);
    source.setAnimated(true);
    image = createImage(source);
    sprite = new Sprite(buf_width, buf_height, pixels);
  }
  
  public abstract int[] loadPixels(String name, int w, int h);
  public abstract Image loadImage(String name);
  public abstract Image loadImageBytes(byte[] buf, int offset, int length);
  
  public Image decodeImage(byte[] buf) {
    return loadImageBytes(buf, 0, buf.length);
  }
  
  /**
   * Loads a w x h image and repeats it to fill a size_w x size_h pixel array.
   */
  public int[] loadTiled(String name, int w, int h, int size_w, int size_h) {
    // A null from loadPixels makes the loop throw NullPointerException. Indices wrap with modulo;
    // for example w=2 and size_w=5 take columns 0,1,0,1,0.
    int[] in = loadPixels(name,w,h);
    int[] ret = new int[size_w * size_h];
    for (int j = 0; j < size_h; j++) {
      for (int i = 0; i < size_w; i++) {
        ret[j * size_w + i] = in[(j%h) * w + (i%w)];
      }
    }
    return ret;
  }
  
  public void update(Graphics g) {
    if (g == null) g = getGraphics();
    paintFrame(g);
  }
  
  public void repaintNow() {
    paintFrame(getGraphics());
  }
  
  protected void paintFrame(Graphics g) {
    if(g == null) return;
    // Tells the image's consumers that pixels changed, so the draw below shows the latest
    // contents.
    source.newPixels();

    if (bufferWidth == width && bufferHeight == height)
      g.drawImage(image, 0, 0, null);
    else
      g.drawImage(image,0,0,width,height,null);
  }
  
  private Sprite sprite;
  public Sprite getSprite() {
    return sprite;
  }
  
  private final void clearSprite() {
    sprite = null;
  }
  
  public RenderCanvas(int bufw, int bufh, int winw, int winh) {
    clearSprite();
    // Must be set before setup, which hands colorModel to the MemoryImageSource. The masks take
    // red, green and blue from the low 24 bits, and the top byte is ignored.
    colorModel = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
    setup(bufw, bufh, winw, winh);
  }
}
