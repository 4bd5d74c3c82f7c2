/*
 * Turns KEY entries into a key include file, index tables and build parameters. writeContent walks
 * every section and parses each KEY entry's space-separated key specs through parseKeyCode. One
 * spec becomes a #define, and several become a short-typed table in IndexTables. Each entry's
 * first code is stored in keyValues under KEY_<name>, so a later spec can name that key instead of
 * giving a number. Unless the name starts with MK_, the entry also records KEYSETTING_ and
 * FIRSTKEY_ parameters and per-language key text.
 */
package app.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class KeyWriter extends ResourceWriter
{
	/**
	 * Maps "KEY_<name>" to the decimal string of that key's first code. It is filled as
	 * writeContent goes, so a name only resolves once its entry has been processed.
	 */
	public Hashtable keyValues;

	public String getExtension()
	{
		return "keys";
	}

	public boolean matchesType(String type)
	{
		if(type.toUpperCase().trim().equals("KEY"))
			return true;
		return false;
	}

	public String anyKeyName(final String keyname) {
		return "anykey";
	}
	
	public int parseKeyCode(String key) {
		int addition = 0;
		// Sentinel returned when no form of the spec parses.
		int result = -9999999;
		
		try {
			String keyadd = BuildConfig.getParamValue("KEYCODEADD");
			addition = Integer.parseInt(keyadd);
			result = Integer.parseInt(key);
		} catch (NumberFormatException nfe) {
		} 
		
		// A bare integer is used as is, without KEYCODEADD. Otherwise the text between the first
		// '(' and the first ')' is parsed and shifted: with KEYCODEADD 100, "KEYSET(5)" gives 105.
		if (result == -9999999) {
			int left = key.indexOf("(");
			int right = key.indexOf(")");
			if ((left == -1) || (right == -1)) {
				// let's suppose it is the name of a different key
				key = (String)keyValues.get(key);
				try {
					result = Integer.parseInt(key);
				} catch (NumberFormatException ne) {
				}
			} else {
				String unshifted = key.substring(left + 1, right);
				try {
					result = Integer.parseInt(unshifted) + addition;
				} catch (NumberFormatException ne) {
				}
			}
		}
		
		return result;			
	}

	public void writeContent()
	{
		try {
			BuildConfig.includes.add("keys_include.javai");
			String fName = "tmp" + File.separator + "keys_include.javai";

			PrintStream out = new PrintStream(new FileOutputStream(new File(fName)));

			int keyCount = 0;
			Object[] keys = sections.keySet().toArray();
			// Gives generated code the same shift: KEYSET(5) expands to (5+KEYCODEADD).
			out.println("#define KEYSET(x) (x+KEYCODEADD)\n\n");
			for(int i=0;i<keys.length;i++)
			{
				String section = (String)keys[i];
				ArrayList al = (ArrayList)sections.get(section);
				for(int j=0;j<al.size();j++)
				{
					KeyValue kv = KeyValue.findByKey(entries, (String)al.get(j));
					if(matchesType(kv.category))
					{
						if(kv.values[0]==null)
						{
							System.out.println("ERROR: value for " + kv.category + " " + kv.key + " not found!");
							System.exit(1);
						}
						out.println();
						StringTokenizer st = new StringTokenizer(kv.values[0].trim());
						int numTokens = st.countTokens();
						
						// keys starting with MK_ are predefined and get no key settings
						boolean predefined = false;
						if (kv.key.startsWith("MK_")) {
							predefined = true;
						}
						
						String firstKey = null;
						
						if(numTokens<1)
						{
							System.out.println("KEY " + kv.key + " has no keys defined");
							System.exit(1);
						}
						else if(numTokens!=1) // numToken > 1
						{
							// For example, "KEYSET(5) KEYSET(6)" with KEYCODEADD 100 gives {105,
							// 106}. Only the first code goes into keyValues, and defaultKey
							// rebuilds the full spec, space-separated, for KEYSETTING_.
							int[] intArray = new int[numTokens];

							int iTok = 0;
							String defaultKey = st.nextToken().trim();
							firstKey = defaultKey;
							intArray[iTok] = parseKeyCode(defaultKey);
							keyValues.put("KEY_"+kv.key,intArray[iTok] + "");

							for(int k=1;k<numTokens;k++)
							{
								iTok++;
								String key = st.nextToken();
								defaultKey += ' ' + key;
								intArray[iTok] = parseKeyCode(key);
							}

							IndexTables.addTable("KEY_"+kv.key, IndexTables.TYPE_SHORT, intArray, numTokens);
							if (!predefined) {
								BuildConfig.addParam("KEYSETTING_" + kv.key,defaultKey);
							}
						}
						else
						{
							String key = kv.values[0].trim();
							firstKey = key;
							int val = parseKeyCode(key);
							keyValues.put("KEY_"+kv.key,val + "");
							// A single spec is written with its raw text, and the _DEFINE marker
							// is emitted only in this case, never for tables.
							PropertyWriter.writeDefine(out, "KEY_"+kv.key, kv.values[0]);
							out.println("#define KEY_" + kv.key + "_DEFINE");
							if (!predefined) {
								BuildConfig.addParam("KEYSETTING_" + kv.key,kv.values[0]);
							}
						}				

						if (!predefined) {
							BuildConfig.addParam("FIRSTKEY_" + kv.key, firstKey);
							for(int n=0;n<BuildConfig.langCodes.length;n++)
							{
								// The key's text in every language is taken from the text entry of
								// the first spec.
								TextDataWriter.instance.addText("KEY_"+kv.key,TextDataWriter.getText(firstKey,n), n);
							}
						}
						keyCount++;
					}
				}
			}

			out.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("Exception writing keydatas");
		}
	}

	private final void initKeyValues() {
		keyValues = new Hashtable();
	}

	public KeyWriter(ResourceWriter copyData)
	{
		super(copyData);
		// Each writer gets its own empty table after the copied data.
		initKeyValues();
	}
}
