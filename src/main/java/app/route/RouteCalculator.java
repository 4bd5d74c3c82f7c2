/*
 * Reads a 140x20 grid of direction codes, one byte per cell, and maps each code to one of nine
 * 24x24 arrow images. It copies those images into a shared 3360x480 pixel buffer, which the static
 * writer then saves. The static block loads the arrows once per class and prints each as a text
 * mask. The constructor loads the cells, so renderTo can draw and save right away.
 */
package app.route;

import app.build.PixelImage;
import app.build.TextUtils;
import app.imageexport.TgaWriter;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

/**
 * Renders a route grid of (140x20) width/height as arrow tiles into an image
 */

public class RouteCalculator
{
	/**
	 * 3360 = 140 columns x 24 pixels and 480 = 20 rows x 24 pixels, so each cell owns one 24x24
	 * block.
	 */
	public static int[] pixels = new int[3360 * 480];
	public static TgaWriter writer = new TgaWriter(3360, 480, pixels);
	public static PixelImage[] arrows = new PixelImage[9];
	
	static 
	{
		for(int i=0; i< 9; i++)
		{
			arrows[i] = new PixelImage("arrow" + i + ".png");
			for(int k=0; k< 24; k++)
			{
				for(int j=0; j< 24; j++)
				{
					if(arrows[i].pixels[k * 24 + j] > 0){
						System.out.print("#");
					} else {
						System.out.print(" ");
					}
				}
				System.out.println();
			}
		}
	}
	public int[] cells;
	
	public void renderTo(String out)
	{
		drawTiles();
		writer.save(out);
	}
	
	public void drawTiles()
	{
		// Index is the direction code and value is the arrow image, e.g. code 9 gives arrow 8.
		// Codes outside 0..10 fall back to arrow 0.
		final int[] lookup = new int[]{ 0,1,5,0,3,2,4,0,7,8,6 };
		
		for(int y=0; y< RouteSolver.HEIGHT; y++)
		{
			for(int x=0; x< RouteSolver.WIDTH; x++)
			{
				int code = cells[x + y * RouteSolver.WIDTH];
				int arrow = (code >= 0 && code < lookup.length) ? lookup[code] : 0;
				System.out.print(arrow);
				for(int j=0; j< 24; j++)
				{
					for(int i=0; i< 24; i++)
					{
						// For example, cell x=2, y=1 at pixel j=0, i=0 gives idx = 24*3360 + 48.
						int idx = (y * 24 + j) * 3360 + (x * 24 + i);
						int pixel = arrows[arrow].pixels[j * 24 + i];
						pixels[idx] = pixel;
					}
				}
			}
			System.out.println();
		}
	}
	
	public void loadCells(String in)
	{		
		try
		{
			final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(in));
			
			for(int i=0; i< RouteSolver.WIDTH * RouteSolver.HEIGHT; i++)
			{
				// At end of file read returns -1, which drawTiles maps to arrow 0.
				cells[i] = bis.read();
			}
			bis.close();
		}catch(Exception ex){
			ex.printStackTrace();		
		}
	}

	public static void usageError(String msg)
	{
		System.out.println(
			"argument error: " + msg +
			"\nusage: RouteCalculator infile outfile");
		System.exit(1);
	}
	
	public static void main(String[] args)
	{
		if(args.length < 2) usageError("not enough parameters");
		String in = args[0].trim();
		String out = args[1].trim();
		if(in == null || out == null || !TextUtils.fileExists(in)) usageError("file does not exist " + in);
		
		RouteCalculator rc = new RouteCalculator(in);
		rc.renderTo(out);
	}
		
	private final void initFields()
	{
		this.cells = new int[RouteSolver.WIDTH * RouteSolver.HEIGHT];
	}
	
	public RouteCalculator(String file)
	{
		super();
		this.initFields();
		this.loadCells(file);
	}	
}
