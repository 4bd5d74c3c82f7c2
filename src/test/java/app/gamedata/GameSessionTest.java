/*
 * Drives GameSession and GameEvent in-process against the fixture database. Sessions are stored
 * with the game name, version and platform taken from mrg.* system properties, and events and
 * matrix blobs are then read back through the static loaders. setUp sets those properties and
 * tearDown clears them, so they do not carry into other tests in the same JVM.
 */
package app.gamedata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class GameSessionTest {
	@Rule
	public DbFixture db = new DbFixture();
	/**
	 * Matches the text form of the created columns, so a loaded Date can be compared with query
	 * output.
	 */
	private final SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Before
	public void setUp() throws Exception {
		GameDb.connect("org.mariadb.jdbc.Driver", db.url, DbFixture.USER, DbFixture.PASSWORD);
		System.setProperty("mrg.SHORTNAME", "WORM");
		System.setProperty("mrg.VERSION", "1.2.3");
		System.setProperty("mrg.PLATFORMNAME", "N6600");
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("mrg.SHORTNAME");
		System.clearProperty("mrg.VERSION");
		System.clearProperty("mrg.PLATFORMNAME");
	}

	@Test
	public void recordsSessionEventsAndBlobsAndReadsThemBack() throws Exception {
		GameSession session = new GameSession("level1", 3, null, 0);
		int start = session.addEvent("start", 7);
		int end = session.addEvent("end", "bonus", 10, 20);
		session.saveEventMatrix(end, 4, new int[][] { { 1, 2, 3 }, { 4, 5, 6 } });

		// Version 1.2.3 is stored as 1×65536 + 2×256 + 3 = 66051. The constructor's "level1" and 3
		// land in game1 and gameValue1.
		assertEquals("WORM,66051,N6600,level1,3", db.query("select gameshortname,gameversion,platformName,game1,gameValue1 from gs_sessions"));
		assertArrayEquals(new int[] { session.sessionId }, GameSession.loadSessionIdsByName("WORM"));
		assertArrayEquals(new int[] { start, end }, session.loadEventIds());
		assertEquals(2, GameEvent.countEventsInSession(session.sessionId));

		GameEvent[] events = GameEvent.getEventsBySession(session.sessionId);
		assertEquals(2, events.length);
		assertEquals("start", events[0].eventName);
		assertEquals(7, events[0].gameValue1);
		assertEquals("bonus", events[1].game1);
		assertEquals(20, events[1].gameValue2);
		// The first index is the session and the second the event, so [0][1] is the "end" event.
		assertEquals(end, GameEvent.getEventsByGameShortName("WORM")[0][1].id);
		assertArrayEquals(new int[] { GameSession.TYPE_MATRIX }, events[1].getBlobTypes());
		// getBlobTypes gives the session's type, while getGameBlobTypes gives the 4 passed to
		// saveEventMatrix.
		assertArrayEquals(new int[] { 4 }, events[1].getGameBlobTypes());
		byte[][] blobs = events[1].getBlobsByType(GameSession.TYPE_MATRIX);
		assertEquals(1, blobs.length);
		assertEquals(32, blobs[0].length);
		// The 2×3 matrix is read back as 32 bytes, the last of which is 6, equal to the last
		// matrix value.
		assertEquals(6, blobs[0][31]);
	}

	@Test
	public void readsAnEventWithItsOwnBlobsAndCreatedTime() throws Exception {
		GameSession session = new GameSession("level1", 3, null, 0);
		int start = session.addEvent("start");
		// The matrix goes on a second event, so the "start" event must come back with no blobs of
		// its own.
		session.saveEventMatrix(session.addEvent("end"), 4, new int[][] { { 1 } });
		GameEvent event = GameEvent.getEventById(start);
		assertEquals(db.query("select created from gs_events where id=" + start), stamp.format(event.created));
		assertArrayEquals(new int[0], event.getBlobTypes());
		assertArrayEquals(new int[0], event.getGameBlobTypes());
		assertEquals(0, event.getBlobsByType(GameSession.TYPE_MATRIX).length);
	}

	@Test
	public void loadsAStoredSessionWithoutRecordingAnother() throws Exception {
		int id = new GameSession(42).sessionId;
		// Changing the property before loading shows that loadSession takes platformName from the
		// stored row and adds no new row.
		System.setProperty("mrg.PLATFORMNAME", "K700");
		GameSession session = GameSession.loadSession(id);
		assertEquals("42,0,N6600", db.query("select gamePackageID,gameValue1,platformName from gs_sessions"));
		assertEquals(42, session.gamePackageId);
		assertEquals("N6600", session.platformName);
		assertEquals(db.query("select created from gs_sessions"), stamp.format(session.created));
	}
}
