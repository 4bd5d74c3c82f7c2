// Stand-in for the M3G (JSR-184) renderer javax.microedition.m3g.Graphics3D, which no registry
// serves. Only the members the canvases call. It binds one Graphics target; a World, which here
// holds no nodes and no background, renders as the cleared viewport (black).
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private static Graphics3D instance;

	private Graphics target;
	private int viewX, viewY, viewWidth, viewHeight;

	public static Graphics3D getInstance() {
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target) {
		this.target = (Graphics) target;
	}

	public void setViewport(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	public void render(World world) {
		int color = target.getColor();
		target.setColor(0);
		target.fillRect(viewX, viewY, viewWidth, viewHeight);
		target.setColor(color);
	}

	public void releaseTarget() {
		target = null;
	}
}
