/*
 * Packs binary resources from the resource sections into numbered data files under
 * BuildConfig.tmpDir and writes tmp/bin_include.javai, a list of #define lines giving each
 * binary's index, size, offset and accessor macros. Entries of category BINARY are copied raw.
 * INCBIN entries are source files holding an initialized byte, short or int array; a small
 * recursive-descent parser reads them, expanding named defines and evaluating constant integer
 * expressions, and the values are written big-endian. By default each group shares one file with
 * running offsets; with DATA_SEPARATE_BINARIES each binary gets its own file at offset 0. Parser
 * state lives in public fields that writeIncbinData resets for each file and the line methods
 * advance.
 */
package app.build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class BinaryDataGenerator extends ResourceWriter {

  final static char SEPARATOR_CHAR = (char) 189;

  /**
   * -1 means no type matched; writeContent only copies an entry after matchesType has set mode to
   * 1 or 2.
   */
  private final void resetMode() {
    mode = -1;
  }

  public BinaryDataGenerator(ResourceWriter parent) {
    super(parent);
    resetMode();
  }

  public String getExtension() {
    return "bin";
  }

  // mode 1: raw binary file, mode 2: source file holding an initialized array
  public boolean matchesType(String type) {
    // Trimmed and upper-cased, so " incbin " matches too; any other category leaves mode at -1 and
    // returns false.
    type = type.toUpperCase().trim();
    if (type.equals("BINARY")) {
      mode = 1;
      return true;
    } else if (type.equals("INCBIN")) {
      mode = 2;
      return true;
    }
    mode = -1;
    return false;
  }

  public void writeContent() {
    try {
      // chunkmode is on when the DATA_SEPARATE_BINARIES parameter is present, switching from one
      // file per group to one file per binary.
      boolean chunkmode = (BuildConfig.indexOfParam("DATA_SEPARATE_BINARIES") != -1);
      String includeFile = "tmp" + File.separator + "bin_include.javai";

      BuildConfig.includes.add("bin_include.javai");
      PrintStream inc = new PrintStream(new FileOutputStream(new File(includeFile)));

      // The first three tables are indexed by binary number and file_lengths by group number; an
      // index of 60000 or more throws and lands in the catch at the end.
      int[] bin_lengths = new int[60000];
      int[] bin_file = new int[60000];
      int[] bin_offsets = new int[60000];
      int[] file_lengths = new int[60000];
      int file_index_counter = 0;
      int bin_index_counter = 0;

      // Groups are numbered in keySet iteration order, which fixes the b<n> file names and the
      // file numbers written into the defines.
      Object[] keyArray = sections.keySet().toArray();


      for (int i = 0; i < keyArray.length; i++) {
        String group = (String) keyArray[i];
        FileOutputStream out = null;

        if (!chunkmode) {
          // The group file is opened before any entry is checked, so a group with no matching
          // entries still gets an empty file and a file number.
          out = new FileOutputStream(new File(BuildConfig.tmpDir + 'b' + file_index_counter));
        }

        BuildConfig.logger.log("new binary group: [" + group + "]: file: b" + file_index_counter);
        int countedLength = 0;

        int startIndex = bin_index_counter;
        int fileSize = 0;

        ArrayList groupKeys = (ArrayList) sections.get(group);
        for (int j = 0; j < groupKeys.size(); j++) {
          String elementKey = (String) groupKeys.get(j);
          KeyValue entry = KeyValue.findByKey(entries, elementKey);

          // Entries of other categories are skipped without taking a binary index.
          if (matchesType(entry.category)) {


            if (chunkmode) {
              // In separate-file mode the file is named by binary index, not group index.
              out = new FileOutputStream(new File(BuildConfig.tmpDir + 'b' + bin_index_counter));
            }

            // A missing value or a missing data file ends the whole build with exit status 1.
            if (entry.values[0] == null) {
              System.out.println("ERROR: value for " + entry.category + " " + entry.key + " not found!");
              System.exit(1);
            }
            String fileName = "data" + File.separator + TextUtils.replaceVariables(entry.values[0].trim());
            if (!TextUtils.fileExists(fileName)) {
              System.out.println("file not found: " + fileName);
              System.exit(1);
            }

            int length = 0;


            // Both branches return the number of bytes written to out, which becomes the entry's
            // _SIZE.
            if (mode == 1) {
              length = TextUtils.copyNamedFileToStream(fileName, out);
            } else if (mode == 2) {
              length = writeIncbinData(fileName, out);
            }

            // position is the byte offset inside the group file: binaries of 10 and 6 bytes in one
            // group get positions 0 and 10, and the group file holds 16 bytes.
            int position = countedLength;
            countedLength += length;


            // write the import information here
            inc.println();
            if (!chunkmode) {
              inc.println("#define BINARY_" + entry.key + " " + bin_index_counter);
              inc.println("#define BINARY_" + entry.key + "_SIZE " + length);
              inc.println("#define BINARY_" + entry.key + "_POS " + position);
              inc.println("#define data_openBinary_" + entry.key + "()" + " data_openGroup(" + file_index_counter + "," + position + ')');
              inc.println("#define data_getByteArray_" + entry.key + "() p_getFile_byte(" + file_index_counter + "," + position + ", " + length + ",null)");
              inc.println("#define data_getShortArray_" + entry.key + "() p_getFile_short(" + file_index_counter + "," + position + ", " + length + ",null)");
              inc.println("#define data_getIntArray_" + entry.key + "() p_getFile_int(" + file_index_counter + "," + position + ", " + length + ",null)");
              inc.println("#define data_toByteArray_" + entry.key + "(table) p_getFile_byte(" + file_index_counter + "," + position + ", " + length + ",table)");
              inc.println("#define data_toShortArray_" + entry.key + "(table) p_getFile_short(" + file_index_counter + "," + position + ", " + length + ",table)");
              inc.println("#define data_toIntArray_" + entry.key + "(table) p_getFile_int(" + file_index_counter + "," + position + ", " + length + ",table)");

            } else {
              // Each binary sits alone at offset 0 of file b<binary index>, so the macros pass
              // bin_index_counter as the file number.
              position = 0;
              inc.println("#define BINARY_" + entry.key + " " + bin_index_counter);
              inc.println("#define BINARY_" + entry.key + "_SIZE " + length);
              inc.println("#define BINARY_" + entry.key + "_POS " + position);
              inc.println("#define data_openBinary_" + entry.key + "()" + " data_openGroup(" + bin_index_counter + "," + position + ')');
              inc.println("#define data_getByteArray_" + entry.key + "() p_getFile_byte(" + bin_index_counter + "," + position + ", " + length + ",null)");
              inc.println("#define data_getShortArray_" + entry.key + "() p_getFile_short(" + bin_index_counter + "," + position + ", " + length + ",null)");
              inc.println("#define data_getIntArray_" + entry.key + "() p_getFile_int(" + bin_index_counter + "," + position + ", " + length + ",null)");
              inc.println("#define data_toByteArray_" + entry.key + "(table) p_getFile_byte(" + bin_index_counter + "," + position + ", " + length + ",table)");
              inc.println("#define data_toShortArray_" + entry.key + "(table) p_getFile_short(" + bin_index_counter + "," + position + ", " + length + ",table)");
              inc.println("#define data_toIntArray_" + entry.key + "(table) p_getFile_int(" + bin_index_counter + "," + position + ", " + length + ",table)");
            }
            bin_lengths[bin_index_counter] = length;
            // bin_file and bin_offsets are only read by the index tables below, which are built
            // only outside separate-file mode.
            bin_file[bin_index_counter] = file_index_counter;
            bin_offsets[bin_index_counter] = position;
            fileSize += length;

            bin_index_counter++;
            if (chunkmode) {
              // The per-binary file is closed here; the shared group file is closed once the whole
              // group has been written.
              out.close();
            }
          }
        }

        if (!chunkmode) {
          out.close();
        }

        if (BuildConfig.indexOfParam("DATA_CACHE_BINARIES") != -1) {
          // Per-group sizes are kept only when the size table will be built.
          file_lengths[file_index_counter] = fileSize;
        }


        file_index_counter++;
      }

      if (BuildConfig.indexOfParam("DATA_OPENBYINDEX") != -1) {
        if (!chunkmode) {
          // These tables map a binary index to its group file and offset; separate-file mode needs
          // neither, since the index is the file number and the offset is 0.
          IndexTables.addTable("BIN_GROUPTABLE", IndexTables.TYPE_SHORT, bin_file, bin_index_counter);
          IndexTables.addTable("BIN_SKIPTABLE", IndexTables.TYPE_INT, bin_offsets, bin_index_counter);
        }
      }


      // Sizes are listed per file: per binary in separate-file mode, per group otherwise.
      if (BuildConfig.indexOfParam("DATA_CACHE_BINARIES") != -1) {
        // For example, two groups of 16 and 8 bytes give the table {16, 8} with 2 entries.
        IndexTables.addTable("BIN_GROUPSIZETABLE", IndexTables.TYPE_SHORT, chunkmode ? bin_lengths : file_lengths, chunkmode ? bin_index_counter : file_index_counter);
      }

      if (bin_index_counter > 0) {
        // Emitted only when at least one binary was written.
        inc.println("#define INCLUDE_BINARY_SUPPORT");
      }
      inc.close();


    } catch (Exception ex) {
      // Any exception, including the table index limit, is only printed; the build goes on and
      // nothing further is added to the include.
      ex.printStackTrace();

      System.out.println("Exception writing bindatas");
    }
  }

  /**
   * Plain substring tests in the order byte, short, int, where the first hit wins; code 3 stands
   * for a 4-byte int. A line with none of them leaves elementSize unchanged, so the next line is
   * tried.
   */
  public void detectElementSize(String line) {
    int index;
    if ((index = line.indexOf("byte")) != -1) {
      elementSize = 1;
      return;
    }
    if ((index = line.indexOf("short")) != -1) {
      elementSize = 2;
      return;
    }
    if ((index = line.indexOf("int")) != -1) {
      elementSize = 3;
      return;
    }
  }

  public String stripComments(String line) {
    if (inComment) {
      int end = line.indexOf("*/");
      if (end == -1) {
        return null;
      }
      line = line.substring(end + 2, line.length());
      inComment = false;
    }
    int start;
    if ((start = line.indexOf("//")) != -1) {
      line = line.substring(0, start);
    }
    while ((start = line.indexOf("/*")) != -1) {
      int end = line.indexOf("*/", start);
      if (end == -1) {
        line = line.substring(0, start);
        inComment = true;
        continue;
      }
      line = line.substring(0, start) + line.substring(end + 2, line.length());
    }
    return line;
  }

  /**
   * Returns the text after the first "{" and sets inBody, or null when the line has no brace yet.
   */
  public String skipToBody(String line) {
    int index;
    if ((index = line.indexOf("{")) == -1) {
      return null;
    }
    inBody = true;
    return line.substring(index + 1, line.length());
  }

  public void parseValueLine(String line) {
    parseValueList(values, new TextCursor(line));
  }

  /**
   * message includes the cursor rendering, so the stack trace printed in writeIncbinData shows the
   * line with a caret under the failure point.
   */
  class ParseError extends RuntimeException {
    String message;

    public String toString() {
      return message;
    }

    ParseError(TextCursor cursor, String s) {
      super();
      message = s + '\n' + cursor;
    }

  }

  /**
   * Splits the text into consumed and remaining buffers; reading moves characters from the front
   * of remaining to consumed, and unread methods push text back in front.
   */
  class TextCursor {
    /**
     * peek past the end returns this character, which fails the digit, whitespace and
     * identifier-start tests and so ends those loops.
     */
    static public final char EOF = '\0';

    private StringBuffer remaining;
    private StringBuffer consumed;
    private String source;

    public int remainingLength() {
      return remaining.length();
    }

    public boolean isEmpty() {
      boolean result = false;
      if (remainingLength() == 0) {
        result = true;
      }
      return result;
    }

    public void unreadChar(char ch) {
      remaining.insert(0, ch);
    }

    /**
     * Pushes text in front and drops the last fromEndOfConsumed characters from consumed: with
     * consumed "2*W", unreadText("16", 1) leaves consumed "2*" and remaining starting with "16".
     */
    public void unreadText(String text, int fromEndOfConsumed) {
      remaining.insert(0, text);
      consumed.delete(consumed.length() - fromEndOfConsumed, consumed.length());
    }

    public void unreadString(String text) {
      unreadText(text, 0);
    }

    public char next() {
      char result = peek();
      advance(1);
      return result;
    }

    /**
     * i must not exceed the remaining length; callers advance by 1 only after a successful peek
     * test, or by the length of a prefix just matched.
     */
    public void advance(int i) {
      consumed.append(remaining.substring(0, i));
      remaining.delete(0, i);
    }

    public char peekAt(int i) {
      if (i < remainingLength()) {
        return remaining.charAt(i);
      }
      return EOF;
    }

    public char peek() {
      return peekAt(0);
    }

    public boolean startsWith(String target) {
      boolean result = false;
      if (remaining.indexOf(target) == 0) {
        result = true;
      }
      return result;
    }

    public boolean consume(String target) {
      if (startsWith(target)) {
        advance(target.length());
        return true;
      }
      return false;
    }

    /**
     * With consumed "1, " and remaining "x", this gives "1, x", a newline and then "   ^",
     * pointing at the next unread character.
     */
    public String toString() {
      String read = consumed.toString().replace('\t', ' ');
      String rest = remaining.toString().replace('\t', ' ');
      String result = read + rest + '\n';
      for (int i = 0; i < read.length(); i++) {
        result += ' ';
      }
      result += '^';
      return result;
    }

    TextCursor(String source) {
      this.source = source;
      this.remaining = new StringBuffer(source);
      this.consumed = new StringBuffer();
    }
  }

  /**
   * Skips whitespace and replaces each leading identifier by its define value in place, then skips
   * whitespace again; the inserted value is scanned once more, so a define may expand to another
   * define name. An unknown name is pushed back and raises a ParseError.
   */
  public void expandIdentifiers(TextCursor line) {
    while (Character.isWhitespace(line.peek())) {
      line.advance(1);
    }
    // Character.isJavaIdentifierPart accepts '\0' as an ignorable character, so the explicit EOF
    // test is what stops the read at the end of the text.
    while (Character.isJavaIdentifierStart(line.peek()) && line.peek() != TextCursor.EOF) {
      String id = "";
      do {
        id += line.next();
      } while (Character.isJavaIdentifierPart(line.peek()) && line.peek() != TextCursor.EOF);
      String value = PropertyWriter.getDefine(id);
      if (value == null) {
        line.unreadText(id, id.length());
        throw new ParseError(line, "Unrecognized identifier");
      }
      line.unreadText(value, id.length());
      while (Character.isWhitespace(line.peek())) {
        line.advance(1);
      }
    }
  }

  /**
   * Consumes expected exactly at the cursor; no whitespace is skipped first.
   */
  public void expect(TextCursor line, String expected) {
    if (!line.consume(expected)) {
      throw new ParseError(line, "Expecting '" + expected + "\'");
    }
  }

  /**
   * Accepts hex with a lowercase "0x" prefix, a lone 0, decimal digits, or a parenthesized
   * expression; "0x1F" gives 1*16+15 = 31.
   */
  public int parseNumber(TextCursor source) {
    int result = 0;
    expandIdentifiers(source);
    if (source.consume("0")) {
      if (source.consume("x")) {
        while (Character.digit(source.peek(), 16) >= 0) {
          result = result * 16 + Character.digit(source.next(), 16);
        }
        return result;
      } else if (Character.isDigit(source.peek())) {
        // A digit after a leading 0 is rejected rather than read as decimal.
        throw new ParseError(source, "octal constants not supported.");
      } else {
        return 0;
      }
    } else if (Character.isDigit(source.peek())) {
      do {
        // Digits accumulate in int arithmetic, so values beyond the int range wrap without error.
        result = result * 10 + Character.digit(source.next(), 10);
      } while (Character.isDigit(source.peek()));
    } else if (source.consume("(")) {
      result = parseExpression(source);
      expandIdentifiers(source);
      expect(source, ")");
    } else {
      throw new ParseError(source, "Expecting number or parenthesized subexpression");
    }
    return (result);
  }

  public int parsePrimary(TextCursor source) {
    return parseNumber(source);
  }

  /**
   * Each sign applies to another unary term, so "-~0" gives ~0 = -1, then 1.
   */
  public int parseUnary(TextCursor source) {
    expandIdentifiers(source);
    if (source.consume("+")) {
      return parseFactor(source);
    } else if (source.consume("-")) {
      return -parseFactor(source);
    } else if (source.consume("~")) {
      return ~parseFactor(source);
    } else {
      return (parsePrimary(source));
    }
  }

  public int parseFactor(TextCursor source) {
    return parseUnary(source);
  }

  /**
   * Each level calls the next tighter one and folds left to right in a loop, giving the order
   * unary, then * / %, then + -, then shifts, then &, ^ and | last.
   */
  public int parseMultiplicative(TextCursor source) {
    int value = parseFactor(source);
    while (true) {
      expandIdentifiers(source);
      if (source.consume("*")) {
        value *= parseFactor(source);
      } else if (source.consume("/")) {
        // A zero divisor throws ArithmeticException, which writeIncbinData catches and ends the
        // build with.
        value /= parseFactor(source);
      } else if (source.consume("%")) {
        value %= parseFactor(source);
      } else {
        break;
      }
    }
    return value;
  }

  public int parseAdditive(TextCursor source) {
    int value = parseMultiplicative(source);
    while (true) {
      expandIdentifiers(source);
      if (source.consume("+")) {
        value += parseMultiplicative(source);
      } else if (source.consume("-")) {
        value -= parseMultiplicative(source);
      } else {
        break;
      }
    }
    return value;
  }

  public int parseShift(TextCursor source) {
    int value = parseAdditive(source);
    while (true) {
      expandIdentifiers(source);
      if (source.consume("<<")) {
        // Java uses only the low 5 bits of an int shift count, so "1<<33" gives 2.
        value = value << parseAdditive(source);
      } else if (source.consume(">>")) {
        value = value >> parseAdditive(source);
      } else {
        break;
      }
    }
    return value;
  }

  public int parseBitAnd(TextCursor source) {
    int value = parseShift(source);
    while (true) {
      expandIdentifiers(source);
      if (source.consume("&")) {
        value = value & parseShift(source);
      } else {
        break;
      }
    }
    return value;
  }

  public int parseBitXor(TextCursor source) {
    int value = parseBitAnd(source);
    while (true) {
      expandIdentifiers(source);
      if (source.consume("^")) {
        value = value ^ parseBitAnd(source);
      } else {
        break;
      }
    }
    return value;
  }

  public int parseBitOr(TextCursor source) {
    int value = parseBitXor(source);
    while (true) {
      expandIdentifiers(source);
      if (source.consume("|")) {
        value = value | parseBitXor(source);
      } else {
        break;
      }
    }
    return value;
  }

  /**
   * For example "1+2*3<<1|1" gives 2*3 = 6, 1+6 = 7, 7<<1 = 14, 14|1 = 15.
   */
  public int parseExpression(TextCursor source) {
    return parseBitOr(source);
  }

  /**
   * One leading comma is allowed, so a list may go on from a line that starts with ",". Parsing of
   * a line stops at its end or at "}", and a "}" ends the array.
   */
  public void parseValueList(List resultList, TextCursor source) {
    expandIdentifiers(source);
    source.consume(",");
    while (true) {
      expandIdentifiers(source);
      if (source.isEmpty() || source.startsWith("}")) {
        break;
      }
      // Values are stored as decimal strings and parsed back to int when the bytes are written.
      resultList.add("" + parseExpression(source));
      if (source.isEmpty() || source.startsWith("}")) {
        break;
      }
      expect(source, ",");
    }
    // The "}" is left unconsumed; finished makes writeIncbinData stop reading further lines.
    finished = source.startsWith("}");
  }


  /**
   * Set by matchesType: 1 for BINARY, 2 for INCBIN, -1 otherwise.
   */
  public int mode;
  public boolean finished;
  public boolean inComment;
  /**
   * Parsed values of the current INCBIN file, as decimal strings.
   */
  public Vector values;
  public boolean inBody;
  /**
   * 1 byte, 2 short, 3 int, or -1 until a type keyword has been seen.
   */
  public int elementSize;

  public int writeIncbinData(String sourceFile, FileOutputStream out) throws IOException {
    // State is reset per file, since the same generator parses every INCBIN entry.
    values = new Vector();
    elementSize = -1;
    inBody = false;
    inComment = false;
    finished = false;

    String line;
    BufferedReader in;
    try {
      in = new BufferedReader(new FileReader(sourceFile));
      // Reading stops at end of file or once the closing "}" has been parsed.
      while (((line = in.readLine()) != null) && (!finished)) {
        String code = stripComments(line);
        if (code == null) {
          continue;
        }
        if (elementSize == -1) {
          // Size detection runs before skipToBody, so "byte[] d = {1, 2" on one line yields size 1
          // and the values 1 and 2.
          detectElementSize(code);
        }
        if ((elementSize != -1) && (!inBody)) {
          code = skipToBody(code);
        }
        if (inBody && (code != null)) {
          parseValueLine(code);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }

    // write to outputstream
    String[] result = (String[]) values.toArray(new String[0]);
    if ((elementSize != -1) && (result.length != 0)) {
      // Byte count is the value count times 1, 2 or 4: 5 shorts give 10 bytes.
      int lengthInBytes = result.length;
      switch (elementSize) {
        case 2 :
          lengthInBytes *= 2;
          break;
        case 3 :
          lengthInBytes *= 4;
          break;
      }

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // DataOutputStream writes big-endian and keeps only the low bits for byte and short, so
      // shorts {1, -1} become 00 01 FF FF.
      DataOutputStream data = new DataOutputStream(bytes);
      for (int i = 0; i < result.length; i++) {
        try {
          int v = Integer.parseInt(result[i]);
          switch (elementSize) {
            case 1 :
              data.writeByte(v);
              break;
            case 2 :
              data.writeShort(v);
              break;
            case 3 :
              data.writeInt(v);
              break;
          }
        } catch (NumberFormatException nfe) {
          nfe.printStackTrace();
        }
      }

      out.write(bytes.toByteArray());
      return lengthInBytes;
    }
    // With no type keyword or no values nothing is written and 0 is returned, so the entry's
    // defines show size 0.
    System.out.println("error in incbin " + sourceFile + " type " + elementSize + " length " + result.length);
    return 0;
  }

}
