/*
 * Declares a private static HashMap, cache, that starts as null.
 */
package app.imageexport;

import java.util.HashMap;

public class ImageCache {
	private static HashMap cache = null;
}
