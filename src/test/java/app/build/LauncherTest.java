/*
 * Tests Launcher, which reads a project's settings, ini, list, language, sound and binary files.
 * It writes the build's include files, jad, manifest and mrg into tmp and the packed game data
 * into tmp/finaljar. Each test sets up a project with ToolFixture.project, sometimes with extra
 * settings flags or edited data, runs Launcher expecting a given exit status, and compares the
 * written files whole or by lines they contain.
 */
package app.build;

import static app.build.ToolFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void writesIncludesJadManifestAndDataFiles() throws Exception {
		File d = dir.getRoot();
		project(d, "");
		run(d, 0, "app.build.Launcher", "tmp/settings.dts");

		// [H_PHONE] overrides the defaults, and %RESOLUTION% is filled in afterwards
		assertEquals("MIDlet-Jar-URL: demo_176x208.jar\nMIDlet-Name: Demo\nMIDlet-Version: 1.0.0\n", read(d, "tmp/tmp.jad"));
		// The manifest carries the same attributes without the jar URL.
		assertEquals("MIDlet-Name: Demo\nMIDlet-Version: 1.0.0\n", read(d, "tmp/Manifest.mf"));
		assertTrue(read(d, "tmp/tmp.mrg").contains("\nRESOLUTION=176x208\n"));
		assertTrue(read(d, "tmp/keys_include.javai").contains("#define KEY_LEFT -3\n"));
		String language = read(d, "tmp/language.javai");
		assertTrue(language.contains("#define TEXT_START_INDEX 1\n"));
		assertFalse(language.contains("HIDDEN"));
		assertTrue(read(d, "tmp/menu_include.javai").contains("#define MAINMENU 0\n"));
		assertTrue(read(d, "tmp/includeList.cjavai").contains("#include \"indextables.javai\""));

		ByteArrayOutputStream texts = new ByteArrayOutputStream();
		// Each text is written with writeUTF, a two-byte length followed by the bytes, and the
		// file is compared as ISO-8859-1; the first text comes out as Hello 1.0.0.
		new DataOutputStream(texts).writeUTF("Hello 1.0.0");
		new DataOutputStream(texts).writeUTF("Start");
		assertEquals(texts.toString("ISO-8859-1"), read(d, "tmp/finaljar/l"));
		// one palette of 3 colours in RGB565, sorted; the image indexes into it, then 0 variants
		assertEquals("\1\4\u00f8\0\7\u00e0\0\37", read(d, "tmp/finaljar/p"));
		assertEquals("\0\4\0\3\0\1\2\3\0\0\0\0\0\0\0\0\0\0", read(d, "tmp/finaljar/g0"));
		assertEquals("MThd-beep", read(d, "tmp/finaljar/s"));
		assertEquals("\1\2\3\4\5", read(d, "tmp/finaljar/b1"));
		// sound type MID, then the FIRE key list: (-5) shifted by KEYCODEADD 30, and 53
		assertTrue(read(d, "tmp/finaljar/i").startsWith("\1\0\31\0\65"));
		assertTrue(new File(d, "tmp/finaljar/icon.png").isFile());
	}

	@Test
	public void textWithoutValueStopsTheBuild() throws Exception {
		File d = dir.getRoot();
		project(d, "");
		// NOVALUE is listed but has no line in the language file, which must stop the build with
		// status 1.
		write(d, "data/lst/demo.lst", "[GAME]\n:TEXT:HELLO\n:TEXT:NOVALUE\n");
		assertTrue(run(d, 1, "app.build.Launcher", "tmp/settings.dts").contains("FATAL ERROR: text NOVALUE not found!"));
	}

	@Test
	public void writesStaticTextsAlertsAndSoundsInOwnFiles() throws Exception {
		File d = dir.getRoot();
		project(d, " SFXPARAM_SOUNDPERFILE");
		write(d, "data/lst/demo.lst", "[GAME]\n:TEXT:HELLO\n:TEXT:QUOTE STATIC\n:SOUND:BEEP\n:SOUND:BELL\n");
		// The value of QUOTE keeps escaped quotes and a \n escape, which the include must
		// reproduce unchanged.
		write(d, "data/lng/demo.lng", "HELLO Hello\nQUOTE Say \\\"hi\\\"\\nbye\n");
		// BEEP is an SPF track read from a file; BELL has no file, only an alert type.
		write(d, "data/sfx/demo.sfx", "BEEP SPF sounds/beep.mid\nBELL ALERTTYPE INFO\n");
		run(d, 0, "app.build.Launcher", "tmp/settings.dts");

		// a static text stays one string literal
		assertTrue(read(d, "tmp/language.javai").contains("#define TEXT_QUOTE \"Say \\\"hi\\\"\\nbye\"\n"));
		// each SPF track in a file of its own; an alert takes priority and loop as every sound
		assertEquals("MThd-beep", read(d, "tmp/finaljar/0.spf"));
		assertTrue(read(d, "tmp/sfx_include.cjavai").contains("#define sfx_playExt_BELL(priority, loop) AlertType.INFO"));
	}

	@Test
	public void failedTextOrSoundDataStopsTheBuild() throws Exception {
		File d = dir.getRoot();
		project(d, "");
		String ini = read(d, "data/demo.ini");
		// Appending TEXT_MAXFILESIZE 10k to the ini must make writing the texts fail with status
		// 1.
		write(d, "data/demo.ini", ini + "TEXT_MAXFILESIZE 10k\n");
		assertTrue(run(d, 1, "app.build.Launcher", "tmp/settings.dts").contains("Exception writing textdatas"));

		write(d, "data/demo.ini", ini);
		// With the ini restored, a TONE sound whose text file holds d=x must make the sound data
		// fail instead.
		write(d, "data/sfx/demo.sfx", "BEEP TONE sounds/beep.txt\n");
		write(d, "data/sounds/beep.txt", "beep:d=x:c\n");
		assertTrue(run(d, 1, "app.build.Launcher", "tmp/settings.dts").contains("Exception writing sound data!"));
	}

	@Test
	public void readsBlankSettingsLinesTwoPartVersionsAndNegatedGroups() throws Exception {
		File d = dir.getRoot();
		project(d, "");
		// A trailing blank line in the settings must be accepted.
		write(d, "tmp/settings.dts", read(d, "tmp/settings.dts") + "\n");
		write(d, "emerge/data/emerge.version", "[1.0]\n");
		write(d, "data/demo.ini", read(d, "data/demo.ini") + "[!(H_OTHER|NOSUCHFLAG)]\nNOT_OTHER\n");
		// The two-part version 1.0 in emerge.version counts as equal to the game's 1.0.0.
		assertTrue(run(d, 0, "app.build.Launcher", "tmp/settings.dts").contains("Game is up to date with EMERGE. 1.0.0=1.0"));
		// Neither H_OTHER nor NOSUCHFLAG is set, so the negated group applies and NOT_OTHER
		// reaches the mrg with an empty value.
		assertTrue(read(d, "tmp/tmp.mrg").contains("\nNOT_OTHER=\n"));
	}

	@Test
	public void writesIncbinArraysAndTheSizeOfEachSeparateBinary() throws Exception {
		File d = dir.getRoot();
		project(d, " DATA_SEPARATE_BINARIES DATA_CACHE_BINARIES");
		// TABLE is added as an INCBIN right after the LEVEL binary.
		write(d, "data/lst/demo.lst", read(d, "data/lst/demo.lst").replace(":BINARY:LEVEL\n", ":BINARY:LEVEL\n:INCBIN:TABLE\n"));
		write(d, "data/bin/demo.bin", "LEVEL levels/level.dat\nTABLE levels/table.h\n");
		// Only the short array becomes data; the int constant OTHER does not appear in the output.
		write(d, "data/levels/table.h", "static final short[] TABLE = {1, 2};\nstatic final int OTHER = 3;\n");
		run(d, 0, "app.build.Launcher", "tmp/settings.dts");

		assertEquals("\1\2\3\4\5", read(d, "tmp/finaljar/b0"));
		// With separate binaries, the level data is file b0 and the table is b1. The table holds
		// shorts 1 and 2 big-endian, 4 bytes in all, so the group sizes are 5 and 4.
		assertEquals("\0\1\0\2", read(d, "tmp/finaljar/b1"));
		assertTrue(read(d, "tmp/indextables.javai").contains("// BIN_GROUPSIZETABLE[] = {5, 4, }"));
	}
}
