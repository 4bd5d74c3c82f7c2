/*
 * Contract for building an ImageDrawer from loc and divisor arguments.
 */
package app.image.draw;

public interface DrawerFactory {
	
	public ImageDrawer create(double loc, int divisor);
}
