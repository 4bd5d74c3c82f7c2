/*
 * Runs MrgReader as a separate JVM to install game packages written into the fixture folder, and
 * calls GamePackage.addPackage in-process once. writePackage seeds the game, distribution version
 * and platform, then writes the .mrg, the .txl and one file per extension, each holding its
 * extension in upper case. The tests then read back the package and file rows.
 */
package app.gamedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

public class MrgReaderTest {
	@Rule
	public DbFixture db = new DbFixture();

	@Test
	public void installsPackageOnceAndReplacesItsFilesOnlyWhenAsked() throws Exception {
		writePackage("n6600", "N6600", 1, "jar", "jad");

		// Version 1.1.0 is stored as 65792, and EMERGEVERSION 2.3.4 as 2×65536 + 3×256 + 4 =
		// 131844. EN_DE becomes "EN DE".
		assertTrue(db.run("app.gamedata.MrgReader", "settings.dts", "worm_n6600.mrg", "1").contains("added package (id: 1)"));
		// FINALDIRECTORY final\worm\n6600 is stored as worm/n6600, and jarsize 3 is the length of
		// "JAR".
		assertEquals("1,1,1,1,65792,EN DE,worm_n6600,worm/n6600,3,131844,0,1,anna,EU",
				db.query("select packageid,gameid,distversionid,platformid,version,languagelist,filename,directory,"
						+ "jarsize,runkoversion,status,teststatus,compileuser,areacode from mg_package"));
		assertEquals("JAD,JAR,TXL", db.query("select jadfile,jarfile,txlfile from mg_packagefiles"));
		// The stored .mrg text has %PACKAGEID% replaced with the new id 1.
		assertTrue(db.query("select mrgfile from mg_packagefiles").endsWith("PACKAGEID=1\n"));

		// The name also works without the .mrg extension. A second install without replace is
		// refused.
		assertTrue(db.run("app.gamedata.MrgReader", "settings.dts", "worm_n6600", "1").contains("package already exists"));
		db.write("worm_n6600.jar", "JAR2");
		assertTrue(db.run("app.gamedata.MrgReader", "settings.dts", "worm_n6600", "1", "replace")
				.contains("forced replace of game package! (packageid: 1)"));
		assertEquals("1", db.query("select count(*) from mg_package"));
		// With replace, the package keeps id 1 and its row count, while the jar content becomes
		// the new JAR2.
		assertEquals("1,JAR2", db.query("select packageid,jarfile from mg_packagefiles"));
	}

	@Test
	public void storesTheDataAndSignatureFilesOfAPlatformTypeWithFourExtensions() throws Exception {
		// Platform type 2 lists four extensions. The sp and sig files go into the datafile and
		// sigfile columns.
		db.exec("INSERT INTO mg_enum_platformtype VALUES (2, 'DOJA', 'jar', 'jam', 'sp', 'sig')");
		writePackage("d505", "D505", 2, "jar", "jam", "sp", "sig");

		assertTrue(db.run("app.gamedata.MrgReader", "settings.dts", "worm_d505.mrg", "1").contains("added package (id: 1)"));
		assertEquals("SP,SIG", db.query("select datafile,sigfile from mg_packagefiles"));
	}

	@Test
	public void addsThePackageWhenAStoredRowCannotBeCompared() throws Exception {
		writePackage("n6600", "N6600", 1, "jar", "jad");
		// same ids, version, type, status and area, but no language list
		db.exec("INSERT INTO mg_package (gameid,distversionid,platformid,version,type,status,areacode) VALUES (1,1,1,65792,1,0,'EU')");

		// Even with REPLACE, the row without a language list is not reused, and a second package
		// is added.
		assertTrue(db.run("app.gamedata.MrgReader", "settings.dts", "worm_n6600", "1", "REPLACE").contains("added package (id: 2)"));
	}

	@Test
	public void findsTheStoredPackageWhenItsFeaturesAreGivenInLowerCase() throws Exception {
		GameDb.connect("org.mariadb.jdbc.Driver", db.url, DbFixture.USER, DbFixture.PASSWORD);
		for (int i = 0; i < 2; i++) {
			GamePackage p = new GamePackage(1, 1, 1, 65792, new String[] { "EN" }, new String[] { "touch" }, "worm", "worm",
					3, 1, 0, 1, 0, 1, 0, "anna", 0, "EU");
			p.binariesLoaded = true;
			// Only the first call adds a row. The second finds the stored package even though its
			// feature is given in lower case.
			assertEquals(i == 0, p.addPackage(false));
		}
		assertEquals("1", db.query("select count(*) from mg_package"));
	}

	/**
	 * Game WORM, version DEFAULT, a platform of the type, and its files: the .mrg (with a blank and a comment
	 * line among its keys), .txl and one per extension.
	 */
	private void writePackage(String name, String platform, int type, String... extensions) throws Exception {
		db.exec("INSERT INTO mg_games (shortname,basename) VALUES ('WORM','worm');"
				+ "INSERT INTO mg_distversions (shortname) VALUES ('DEFAULT');"
				+ "INSERT INTO mg_platforms (platformcode,handsetlist,platformtype) VALUES ('" + platform + "','" + platform + "'," + type + ")");
		// The blank line and the "# languages" line sit among the keys.
		db.write("worm_" + name + ".mrg", "SHORTNAME=WORM\nAREACODE=EU\nFILENAMETEMPLATE=worm_" + name + "\n"
				+ "FINALDIRECTORY=final\\worm\\" + name + "\nDISTVERSION=DEFAULT\nPLATFORMNAME=" + platform + "\nVERSION=1.1.0\n"
				+ "\n# languages\nLANGUAGELIST=EN_DE\nRUNKOTYPE=1\nGAMETYPE=1\nPROJECTSTATUS=0\nCOMPILETIMESTAMP=1700000000\n"
				+ "EMERGEVERSION=2.3.4\nUSER=anna\nPACKAGEID=%PACKAGEID%\n");
		db.write("worm_" + name + ".txl", "TXL");
		for (String extension : extensions) {
			db.write("worm_" + name + "." + extension, extension.toUpperCase());
		}
	}
}
