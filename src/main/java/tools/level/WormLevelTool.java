/*
 * Command-line converter from a text grid to a .bin file. The file holds one byte for the longest
 * line length, one byte for the line count, then one byte per character: 0 for whitespace and 1
 * for anything else. An IOException from the conversion is swallowed silently.
 */
package tools.level;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class WormLevelTool {

	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("Usage: java WormLevelTool [txtfile]");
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
			// Lines are not padded to width, so short lines make the body shorter than
			// width*height.
			for (int i = 0; i < line.length(); i++) {
				dataBuf.write(1 - (Character.isWhitespace(line.charAt(i)) ? 1 : 0));
			}
		}
		fileBuf.close();
		
		int dot;
		
		// Cuts at the first dot in the path, so "a.b.txt" becomes "a.bin".
		if ( (dot = txtfile.indexOf(".")) != -1) {
			txtfile = txtfile.substring(0, dot);		
		}
		
		DataOutputStream binFile = new DataOutputStream( new FileOutputStream(txtfile + ".bin"));
		
		byte[] dataBytes = dataBuf.toByteArray();
		
		// Only the low byte is written, so sizes above 255 wrap.
		binFile.write(width);
		binFile.write(height);
		binFile.write(dataBytes,0, dataBytes.length);
		
		binFile.close();
	}
	
}
