// Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry serves.
// Only getDirectGraphics, which GameView calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
