/*
 * Turns per-language text entries into generated defines and packed text data. addText fills one
 * entry per key, with one slot for each language. writeContent walks languages in the outer loop
 * and sections in the inner loop. It writes defines only while on the first language and collects
 * every text, tagged with its group and language. It counts each character into a static table,
 * then streams the texts into one or more data files, recording where each group starts. The
 * character table and useLangDataFile are static, so they are shared by every instance and keep
 * growing across calls.
 */
package app.build;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Writes the text data of all languages: the language.javai header with the
 * text defines, the tmp.txl debug listing and the binary text data files,
 * optionally byte-encoded through a frequency-sorted character table and
 * spilled into several files when TEXT_MAXFILESIZE is exceeded.
 */
public class TextDataWriter extends ResourceWriter {
	/**
	 * The id is trimmed and uppercased first, so " text " also matches.
	 */
	public boolean matchesType(String id) {
		if (id.toUpperCase().trim().equals("TEXT"))
			return true;
		else
			return false;
	} 
	
	public String getExtension() {
		return "lng";
	}
	
	/**
	 * Each constructor call overwrites this flag, so the most recently built writer decides it for
	 * all writers.
	 */
	public static boolean useLangDataFile;
	/**
	 * getText reads from this shared instance, not from whichever object is running writeContent.
	 */
	public static TextDataWriter instance = new TextDataWriter(new ListFileParser());
		
	/**
	 * charCodes and charCounts are parallel arrays. A character's position in them is its encoded
	 * byte value after sorting. The size 65536 covers every char value.
	 */
	private static int [] charCodes = new int[65536];
	private static int charCounts[] = new int[65536];
	private static int charCount;
	


	static {
		charCount = 0;
	}
	
	
	/**
	 * Does a linear search per character. A new character is appended with count 1, so "aba" gives
	 * codes [a,b] and counts [2,1].
	 */
	private static final void countCharacters(String str) {
		for (int i = 0; i < str.length(); i++) {
			// The short cast makes chars above 0x7FFF negative. encodeText uses the same cast, so
			// stored values and lookups agree.
			short ch = (short) str.charAt(i);
			int index = -1;
			for (int j = 0; j < charCount; j++)
				if (charCodes[j] == ch) { index = j; break; }
			
			// count a known character, otherwise add it to the list
			if (index != -1)
				charCounts[index]++;
			else {
				charCodes[charCount] = ch;
				charCounts[charCount] = 1;
				charCount++;
			}
		}
	}
	
	/**
	 * Selection sort by descending count that moves codes along with their counts, so the most
	 * frequent characters get the smallest indices. Counts [1,3,2] become [3,1,2] after the first
	 * pass and [3,2,1] after the second.
	 */
	private static final void sortCharsByFrequency() {
		// sort characters
		for (int i = 0; i < charCount; i++) {
			int maxV = charCounts[i];
			int maxI = i;
			for (int j = i + 1; j < charCount; j++) {
				int v = charCounts[j];
				if (v > maxV) {
					maxV = v;
					maxI = j;
				}
			}
			if (maxI != i) {
				int swapCount = charCounts[i];
				int swapCode = charCodes[i];
				charCounts[i] = maxV;
				charCodes[i] = charCodes[maxI];
				charCounts[maxI] = swapCount;
				charCodes[maxI] = swapCode;
			}
		}
	}
	
	/**
	 * Each character becomes its table index as one byte. The caller only encodes when the table
	 * has at most 255 entries, so every index fits. A character missing from the table stops the
	 * build.
	 */
	private static final byte [] encodeText(String str) {
		Vector indices = new Vector();
		
		for (int i = 0; i < str.length(); i++) {
			short ch = (short) str.charAt(i);
			int index = -1;
			for (int j = 0; j < charCount; j++)
				if (charCodes[j] == ch) { index = j; break; }
			if (index == -1) {
				System.out.println("[TEXT] getEncoded fatal error : "+ch+" : "+str);
				System.exit(1);
			} else
				indices.add(new Integer(index));
		}

		byte [] buffer = new byte[indices.size()];
		for (int i = 0; i < indices.size(); i++)
			buffer[i] = (byte)((Integer)(indices.elementAt(i))).intValue();
		return buffer;
	}
	
	public static String getText(String key, int lang) {
		return instance.lookupText(key, lang);
	}
	
	/**
	 * The first value for a key creates a "global" entry and fills only that language's slot.
	 * Later calls for other languages fill slots in the same entry.
	 */
	public void addText(String key, String value, int lang) {
		KeyValue kv = KeyValue.findByKey(entries, key);
		
		if (kv == null) {
			kv = new KeyValue(key, "global", getExtension(), new String[0]);
			kv.setValue(value, lang);
			entries.add(kv);
		} else
			kv.setValue(value, lang);
	}
	
	/**
	 * Returns null for an unknown key. lang must be a valid index into the entry's values.
	 */
	public String lookupText(String key, int lang) {
		KeyValue kv = KeyValue.findByKey(entries, key);
		if (kv == null)
			return null;
		else
			return kv.values[lang];
	}
	
	public void writeContent() {
		boolean doubleText = (BuildConfig.indexOfParam("DOUBLETEXT") != -1);
		boolean useLangSelection = (BuildConfig.indexOfParam("DISABLE_LANGUAGE_SELECTION") == -1);
		
		try {
			int textNum = 0;
			
			// The order of the keySet fixes the group numbers and the order of data in the files.
			Object [] sectionSet = sections.keySet().toArray();
			int [] groupStarts = new int[sectionSet.length + 1];
			// Both arrays are indexed by group plus sections times language, the same value that
			// textGroups holds.
			int [] groupFileStarts = new int[sectionSet.length * BuildConfig.langCodes.length];
			int [] groupFiles = new int[BuildConfig.langCodes.length * sectionSet.length];
			String [] texts = new String[65536];
			int [] textGroups = new int[65536];

			String headerFileName = "tmp"+File.separator+"language.javai";
			BuildConfig.includes.add("language.javai");
		
			// these are the constant definitions
			PrintStream headerWriter = new PrintStream(new FileOutputStream(new File(headerFileName)));

			PrintStream debugListing = new PrintStream(new FileOutputStream(new File("tmp"+File.separator+"tmp.txl")));
			headerWriter.println("#define MULTILANG_BOOLEAN "+BuildConfig.multiLang);
			headerWriter.println("#define NUM_LANGUAGES "+BuildConfig.langCodes.length);
			headerWriter.println("#define NUM_TEXT_GROUPS "+sectionSet.length);
			
			// the locale list as "de", ...
			headerWriter.print("#define LOCALELIST ");
			for (int i = 0; i < BuildConfig.langCodes.length; i++) {
				if (i > 0)
					headerWriter.print(", ");
				
				headerWriter.print("\"");
				headerWriter.print(BuildConfig.langCodes[i]);
				headerWriter.print("\"");
			}
			headerWriter.println("\n");
			
			// the language name list  in English
			
			if (useLangSelection) {
				headerWriter.print("#define LANGNAMELIST_ENGLISH ");
				for (int i = 0; i < BuildConfig.langCodes.length; i++) {
					if (i > 0)
						headerWriter.print(", ");
					
					headerWriter.print("\"");
					headerWriter.print(BuildConfig.langNames[i]);
					headerWriter.print("\"");
				}
				headerWriter.println("\n");
			
				// the language name list as stored in the language data
				headerWriter.print("#define LANGNAMELIST ");
				for (int i = 0; i < BuildConfig.langCodes.length; i++) {
					if (i > 0)
						headerWriter.print(", ");
					
					headerWriter.print("\"");
					// Language names always come from the first language's values of the
					// RL_LANGNAME_ keys. A missing name stops the build.
					String langName = getText("RL_LANGNAME_" + BuildConfig.langCodes[i], 0);
					
					if (langName == null) {
						System.out.println("ERROR: languagename RL_LANGNAME_"+ BuildConfig.langCodes[i] +" not found in languagedata");
						System.exit(1);
					}
					
					headerWriter.print(langName);
					headerWriter.print("\"");
				}
				headerWriter.println("\n");
			}
			
			headerWriter.print("#define LANGDIRLIST ");
			for (int i = 0;i < BuildConfig.langCodes.length; i++) {
				if (i > 0)
					headerWriter.print(", ");
				
				headerWriter.print("" + BuildConfig.rtlFlags[i]);
			}
			headerWriter.println("\n");
			
			if(BuildConfig.hasRtlLanguage) {
			headerWriter.println("#define LANG_HASRTL");
			}
			if(BuildConfig.hasLtrLanguage) {
			headerWriter.println("#define LANG_HASLTR");
			}
			int textNum_lang;
			int textNum_group;
				  
			int entryNum = 0;
			// Indices restart at 0 for each language, so a text has the same index in every
			// language. That is why defines are written only when i is 0.
			for (int i = 0; i < BuildConfig.langCodes.length; i++) {

				textNum_lang = 0;
				debugListing.println("[" + BuildConfig.langCodes[i] + ']');
				for (int j = 0; j < sectionSet.length; j++) {
					String sectionName = (String) sectionSet[j];
					// Remembers where the group starts so that its length can be printed after the
					// inner loop.
					textNum_group = textNum_lang;
					
					if (i == 0) {
						groupStarts[j] = textNum_group;
						headerWriter.println();
						PropertyWriter.writeIntDefine(headerWriter, "TEXT_GROUP_" + sectionName, j);
						
						// also store first text in this group
						PropertyWriter.writeIntDefine(headerWriter, "TEXT_GROUP_STARTINDEX" + sectionName, textNum_lang);
						headerWriter.println("#define txt_loadGroup_" + sectionName + "() txt_loadGroup("+ j + ')');
						headerWriter.println("#define txt_unloadGroup_" + sectionName + "() txt_unloadGroup(" + j + ')');
					}	
									
					ArrayList sectionKeys = (ArrayList) sections.get(sectionName);
					
					for (int k = 0; k < sectionKeys.size(); k++) {
						headerWriter.println();

						KeyValue kv = KeyValue.findByKey(entries, (String) sectionKeys.get(k));
						// Entries outside the "text" category are skipped and use up no index.
						if (!kv.category.equalsIgnoreCase("text"))
							continue;
					
						String text = kv.values[i];
						// Every language needs a value for every text, otherwise the build stops.
						if (text == null) {
							System.out.println("FATAL ERROR: text "+kv.key+" not found!\n");
							System.exit(1);
						}
					
						if (i == 0)
							PropertyWriter.writeIntDefine(headerWriter, "TEXT_" + kv.key + "_INDEX", textNum_lang);
							
						String replaced = TextUtils.replaceVariables(text.trim());
						
						// per-language replacements
						replaced = TextUtils.replaceTextVariables(replaced, i);
						
						// special chars handling
						debugListing.println(kv.key + '=' + replaced);
					
						// Turns written escape sequences into real characters, so a literal
						// backslash-n becomes a newline. The \l, \r, \c, \j and \a sequences
						// become control characters 0x14 to 0x18.
						String finalText = TextUtils.replace(replaced, "\\\"", "\"");
						finalText = TextUtils.replace(finalText, "\\n", "\n");
						finalText = TextUtils.replace(finalText, "\\t", "\t");
						finalText = TextUtils.replaceWithChar(finalText, "\\l", '\u0014');
						finalText = TextUtils.replaceWithChar(finalText, "\\r", '\u0015');
						finalText = TextUtils.replaceWithChar(finalText, "\\c", '\u0016');
						finalText = TextUtils.replaceWithChar(finalText, "\\j", '\u0017');
						finalText = TextUtils.replaceWithChar(finalText, "\\a", '\u0018');
						
						// should it be included in global text definitions?
						boolean textStatic = false;
						// A STATIC label, in any case, turns the text into a literal define
						// instead of a reference into the data.
						for (int y = 0; y < kv.labels.length; y++)
							if (kv.labels[y].equalsIgnoreCase("STATIC")) {
								textStatic = true;
								break;
							}
						if (!textStatic) {
							// With the data file, TEXT_key points to its slot in p_allTexts,
							// written once. Without it, a literal define of the untrimmed raw text
							// is printed for each language.
							if (useLangDataFile) {
								if (i == 0)
									PropertyWriter.writeDefine(headerWriter, "TEXT_" + kv.key, "p_allTexts[" + textNum_lang + ']');
							} else {
								headerWriter.println("#define TEXT_" + kv.key + " \"" + text + '"');
							}
						}
						
						// no modification here of texts, use finalText
						countCharacters(finalText);
					
						if (doubleText) {
							// For example "Hi %s" becomes "HiHi %s ". Words starting with % stay
							// as they are, and words are joined by single spaces with a trailing
							// space.
							StringTokenizer tok = new StringTokenizer(finalText);
							finalText = "";
							while (tok.hasMoreTokens()) {
								String word = tok.nextToken();
								if (!word.startsWith("%"))
									word += word;
								finalText += word + ' ';
							}
						}
						
						if (textStatic) {
							// quotes and line breaks escaped again, so the define stays one string literal
							headerWriter.println("#define TEXT_" + kv.key + " \"" + TextUtils.replace(TextUtils.replace(finalText, "\"", "\\\""), "\n", "\\n") + '"');
						}
					
						// Texts are stored language by language: all of language 0 first, then
						// language 1, and so on.
						texts[entryNum] = finalText;
						// textGroups actually stores language as well
						textGroups[entryNum] = j + (sectionSet.length * i);
						textNum_lang++;
						entryNum++;
					}
					
					if (i == 0)
				      headerWriter.println("\n#define GROUP_" + sectionName + "_END_INDEX " + textNum_lang);

					if (i == 0) 
				      headerWriter.println("#define GROUP_" + sectionName + "_LENGTH " + (textNum_lang - textNum_group));
					
					// After the loops this holds the per-language count. That count is the same
					// for every language because each language walks the same keys.
					textNum = textNum_lang;	
					// the last one indicates the end index of the array
					groupStarts[sectionSet.length] = textNum_lang;	
			  }
			}

			int superEnc = 0;
			if (BuildConfig.indexOfParam("TEXT_SUPERENCODING") != -1)
				superEnc = 1;
			
			String maxStr = BuildConfig.getParamValue("TEXT_MAXFILESIZE");
			int maxFileSize = 0;
			if (maxStr != null) maxFileSize = Integer.parseInt(maxStr);
			
			// Without superencoding any number of characters is accepted. With it, the table must
			// fit in 255 entries.
			if (superEnc == 0 || charCount <= 255) {
				System.out.println("[TEXT] character table has "+charCount+" different characters");
				
				// sort characters
				if (superEnc != 0)
					sortCharsByFrequency();
				int fileNum = 0;
				String firstSuffix;
				// The file suffix "0" is used only when splitting is turned on.
				if (maxFileSize > 0)
					firstSuffix = "0";
				else
					firstSuffix = "";
				String textFileName;
				if (useLangDataFile)
					textFileName = BuildConfig.tmpDir+'l'+firstSuffix;
				else
					textFileName = "tmp"+File.separator+"nolangdata_l"+firstSuffix;
				
				DataOutputStream textOut = new DataOutputStream(new FileOutputStream(new File(textFileName)));
				
				int lastGroupId = -1;
				for (int j = 0; j < textNum * BuildConfig.langCodes.length; j++) {
					// Splitting is checked only where a group begins, so a group never spans two
					// files and a file can go past the limit. With a limit of 1000 and a file at
					// 950, the next group is still appended; a later group starting at 1400 opens
					// a new file.
					if (lastGroupId != textGroups[j]) {
						lastGroupId = textGroups[j];
						if (maxFileSize > 0) {
							if (textOut.size() > maxFileSize) {
								textOut.flush();
								textOut.close();
								fileNum++;
								String fileSuffix = Integer.toString(fileNum);
								String fileName;
								if (useLangDataFile)
									fileName=BuildConfig.tmpDir+'l'+fileSuffix;
								else
									fileName="tmp"+File.separator+"nolangdata_l"+fileSuffix;
								
								System.out.println("TEXT data spilled to "+fileNum+"nth file ("+fileName+").");
								textOut = new DataOutputStream(new FileOutputStream(new File(fileName)));
							}
						}
						
						// Records the byte offset of the group's first text within its own file.
						groupFileStarts[lastGroupId] = textOut.size();
						groupFiles[lastGroupId] = fileNum;
					}
				
					String inputStr = texts[j];
					
					if (superEnc != 0) {
						byte [] out = encodeText(inputStr);
						
						int size = out.length;
						// The length prefix is one byte below 255. Otherwise it is a 255 marker
						// followed by a big-endian short: length 300 gives 255, 0x01, 0x2C.
						if (size < 255) {
							textOut.writeByte(size);
						} else {
							textOut.writeByte(255);
							textOut.writeShort(size);
						}
						textOut.write(out);
					} else {
						// writeUTF writes a two-byte length and then modified UTF-8.
						textOut.writeUTF(inputStr);
					}
				}
				
				textOut.flush();
				textOut.close();
			} else {
				System.out.println("[TEXT] ERROR: superencoding failed more than 255 different characters ("+charCount+')');
				System.exit(1);
			}
			
			headerWriter.println();
			headerWriter.println("#define NUM_TEXTS " + textNum);
			headerWriter.println("#define TEXT_MAXFILESIZE " + maxFileSize);
			headerWriter.println();
		
			IndexTables.addTable("TEXT_GROUPSTARTS", IndexTables.TYPE_SHORT, groupStarts, groupStarts.length);
			IndexTables.addTable("TEXT_GROUPFILESTARTS", IndexTables.TYPE_INT, groupFileStarts, groupFileStarts.length);
			if (superEnc != 0)
				IndexTables.addTable("TEXT_ENCODING", IndexTables.TYPE_SHORT, charCodes, charCount);
			// The group-to-file table is needed only when data can be split across files.
			if (maxFileSize > 0)
				IndexTables.addTable("TEXT_GROUPFILES", IndexTables.TYPE_BYTE, groupFiles, groupFiles.length);
			headerWriter.flush();
			headerWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception writing textdatas");
			System.exit(1);
		}
	}

	/**
	 * Also runs once when the class initializes, to build the shared instance.
	 */
	public TextDataWriter(ResourceWriter parent) {
		super(parent);
	  
		String langDataFileUsed = (String) BuildConfig.environment.get("LANGDATAFILE");
		// LANGDATAFILE counts as on only for "TRUE" in any case after trimming. A missing value
		// turns it off.
		if (langDataFileUsed != null && langDataFileUsed.trim().toUpperCase().equals("TRUE"))
			useLangDataFile = true;
		else
			useLangDataFile = false;
  }
}
