/*
 * Writes C preprocessor #define lines and records every written or set define in one static map
 * from name to string for later lookup.
 */
package app.build;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

class PropertyWriter
{
	public static Map defines = new HashMap();

	public static void writeIntDefine(PrintStream out, String name, int value)
		throws Exception
	{
		writeDefine(out, name, "" + value);
	}

	public static void writeDefine(PrintStream out, String name, String value)
		throws Exception
	{
		out.println("#define " + name + " " + value);
		setDefine(name, value);
	}

	public static void setDefine(String name, String value)
	{
		// Names with a leading or trailing space are rejected before storing.
		if(name.startsWith(" ") || name.endsWith(" "))
			throw new RuntimeException("invalid define name '" + name + "'");

		defines.put(name, value);
	}

	public static void setIntDefine(String name, int value)
	{
		setDefine(name, "" + value);
	}

	public static String getDefine(String name)
	{
		return (String)defines.get(name);
	}

	public static int getIntDefine(String name)
	{
		// Throws NumberFormatException when the define is unset or is not an integer.
		return Integer.parseInt(getDefine(name));
	}
}
