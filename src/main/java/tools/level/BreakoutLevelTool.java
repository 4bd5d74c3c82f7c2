/*
 * Command-line converter from a text grid to a .bin file. The file holds one byte for the longest
 * line length, one byte for the line count, then one byte per character read. Whitespace becomes 0
 * and other characters their Character.getNumericValue. An IOException from the conversion is
 * swallowed silently.
 */
package tools.level;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class BreakoutLevelTool {

	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("Usage: java BreakoutLevelTool [txtfile]");
			return;
		}
		try {
			convertFile(args[0]);
		} catch (IOException ioex) {
			
		}
		return;
	}
	
	public static void convertFile(String txtfile) throws IOException {

		BufferedReader fileBuf = new BufferedReader( new FileReader(txtfile));
		ByteArrayOutputStream dataBuf = new ByteArrayOutputStream(255);
		
		String line;
		int width, height;
		
		width = 0;
		height = 0;
		
		while ((line = fileBuf.readLine()) != null) {
			height++;
			if (line.length() > width)
				width = line.length();
			// Lines are not padded to width, so the body holds the sum of the line lengths, not
			// width*height.
			for (int i = 0; i < line.length(); i++) {
				int c = 0;
				if (!Character.isWhitespace(line.charAt(i))) {
					// Letters give 10 to 35, and characters with no numeric value give -1, which
					// write stores as 0xFF.
					c = Character.getNumericValue(line.charAt(i));
				}
				dataBuf.write(c);
			}
		}
		fileBuf.close();
		
		int dot;
		
		// Cuts at the first dot anywhere in the path, so "lvl.v1.txt" becomes "lvl.bin".
		if ( (dot = txtfile.indexOf(".")) != -1) {
			txtfile = txtfile.substring(0, dot);		
		}
		
		DataOutputStream binFile = new DataOutputStream( new FileOutputStream(txtfile + ".bin"));
		
		byte[] dataBytes = dataBuf.toByteArray();
		
		// DataOutputStream.write(int) keeps only the low byte, so a width or height above 255
		// wraps.
		binFile.write(width);
		binFile.write(height);
		binFile.write(dataBytes,0, dataBytes.length);
		
		binFile.close();
	}
	
}
