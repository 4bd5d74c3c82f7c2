/*
 * Reads every .lng file in a directory and prints each distinct character once, with its numeric
 * code, in ascending order from the TreeSet. The optional second and third arguments bound the
 * printed codes inclusively. -1 or a non-numeric argument leaves that side open.
 */
package app.lorranex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class CharFrequency {

	public static void main (String args[]) throws Exception {
		if (args.length == 0) {
			System.out.println("Usage: CharTest [dirname] ([start] [end])");
			return;
		}
		File dir = new File(args[0]);
		if (!dir.exists()) {
			System.out.println("Directory "+dir+" does not exist!");
			return;
		}
		File[] files = dir.listFiles(new FilenameFilter() {
			public final boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".lng");
			}
		});
		
		Set chars = new TreeSet();
		
		for (int i=0; i<files.length; ++i) {
			countChars(files[i], chars);
		}
		
		// print results
		Character c;
		// For example, the arguments dir 65 90 print only the characters from A to Z that occur. 0
		// is a real lower bound; only -1 disables one.
		int start = -1, end = -1;
		if (args.length > 1) {
			start = parseIntOrDefault(args[1]);
		}
		if (args.length > 2) {
			end = parseIntOrDefault(args[2]);
		}
		for (Iterator iterator = chars.iterator(); iterator.hasNext(); ) {
			c = (Character)iterator.next();
			char ch = c.charValue();
			if ((start == -1 || ch >= start) && (end == -1 || ch <= end)) {
				System.out.println(c+"\t"+((int)ch));
			}
		}
	}
	
	public static int parseIntOrDefault(String s) {
		int i = -1;
		try {
			i = Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			i = -1;
		}
		return i;
	}
	
	/**
	 * The set keeps one copy per character. readLine strips line breaks, so they are never added,
	 * and FileReader decodes with the platform default charset.
	 */
	public static void countChars(File file, Set set) throws IOException {
		BufferedReader rd = new BufferedReader(new FileReader(file));
		String line;
		int count;
		while ((line = rd.readLine()) != null) {
			count = line.length();
			for (int i=0; i<count; ++i) {
				set.add(new Character(line.charAt(i)));
			}
		}
	}
}
