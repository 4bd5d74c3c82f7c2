/*
 * A width×height block of packed int pixels with an optional 8-bit mask, plus static copies of one
 * sprite into another at an offset. The copies skip any pixel that falls outside the destination,
 * so negative or large offsets draw only the overlapping part. The keyed copy also skips one key
 * colour.
 */
package graphics.render;

public class Sprite {
  public int width, height;
    
  public int[] pixels;
  public short[] mask;
  
  public boolean hasMask() {
    if (mask == null)
      return false;
    return true;
  }
  
  public boolean applyMask(Sprite msk) {
    // Returns false and changes nothing when the sizes differ. Otherwise the low byte of each mask
    // pixel goes into mask and into this pixel's top byte, and the RGB bits are kept.
    if (msk.width != width || msk.height != height) return false;
    
    mask = new short[width * height];
    
    for (int i = 0; i < width * height; i++) {
      mask[i] = (short)(msk.pixels[i] & 0xff);
      pixels[i] = (pixels[i] & 0xffffff) + ((msk.pixels[i] & 0xff) << 24);
    }
    return true;
  }
  
  public static void blit(Sprite dest, Sprite src, int x, int y) {
    for (int j = 0; j < src.height; j++) {
      for (int i = 0; i < src.width; i++) {
        if ( ( j + y < 0 || j + y >= dest.height ) ||
            ( i + x < 0 || i + x >= dest.width ) )
          continue;
        
        dest.pixels[( j + y ) * dest.width + i + x] = src.pixels[j * src.width + i];
      }
    }
  }
  
  public static void blitKeyed(Sprite dest, Sprite src, int x, int y) {
    for (int j = 0; j < src.height; j++) {
      for (int i = 0; i < src.width; i++) {
        // pure white (no alpha bits) is the transparent key
        if (src.pixels[j * src.width + i] == 0x00ffffff)
          continue;
        if ( ( j + y < 0 || j + y >= dest.height ) ||
            ( i + x < 0 || i + x >= dest.width ) )
          continue;
        
        dest.pixels[( j + y ) * dest.width + i + x] = src.pixels[j * src.width + i];
      }
    }
  }
  
  private final void clearMask() {
    mask = null;
  }
  
  public Sprite(int w, int h) {
    clearMask();
    width = w;
    height = h;
    
    pixels = new int[width * height];
  }
  
  public Sprite(int w, int h, int[] data) {
    clearMask();
    width = w;
    height = h;
    
    // data is used as is, so it must hold at least w*h entries.
    pixels = data;
  }
}
