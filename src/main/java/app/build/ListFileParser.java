/*
 * Reads resource list files into the shared sections, mainEntries and entries data. Each line is
 * either a [SECTION] header, which redirects where later keys go, or "condition:category:key
 * values", which is kept only when the condition holds. An INCLUDE line reads another list
 * recursively with the same state. A key that is already defined is moved to the current section
 * instead of being duplicated, and it keeps its old category. The writer methods print a message
 * and end the process.
 */
package app.build;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Vector;

public class ListFileParser extends ResourceWriter
{
	public void writeContent()
	{
		System.out.println("fatal ABC"); System.exit(1);
	}

	public String getExtension()
	{
		System.out.println("fatal QWE"); System.exit(1); return null;
	}

	public boolean matchesType(String type)
	{
		System.out.println("fatal XYZ"); System.exit(1); return false;
	}

	private final void parseLine(String line)
	{
		if(line==null)		return;
		line = line.trim();
		if(line.length()==0)	return;
		if(line.startsWith("#"))	return;

		if(line.startsWith("[") && line.endsWith("]"))
		{
			// Names are uppercased and trimmed, so [Ui] and [ UI ] share one list; a new name gets
			// a new list in sections.
			String sectionName = line.substring(1, line.length()-1).toUpperCase().trim();
			if(sectionName.length()==0) // a new [] marks the following data as MAIN data
			{
				pendingEntries = mainEntries;
				fileType = "MAIN";
				return;
			}
			ArrayList al = (ArrayList)sections.get(sectionName);
			if(al==null)
			{
				ArrayList newList = new ArrayList();
				sections.put(sectionName, newList);
				pendingEntries = newList;
			}
			else
				pendingEntries = al;

			fileType = sectionName;
			return;
		}



		// The text before the first colon is a condition, and an empty one always holds. For
		// example, ":IMAGE: hero a b" gives category IMAGE, key hero and values a and b.
		int ofs = line.indexOf(':');
		if(ofs==-1) return;
		String condition = line.substring(0,ofs).trim().toUpperCase();
		line = line.substring(ofs+1, line.length());
		boolean conditionMet = true;

		if(condition.length()>0)
			conditionMet = BuildConfig.evaluateCondition(condition);
		if(conditionMet)
		{
		if(line.toUpperCase().startsWith("INCLUDE:"))
		{
			// 8 is the length of "INCLUDE:". The included file changes pendingEntries and fileType
			// in place, so a section header inside it stays in effect after it returns.
			String inclusion = line.substring(8, line.length()).trim();
			String fileToRead = TextUtils.resolveDataFile(inclusion, "lst", "lst");
			if(fileToRead!=null)
				readResourceList(fileToRead);
			else
			{
				System.out.println("lst include file " + inclusion + " not found");
				System.exit(1);
			}
			return;
		}

		ofs = line.indexOf(':');
		if(ofs==-1) return;
		String category = line.substring(0,ofs).toUpperCase();
		line = line.substring(ofs+1, line.length()).trim();

		// determine key and values
		String key = "";
		int tokenIndex = 0;
		
		// Token 0 is the key; further tokens are read by index until TextUtils.getToken returns
		// null.
		key = TextUtils.getToken(line, tokenIndex);

		Vector values = new Vector();
		tokenIndex ++;
		String tok;
		while(true)
		{
			tok = TextUtils.getToken(line, tokenIndex);
			if(tok==null) break;
			tokenIndex++;
			values.add(tok);
		}

		KeyValue kv = KeyValue.findByKey(entries, key);
		if(kv!=null)
		{
			{
				// A repeated key is only allowed as a move. findChangeGroup must report an earlier
				// group that is neither -1 nor the current fileType, or the build stops.
				String oldGroup = KeyValue.findChangeGroup(entries, key, category, fileType);
				if(oldGroup==null || oldGroup.equals("-1"))
				{
					System.out.println("FATAL ERROR: same data name defined twice: " + key);
					System.out.println("changegroup type can be used to move datas between groups.");
					System.exit(1);
				}
				if(oldGroup.equals(fileType))
				{
					System.out.println("FATAL ERROR: changegroup source same as destination ("+key+" in "+fileType+')');
					System.exit(1);
				}

				kv = KeyValue.findByKey(entries, key);
				// the moved entry keeps its previous category
				category = kv.category;
				
				// The old entry is removed from entries and from its old section list before the
				// same key is added again below under the current fileType.
				int indexOfKV = entries.indexOf(kv);
				entries.remove(indexOfKV);

				ArrayList al = (ArrayList)sections.get(oldGroup);
				al.remove(key);

				System.out.println("group change: " + category.toLowerCase()+ ' ' + key + " from [" + oldGroup + "] to [" + fileType + ']');
			}
		}
		else
		{
			if(category.toUpperCase().equals("CHANGEGROUP"))
			{
				System.out.println("FATAL ERROR: changegroup before data definition: " + key);
				System.exit(1);
			}
		}
		
		pendingEntries.add(key);
		entries.add(new KeyValue(key, fileType, category, (String[])values.toArray(new String[0])));
		}
	}

	public void loadResourceList(String resourceListName)
	{
		if(resourceListName==null) return;
		// Parsing always starts in MAIN. An unresolved list name is silently ignored here, while a
		// missing INCLUDE target ends the process.
		pendingEntries = mainEntries;
		fileType = "MAIN";
		String path = TextUtils.resolveDataFile(resourceListName, "lst", "lst");
		if(path!=null)
			readResourceList(path);
	}

	private final void readResourceList(String pathName)
	{
		BuildConfig.log("adding resourceList " + pathName);
		BufferedReader br;
		try
		{
			br = TextUtils.openTextReader(pathName);
		}
		catch(Exception e)
		{
			// A file that cannot be opened is reported and skipped; a read error stops that file
			// but keeps the lines already parsed.
			System.out.println("Could not open file: " + pathName);
			return;
		}
		try
		{
			String line;
			while((line=br.readLine())!=null)
				parseLine(line);
			br.close();
		}
		catch(Exception e)
		{
			System.out.println("Exception during reading file: " + pathName);
			e.printStackTrace();
		}
	}
}
