/*
 * Stand-in for the GIF encoder library net.jmge.gif, which no registry serves: one frame of a GIF.
 */
package net.jmge.gif;

import java.awt.image.BufferedImage;

public abstract class Gif89Frame {
	abstract BufferedImage getImage();
}
