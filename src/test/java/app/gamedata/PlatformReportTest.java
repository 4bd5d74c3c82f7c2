/*
 * Runs PlatformReport as a separate JVM: with a platform code it prints that platform's details,
 * and without one it lists the seeded platforms and a match count.
 */
package app.gamedata;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

public class PlatformReportTest {
	@Rule
	public DbFixture db = new DbFixture();

	@Test
	public void printsOnePlatformOrListsTheMatches() throws Exception {
		db.exec("INSERT INTO mg_platforms (platformcode,handsetlist,description,platformtype,resolutionclass,"
				+ "xresolution,yresolution,notes) VALUES ('N6600','N6600 N7610','Nokia series 60',1,2,176,208,'fast'),"
				+ "('K700','K700','Sony Ericsson K700',1,3,176,220,'')");

		assertEquals("Platform code: N6600\nHandsetlist: N6600 N7610\nResolution: 176x208 (class: 2)\n"
				+ "Description: Nokia series 60\nNotes: fast\n",
				db.run("app.gamedata.PlatformReport", "settings.dts", "N6600"));
		// With no code, it lists each platform code with its description and then the number of
		// matches.
		assertEquals("N6600\tNokia series 60\nK700\tSony Ericsson K700\n2 matches.\n",
				db.run("app.gamedata.PlatformReport", "settings.dts"));
	}
}
