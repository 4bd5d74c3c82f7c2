// Stand-in for the M3G (JSR-184) renderer javax.microedition.m3g.Graphics3D, which no registry
// serves. Only the members the canvases call. It binds one Graphics target at a time; a World,
// which here holds no nodes and no background, renders as the cleared viewport (black).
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
		if (this.target != null)
			throw new IllegalStateException("a target is already bound");
		if (!(target instanceof Graphics))
			throw new IllegalArgumentException("target is not a Graphics");
		this.target = (Graphics) target;
		setViewport(0, 0, this.target.getClipWidth(), this.target.getClipHeight());
	}

	public void setViewport(int x, int y, int width, int height) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException("empty viewport");
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	public void render(World world) {
		if (world == null)
			throw new NullPointerException("world");
		if (target == null)
			throw new IllegalStateException("no target bound");
		int color = target.getColor();
		target.setColor(0);
		target.fillRect(viewX, viewY, viewWidth, viewHeight);
		target.setColor(color);
	}

	public void releaseTarget() {
		target = null;
	}
}
