/*
 * Writer contract: save targets a file name, and writePixels encodes into a stream.
 */
package app.imageexport;

import java.io.DataOutputStream;
import java.io.IOException;

public interface ImageExporter {
	public abstract boolean save(String fileName);
	public abstract void writePixels(DataOutputStream out) throws IOException;
}
