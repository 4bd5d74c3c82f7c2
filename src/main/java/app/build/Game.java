/*
 * Generates the preprocessor include that maps each OPTION entry to a slot in the p_options array.
 * writeContent registers the include name with BuildConfig and walks every section list. It looks
 * up each key's KeyValue in entries and, for the OPTION ones, writes index, getter and setter
 * macros, then generic accessors and NUM_OPTIONS.
 */
package app.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Writes the option include file. Each OPTION entry gets a fixed slot in p_options, and
 * PropertyWriter is also told the index.
 */
public class Game extends ResourceWriter
{
	/**
	 * Used both for the BuildConfig.includes entry and for the file written under tmp, so the two
	 * names always agree.
	 */
	private final String includeFileName = "options_include.javai";
	
	public String getExtension()
	{
		return "option";
	}

	public boolean matchesType(String type)
	{
		// The comparison ignores case and surrounding spaces, so " option " matches.
		if(type.toUpperCase().trim().equals("OPTION"))
			return true;
		return false;
	}

	public void writeContent()
	{
		try {
			BuildConfig.includes.add(includeFileName);
			PrintStream out = new PrintStream(new FileOutputStream(new File("tmp" + File.separator + includeFileName)));

			// Counts OPTION entries across all sections in the order the sections' key set and
			// each list yield them. For example, OPTION entries A then B get indices 0 and 1, and
			// NUM_OPTIONS becomes 2.
			int optionCount = 0;
			Object[] keys = sections.keySet().toArray();
			for(int i=0;i<keys.length;i++)
			{
				String sectionName = (String)keys[i];
				ArrayList al = (ArrayList)sections.get(sectionName);
				for(int j=0;j<al.size();j++)
				{
					KeyValue kv = KeyValue.findByKey(entries, (String)al.get(j));
					if(matchesType(kv.category))
					{
						PropertyWriter.setIntDefine("OPTION_" + kv.key + "_INDEX", optionCount);
						out.println("#define OPTION_" + kv.key + "_INDEX " + optionCount);
						out.println("#define OPTION_" + kv.key + " p_options[" + optionCount + ']');
						out.println("#define mrg_getOption_" + kv.key + "() p_options[" + optionCount + ']');
						out.println("#define mrg_setOption_" + kv.key + "(a) p_options[" + optionCount + "]=(a)");
						optionCount++;
					}
				}
			}
			
			out.println("\n#define mrg_getOption(a) p_options[(a)]");
			out.println("#define mrg_setOption(a,b) p_options[(a)]=(b)");
			out.println("#define mrg_optionPointer(a) p_options[(a)]");
			out.println("#define NUM_OPTIONS " + optionCount);
			
			out.close();
		}
		catch (Exception e) {
			System.out.println("Error while writing optiondata");
			e.printStackTrace();
		}
	}

	
	public Game(ResourceWriter copyData)
	{
		super(copyData);
	}
}
