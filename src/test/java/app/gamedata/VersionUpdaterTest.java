/*
 * Runs VersionUpdater as a separate JVM on a history text file of [version] headers and
 * type:bug:user:description lines. It checks that a good file replaces the game's stored rows and
 * that a file with an entry that cannot be stored leaves them in place.
 */
package app.gamedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

public class VersionUpdaterTest {
	@Rule
	public DbFixture db = new DbFixture();

	@Test
	public void replacesTheHistoryOfTheGameNamedByTheFile() throws Exception {
		db.exec("INSERT INTO mg_games (shortname,basename) VALUES ('WORM','worm');"
				+ "INSERT INTO mg_users (username) VALUES ('anna'),('ben');"
				+ "INSERT INTO mg_version VALUES (1,1,'new',0,1,'old row')");
		// The line before the first header is not loaded, giving 3 entries. An empty bug id
		// becomes 0, and the unknown user nobody becomes -1.
		db.write("worm.txt", "# history\nnew:1:anna:before any version\n[1.0.0]\nnew::anna:first release\n"
				+ "fix:12:ben:score: shown twice\n\n[1.1.0]\nnew:3:nobody:levels\n");

		// no settings file on the command line: tmp/settings.dts names the database
		assertTrue(db.run("app.gamedata.VersionUpdater", "worm.txt").contains("Loaded 3 entries."));
		// The old row is gone, leaving only the three loaded entries.
		assertEquals("65536,new,0,1,first release;65536,fix,12,2,score: shown twice;65792,new,3,-1,levels",
				db.query("select version,type,bugid,userid,description from mg_version where gameid=1 order by version,bugid"));
	}

	@Test
	public void keepsTheHistoryWhenAnEntryCannotBeStored() throws Exception {
		db.exec("INSERT INTO mg_games (shortname,basename) VALUES ('WORM','worm');"
				+ "INSERT INTO mg_version VALUES (1,1,'new',0,1,'old row')");
		// the type column holds 64 characters
		db.write("worm.txt", "[1.0.0]\nnew::anna:first release\nfixed the crash when pausing during the boss fight of level twelve:12:ben:\n");

		assertFalse(db.run("app.gamedata.VersionUpdater", "worm.txt").contains("Loaded"));
		// The earlier row survives, and nothing is reported as loaded.
		assertEquals("old row", db.query("select description from mg_version"));
	}
}
