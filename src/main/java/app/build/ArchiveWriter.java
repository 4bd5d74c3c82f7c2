/*
 * Packs a list of files into one archive: each file is read fully and deflated in memory, then a
 * header is written, then the compressed bytes follow back to back. The header holds the entry
 * count, the offset where data starts, the compressed sizes and the names. writeArchive builds
 * every FileEntry first, so all sizes the header needs are known before anything is written.
 * writeInt and writeString supply the header's big-endian integer and length-prefixed string
 * encodings.
 */
package app.build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class ArchiveWriter {
    
    /**
     * Writes the four bytes most significant first, so 258 becomes 00 00 01 02.
     */
    public static void writeInt(OutputStream os, int s) throws Exception {
        os.write( (byte) (s>>>24));
        os.write( (byte) (s>>>16));
        os.write( (byte) (s>>>8));
        os.write( (byte) (s));
        
    }

    /**
     * Writes a two-byte big-endian length, then one byte per char. Only the low 8 bits of each
     * char and the low 16 bits of the length are kept.
     */
    public static void writeString(OutputStream os, String s) throws Exception {
        os.write( (byte) (s.length()>>>8));
        os.write( (byte) s.length());
        for (int i=0, l=s.length(); i<l; i++) {
            os.write((byte) s.charAt(i));
        }
    }
    
    public static void writeArchive(File out, File [] in) {
        try {
            FileEntry [] entries = new FileEntry[in.length];
            for (int i=0; i<entries.length; i++) {
                entries[i] = new FileEntry(in[i]);
            }
            
            // compute offsets; the header stores where the data section starts
            int offset = 4 + (entries.length+1) * 4 + 2;
            // The fixed part counts the entry-count int, the offset int, the n size ints and the
            // 2-byte empty name. Each name then adds its length plus its 2-byte prefix, so two
            // files named a.png and b.txt give 4+12+2+7+7 = 32.
            for (int i=0; i<entries.length; i++)
                offset += entries[i].name.length() + 2;
            int dataOffset = offset;
            // Per-entry offsets are laid out back to back from the data start. They feed only the
            // printout below, since the header stores sizes rather than offsets.
            for (int i=0; i<entries.length; i++) {
                entries[i].offset = dataOffset;
                dataOffset += entries[i].compressedSize;
            }
            
            // debug
            for (int i=0; i<entries.length; i++) {
                // Bits per byte is 8 × compressed / raw. The division is done in double, so an
                // empty file gives a non-finite value instead of throwing.
                System.out.println("file "+i+": "+"\""+entries[i].name+"\" "+entries[i].compressedSize+"/"+entries[i].rawSize+" ("+NumberFormat.getNumberInstance().format(8.*(double) entries[i].compressedSize/(double) entries[i].rawSize)+" bpb) @ "+entries[i].offset);
                
            }
            
            OutputStream os = new FileOutputStream(out);
            try {
                // The count is one more than the file count, matching the n+1 names written below,
                // the first of which is empty.
                writeInt(os, entries.length+1);
                System.out.println(""+(entries.length+1));
                writeInt(os, offset);
                System.out.println(""+offset);
                for (int i=0; i<entries.length; i++)
                    writeInt(os, entries[i].compressedSize);
                writeString(os, "");
                for (int i=0; i<entries.length; i++)
                    writeString(os, entries[i].name);
                for (int i=0; i<entries.length; i++)
                    os.write(entries[i].data);
            } finally {
                os.close();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("error: "+e);
            System.exit(1);
        }        
    }
    
    static class FileEntry {
        
        /**
         * Sets rawSize and compressedSize as side effects. The Deflater uses nowrap true, so the
         * output is raw deflate data with no zlib header or checksum. Closing the stream finishes
         * the deflate output, which must happen before toByteArray.
         */
        public byte [] compress(InputStream is) throws Exception {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DeflaterOutputStream os = new DeflaterOutputStream(buffer, new Deflater(Deflater.BEST_COMPRESSION, true));
            
            int c;
            rawSize = 0;
            while ((c = is.read()) >= 0) {
                os.write(c);
                rawSize++;
            }
            os.close();
            byte [] b = buffer.toByteArray();
            compressedSize = b.length;
            return b;
            
        }
        
        public FileEntry(File f) throws Exception {
            name = f.getName();
            InputStream is = new FileInputStream(f);
            try {
                data = compress(is);
            } finally {
                is.close();
            }

        }
        
        String name;
        int offset;
        int rawSize;
        int compressedSize;
        byte [] data;
    }
    
}
