/*
 * Tests DataPacker, which packs the files of a resource folder into one data file and writes it to
 * final and to the jar folder. The file starts with the total size and the header length, followed
 * by a header of entry count, entry sizes and names. DataPacker also writes an include holding the
 * file's id. The tests read this layout back with DataInputStream, unpack an LZW-compressed entry
 * with LzwCodec, and check that failed writes end with status 1.
 */
package app.build;

import static app.build.ToolFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataPackerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void packsTheResourceFilesBehindANamedHeader() throws Exception {
		File d = dir.getRoot();
		project(d, "");
		// The project's DOJA_SPSIZE is raised from 10240 to 65536 so that the 40031-byte file fits
		// within it.
		write(d, "data/demo.ini", read(d, "data/demo.ini").replace("DOJA_SPSIZE 10240", "DOJA_SPSIZE 65536"));
		write(d, "res/a", "hello");
		write(d, "res/b", "0123456789".repeat(4000));
		// g0 must not be packed; the header below lists only two entries.
		write(d, "res/g0", "images are left out");
		String out = run(d, 0, "app.build.DataPacker", "res", "tmp/settings.dts");
		assertTrue(out, out.contains("[INFO] datafile size 40031/65536"));

		String dat = read(d, "final/demo.dat");
		assertEquals(dat, read(d, "tmp/finaljar/S.dat"));
		DataInputStream in = new DataInputStream(new FileInputStream(new File(d, "final/demo.dat")));
		// 40031 is the whole file: 8 bytes for the two leading ints, an 18-byte header (count 4,
		// two sizes 8, names a and b as writeUTF, 3 bytes each), then 5 + 40000 data bytes.
		assertEquals(40031, in.readInt());
		int header = in.readInt();
		assertEquals(2, in.readInt());
		int[] sizes = { in.readInt(), in.readInt() };
		String[] names = { in.readUTF(), in.readUTF() };
		// Data starts after the two leading ints and the header, here 8 + 18 = 26, and follows in
		// the order of the names.
		int pos = 8 + header;
		for (int i = 0; i < 2; i++) {
			assertEquals(read(d, "res/" + names[i]), dat.substring(pos, pos + sizes[i]));
			pos += sizes[i];
		}
		in.close();
		// The id is the MD5 in hex of the file name demo.dat.
		assertTrue(read(d, "tmp/bin_include.javai").contains("#define DOJA_GAME_DATAFILE_ID " + TextUtils.md5Hex("demo.dat")));
	}

	@Test
	public void compressedEntriesUnpackToTheirFilesOnEveryRun() throws Exception {
		File d = dir.getRoot();
		project(d, " DOJA_COMPRESS_DATA");
		write(d, "res/a", "hello");
		// b is 101 bytes of repeated text, and the test expects its entry to be compressed.
		String b = "ab".repeat(50) + "c";
		write(d, "res/b", b);
		run(d, 0, "app.build.DataPacker", "res", "tmp/settings.dts");
		// the second run finds the .z file of the first one in the folder
		run(d, 0, "app.build.DataPacker", "res", "tmp/settings.dts");

		DataInputStream in = new DataInputStream(new FileInputStream(new File(d, "final/demo.dat")));
		in.readInt();
		int pos = 8 + in.readInt();
		assertEquals(2, in.readInt());
		int[] sizes = new int[2];
		for (int i = 0; i < 2; i++) {
			sizes[i] = in.readInt();
			// A negative size marks a compressed entry of -size packed bytes, followed by an extra
			// int holding the unpacked length, here 101.
			if (sizes[i] < 0)
				assertEquals(b.length(), in.readInt());
		}
		String[] names = { in.readUTF(), in.readUTF() };
		in.close();
		// The entry order is not fixed, so b's index comes from its name; if b is second, its data
		// starts after a's.
		int i = names[0].equals("b") ? 0 : 1;
		assertTrue(sizes[i] < 0);
		if (i == 1)
			pos += sizes[0];
		String packed = read(d, "final/demo.dat").substring(pos, pos - sizes[i]);
		write(d, "b.z", packed);
		assertEquals(0, LzwCodec.decompressFile(new File(d, "b.z").getPath(), new File(d, "b.out").getPath()));
		assertEquals(b, read(d, "b.out"));
		// Cutting two bytes off the packed data makes decompressFile return -1 instead of 0.
		write(d, "b.z", packed.substring(0, packed.length() - 2));
		assertEquals(-1, LzwCodec.decompressFile(new File(d, "b.z").getPath(), new File(d, "b.out").getPath()));
	}

	@Test
	public void failedWritesEndTheRunWithStatusOne() throws Exception {
		File d = dir.getRoot();
		project(d, "");
		write(d, "res/a", "hello");
		write(d, "tmp/finaljar/S.dat", "old");
		// With the final folder gone, the package cannot be written, so the run must end with
		// status 1.
		new File(d, "final").delete();
		run(d, 1, "app.build.DataPacker", "res", "tmp/settings.dts");
		write(d, "tmp/settings.dts", read(d, "tmp/settings.dts").replace("PHONE EN", "PHONE EN DOJA_COMPRESS_ALL_JAR"));
		// The same failure status must hold with DOJA_COMPRESS_ALL_JAR added to the settings.
		run(d, 1, "app.build.DataPacker", "res", "tmp/settings.dts");
		// neither run went on to copy the missing package over the one in the jar folder
		assertEquals("old", read(d, "tmp/finaljar/S.dat"));
		// the package is written, but its copy into the missing jar folder fails
		new File(d, "final").mkdir();
		// The file goes first because File.delete does not remove a folder that still holds files.
		new File(d, "tmp/finaljar/S.dat").delete();
		new File(d, "tmp/finaljar").delete();
		run(d, 1, "app.build.DataPacker", "res", "tmp/settings.dts");
	}
}
