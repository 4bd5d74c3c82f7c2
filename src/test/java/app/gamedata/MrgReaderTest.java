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
		db.exec("INSERT INTO mg_games (shortname,basename) VALUES ('WORM','worm');"
				+ "INSERT INTO mg_distversions (shortname) VALUES ('DEFAULT');"
				+ "INSERT INTO mg_platforms (platformcode,handsetlist,platformtype) VALUES ('N6600','N6600',1)");
		db.write("worm_n6600.mrg", "SHORTNAME=WORM\nAREACODE=EU\nFILENAMETEMPLATE=worm_n6600\n"
				+ "FINALDIRECTORY=final\\worm\\n6600\nDISTVERSION=DEFAULT\nPLATFORMNAME=N6600\nVERSION=1.1.0\n"
				+ "LANGUAGELIST=EN_DE\nRUNKOTYPE=1\nGAMETYPE=1\nPROJECTSTATUS=0\nCOMPILETIMESTAMP=1700000000\n"
				+ "EMERGEVERSION=2.3.4\nUSER=anna\nPACKAGEID=%PACKAGEID%\n");
		db.write("worm_n6600.jar", "JAR");
		db.write("worm_n6600.jad", "JAD");
		db.write("worm_n6600.txl", "TXL");

		assertTrue(db.run("app.gamedata.MrgReader", "settings.dts", "worm_n6600.mrg", "1").contains("added package (id: 1)"));
		assertEquals("1,1,1,1,65792,EN DE,worm_n6600,worm/n6600,3,131844,0,1,anna,EU",
				db.query("select packageid,gameid,distversionid,platformid,version,languagelist,filename,directory,"
						+ "jarsize,runkoversion,status,teststatus,compileuser,areacode from mg_package"));
		assertEquals("JAD,JAR,TXL", db.query("select jadfile,jarfile,txlfile from mg_packagefiles"));
		assertTrue(db.query("select mrgfile from mg_packagefiles").endsWith("PACKAGEID=1\n"));

		assertTrue(db.run("app.gamedata.MrgReader", "settings.dts", "worm_n6600", "1").contains("package already exists"));
		db.write("worm_n6600.jar", "JAR2");
		assertTrue(db.run("app.gamedata.MrgReader", "settings.dts", "worm_n6600", "1", "replace")
				.contains("forced replace of game package! (packageid: 1)"));
		assertEquals("1", db.query("select count(*) from mg_package"));
		assertEquals("1,JAR2", db.query("select packageid,jarfile from mg_packagefiles"));
	}
}
