/*
 * Unchecked exception for rejected grid sizes, textures and grid merges.
 */
package app.warp;

public class GridException extends RuntimeException
{
	public GridException(String text)
	{
		super(text);
	}

}
