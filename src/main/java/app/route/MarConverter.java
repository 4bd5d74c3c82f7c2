package app.route;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Converts a .mar tile map into a .cml file, printing a text preview
 */

public class MarConverter
{
	public static final int WIDTH = 140;
	public static final int HEIGHT = 20;
	public static final int ALPHABET_SIZE = 25;
	
	public void convert(String in, String out)
	{
		// Holds ALPHABET_SIZE characters, one per tile value, for the text preview.
		final String letters = " #=/\\/\\oxxxxxxUdb........";						
		try {
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(in));
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(out));
			int tile;
			for(int i=0; i< WIDTH * HEIGHT; i++)
			{
				// Each cell is two little-endian bytes, and only the top 11 bits are kept. Bytes
				// 0x40, 0x01 give 0x0140 = 320, then 320 >> 5 = 10.
				tile = (is.read() + (is.read() << 8)) >> 5;
				char letter = letters.charAt(tile % ALPHABET_SIZE);
				// Writes only the low 8 bits of tile as one byte per cell.
				os.write(tile);
				// The preview shows the left half of each row (70 columns), with a line break at
				// column 70.
				if(i % WIDTH < WIDTH / 2)
				{
					System.out.print(letter);
				} else 
					if(i % WIDTH == WIDTH / 2){
					System.out.println();
				}
			}
			os.flush();
			os.close();
		} catch(Exception ex)
		{
			ex.printStackTrace();		
		}
	}
	
	public static void main(String[] args)
	{
		MarConverter mc = new MarConverter();
		mc.convert(args[0] + ".mar",
			args[0] + ".cml");
	}	
}
