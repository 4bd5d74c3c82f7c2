/*
 * Draws a sprite scaled to a square of side spriteSize, centred on a screen point, into a
 * caller-supplied pixel array whose row stride is the canvas's bufferWidth. Each method takes one
 * of two paths depending on whether the sprite has a mask. Without a mask, texels are copied
 * straight; with one, the mask value of each texel decides whether it is copied, blended or
 * skipped. Sampling steps through the sprite in 16.16 fixed point. The target rectangle is clipped
 * to the canvas buffer, and the sample start is advanced when the left or top edge lies off
 * screen. drawSpriteDepth adds a depth test against a parallel buffer and records the depth where
 * it writes masked texels.
 */
package app.image.draw;

import graphics.render.RenderCanvas;
import graphics.render.Sprite;

public class ImageDrawer {
	
	/**
	 * Supplies width, height and pixels, plus the per-texel mask read whenever hasMask() is true.
	 */
	private Sprite sprite;
	/**
	 * Only bufferWidth and bufferHeight are read. They clip the target rectangle and act as the
	 * row stride of the pixels array, which must therefore hold at least bufferWidth *
	 * bufferHeight entries.
	 */
	private RenderCanvas canvas;
	
	/**
	 * Covers a square of side spriteSize centred on (spriteX, spriteY). When a mask is present it
	 * decides per texel; otherwise every covered pixel is overwritten.
	 */
	public void drawSprite(int spriteX, int spriteY, double spriteSize, int[] pixels){
		if (sprite.hasMask()) {
			int xStart, xEnd, yStart, yEnd;
	        int xSample = 0, ySample = 0, xAlign = 0, yAlign = 0, shade, wmod = sprite.width;
	        int inverse, texel, rowOffset;
	        // Rejecting sizes below 2 guarantees divisor is at least 1, so the ratio divisions
	        // never divide by zero.
	        if (spriteSize < 2) return;
	        int divisor = ((int) (spriteSize / 2 + .5));
	        xStart = (int) (spriteX - spriteSize / 2);
	        xEnd = (int) (spriteX + spriteSize / 2 - .5);
	        yStart = (int) (spriteY - spriteSize / 2);
	        yEnd = (int) (spriteY + spriteSize / 2 - .5);
	        // Per-pixel step through the sprite in 16.16 fixed point, about sprite.width /
	        // spriteSize. A 64-wide sprite drawn at size 32 gives divisor 16 and xRatio (64 *
	        // 65536 / 2) / 16 = 131072, that is 2.0, so every second texel column is sampled.
	        int xRatio = ((int) (sprite.width * 0x10000 / 2)) / divisor;
	        int yRatio = ((int) (sprite.height * 0x10000 / 2)) / divisor;
	        int bufferWidth = canvas.bufferWidth;
	        int bufferHeight = canvas.bufferHeight;
	        // A rectangle wholly off the canvas draws nothing. The end bounds are exclusive loop
	        // limits, so clamping them to the buffer size keeps columns and rows inside the
	        // buffer.
	        if (xStart >= bufferWidth || yStart >= bufferHeight || xEnd < 0 || yEnd < 0) return;
	        if (xEnd > bufferWidth) xEnd = bufferWidth;
	        if (yEnd > bufferHeight) yEnd = bufferHeight;
	        // When the left edge is off screen, the first sample is advanced past the skipped
	        // pixels. For example, xStart = -5 with xRatio 2.0 starts at texel column 10, so the
	        // visible part stays aligned with where it would have been.
	        if (xStart < 0) {
	            xSample = xRatio * Math.abs(xStart);
	            xStart = 0;
	        }
	        if (yStart < 0) {
	            ySample = yRatio * Math.abs(yStart);
	            yStart = 0;
	        }
	        // Index of the first pixel in the current row, stepped by bufferWidth after each row.
	        rowOffset = yStart * bufferWidth;
	        int pos = 0;
	        for (yAlign = yStart; yAlign < yEnd; ++yAlign) {
	            pos = xSample;
	            for (xAlign = xStart; xAlign < xEnd; ++xAlign) {
	                // The integer parts of the fixed-point positions give the texel column and
	                // row, flattened using the sprite width.
	                int cpos = (pos >> 16) + (ySample >> 16) * wmod;
	                short smooth = sprite.mask[cpos];
	                // nearly opaque texels are copied, nearly transparent ones skipped, the rest blended
	                if (smooth > 0xfa) {
	                    pixels[xAlign + rowOffset] = sprite.pixels[cpos];
	                } else if (smooth > 5) {
	                    inverse = 0xff - smooth;
	                    texel = sprite.pixels[cpos];
	                    shade = pixels[xAlign + rowOffset];
	                    // Each channel becomes (texel * smooth >> 8) + (shade * inverse >> 8),
	                    // with the masks and shifts placing it back in its byte. For smooth 128,
	                    // texel red 200 over shade red 100 gives 100 + 49 = 149. The weights sum
	                    // to 255 and are divided by 256, so a channel never exceeds 254 and no
	                    // carry crosses into its neighbour. The result has no alpha byte.
	                    pixels[xAlign + rowOffset] = ((((texel >> 0x10) & 0xff) * (smooth) << 8) & 0xff0000) + ((((shade >> 0x10) & 0xff) * inverse << 8) & 0xff0000) +
	                    						(((texel >> 8 & 0xff) * smooth) & 0xff00) + (((shade >> 8 & 0xff) * inverse) & 0xff00) +
	                    						(((texel & 0xff) * smooth) >> 8) + (((shade & 0xff) * inverse) >> 8);
	                }
	                pos += xRatio;
	            }
	            rowOffset += bufferWidth;
	            ySample += yRatio;
	        }
		}
		else {
			// Same geometry and clipping as the masked path, but every covered pixel is
			// overwritten with its texel.
			int xStart, xEnd, yStart, yEnd;
	        int xSample = 0, ySample = 0, xAlign = 0, yAlign = 0, wmod = sprite.width;
	        if (spriteSize < 2) return;
	        int divisor = ((int) (spriteSize / 2 + .5));
	        xStart = (int) (spriteX - spriteSize / 2);
	        xEnd = (int) (spriteX + spriteSize / 2 - .5);
	        yStart = (int) (spriteY - spriteSize / 2);
	        yEnd = (int) (spriteY + spriteSize / 2 - .5);
	        int xRatio = ((int) (sprite.width * 0x10000 / 2)) / divisor;
	        int yRatio = ((int) (sprite.height * 0x10000 / 2)) / divisor;
	        int bufferWidth = canvas.bufferWidth;
	        int bufferHeight = canvas.bufferHeight;
	        if (xStart >= bufferWidth || yStart >= bufferHeight || xEnd < 0 || yEnd < 0) return;
	        if (xEnd > bufferWidth) xEnd = bufferWidth;
	        if (yEnd > bufferHeight) yEnd = bufferHeight;
	        if (xStart < 0) {
	            xSample = xRatio * Math.abs(xStart);
	            xStart = 0;
	        }
	        if (yStart < 0) {
	            ySample = yRatio * Math.abs(yStart);
	            yStart = 0;
	        }
	        int rowOffset = yStart * bufferWidth;
	        int pos = 0;
	        for (yAlign = yStart; yAlign < yEnd; ++yAlign) {
	            pos = xSample;
	            for (xAlign = xStart; xAlign < xEnd; ++xAlign) {
	                int cpos = (pos >> 16) + (ySample >> 16) * wmod;
	                pixels[xAlign + rowOffset] = sprite.pixels[cpos];
	                pos += xRatio;
	            }
	            rowOffset += bufferWidth;
	            ySample += yRatio;
	        }
		}
	}
	
	/**
	 * Same drawing as drawSprite, but a pixel is touched only where its depthBuffer entry is
	 * strictly greater than depth. depthBuffer is indexed like pixels, so it must be at least as
	 * long.
	 */
	public void drawSpriteDepth(int spriteX, int spriteY, double spriteSize, int depth, int[] pixels, int[] depthBuffer){
		if (sprite.hasMask()) {
			int xStart, xEnd, yStart, yEnd;
	        int xSample = 0, ySample = 0, xAlign = 0, yAlign = 0, shade, wmod = sprite.width;
	        int inverse, texel;
	        if (spriteSize < 2) return;
	        int divisor = ((int) (spriteSize / 2 + .5));
	        xStart = (int) (spriteX - spriteSize / 2);
	        xEnd = (int) (spriteX + spriteSize / 2 - .5);
	        yStart = (int) (spriteY - spriteSize / 2);
	        yEnd = (int) (spriteY + spriteSize / 2 - .5);
	        int xRatio = ((int) (sprite.width * 0x10000 / 2)) / divisor;
	        int yRatio = ((int) (sprite.height * 0x10000 / 2)) / divisor;
	        int bufferWidth = canvas.bufferWidth;
	        int bufferHeight = canvas.bufferHeight;
	        if (xStart >= bufferWidth || yStart >= bufferHeight || xEnd < 0 || yEnd < 0) return;
	        if (xEnd > bufferWidth) xEnd = bufferWidth;
	        if (yEnd > bufferHeight) yEnd = bufferHeight;
	        if (xStart < 0) {
	            xSample = xRatio * Math.abs(xStart);
	            xStart = 0;
	        }
	        if (yStart < 0) {
	            ySample = yRatio * Math.abs(yStart);
	            yStart = 0;
	        }
	        int yPos = yStart * bufferWidth;
	        int pos = 0;
	        int cPos;
	        int xPos = 0;
	        for (yAlign = yStart; yAlign < yEnd; ++yAlign) {
	            pos = xSample;
	            // Flat index of the current pixel, shared by pixels and depthBuffer and
	            // incremented with each column.
	            xPos = xStart + yPos;
	            for (xAlign = xStart; xAlign < xEnd; ++xAlign) {
	            	// only draw where the sprite is nearer than what is already there
	            	if (depthBuffer[xPos] > depth){
		                cPos = (pos >> 16) + (ySample >> 16) * wmod;
		                short smooth = sprite.mask[cPos];
		                if (smooth > 0xfa) {
		                    pixels[xPos] = sprite.pixels[cPos];
		                    // The written pixel takes this sprite's depth, so later draws at equal
		                    // or greater depth leave it alone. Skipped texels (mask 5 or less)
		                    // leave both buffers unchanged.
		                    depthBuffer[xPos] = depth;
		                } else if (smooth > 5) {
		                    inverse = 0xff - smooth;
		                    texel = sprite.pixels[cPos];
		                    shade = pixels[xPos];
		                    pixels[xPos] = ((((texel >> 0x10) & 0xff) * (smooth) << 8) & 0xff0000) + ((((shade >> 0x10) & 0xff) * inverse << 8) & 0xff0000) +
		                    						(((texel >> 8 & 0xff) * smooth) & 0xff00) + (((shade >> 8 & 0xff) * inverse) & 0xff00) +
		                    						(((texel & 0xff) * smooth) >> 8) + (((shade & 0xff) * inverse) >> 8);
		                    depthBuffer[xPos] = depth;
		                }
	            	}
	                pos += xRatio;
	                xPos++;
	            }
	            yPos += bufferWidth;
	            ySample += yRatio;
	        }
		}
		else {
			// Unmasked path, doing plain copies with the row index recomputed from yAlign on each
			// row instead of being accumulated.
			int xStart, xEnd, yStart, yEnd;
	        int xSample = 0, ySample = 0, xAlign = 0, yAlign = 0, wmod = sprite.width;
	        if (spriteSize < 2) return;
	        int divisor = ((int) (spriteSize / 2 + .5));
	        xStart = (int) (spriteX - spriteSize / 2);
	        xEnd = (int) (spriteX + spriteSize / 2 - .5);
	        yStart = (int) (spriteY - spriteSize / 2);
	        yEnd = (int) (spriteY + spriteSize / 2 - .5);
	        int xRatio = ((int) (sprite.width * 0x10000 / 2)) / divisor;
	        int yRatio = ((int) (sprite.height * 0x10000 / 2)) / divisor;
	        int bufferWidth = canvas.bufferWidth;
	        int bufferHeight = canvas.bufferHeight;
	        if (xStart >= bufferWidth || yStart >= bufferHeight || xEnd < 0 || yEnd < 0) return;
	        if (xEnd > bufferWidth) xEnd = bufferWidth;
	        if (yEnd > bufferHeight) yEnd = bufferHeight;
	        if (xStart < 0) {
	            xSample = xRatio * Math.abs(xStart);
	            xStart = 0;
	        }
	        if (yStart < 0) {
	            ySample = yRatio * Math.abs(yStart);
	            yStart = 0;
	        }
	        int yPos = 0;
	        int pos = 0;
	        for (yAlign = yStart; yAlign < yEnd; ++yAlign) {
	            pos = xSample;
	            yPos = yAlign * bufferWidth;
	            for (xAlign = xStart; xAlign < xEnd; ++xAlign) {
	                int cpos = (pos >> 16) + (ySample >> 16) * wmod;
	                pixels[xAlign + yPos] = sprite.pixels[cpos];
	                pos += xRatio;
	            }
	            ySample += yRatio;
	        }
		}
	}
	
	/**
	 * Stores the sprite and canvas by reference; both are read afresh on every draw call.
	 */
	public ImageDrawer(Sprite sprite, RenderCanvas canvas) {
		super();
		this.sprite = sprite;
		this.canvas = canvas;
	}
}
