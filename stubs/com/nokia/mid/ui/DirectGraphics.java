// Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves.
// GameView calls none of its drawing members; it wraps the Graphics it was made for.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
	final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}
}
