/*
 * Tests CompileGroup, which reads the compile.ini section of one game group and builds each listed
 * platform through the given shell. With ADD_TO_DB set, it also records the packages in the
 * database that DbFixture provides. The first test sets up the game, platform and distribution
 * rows, a copy of the demo data and the settings, then checks compile.log, the mg_package rows and
 * the stored jar and jad. The second checks that failures print no OK and that a long failing
 * output reaches the error log in full.
 */
package app.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.gamedata.DbFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;

public class CompileGroupTest {
	/** The MIDlets' data project (engine demo), also an EMERGE folder, that the cn stand-in builds. */
	public static final File DEMO = new File("src/main/midlet-data");
	/**
	 * The path is absolute because the build processes run in another working folder, where a
	 * relative path would resolve elsewhere.
	 */
	public static final String SHELL = new File("stubs/bin/4nt.exe").getAbsolutePath();

	@Rule
	public DbFixture db = new DbFixture();

	/**
	 * Files.walk lists each folder before its contents, so every target folder exists before a
	 * file is copied into it. Files.copy is given no options, so it fails if a file already exists
	 * at the target.
	 */
	public static void copy(File from, File to) throws Exception {
		for (Iterator i = Files.walk(from.toPath()).iterator(); i.hasNext();) {
			Path p = (Path) i.next();
			Path q = to.toPath().resolve(from.toPath().relativize(p));
			if (Files.isDirectory(p)) Files.createDirectories(q);
			else Files.copy(p, q);
		}
	}

	@Test
	public void buildsEachPlatformOfTheGroupAndInstallsThePackages() throws Exception {
		// S and GAMEMIDLET are inserted in this order; the expected mg_package rows below assume
		// platform ids 1 and 2.
		db.exec("INSERT INTO mg_games (shortname,basename) VALUES ('DEMO','demo');"
				+ "INSERT INTO mg_platforms (platformcode,handsetlist,platformtype) VALUES ('S','S',1),('GAMEMIDLET','GAMEMIDLET',1);"
				+ "INSERT INTO mg_distversions (shortname) VALUES ('DEFAULT')");
		copy(DEMO, db.dir);
		db.write("settings.dts", "EMERGE=" + db.dir + "\nMRGDEV=" + db.dir + "\nTEMP=" + db.dir + "/tmp\n");
		// Only the [demo] section belongs to group DEMO. The [other] section with MAINMIDLET must
		// be skipped, which the log check confirms.
		db.write("compile.ini", "[other]\nAREAS C_US\nC_US MAINMIDLET\n[demo]\nDISTVERSION D_DEFAULT\nAREAS C_EU\nC_EU S GAMEMIDLET\n"
				+ "SINGLELANG EN\nEXTRAPARAMS STATUS_DEVELOPMENT\nADD_TO_DB 1\n");

		db.run("app.build.CompileGroup", "settings.dts", SHELL, "compile.ini", "DEMO");
		String log = new String(Files.readAllBytes(new File(db.dir, "compile.log").toPath()));
		assertTrue(log, log.contains("[OK] S EN D_DEFAULT C_EU STATUS_DEVELOPMENT")
				&& log.contains("[OK] GAMEMIDLET EN D_DEFAULT C_EU STATUS_DEVELOPMENT") && !log.contains("MAINMIDLET"));
		// Each platform gets one package row, with area EU taken from C_EU and file names demo_S
		// and demo_GameMidlet.
		assertEquals("1,65536,demo_S,EN,EU,1;2,65536,demo_GameMidlet,EN,EU,1",
				db.query("select platformid,version,filename,languagelist,areacode,teststatus from mg_package order by 1"));
		File jar = new File(db.dir, "final/demo_GameMidlet.jar");
		String jad = new String(Files.readAllBytes(new File(db.dir, "final/demo_GameMidlet.jad").toPath()));
		// The jad must carry the real jar length, and package 2's database row must hold the same
		// jar bytes and jad text.
		assertTrue(jad, jad.contains("MIDlet-Jar-Size: " + jar.length()));
		assertEquals(jar.length() + "," + jad, db.query("select length(jarfile),jadfile from mg_packagefiles where packageid=2"));
	}

	@Test
	public void reportsAFailedRunWithItsWholeOutput() throws Exception {
		db.write("compile.ini", "[demo]\nDISTVERSION D_DEFAULT\nAREAS C_EU\nC_EU S\nSINGLELANG EN\n");
		// compile.bat cannot be written
		db.write("settings.dts", "TEMP=" + db.dir + "/missing\n");
		// The exit status is not checked; only the absence of [OK] marks this run as failed.
		String out = db.run("app.build.CompileGroup", "settings.dts", SHELL, "compile.ini", "DEMO");
		assertFalse(out, out.contains("[OK]"));

		// a shell that prints more than one read takes and leaves compile.err
		db.write("settings.dts", "TEMP=" + db.dir + "/tmp\n");
		db.write("shell", "#!/bin/sh\nseq 5000\necho LAST\n");
		new File(db.dir, "shell").setExecutable(true);
		out = db.run("app.build.CompileGroup", "settings.dts", db.dir + "/shell", "compile.ini", "DEMO");
		String log = new String(Files.readAllBytes(new File(db.dir, "cn.error0.log").toPath()));
		// cn.error0.log must end with the last lines of the shell's output, so nothing after the
		// first read is lost, and the run must report [FAIL].
		assertTrue(out, out.contains("[FAIL]") && log.contains("\n4999\n5000\nLAST\n"));
	}
}
