/*
 * Applies a horizontal box blur, row by row, from one sprite's pixels into another sprite of equal
 * size. Each row keeps running sums of the blue, green and red bytes over a sliding window, so
 * each output pixel costs a fixed number of additions whatever the radius. Positions beyond either
 * end of a row are filled with the row's first or last pixel. Columns are never mixed, and output
 * pixels carry no alpha byte.
 */
package app.image.filter;

import graphics.render.Sprite;
import graphics.render.PixelUtils;

public class BoxBlur {

	 /**
	  * Returns without writing when the sprites differ in size. The two pixel arrays need to be
	  * distinct, since later pixels in a row still read src at positions already written.
	  */
	 public static void blur(int pixelRadius, Sprite source, Sprite destination)
     {
        int averageRed;
        int averageGreen;
        int averageBlue;
        int totalRed;
        int totalGreen;
        int totalBlue;
        int sampleOffset;
        int offset;
        int pixByte;
        int src[] = source.pixels;
        int dest[] = destination.pixels;
        
        if (source.width != destination.width || source.height != destination.height) {
           return ;
        }
        // A radius below 1 hands the whole pixel count to PixelUtils.copyPixels instead of
        // blurring, which also keeps the 2 * pixelRadius divisor from being zero.
        if (pixelRadius < 1) {
           PixelUtils.copyPixels(destination.pixels, source.pixels, source.width * source.height);
           return ;
        }
        int width = source.width;
        int height = source.height;
        // 16.16 fixed-point reciprocal of the kernel width (2 * radius)
        int div = 65536 / (pixelRadius * 2);
        int rowStart = 0;
        // rowStart walks the rows in steps of width; y only counts them down.
        for (int y = height; --y >= 0; rowStart += width)
        {
           offset = totalRed = totalGreen = totalBlue = 0;
           // Seeds the window for offset 0 with pixels 0 to pixelRadius - 1. Below, pixelRadius
           // copies of pixel 0 stand in for the positions left of the row, giving 2 * pixelRadius
           // entries in all.
           while (offset < pixelRadius)
           {
              pixByte = src[rowStart + offset] & 0xff;
              totalBlue += pixByte;
              pixByte = (src[rowStart + offset] >> 8) & 0xff;
              totalGreen += pixByte;
              pixByte = (src[rowStart + offset] >> 16) & 0xff;
              totalRed += pixByte;
              ++offset;
           }
           pixByte = src[rowStart + 0] & 0xff;
           totalBlue += pixByte * pixelRadius;
           pixByte = (src[rowStart + 0] >> 8) & 0xff;
           totalGreen += pixByte * pixelRadius;
           pixByte = (src[rowStart + 0] >> 16) & 0xff;
           totalRed += pixByte * pixelRadius;
           offset = 0;
           while (offset < width)
           {
              // Slides the window one step: the pixel pixelRadius to the left leaves, or a copy of
              // pixel 0 while that position is still left of the row. The window for offset then
              // covers offset - pixelRadius + 1 to offset + pixelRadius.
              sampleOffset = offset - pixelRadius;
              if (sampleOffset >= 0)
              {
            	  pixByte = src[rowStart + sampleOffset] & 0xff;
                 totalBlue -= pixByte;
                 pixByte = (src[rowStart + sampleOffset] >> 8) & 0xff;
                 totalGreen -= pixByte;
                 pixByte = (src[rowStart + sampleOffset] >> 16) & 0xff;
                 totalRed -= pixByte;
              }
              else
              {
            	  pixByte = src[rowStart + 0] & 0xff;
                 totalBlue -= pixByte;
                 pixByte = (src[rowStart + 0] >> 8) & 0xff;
                 totalGreen -= pixByte;
                 pixByte = (src[rowStart + 0] >> 16) & 0xff;
                 totalRed -= pixByte;
              }
              // The pixel pixelRadius to the right enters, replaced by the row's last pixel past
              // the end.
              sampleOffset = offset + pixelRadius;
              if (sampleOffset < width)
              {
                 pixByte = src[rowStart + sampleOffset] & 0xff;
                 totalBlue += pixByte;
                 pixByte = (src[rowStart + sampleOffset] >> 8) & 0xff;
                 totalGreen += pixByte;
                 pixByte = (src[rowStart + sampleOffset] >> 16) & 0xff;
                 totalRed += pixByte;
              }
              else
              {
                 pixByte = src[rowStart + width - 1] & 0xff;
                 totalBlue += pixByte;
                 pixByte = (src[rowStart + width - 1] >> 8) & 0xff;
                 totalGreen += pixByte;
                 pixByte = (src[rowStart + width - 1] >> 16) & 0xff;
                 totalRed += pixByte;
              }
              // Multiplying by div and shifting by 16 divides by the window size. With radius 2,
              // div is 16384, and four blue values of 100 sum to 400, giving 400 * 16384 >> 16 =
              // 100. Green is shifted only by 8 and red not at all, so each lands in its own byte
              // after masking. A total of at most 255 * 2 * pixelRadius times div stays near 255 *
              // 65536, well inside int.
              averageBlue = (totalBlue * div) >> 16;
              averageGreen = ((totalGreen * div) >> 8) & 0xff00;
              averageRed = (totalRed * div) & 0xff0000;
              dest[offset + rowStart] = averageRed + averageGreen + averageBlue;
              ++offset;
           }
        }
     }
}
