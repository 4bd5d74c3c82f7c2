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
		write(d, "res/a", "hello");
		write(d, "res/b", "0123456789");
		write(d, "res/g0", "images are left out");
		String out = run(d, 0, "app.build.DataPacker", "res", "tmp/settings.dts");
		assertTrue(out, out.contains("[INFO] datafile size 37/10240"));

		String dat = read(d, "final/demo.dat");
		assertEquals(dat, read(d, "tmp/finaljar/S.dat"));
		DataInputStream in = new DataInputStream(new FileInputStream(new File(d, "final/demo.dat")));
		assertEquals(37, in.readInt());
		int header = in.readInt();
		assertEquals(2, in.readInt());
		int[] sizes = { in.readShort(), in.readShort() };
		String[] names = { in.readUTF(), in.readUTF() };
		int pos = 8 + header;
		for (int i = 0; i < 2; i++) {
			assertEquals(read(d, "res/" + names[i]), dat.substring(pos, pos + sizes[i]));
			pos += sizes[i];
		}
		in.close();
		assertTrue(read(d, "tmp/bin_include.javai").contains("#define DOJA_GAME_DATAFILE_ID " + TextUtils.md5Hex("demo.dat")));
	}
}
