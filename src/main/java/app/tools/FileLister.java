/*
 * Prints every file returned for the path in the first argument, numbered from 0 and ordered by
 * modification time.
 */
package app.tools;

import app.build.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileLister {
	public static void main(String[] args) {
		System.out.println("listing " + args[0]);

		File[] files = TextUtils.listFilesRecursive(new File(args[0]));
		// newest files first
		Arrays.sort(files, new Comparator() {
			public final int compare(Object o1, Object o2) {
				int cmp = 0;
				
				File file1 = (File) o1;
				File file2 = (File) o2;
				
				// Example: times 200 and 100 give -1, which puts the file changed at 200 first;
				// equal times return 0.
				if (file1.lastModified() != file2.lastModified()) {
					cmp = file1.lastModified() > file2.lastModified() ? -1 : 1;
				}
				
				return cmp;
			}
		});
		
	
		for (int i = 0; i < files.length; i++) {
			System.out.println(i + ": " + files[i]);
		}
	}
}
