/*
 * Calls BuildClient and GameDb in-process against the fixture database. It checks that a host
 * registers only once and that GameDb.getConnection blocks on GameDb.lock until a connection is
 * released.
 */
package app.gamedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class BuildClientTest {
	@Rule
	public DbFixture db = new DbFixture();

	@Before
	public void setUp() throws Exception {
		GameDb.connect("org.mariadb.jdbc.Driver", db.url, DbFixture.USER, DbFixture.PASSWORD);
	}

	@Test
	public void registersThisHostOnceUnderItsGeneratedId() throws Exception {
		BuildClient first = BuildClient.registerCurrent();
		assertTrue(first.getId() > 0);
		// A second registration returns the same id, and the table keeps one row with status 1.
		assertEquals(first.getId(), BuildClient.registerCurrent().getId());
		assertEquals("1,1", db.query("select count(*),status from mg_build_clients"));
	}

	@Test
	public void waitsForAConnectionWhileThePoolIsTaken() throws Exception {
		DbConnection first = GameDb.getConnection();
		// Holds three connections without releasing them, which the test treats as the whole pool.
		GameDb.getConnection();
		GameDb.getConnection();
		Thread fourth = new Thread(() -> GameDb.getConnection().release());
		fourth.start();
		// it waits on GameDb.lock, which a release notifies
		int waitingOn = 0;
		// Polls up to 100 × 20 ms, comparing the identity hash of the monitor the fourth thread
		// waits on with that of GameDb.lock.
		for (int i = 0; i < 100 && waitingOn != System.identityHashCode(GameDb.lock); i++) {
			Thread.sleep(20);
			LockInfo lock = ManagementFactory.getThreadMXBean().getThreadInfo(fourth.getId()).getLockInfo();
			waitingOn = lock == null ? 0 : lock.getIdentityHashCode();
		}
		assertEquals(System.identityHashCode(GameDb.lock), waitingOn);
		// Releasing one connection lets the fourth thread take it and release it, so it ends
		// within the 5 s join.
		first.release();
		fourth.join(5000);
		assertFalse(fourth.isAlive());
	}
}
