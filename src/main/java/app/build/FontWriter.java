/*
 * Checks that each FONT resource taken from another writer has its image and mapping files under
 * the data directory. It generates single-line font data when that data is missing. The
 * constructor keeps only FONT entries and the sections that still list them. writeContent then
 * walks each section, finds each key's entry and uses the path in the first language slot.
 */
package app.build;

import java.io.File;
import java.util.ArrayList;

public class FontWriter extends ResourceWriter
{

	public boolean matchesType(String type)
	{
		// The type is trimmed and uppercased first, so " font " or "Font" also match.
		type = type.toUpperCase().trim();
		if (type.equals("FONT"))
			return true;

		return false;
	}

	public String getExtension()
	{
		return "fnt";
	}

	public void writeContent()
	{
		try
		{
			Object[] sectionKeys = sections.keySet().toArray();
			int entries = 0;

			for(int x = 0; x < sectionKeys.length; ++x)
			{
				String sectionKey = (String)sectionKeys[x];

				ArrayList sectionEntries = (ArrayList) sections.get(sectionKey);

				for (int i = 0; i < sectionEntries.size(); i++)
				{
					KeyValue keyValue = KeyValue.findByKey(this.entries, (String)sectionEntries.get(i));

					if (matchesType(keyValue.category))
					{
						if (keyValue.values[0] == null) {
							System.out.println("ERROR: value for " + keyValue.category + " " + keyValue.key + " not found!");
							System.exit(1);
						}

						// Variables are substituted before the path is placed under data. A
						// missing png or fnt ends the whole build with exit status 1.
						String path = TextUtils.replaceVariables(keyValue.values[0]);

						// got the path
						String filePath = "data" + File.separator + path;

						// now make sure we have pngs & mapping files
						if (!TextUtils.fileExists(filePath + ".png"))
						{
							System.out.println("ERROR: file not found: " + filePath + ".png");
							System.exit(1);
						}

						if (!TextUtils.fileExists(filePath + ".fnt"))
						{
							System.out.println("ERROR: file not found: " + filePath + ".fnt");
							System.exit(1);
						}

						// Every configured language code is appended in order, e.g. path fonts/big
						// with codes en and de gives data/fonts/big_en_de. Generation runs when
						// either single-line file for that name is absent.
						String langPath = filePath;
						if (BuildConfig.langCodes != null)
						{
							for(int langIndex = 0; langIndex < BuildConfig.langCodes.length; ++langIndex)
							{
								langPath += "_" + BuildConfig.langCodes[langIndex];
							}
						}

						if ((!TextUtils.fileExists(langPath + "_SINGLELINE.bin")) || (!TextUtils.fileExists(langPath + "_SINGLELINE.png")))
						{
							System.out.println("INFO:    couldn't find " + langPath + "_SINGLELINE.bin/png, creating new font data files");

							FontTool.generateFont(filePath, filePath);
						}
						entries++;
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception ends up here after printing, so fonts after the failing one are not
			// processed.
			e.printStackTrace();
			System.out.println("Exception writing fontdatas");
		}

	}

	public FontWriter(ResourceWriter writer)
	{
		super(writer);
	}

}
