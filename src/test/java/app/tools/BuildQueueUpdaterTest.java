/*
 * Runs BuildQueueUpdater with settings.dts against a test database and checks the mg_build_queue
 * rows it leaves.
 */
package app.tools;

import static org.junit.Assert.assertEquals;

import app.gamedata.DbFixture;

import org.junit.Rule;
import org.junit.Test;

public class BuildQueueUpdaterTest {
	@Rule
	public DbFixture db = new DbFixture();

	@Test
	public void marksTheHighestPriorityPendingJobRunning() throws Exception {
		// Of the two jobs with status 0, DE has the higher priority (300 over 100); FR is already
		// at 2 and is not a candidate.
		db.exec("INSERT INTO mg_build_queue (locale,priority,buildstatus) VALUES ('EN',100,0),('DE',300,0),('FR',500,2)");

		db.run("app.tools.BuildQueueUpdater", "settings.dts");
		// Only DE moves to status 1 and gets a computer name; the other rows keep their status and
		// a null name.
		assertEquals("EN,0,null;DE,1,computereee;FR,2,null",
				db.query("select locale,buildstatus,computername from mg_build_queue order by buildid"));
	}
}
