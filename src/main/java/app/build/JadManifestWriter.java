/*
 * Builds the JAD descriptor and the JAR manifest in the tmp directory from the collected key-value
 * entries. matchesType accepts nine category ids, compared after trimming and uppercasing.
 * writeContent calls writeFile once per output file. Each call opens a stream in the JADENCODING
 * charset and writes the listed categories in order. JADMF entries go into both files.
 */
package app.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class JadManifestWriter extends ResourceWriter {
	public String getExtension() {
		return "jmf";
	}
	
	public boolean matchesType(String id) {
		String type = id.toUpperCase().trim();
		if (type.equals("JADMF"))
			return true;
		else if (type.equals("JADSTART"))
			return true;
		else if (type.equals("JADEND"))
			return true;
		else if (type.equals("JADHEADER"))
			return true;
		else if (type.equals("JADFOOTER"))
			return true;
		else if (type.equals("MFSTART"))
			return true;
		else if (type.equals("MFEND"))
			return true;
		else if (type.equals("MFHEADER"))
			return true;
		else if (type.equals("MFFOOTER"))
			return true;
		else
			return false;
	}
	
	public void writeEntries(PrintStream out, String category) throws Exception {
		for (int i = 0; i < entries.size(); i++) {
			KeyValue kv = (KeyValue) entries.get(i);
			if (kv.category.equalsIgnoreCase(category)) {
				// A missing first value stops the whole build with exit code 1, so no partial
				// descriptor is left to be packaged.
				if(kv.values[0] == null) {
          System.out.println("data for jadmf parameter " + kv.key + " not found!");
          System.exit(1);
        } else {
					// Header and footer lines are written as key, space, value: key A with value b
					// gives "A b". All other categories give "A: b", the attribute form that
					// descriptor and manifest lines use.
					if (category.equalsIgnoreCase("jadfooter") || category.equalsIgnoreCase("jadheader") || category.equalsIgnoreCase("mffooter") || category.equalsIgnoreCase("mfheader"))
						out.println(kv.key + ' ' + TextUtils.replaceVariables(kv.values[0]));
				  else
						out.println(kv.key + ": " + TextUtils.replaceVariables(kv.values[0]));
				}
			}
		}
	}
	
	public void writeFile(String name, String [] categories) {
		// write the entries of the given categories to the file
		try {
			// Autoflush is on, so each println is pushed to the file as it is written.
			PrintStream out = new PrintStream(new FileOutputStream(new File(name)), true, BuildConfig.getParamValue("JADENCODING"));
			
			for (int i = 0; i < categories.length; i++)
				writeEntries(out, categories[i]);
		} catch (Exception e) {
			// A failure, such as an unknown encoding name, is only reported. writeContent still
			// goes on to write the second file.
			e.printStackTrace();
			System.out.println("Exception writing " + name);
		}
	}

	public void writeContent() {
		// The order of the category array is the order of lines in the output, so header entries
		// come first and footer entries last.
		writeFile("tmp"+File.separator+"tmp.jad", new String[] { "JADHEADER", "JADSTART", "JADMF", "JADEND", "JADFOOTER" });
		writeFile("tmp"+File.separator+"Manifest.mf", new String[] { "MFHEADER", "MFSTART", "JADMF", "MFEND", "MFFOOTER" });
	}

	public JadManifestWriter(ResourceWriter parent) {
		super(parent);
	}
}
