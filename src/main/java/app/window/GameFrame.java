/*
 * Opens a fixed-size AWT window whose inner drawing area, not its outer size, matches the
 * requested width and height, places it at (150, 50), and exits the process when it is closed. One
 * constructor also keeps the ImageLoader that created it in host.
 */
package app.window;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class GameFrame extends Frame {
	public ImageLoader host;
	public GameFrame(ImageLoader host, String title, int width, int height) {
		this.host = host;
		setResizable(false);
		setTitle(title);
		setVisible(true);
		// Insets are read after setVisible because they stay zero until the frame has a native
		// peer; e.g. an area 176 wide with 4-pixel side borders gives a frame 184 wide.
		Insets insets = getInsets();
		setSize(width + insets.left + insets.right, height + insets.top	+ insets.bottom);
		setLocation(150, 50);
		addWindowListener(new WindowAdapter() { public final void windowClosing(WindowEvent event) { System.exit(0); } });
	}

	public GameFrame(String title, int width, int height) {
		host = null;
		setResizable(false);
		setTitle(title);
		setVisible(true);
		Insets insets = getInsets();
		setSize(width + insets.left + insets.right, height + insets.top	+ insets.bottom);
		setLocation(150, 50);
		addWindowListener(new WindowAdapter() { public final void windowClosing(WindowEvent event) { System.exit(0); } });
		}
}
