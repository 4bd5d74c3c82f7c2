/*
 * Runs MaterialDownloader as a separate JVM and checks the files it writes into the fixture
 * folder. Requirement groups, templates and stored files are seeded in SQL, so each command's
 * output and written names can be traced to those rows.
 */
package app.gamedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

public class MaterialDownloaderTest {
	@Rule
	public DbFixture db = new DbFixture();

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(db.dir, name).toPath()), "UTF-8");
	}

	@Test
	public void writesTheMaterialsOfAGroupUnderTheirTemplateNames() throws Exception {
		// icon is locale-specific with a name template. splash has an empty template, and jingle
		// belongs to the group sounds under game -1.
		db.exec("INSERT INTO mg_games (shortname,name,basename) VALUES ('WORM','Worm','worm');"
				+ "INSERT INTO mg_platforms (platformcode,handsetlist,platformtype) VALUES ('N6600','N6600',1);"
				+ "INSERT INTO mg_material_type (shortcode,fileformat) VALUES ('ICON',1),('SPLASH',2),('JINGLE',4);"
				+ "INSERT INTO mg_material_requirementgroup (name) VALUES ('menu graphics'),('sounds');"
				+ "INSERT INTO mg_material_requirement (name,typeid,locale_specific,filenametemplate,amount,groupid,maxsize) "
				+ "VALUES ('icon',1,'true','%GAMESHORTNAME%_%TYPECODE%_%LOCALE%',1,1,-1),('splash',2,'false','',-1,1,100),"
				+ "('jingle',3,'false','%TYPECODE%_%LOCALE%',1,2,-1);"
				+ "INSERT INTO mg_material (gameid,typeid,locale,filename,filesize) VALUES (1,1,'EN','icon_en.png',6),"
				+ "(1,1,'DE','icon_de.png',6),(1,2,'XX','splash.jpg',4),(-1,3,'XX','jingle.wav',3);"
				+ "INSERT INTO mg_materialfile VALUES (1,'PNG-EN'),(2,'PNG-DE'),(3,'JPEG'),(4,'WAV')");

		assertEquals("menu graphics\nsounds\n", db.run("app.gamedata.MaterialDownloader", "groups"));
		// The test command reports the file it would write but writes nothing.
		assertTrue(db.run("app.gamedata.MaterialDownloader", "test", "menu", "worm", "de").contains("write WORM_ICON_DE.png"));
		assertFalse(new File(db.dir, "WORM_ICON_DE.png").exists());

		db.run("app.gamedata.MaterialDownloader", "menu", "worm", "de");
		// The template %GAMESHORTNAME%_%TYPECODE%_%LOCALE% with WORM, ICON and the locale de gives
		// WORM_ICON_DE, plus .png. The splash keeps its stored name.
		assertEquals("PNG-DE", read("WORM_ICON_DE.png"));
		assertEquals("JPEG", read("splash.jpg"));

		// The three files are game 1's two icons and its splash. Here the stored file names are
		// kept, as in icon_en.png.
		assertTrue(db.run("app.gamedata.MaterialDownloader", "all", "worm").contains("downloading 3 files."));
		assertEquals("PNG-EN", read("icon_en.png"));

		// no game given: the materials of no game
		db.run("app.gamedata.MaterialDownloader", "sounds");
		// %TYPECODE%_%LOCALE% gives JINGLE_XX for the locale XX.
		assertEquals("WAV", read("JINGLE_XX.wav"));
	}

	@Test
	public void saysThatAnUnknownGroupIsNotFound() throws Exception {
		assertTrue(db.run("app.gamedata.MaterialDownloader", "nogroup", "ZAP").contains("requirement group nogroup not found!"));
	}
}
