/*
 * Base for writers that gather keyed resources of one type from text data files and then emit
 * them. entries holds KeyValue objects, while sections maps a section name to the keys it lists,
 * starting with MAIN. A writer built from another copies the matching entries and sections through
 * mergeFrom. addSource then loads data files in a fixed order, where later files overwrite earlier
 * values, and finish runs the subclass's writeContent.
 */
package app.build;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Hashtable;

public abstract class ResourceWriter
{
	public Hashtable sections;

	public Hashtable emptySections;

	public ArrayList mainEntries;

	public ArrayList entries;

	public ArrayList pendingEntries;

	public String fileType;

	private final void initCollections()
	{
		sections = new Hashtable();
		emptySections = new Hashtable();
		mainEntries = new ArrayList();
		entries = new ArrayList();
		sections.put("MAIN", mainEntries);
	}

	public abstract void writeContent();

	public abstract String getExtension();

	public abstract boolean matchesType(String type);

	public void finish()
	{
		System.out.println(getExtension() + ".write()");
		writeContent();
	}

	public ResourceWriter()
	{
		initCollections();
	}

	/**
	 * Entries are shared with the other writer, not copied, and only categories accepted by
	 * matchesType are taken. Each section keeps just the keys found among those entries; a section
	 * left empty goes to emptySections instead.
	 */
	public void mergeFrom(ResourceWriter other)
	{
		// copy all matching entries of the other writer
		for(int c = 0; c < other.entries.size(); ++c)
		{
			KeyValue keyValue = (KeyValue)other.entries.get(c);
			if(matchesType(keyValue.category))
				entries.add(keyValue);
		}

		// copy section entries; sections without entries go to emptySections:
		Object[] sectionKeys = other.sections.keySet().toArray();
		for(int x = 0; x < sectionKeys.length; ++x)
		{
			ArrayList addList = new ArrayList();
			ArrayList sourceList = (ArrayList)other.sections.get(sectionKeys[x]);

			for(int c = 0; c < sourceList.size(); ++c)
			{
				String key = (String)sourceList.get(c);
				if(KeyValue.findByKey(entries, key) != null)
					addList.add(key);
			}

			if(addList.size() > 0)
				sections.put(sectionKeys[x], addList);
			else
				emptySections.put(sectionKeys[x], addList);
		}
	}

	public ResourceWriter(ResourceWriter other)
	{
		initCollections();
		this.mergeFrom(other);
	}

	public void loadResources(String prefix, int langIndex, String category, String filetype)
	{
		String file = TextUtils.resolveDataFile(prefix, category, filetype);

		boolean textMapping = false;
		// Only the text data file type also passes every plain line to TextDataWriter, including
		// keys absent from entries.
		if(filetype.equals(TextDataWriter.instance.getExtension()))
			textMapping = true;

		if(file != null)
		{
			BuildConfig.log("loading " + BuildConfig.langNames[langIndex] + " " +
				category + " resources from: " + file);

			BufferedReader reader = null;
			try
			{
				reader = TextUtils.openTextReader(file);
			}
			catch(Exception e)
			{
				System.out.println("Could not open file: " + file);
				return;
			}

			try
			{
				boolean conditionMet = true;
				String inputLine = null;
				while((inputLine = reader.readLine()) != null)
				{
					String line = inputLine.trim();

					// A [..] line decides whether the lines after it, up to the next such line,
					// are used.
					if(line.startsWith("[") && line.endsWith("]"))
						conditionMet = BuildConfig.evaluateCondition(line);

					if (!conditionMet) continue;

					// ignore empty lines
					if (line.length() > 0)
					{

						if(line.startsWith("@"))
						{
							// Commands look like @APPEND(key, value) or @REPLACE(key, old, new).
							// The whole line is uppercased, so command values come out uppercase,
							// e.g. @replace(title, a, b) gives command REPLACE, key TITLE, value A
							// and param3 B.
							String fullUpper = line.toUpperCase();
							int split1 = fullUpper.indexOf(',');
							int split2 = fullUpper.indexOf(',', split1 + 1);
							int bracketLeft = fullUpper.indexOf('(');
							int bracketRight = fullUpper.indexOf(')');
							int splitEnd = (split2 != -1) ? split2 : bracketRight;
							String command = fullUpper.substring(1, bracketLeft).trim();
							String key = fullUpper.substring(bracketLeft + 1, split1).trim();
							String value = fullUpper.substring(split1 + 1, splitEnd).trim();
							String param3 = null;

							if(split2 != -1)
								param3 = fullUpper.substring(split2 + 1, bracketRight).trim();

							KeyValue keyValue = KeyValue.findByKey(entries, key);
							if(keyValue != null)
							{
								if(command.equals("APPEND"))
								{
									keyValue.appendValue(value, langIndex);
								}
								else if(command.equals("REMOVE"))
								{
									keyValue.removeValue(value, langIndex);
								}
								else if(command.equals("REPLACE"))
								{
									keyValue.replaceValue(value, param3, langIndex);
								}
								else if(command.equals("INSERTFIRST"))
								{
									keyValue.prependValue(value, langIndex);
								}
								else if(command.equals("INSERTAFTER"))
								{
									keyValue.insertAfter(value, param3, langIndex);
								}
								else if(command.equals("INSERTBEFORE"))
								{
									keyValue.insertBefore(value, param3, langIndex);
								}
								else
								{
									System.out.println("WARNING: data-command @" + command +
										" not supported");
								}

							}
							else
							{
								System.out.println("WARNING: useless data-command @" + command +
									" .. key " + key + " not found");
							}
						}
						else
						{
							// A plain line splits at its first whitespace into an uppercased key
							// and a trimmed value, e.g. "title Hello World" gives TITLE and "Hello
							// World". A line with no whitespace becomes the key, with an empty
							// value.
							int keyValuePos = TextUtils.findWhitespace(line);
							String key = line.toUpperCase();
							String value = "";

							if (keyValuePos != -1)
							{
								key = line.substring(0, keyValuePos).toUpperCase();
								value = line.substring(keyValuePos + 1, line.length());
							}

							value = value.trim();
							KeyValue keyValue = KeyValue.findByKey(entries, key);
							if (textMapping)
							{
								TextDataWriter.instance.addText(key, value, langIndex);
							}
							if (keyValue != null)
							{
								keyValue.setValue(value, langIndex);
							}
						}
					}
				}

				reader.close();
			}
			catch(Exception e)
			{
				// An exception from any line, such as a command missing its bracket or comma,
				// stops reading this file here.
				e.printStackTrace();
				System.out.println("Exception during reading file: " + file);
			}
		}
	}


	public void addSource(String prefix, int langIndex)
	{
		String category = getExtension();
		loadResources(prefix, langIndex, category, category);

		// Appending "-" makes each hyphen mark a prefix to load, e.g. en-US becomes en-US-, which
		// loads prefix_en and then prefix_en-US before indexOf returns -1.
		String languageCode = BuildConfig.langCodes[langIndex] + "-";
		int index = languageCode.indexOf('-');

		do
		{
			loadResources(prefix + '_' + languageCode.substring(0, index),
				langIndex, category, category);

			index = languageCode.indexOf('-', index + 1);
		}
		while(index > 0);

		// now specially load country if any
		String country = BuildConfig.getParamValue("AREACODE");
		// XX means no area code, so the country-specific files below are skipped.
		if (country.equals("XX"))
			country = null;

		// and now the flag specific levels
		for(int c = BuildConfig.paramCount() - 1; c >= 0 ; c--)
		{
			String paramName = BuildConfig.getFlagName(c);

			if (paramName != null)
			{
				loadResources(prefix + '_' + paramName, langIndex, category, category);
				loadResources(prefix + '_' + paramName + '_' + BuildConfig.langCodes[langIndex], langIndex, category, category);

				if (country != null)
				{
					// order is flag_C_country_language
					loadResources(prefix + '_' + paramName + "_C_" + country + '_' + BuildConfig.langCodes[langIndex], langIndex, category, category);
				}
			}
		}
	}

	/**
	 * Lists each section, its keys and one line per language value, for logging.
	 */
	public String toString()
	{
		String result = "";

		Object[] sectionKeys = sections.keySet().toArray();
		for(int x = 0; x < sectionKeys.length; ++x)
		{
			String sectionKey = (String)sectionKeys[x];
			result += sectionKey + '\n';

			ArrayList list = (ArrayList)sections.get(sectionKey);
			for(int c = 0; c < list.size(); ++c)
			{
				KeyValue keyValue = KeyValue.findByKey(entries, (String)list.get(c));

				result += "  " + keyValue.key + '\n';
				for(int a = 0; a < BuildConfig.langCodes.length; ++a)
					result += "    " + BuildConfig.langCodes[a] + ": " +
						keyValue.values[a] + '\n';
			}
		}

		return result;
	}
}
