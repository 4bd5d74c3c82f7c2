/*
 * Static helpers for a build step: placeholder and variable substitution, whitespace tokenizing,
 * evaluation of boolean conditions, lookup of data files, emitting C #define lines, and copying
 * files or bytes. The class keeps no state of its own. Build parameters are read through
 * BuildConfig, and localized text through TextDataWriter. Conditions are handled in stages:
 * resolveComparisons first reduces each a<b or a>b to 0 or 1, and evaluateCondition then folds
 * true, false, !, parentheses, & and | down to a single boolean through evaluateLogic.
 * evaluateCondition has no handling for < or >, so comparisons must be resolved before it is
 * called.
 */
package app.build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class TextUtils {

  /**
   * Replaces every occurrence of needle and resumes the search after the inserted text, so the
   * replacement itself is never rescanned. For example, replace("aXbX", "X", "YY") gives "aYYbYY".
   * When needle equals replacement, the input is returned unchanged.
   */
  public static String replace(String haystack, String needle, String replacement) {
    if (needle.equals(replacement)) return haystack;
    int l = needle.length();
    int i = 0;
    while ((  i = haystack.indexOf(needle, i) ) != -1) {
      haystack = haystack.substring(0, i) + replacement + haystack.substring(i + l, haystack.length());
      i += replacement.length();
    }
    return haystack;
  }

  /**
   * Unlike replace, each pass searches again from the start, so a match formed by the inserted
   * character is also replaced. For example, needle "ab" with 'a' turns "abb" into "ab" and then
   * into "a".
   */
  public static String replaceWithChar(String haystack, String needle, char replacement) {
    if (needle.equals("" + replacement)) return haystack;
    int l = needle.length();
    int i = 0;
    while ((  i = haystack.indexOf(needle) ) != -1) {
      haystack = haystack.substring(0, i) + replacement + haystack.substring(i + l, haystack.length());
    }
    return haystack;
  }


/**
 * Builds candidate relative paths (resolved against the working directory) from placeholder
 * templates and returns the first one that exists, or null if none does. When a BRAND parameter is
 * set, brand-specific folders are tried before the engine-name and plain folders. Local data
 * folders are tried before those under emergePath.
 */
public static String resolveDataFile(String name, String type, String extension) {
  String[] paths = null;
  String[] replace = null;

  if (BuildConfig.indexOfParam("BRAND") != -1) {
    String BRAND = BuildConfig.getParamValue("BRAND");
    paths = new String[]{
      "data" + File.separator + "%TYPE%" + File.separator + "%BRAND%" + File.separator + "%NAME%.%EXTENSION%",
      "data" + File.separator + "%TYPE%" + File.separator + "%Settings.ENGINENAME%" + File.separator + "%NAME%.%EXTENSION%",
      "data" + File.separator + "%TYPE%" + File.separator + "%NAME%.%EXTENSION%",
      "data" + File.separator + "%BRAND%" + File.separator + "%NAME%.%EXTENSION%",
      "data" + File.separator + "%Settings.ENGINENAME%" + File.separator + "%NAME%.%EXTENSION%",
      "data" + File.separator + "%NAME%.%EXTENSION%",
      "%EMERGEPATH%" + File.separator + "data" + File.separator + "%TYPE%" + File.separator + "%Settings.ENGINENAME%" + File.separator + "%NAME%.%EXTENSION%",
      "%EMERGEPATH%" + File.separator + "data" + File.separator + "%TYPE%" + File.separator + "%NAME%.%EXTENSION%",
      "%EMERGEPATH%" + File.separator + "data" + File.separator + "%Settings.ENGINENAME%" + File.separator + "%NAME%.%EXTENSION%",
      "%EMERGEPATH%" + File.separator + "data" + File.separator + "%NAME%.%EXTENSION%"
    };
    // Pairs of placeholder and value, consumed two at a time by the substitution loop below.
    replace = new String[] {
      "%Settings.ENGINENAME%", BuildConfig.engineName,
      "%BRAND%", BRAND,
      "%NAME%", name,
      "%EXTENSION%", extension,
      "%EMERGEPATH%", BuildConfig.emergePath,
      "%TYPE%", type
    };
  }
  else {
    paths = new String[]{
      "data" + File.separator + "%TYPE%" + File.separator + "%Settings.ENGINENAME%" + File.separator + "%NAME%.%EXTENSION%",
      "data" + File.separator + "%TYPE%" + File.separator + "%NAME%.%EXTENSION%",
      "data" + File.separator + "%Settings.ENGINENAME%" + File.separator + "%NAME%.%EXTENSION%",
      "data" + File.separator + "%NAME%.%EXTENSION%",
      "%EMERGEPATH%" + File.separator + "data" + File.separator + "%TYPE%" + File.separator + "%Settings.ENGINENAME%" + File.separator + "%NAME%.%EXTENSION%",
      "%EMERGEPATH%" + File.separator + "data" + File.separator + "%TYPE%" + File.separator + "%NAME%.%EXTENSION%",
      "%EMERGEPATH%" + File.separator + "data" + File.separator + "%Settings.ENGINENAME%" + File.separator + "%NAME%.%EXTENSION%",
      "%EMERGEPATH%" + File.separator + "data" + File.separator + "%NAME%.%EXTENSION%"
    };
    replace = new String[] {
      "%Settings.ENGINENAME%", BuildConfig.engineName,
      "%NAME%", name,
      "%EXTENSION%", extension,
      "%EMERGEPATH%", BuildConfig.emergePath,
      "%TYPE%", type
    };
  }
  for (int i = 0; i < paths.length; i++) {
    String file = paths[i];
    for (int j = 0; j < replace.length; j+=2) {
      file = replace(file, replace[j], replace[j + 1]);
    }
    if (fileExists(file)) {
      return file;
    }
  }

  return null;
}

  /**
   * expr is used as a regular expression, and matches() must cover the whole string. "\b" requires
   * a word boundary right after it, so "define X" starts with "define" but "defined" does not.
   * Because "." does not match a line break, a string containing one fails.
   */
  public static boolean startsWithWord(String s, String expr) {
    return s.matches("^" + expr + "\\b.*");
  }

  /**
   * Any exception while checking, such as a security refusal, is treated as the file not existing.
   */
  public static boolean fileExists(String file) {
    try {
      File f = new File(file);
      if (f.exists()) return true;
    }
    catch (Exception e) {}
    return false;
  }

  /**
   * Shallow copy: the new array holds the same String references.
   */
  public static String[] copyArray(String[] src) {
    String[] dest = new String[src.length];
    for (int i = 0; i < src.length; i++) {
      dest[i] = src[i];
    }
    return dest;
  }

  /**
   * Returns the zero-based idx-th whitespace-separated token, or null if there are fewer tokens.
   * For example, getToken("  set  x 5", 2) trims to "set  x 5", drops "set" to get "x 5", drops
   * "x" to get "5", and returns "5".
   */
  public static String getToken(String line, int idx) {
    String tok = line.trim();
    int space;
    for (int i = 0; i < idx; i++) {
      if ((space = findWhitespace(tok)) == -1) {
        return null;
      }
      tok = tok.substring(space, tok.length()).trim();
    }
    tok = tok.trim();
    if ((space = findWhitespace(tok)) != -1) {
      tok = tok.substring(0, space);
    }
    if (tok.trim().length() == 0) return null;
    return tok;
  }
  /**
   * Returns -1 both when the token is missing or not a decimal integer and when it really is "-1",
   * so callers cannot tell those cases apart.
   */
  public static int getIntToken(String line, int idx) {
    String tok = getToken(line, idx);
    try {
      return Integer.parseInt(tok, 10);
    }
    catch (Exception e) {
    }
    return -1;
  }
/**
 * Returns the smallest index of a space, tab, LF, CR or form feed, or -1 when none of these five
 * appears. Other Unicode whitespace is not detected.
 */
public static int findWhitespace(String str) {
  int lowest = -1;
  int tmp = str.indexOf(' ');
  if (tmp != -1 && (lowest == -1 || tmp < lowest)) lowest = tmp;
  tmp = str.indexOf('\t');
  if (tmp != -1 && (lowest == -1 || tmp < lowest)) lowest = tmp;
  tmp = str.indexOf('\n');
  if (tmp != -1 && (lowest == -1 || tmp < lowest)) lowest = tmp;
  tmp = str.indexOf('\r');
  if (tmp != -1 && (lowest == -1 || tmp < lowest)) lowest = tmp;
  tmp = str.indexOf('\f');
  if (tmp != -1 && (lowest == -1 || tmp < lowest)) lowest = tmp;
  return lowest;
}

/**
 * Rewrites TOLOWER(x), TOUPPER(x) and CAPITALIZE(x) in place. The argument ends at the first ")"
 * after the tag, so nested parentheses are not supported. For example, "a TOUPPER(bc) d" becomes
 * "a BC d", and CAPITALIZE(hELLO) becomes "Hello".
 */
public static String applyCaseFunctions(String line) {
  String tags[] = {
    "TOLOWER(",
    "TOUPPER(",
    "CAPITALIZE("
  };
  for (int i = 0; i < tags.length; i++) {
    int open = line.indexOf(tags[i], 0);
    // If the tag is absent, open is -1 and this searches from 0, but the following check on open
    // discards that result.
    int close = line.indexOf(")", open + 1);
    if (open != -1 && close != -1) {
      String word = line.substring(open + tags[i].length(), close);
      String result = null;
      switch (i) {
        case 0:
        result = word.toLowerCase();
        break;

        case 1:
        result = word.toUpperCase();
        break;

        case 2:
        result = word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
        break;
      }
      line = line.substring(0, open) + result + line.substring(close + 1);
      // check the same tag again
      i--;
    }
  }
  return line;
}

/**
 * Expands %NAME% using BuildConfig parameters. A known name has all its occurrences replaced and
 * scanning continues from the same point. An unknown name is left as is and scanning resumes after
 * its closing %, so that % is not reused as an opening one. For "%a%b%" with a unknown, the first
 * % pair is skipped and no later pair closes.
 */
public static String replaceVariables(String line) {
  boolean finished = false;
  int searchFrom = -1;
  while (!finished) {
    int open = line.indexOf("%", searchFrom + 1);
    int close = line.indexOf("%", open + 1);
    if (open != -1 && close != -1) {
      String varname = line.substring(open + 1, close);
      int idx = BuildConfig.indexOfParam(varname);
      if (idx != -1) {
        line = replace(line, "%" + varname + '%', BuildConfig.getParamValueAt(idx));
      }
      else {
        searchFrom = close;
      }
    }
    else {
      finished = true;
    }
  }
  return line;
}

/**
 * Same scan as replaceVariables, but for %TEXT_key% with values from TextDataWriter for the given
 * language. A null value leaves the token in place. The 6 skips the length of "%TEXT_".
 */
public static String replaceTextVariables(String line, int lang) {
  boolean finished = false;
  String varName = "%TEXT_";
  int searchFrom = -1;
  while (!finished) {
    int open = line.indexOf(varName, searchFrom + 1);
    int close = line.indexOf("%", open + 6);
    if (open != -1 && close != -1) {
      String varname = line.substring(open + 6, close);
      String value = TextDataWriter.getText(varname, lang);
      if (value != null) {
        line = replace(line, "%TEXT_" + varname + '%', value);
      }
      else {
        searchFrom = close;
      }
    }
    else {
      finished = true;
    }
  }
  return line;
}

/**
 * Writes one line, for example "#define SIZES 1, 2, 3".
 */
public static void printIntDefine(PrintStream out, String defname, int[] data) {
	printIntDefineCount(out, defname, data, data.length);
}

/**
 * count must not exceed data.length. With count 0 the line ends after the name and a trailing
 * space.
 */
public static void printIntDefineCount(PrintStream out, String defname, int[] data, int count) {
	out.print("#define " + defname + ' ');
	for (int i = 0; i < count; i++) {
		if (i > 0) out.print(", ");
		out.print(data[i]);
	}
	out.println();
}

/**
 * Each character is quoted, for example "#define KEYS 'a', 'b'". With count 0 the output is
 * "#define KEYS ''".
 */
public static void printCharDefine(PrintStream out, String defname, char[] data, int count) {
	out.print("#define " + defname + " '");
	for (int i = 0; i < count; i++) {
		if (i > 0) out.print("', '");
		out.print(data[i]);
	}
	out.println("'");
}

/**
 * Copies the file in 1 KB chunks and returns the number of bytes written. out is left open for the
 * caller, who can keep appending to it.
 */
public static int copyFileToStream(File file, FileOutputStream out) throws Exception {
	FileInputStream in = new FileInputStream(file);
	byte[] buffer = new byte[1024];
	int r = -1;
	int total = 0;
	while ( (r = in.read(buffer)) != -1) {
		total += r;
		out.write(buffer, 0, r);
	}
  in.close();
  return total;
}

public static int copyNamedFileToStream(String file, FileOutputStream out) throws Exception {

  return copyFileToStream(new File(file), out);
}

/**
 * Writes the whole array through 1 KB chunks and returns its length.
 */
public static int writeBytesToStream(byte[] in, FileOutputStream out) throws Exception {
  ByteArrayInputStream bis = new ByteArrayInputStream(in);
  byte[] buffer = new byte[1024];
  int r = -1;
  int total = 0;
  while ( (r = bis.read(buffer)) != -1) {
    total += r;
    out.write(buffer, 0, r);
  }
  bis.close();
  return total;
}

/**
 * Creates missing parent directories for a new target. An existing target is truncated by
 * FileOutputStream and overwritten.
 */
public static int copyFile(File from, File to) throws Exception {
	if (!to.exists()) to.getAbsoluteFile().getParentFile().mkdirs();
	FileOutputStream out = new FileOutputStream(to);
  int total = copyFileToStream(from, out);
  out.close();
	return total;
}

/**
 * Returns -1 on any failure instead of throwing.
 */
public static int copyFileSafe(String src, String dest) {
  try {
    return copyFile(new File(src), new File(dest));
  }
  catch (Exception e) {}
  return -1;
}

/**
 * Looks at the first two bytes for a UTF-16 byte-order mark (FE FF or FF FE) and otherwise reads
 * as ISO-8859-1. mark and reset put those bytes back, so the reader sees the whole file. The
 * UTF-16 decoder uses the mark to choose the byte order. An empty file reads -1 twice and stays
 * ISO-8859-1.
 */
public static BufferedReader openTextReader(String fn) throws FileNotFoundException, IOException {
	String enc = "ISO-8859-1";
	BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fn));
	bis.mark(3);
	int b0 = bis.read();
	int b1 = bis.read();
	bis.reset();
	if (b0 == 254 && b1 == 255 || b0 == 255 && b1 == 254) enc = "UTF-16";
	return new BufferedReader(new InputStreamReader(bis, enc));
}

// encoding 1 is UTF-16 little endian, -1 switches to it when a BOM is read
public static byte[] readLineBytes(BufferedInputStream bs, int encoding) throws IOException {
	// Fixed line buffer of 16384 bytes.
	byte[] buf = new byte[16384];
	int ch = -1;
	int lastCh = -1;
	int p = 0;
	int min = 0;
	// In UTF-16 mode each returned line begins with FF FE, so it can be decoded on its own. min
	// records these two bytes, so a bare mark at end of input counts as no line.
	if (encoding == 1) {
		buf[p++] = (byte)0xff;
		buf[p++] = (byte)0xfe;
		min = 2;
	}
	boolean skips = false;
	while (true) {
		ch = bs.read();
		// In UTF-16 LE a CR arrives as 0D 00. The 0D was stored on the previous pass, so p-- drops
		// it together with its 00. lastCh stays 13 because this pass skips the lastCh update.
		if (skips && ch == 0) {
			p--;
			skips = false;
			continue;
		}
		skips = false;
		if (encoding == -1) {
			// The switch applies only inside this call, once the first two stored bytes are FF FE,
			// because encoding is a local parameter.
			if (p == 2 && buf[0] == (byte)0xff && buf[1] == (byte)0xfe) encoding = 1;
		}
		if (ch == -1) break;
		// In byte mode any LF ends the line. In UTF-16 mode only an LF right after a CR does, so a
		// lone 0A 00 is kept as data.
		if (ch == 10 && ((lastCh == 13) | (encoding != 1))) break;
		if (encoding == 1) {
			if (ch == 13) skips = true;
			buf[p++] = (byte)ch;
		}
		else {
			// Byte mode drops every CR, so "ab\r\n" is returned as the two bytes a and b.
			if (ch != 13) buf[p++] = (byte)ch;
		}
		lastCh = ch;
	}
	if (ch == 10 && encoding == 1) {
		bs.read(); //skip the second byte of the UTF-16 line feed
	}
	// null signals end of input with nothing read. A last line without a terminator is still
	// returned.
	if (ch == -1 && p == min) return null;
	byte[] n = new byte[p];
	for (int i = 0; i < p; i++) {
		n[i] = buf[i];
	}
	return n;
}

/**
 * Evaluates a flat string of operands and operators that alternate, such as "1&0|1", strictly left
 * to right with no precedence. Any operand other than '1' counts as 0, & multiplies and | adds, so
 * the sum can exceed 1, and any nonzero result gives "1". For example, "1|0&0" gives 1, then 1,
 * then 0, so it returns "0". The input must be non-empty.
 */
public static String evaluateLogic(String in) {
  int ival = 0;
  if (in.charAt(0) == '1') ival = 1;
  for (int pos = 1; pos < in.length(); pos+=2) {
    char type = in.charAt(pos);
    int other = 0;
    if (in.charAt(pos + 1) == '1') other = 1;
    if (type == '&') ival *= other;
    if (type == '|') ival += other;
  }
  if (ival == 0) return "0";
  return "1";
}

/**
 * Accepts only true and false (or 0 and 1), !, parentheses, & and |. Operators inside a group and
 * at top level are applied left to right with no precedence.
 */
public static boolean evaluateCondition(String args) {

  //0: evaluate true and false booleans
  String one = "1";
  String zero = "0";
  String logic = replace(replace(args, "true", one), "false", zero);

  //1: remove all spaces
  int size = logic.length();
  int oldSize = -1;
  while (size != oldSize) {
    oldSize = size;
    logic = replace(logic, " ", "");
    size = logic.length();
  }
  //2: reverse NOT '!'; a NOT before '(' is applied to the group's value in step 3
  size = -1;
  // A ! before a digit is replaced, together with that digit, by the opposite value: '0' becomes
  // '1' and anything else becomes '0'.
  while (( size = logic.indexOf("!", size + 1) ) != -1) {
    if (logic.charAt(size + 1) == '(') continue;
    char value;
    if (logic.charAt(size + 1) == '0') value = '1';
    else value = '0';
    logic = logic.substring(0, size) + value + logic.substring(size + 2);
  }

  //3: parenthesis
  while (( size = logic.lastIndexOf("(") ) != -1) {
    int rpara = logic.indexOf(")", size);
    if (rpara == -1) {
      // An unmatched "(" ends the whole process with status 1.
      System.out.println("ERROR: broken math. (calculate)" + logic);
      System.exit(1);
    }
    String symbol = logic.substring(size + 1, rpara);
    symbol = evaluateLogic(symbol);
    if (size > 0 && logic.charAt(size - 1) == '!') {
      symbol = symbol.equals("0") ? "1" : "0";
      size--;
    }
    logic = logic.substring(0, size) + symbol + logic.substring(rpara + 1);
  }

  if (evaluateLogic(logic).charAt(0) == '0') return false;
  return true;
}


/**
 * Input with no < or > is returned unchanged, spaces included. Otherwise spaces are removed and
 * each strict comparison is replaced, leftmost first, by "1" or "0".
 */
public static String resolveComparisons(String logic) {
	if (logic.indexOf("<") == -1 && logic.indexOf(">") == -1) return logic;
  String ops = logic;
  ops = replace(ops, " ", "");
  //1: replace '<' and '>'
	while (true) {
    int gt = ops.indexOf(">");
    int lt = ops.indexOf("<");
    int opIndex = gt;
    if (lt != -1 && (lt < gt || gt == -1)) opIndex = lt;
    if (opIndex == -1) {
      break;
    }
		int leftside = opIndex;
		int rightside = opIndex;
		try {
      char ch;
      // Each operand stretches to the nearest |, &, !, ( or ), or to the end of the string.
      // Running past an end throws from charAt, which stops the scan with leftside at -1 or
      // rightside at the length.
      do {
	      leftside--;
        ch = ops.charAt(leftside);
      }
      while (ch != '|' && ch != '&' && ch != '!' && ch != ')' && ch != '(');
		}
		catch (Exception e) {
		}
		try {
      char ch;
      do {
        rightside++;
        ch = ops.charAt(rightside);
      }
      while (ch != '|' && ch != '&' && ch != '!' && ch != ')' && ch != '(');
		}
		catch (Exception e) {
		}
		// An operand that names a non-empty BuildConfig parameter is replaced by that value, and
		// any other operand is used literally. Both must parse as int, or the process exits with
		// status 1. For example, with LEVEL=5, "(LEVEL>2)&x" becomes "(1)&x".
		String n1 = ops.substring(leftside + 1, opIndex);
		String n2 = ops.substring(opIndex + 1, rightside);
    if (BuildConfig.indexOfParam(n1) != -1 && !BuildConfig.getParamValue(n1).equals("")) {
			n1 = BuildConfig.getParamValue(n1);
		}
		if (BuildConfig.indexOfParam(n2) != -1 && !BuildConfig.getParamValue(n2).equals("")) {
			n2 = BuildConfig.getParamValue(n2);
		}
		if (n1 == null || n2 == null) {
			System.out.println("ERROR: invalid values: " + ops);
			System.exit(1);
		}
    int val1 = 0;
    int val2 = 0;
    try {
      val1 = Integer.parseInt(n1);
      val2 = Integer.parseInt(n2);
    }
    catch (NumberFormatException e) {
      System.out.println("ERROR: Couldn't find value of " + n1 + " or " + n2);
      System.exit(1);
    }

		String result = "0";
		if (opIndex == gt) {
			if (val1 > val2) result = "1";
		}

		if (opIndex == lt) {
			if (val1 < val2) result = "1";
		}
		ops = ops.substring(0, leftside + 1) + result + ops.substring(rightside, ops.length());
	}
	return ops;
}

/**
 * Returns 32 lowercase hex digits of the MD5 of the UTF-8 bytes, or null after printing the stack
 * trace on failure.
 */
public static String md5Hex (String message) {
  try {
    byte[] b = digest("MD5",message.getBytes("UTF-8") );
    // Convert to HEX string...
    StringBuffer sb = new StringBuffer();
    String x;
    for ( int i=0; i < b.length; i++ ) {
      // toHexString sign-extends negative bytes, so -102 gives "ffffff9a", which is cut to "9a". A
      // byte of 5 gives "5", which is padded to "05".
      x = Integer.toHexString(b[i]);
      if (x.length() == 8) x = x.substring(6, 8);
      else if (x.length() == 1) x = "0" + x;
      sb.append(x);
    }
    return sb.toString();
    } catch (Exception e) {
      e.printStackTrace();
  }
return null;
}

public static byte[] digest(String algorithm, byte[] input)
    throws NoSuchAlgorithmException, Exception {
    // Accepts any algorithm name that MessageDigest supports. The reset calls ensure no input
    // carries over on the instance.
    MessageDigest md = MessageDigest.getInstance(algorithm);
    md.reset();
    md.update(input);
    byte [] output = md.digest();
    md.reset();
    return output;
}

public static void main(String[] args) {
}

/**
 * Reads until end of stream and returns all bytes, or null on an IOException. The stream is left
 * open.
 */
public static byte[] readAllBytes(InputStream res) {
    try {
        byte[] buf = new byte[4096];
        int n = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ( (n = res.read(buf)) > -1 ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    } catch (IOException e) {
    }
    return null;
}

/**
 * Walks the tree depth-first and prints "d path" for each directory and "f path" for each file.
 * The result holds only non-directory entries, with each subdirectory's contents placed where it
 * appears in listFiles order, which is not guaranteed to be sorted.
 */
public static File[] listFilesRecursive(File dir) {
  ArrayList<File> list = new ArrayList<File>();
  File[] files = dir.listFiles();
  for (int i = 0; i < files.length; i++) {
    if (files[i].isDirectory()) {
      System.out.println("d " + files[i]);
      File[] dirFiles = listFilesRecursive(files[i]);
      for (int j = 0; j < dirFiles.length; j++) {
        list.add(dirFiles[j]);
      }
    }
    else {
      System.out.println("f " + files[i]);
      list.add(files[i]);
    }
  }
  File[] copy = new File[list.size()];
  for (int i = 0; i < copy.length; i++) {
    copy[i] = list.get(i);
  }
  return copy;
}
}
