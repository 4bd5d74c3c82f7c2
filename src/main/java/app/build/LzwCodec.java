package app.build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Codes are written in codeBits-wide fields, low bits first. Codes 0 to 255 are single bytes,
 * table entries start at 256, and maxCode marks the end of the stream. All state is static and
 * shared, so two compress or decompress calls must never run at the same time.
 */
public class LzwCodec
{
    static final int wordBits = 32;
    static final int byteBits = 8;

    static boolean ready = false;

    static short prefix[];       // pointer to string
    static short suffix[];       // character to be appended
    static short nextCode;               // next symbol to enter in table
    static short literalLimit;                // highest literal code
    static short maxCode;            // end marker and table limit
    static long bitBuffer;             // bit buffer
    static int bitCount;               // number of bits in bit buffer
    static int codeBits;                // current code length
    static short current;
    static short pendingCount;
    static short stack[];        // decode stack

    public static void initialize( int codeBits )
    {
        prefix 	  = new short[1<<codeBits];
        suffix 	  = new short[1<<codeBits];
        stack 	  = new short[1<<codeBits];
        // With codeBits 12 the arrays hold 4096 slots and maxCode is 2048.
        maxCode   = (short)( 1<<(codeBits-1) );
        nextCode  = 0;
        literalLimit = 255;
        bitBuffer = 0;
        bitCount = 0;
        LzwCodec.codeBits = codeBits;
        current = 0;
        pendingCount = 0;
        ready = true;
        clearTable();
        // clear string table
    }
    /**
    clears the string table
    **/
    public static void clearTable()
    {
        if (!ready)
        {
            return;
        }
        // The bound includes maxCode, so slot maxCode also has suffix -1. findEntry returns that
        // slot once the table is full, and the compressor then reads it as "not found".
        for (int i = 0; i < maxCode + 1; i++)
        {
            prefix[i] = 0;
            // -1 marks a free slot because no byte value equals it.
            suffix[i] = -1;
            stack[i] = 0;
        }
    }
    public static void reset( int bits )
    {
        if (!ready)
            return;
        clearTable();
        nextCode = 0;
        literalLimit = 255;
        bitBuffer = 0;
        bitCount = 0;
        codeBits = bits;
        current    = 0;
        pendingCount = 0;
    }
    /**
    accepts a code and writes it to the output stream
    @param o stream to write bits to
    @param code code to be written to stream
    @return 0 if all went ok, -1 if not initialized
    **/
    private static final int writeBits(OutputStream o, int code)
    {
        if (!ready) {
            return -1;
        }
        // bitCount is below 8 here, so a 12-bit code shifted by it needs at most 19 bits and fits
        // in an int.
        bitBuffer |= (code << bitCount);
        bitCount += codeBits;
        while (bitCount >= byteBits) {
            try {
                o.write((byte)(bitBuffer));
            }
            catch (IOException ioe) {
                System.out.println("write error" + ioe.getMessage());
            }
            bitBuffer >>>= byteBits;
            bitCount -= byteBits;
        }
        return 0;
    }

    /**
    finishes writing bytes to output stream
    @param o output stream
    **/
    private static final void flushBits(OutputStream o) {
        if (ready == false) {
            return;
        }
        if (bitCount > 0) {
            // A zero code adds codeBits padding bits, enough to push out the leftover bits. For
            // example, 4 leftover bits plus 12 zero bits make 16, so two bytes are written and
            // nothing is left.
            writeBits(o,0);
        }
    }

    /**
    * reads the next code from the input stream
    * @param i stream to read bytes from
    * @return the code read, or 0 if not initialized
    **/
    private static final int readBits(InputStream i)
    {
        long j;
        if (!ready) {
            return 0;
        }

        // fill the buffer while bytes are available
        while (bitCount <= 16) {
            try {
                if (i.available() > 0) {
                    bitBuffer |= (i.read() << bitCount);
                    bitCount += byteBits;
                    continue;
                }
            }
            catch (IOException ioe) {
                System.out.println("Error in getCode" + ioe.getMessage());
                continue;
            }
            break;
        }
        // mask off high bits
        j = bitBuffer << (64 - codeBits);
        // With codeBits 12, shifting left then right by 52 keeps only the low 12 bits.
        j = j >>> (64 - codeBits);
        // adjust bitBuffer
        bitBuffer >>>= codeBits;
        // bitCount goes negative when the input ended in the middle of a code. decompressFile
        // treats that as invalid data.
        bitCount -= codeBits;
        return (int)j;
    }

    /**
    * String Table Management Methods
   **/
    /**
    * Unpacks Code onto the decode stack
    * @param code code to unpack
    * @return number of characters on the stack, -1 if not initialized
    **/
    static int unpackCode(int code)
    {
        int     i = 0;
        if (!ready) {
            return -1;
        }

        // Characters are pushed last first, so stack[count - 1] holds the first character. If 257
        // is 'a'+'b' and 258 is 257+'c', the stack becomes c, b, a, 0 and the method returns 3.
        while (code > literalLimit) {
            stack[i] = suffix[code];
            code = prefix[code];
            i++;
        }
        stack[i] = (short)code;
        i++;
        // This is a terminator just past the returned count.
        stack[i] = 0;
        return i;
    }

    /**
    find string table entry
    @param c code of the string
    @param ch character appended to the string
    @return index of the entry, or the next free index if not found; -1 if not initialized
    **/
    static int findEntry(int c, int ch)
    {
        if (!ready) {
            return -1;
        }

        // Scanning can start at c because any entry with prefix c was added after c existed, so
        // its index is higher. Literal slots have suffix -1 and never match a byte.
        for (int i = c; i <= nextCode + literalLimit; i++) {
            if (c == prefix[i] && ch == suffix[i]) {
                return i;
            }
        }
        // This is the next free code, and its suffix is still -1.
        return nextCode + 1 + literalLimit;
    }

    /**
    compresses a file
    @param input file to compress
    @param output file to write the compressed data to
    @return 0 if all went ok otherwise return -1
    **/
    public static int compressFile(File input,
                                     File output)
    {
        int c;
        int i;
        int ch;
        int maxBits = 12;
        initialize(maxBits);
        if (!ready) {
            return -1;
        }
        /* Open files for I/O*/
        BufferedInputStream is;
        BufferedOutputStream os;
        try {
            is = new BufferedInputStream(new FileInputStream(input));
            os = new BufferedOutputStream(new FileOutputStream(output));
            reset(codeBits);
            c = is.read();
        }
        catch (IOException ioe) {
           System.out.println("Unable to load file " + ioe.getMessage());
            return -1;
        }
        try {
            while ((ch = is.read()) != -1) {
                i = findEntry(c,ch);
                /* If found then you took string plus char from the input file. */
                if (suffix[i]!= -1) {
                    c = i;
                } else {
                    /* Punt: Add string+char, output code for string */
                    if ((nextCode + literalLimit) < (maxCode - 1 )) {
                        prefix[i] = (short)c;
                        suffix[i] = (short)ch;
                        nextCode++;
                    }
                    writeBits(os,c);
                    c = ch;
                }
            } /* while  */

        } /* try */
        catch (IOException ioe) {
            System.out.println("Error in compressFile"
                       + ioe.getMessage());
        }

        // c holds the last string read, which no code has been written for yet.
        writeBits(os,c);
        writeBits(os,maxCode);
        flushBits(os);
        try {
            is.close();
            os.close();
        }
        catch(IOException ioe) {
          System.out.println("Couldnt close files " + ioe.getMessage());
        }
       return 0;
    }

    /**
    accepts compressed data and decompresses it
    @param inputPath - input filename
    @param outputPath - output filename
    @return 0 if all went ok otherwise return -1
    **/
    public static int decompressFile(String inputPath,
                              String outputPath)
    {
        int               c;
        int               oldC;
        int               stackPtr;
        int               finalCh = 0;
        int               ch = 0;
        int               maxBits = 12;
        int               result = 0;

        initialize(maxBits);
        if (!ready) {
            return -1;
        }

        /* Open files                                                     */
        BufferedInputStream is;
        BufferedOutputStream os;
        try {
            is = new BufferedInputStream(new FileInputStream(inputPath));
            os = new BufferedOutputStream(new FileOutputStream(outputPath));
            reset(codeBits);

        }
        catch (IOException ioe) {
           System.out.println("Unable to load file " + ioe.getMessage());
            return -1;
        }
        reset(codeBits);
        oldC = readBits(is);
        finalCh = oldC;
        try {
            // The first code must be a literal because no table entry exists yet.
            if (bitCount < 0 || oldC > literalLimit) {
                throw new IOException("invalid compressed data");
            }
            os.write(oldC);
            while ((ch = readBits(is)) != (maxCode) ) {
                if (ch == -1) {
                    if (bitCount == 0) {
                        break;
                    }
                }
                /* A code must be complete and either already in the table
                   or the next one to be added */
                if (bitCount < 0 || ch > nextCode + literalLimit + 1) {
                    throw new IOException("invalid compressed data");
                }
                /* Code not yet in the table: it is the previous string
                   plus the previous string's first character */
                if (ch > nextCode + literalLimit) {
                    nextCode++;
                    prefix[ch] = (short)oldC;
                    // finalCh holds the first character of the previous string.
                    suffix[ch] = (short)finalCh;
                    stackPtr = unpackCode(ch);
                } else {
                    /* Else Update Table */
                    if ((nextCode + literalLimit) < (maxCode) ) {
                        stackPtr = unpackCode(ch);
                        nextCode++;
                        prefix[nextCode + literalLimit] = (short)oldC;
                        // The new entry is the previous string plus the first character of the
                        // current one.
                        suffix[nextCode + literalLimit] = stack[stackPtr - 1];
                    } else {
                        stackPtr = unpackCode(ch);
                    }
                }
                // Keep the current string's first character for the next step.
                finalCh = stack[stackPtr - 1];
                /* Save last Code */
                oldC    = ch;
                /* Output String */
                while (stackPtr > 0) {
                    os.write(stack[stackPtr - 1]);
                    os.flush();
                    stackPtr--;
                }
            }   /* while  */
        } /* try    */
        catch (IOException ioe) {
           System.out.println("Error in decompressFile" + ioe.getMessage());
           result = -1;
        }
        try {
            is.close();
            os.close();
        }
        catch(IOException ioe) {
           System.out.println("Couldnt close files" + ioe.getMessage());
           result = -1;
        }
        return result;
    }
}
