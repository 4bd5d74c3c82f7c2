/*
 * Holds one named resource with one value per configured language, plus a category, change group
 * and labels, and edits those values in place. Each array is sized to BuildConfig.langCodes at
 * construction, so langIndex must be below that length. The edit methods match the first substring
 * occurrence, not a whole word, and print a warning instead of failing when it is absent. The
 * static finders scan a list in order and compare keys ignoring case.
 */
package app.build;

import java.util.ArrayList;

public class KeyValue
{
	public void setValue(String value, int langIndex)
	{
		this.values[langIndex] = value;
	}

	public void appendValue(String value, int langIndex)
	{
		this.values[langIndex] += " " + value;
	}

	public void prependValue(String value, int langIndex)
	{
		this.values[langIndex] = value + " " + this.values[langIndex];
	}

	/**
	 * Cuts out the first occurrence and then trims, e.g. "A B C" minus "B" becomes "A  C", keeping
	 * the inner double space. Trimming happens even when nothing was found.
	 */
	public void removeValue(String value, int langIndex)
	{
		int index = values[langIndex].indexOf(value);

		if(index == -1)
		{
			System.out.println("WARNING: @remove element not found: " + value);
		}
		else
		{
			values[langIndex] =
				values[langIndex].substring(0, index) +
				values[langIndex].substring(index + value.length());
		}

		values[langIndex] = values[langIndex].trim();
	}

	public void replaceValue(String oldValue, String newValue, int langIndex)
	{
		int index = values[langIndex].indexOf(oldValue);

		if(index == -1)
		{
			System.out.println("WARNING: @replace element not found: " + newValue);
		}
		else
		{
			values[langIndex] =
				values[langIndex].substring(0, index) +
				newValue +
				values[langIndex].substring(index + oldValue.length());
		}
	}

	/**
	 * Puts one space between the match and newValue and keeps the rest, e.g. inserting X after A
	 * in "A B" gives "A X B".
	 */
	public void insertAfter(String oldValue, String newValue, int langIndex)
	{
		int index = values[langIndex].indexOf(oldValue);

		if(index == -1)
		{
			System.out.println("WARNING: @insertafter element not found: " + newValue);
		}
		else
		{
			values[langIndex] =
				values[langIndex].substring(0, index + oldValue.length()) +
				' ' +
				newValue +
				values[langIndex].substring(index + oldValue.length());
		}
	}

	/**
	 * Puts newValue and a space before the match, e.g. inserting X before B in "A B" gives "A X
	 * B".
	 */
	public void insertBefore(String oldValue, String newValue, int langIndex)
	{
		int index = values[langIndex].indexOf(oldValue);

		if(index == -1)
		{
			System.out.println("WARNING: @insertbefore element not found: " + newValue);
		}
		else
		{
			values[langIndex] =
				values[langIndex].substring(0, index) +
				newValue +
				" " +
				values[langIndex].substring(index);
		}
	}

	public void setDefaultValue(String value, int langIndex)
	{
		if(this.values[langIndex] == null)
			this.values[langIndex] = value;
	}

	/**
	 * Value strings are copied slot by slot; the copy shares the same labels array reference.
	 */
	public KeyValue copy()
	{
		KeyValue clone = new KeyValue(key, changeGroup, category, labels);

		for(int c = 0; c < BuildConfig.langCodes.length; ++c)
			clone.setValue(values[c], c);

		return clone;
	}

	/**
	 * Returns the first entry whose key matches ignoring case, or null when none does.
	 */
	public static KeyValue findByKey(ArrayList list, String key)
	{
		for(int c = 0; c < list.size(); ++c)
		{
			KeyValue keyValue = (KeyValue)list.get(c);
			if (key.equalsIgnoreCase(keyValue.key))
				return keyValue;
		}

		return null;
	}

	/**
	 * For the first matching key, returns its change group only when command is CHANGEGROUP in any
	 * case, and "-1" for any other command. Returns null when no key matches.
	 */
	public static String findChangeGroup(ArrayList list, String key, String command, String value)
	{
		for(int c = 0; c < list.size(); ++c)
		{
			KeyValue keyValue = (KeyValue)list.get(c);
			if (key.equalsIgnoreCase(keyValue.key))
			{
				if (command.toUpperCase().equals("CHANGEGROUP"))
				{
					return keyValue.changeGroup;
				}
				else
				{
					return "-1";
				}

			}
		}

		return null;
	}

	public String key;

	public String changeGroup;

	public String[] values;

	public String category;

	public String[] labels;

	public int[] counts;

	public int[] indexes;

	public int[] lengths;

	public KeyValue(String key, String changeGroup, String category, String[] labels)
	{
		this.key = key;
		this.changeGroup = changeGroup;
		this.category = category;
		this.values = new String[BuildConfig.langCodes.length];
		this.counts = new int[BuildConfig.langCodes.length];
		this.indexes = new int[BuildConfig.langCodes.length];
		this.lengths = new int[BuildConfig.langCodes.length];
		this.labels = labels;

		for(int c = 0; c < BuildConfig.langCodes.length; ++c)
			values[c] = null;
	}
}
