/*
 * Loads game events from gs_events and their binary attachments from gs_eventBlobs. Each method
 * takes a connection from GameDb, runs its queries and releases the connection on both the normal
 * path and the SQLException path. A failure prints the stack trace and returns null, or -1 for the
 * count. The instance methods bind the id field as eventid, so it must hold a loaded event's id,
 * as set by getEventById or getEventsBySession. Arrays are sized with countRows, which is why
 * those statements are created scroll-insensitive.
 */
package app.gamedata;

import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * GameEvent class. This is a structural wrapper for a single game event, mapped
 * into the <tt>gs_events</tt> table.
 * 
 */
public class GameEvent {
	/**
	 * Primary key of the gs_events row; every blob query binds it as the eventid parameter.
	 */
	public int id;
	public int sessionId;
	public Date created;
	public String eventName;
	public String playerName;
	public String game1, game2;
	public int gameValue1;
	public int gameValue2;

	/**
	 * Distinct blobType values stored for this event: an empty array when it has no blobs, null
	 * when the query throws.
	 */
	public int[] getBlobTypes()
	{
		int[] blobtypes = null;
		DbConnection con = null;
		try {
			con = GameDb.getConnection();
			StringBuffer qb = new StringBuffer();
			qb.append("select distinct blobType from gs_eventBlobs where eventid=?");
			// The result set must be scrollable because countRows jumps to the last row and back;
			// JDBC rejects last() on a forward-only result set.
			PreparedStatement s = con.connection.prepareStatement(qb.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, id);
			ResultSet rs = s.executeQuery();
			// Sized from the row count, so the loop fills every slot exactly once: three distinct
			// types give int[3].
			blobtypes = new int[countRows(rs)];
			int i = 0;
			while (rs.next()) {
				blobtypes[i++] = rs.getInt(1);
			}
			s.close();
			con.release();
		} catch (SQLException e) {
			if (con != null) {
				con.release();
			}
			e.printStackTrace();
		}

		return blobtypes;
	}

	/**
	 * Same steps as getBlobTypes, but over the gameBlobType column.
	 */
	public int[] getGameBlobTypes()
	{
		int[] blobtypes = null;
		DbConnection con = null;
		try {
			con = GameDb.getConnection();
			StringBuffer qb = new StringBuffer();
			qb.append("select distinct gameBlobType from gs_eventBlobs where eventid=?");
			PreparedStatement s = con.connection.prepareStatement(qb.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, id);
			ResultSet rs = s.executeQuery();
			blobtypes = new int[countRows(rs)];
			int i = 0;
			while (rs.next()) {
				blobtypes[i++] = rs.getInt(1);
			}
			s.close();
			con.release();
		} catch (SQLException e) {
			if (con != null) {
				con.release();
			}
			e.printStackTrace();
		}

		return blobtypes;
	}

	/**
	 * Rows in a scrollable result. getFetchSize is only a hint to the driver, not the row count.
	 */
	private static final int countRows(ResultSet rs) throws SQLException {
		// last() on an empty result returns false and getRow then reports 0, so an empty result
		// yields a zero-length array.
		rs.last();
		int rows = rs.getRow();
		// Rewinds so the caller's rs.next() loop starts again at row 1; without it the loop would
		// see no rows.
		rs.beforeFirst();
		return rows;
	}

	public byte[][] getBlobsByType(int type) {
		return queryBlobs("blobType", type);
	}

	public byte[][] getBlobsByGameType(int type) {
		return queryBlobs("gameBlobType", type);
	}

	/**
	 * Blobs of this event whose column holds type. The column name is appended to the SQL as is;
	 * both callers pass a constant. Returns null if the query throws.
	 */
	private final byte[][] queryBlobs(String column, int type) {
		byte[][] blob = null;
		PreparedStatement s = null; // statement
		DbConnection con = null;

		try {
			con = GameDb.getConnection();
			StringBuffer qb = new StringBuffer();
			qb.append("select content from gs_eventBlobs where eventid=? and ");
			qb.append(column).append("=?");
			s = con.connection.prepareStatement(qb.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			s.setInt(1, id);
			s.setInt(2, type);
			ResultSet rs = s.executeQuery();
			// Each zero-length inner array is only a placeholder and is replaced by the blob bytes
			// in the loop.
			blob = new byte[countRows(rs)][0];
			int i = 0;
			while (rs.next()) {
				Blob b = rs.getBlob(1);
				// JDBC blob positions start at 1, so this reads the whole blob from its first
				// byte.
				blob[i++] = b.getBytes(1, (int) b.length());
			}
			s.close();
			con.release();
		} catch (SQLException e) {
			if (con != null) {
				con.release();
			}
			e.printStackTrace();
		}

		return blob;
	}

	/**
	 * Returns -1 when the query throws, which keeps a failure apart from an empty session, where
	 * count(*) gives 0.
	 */
	public static int countEventsInSession(int sessionid) {
		int count = -1;
		DbConnection con = null;
		try {

			con = GameDb.getConnection();
			Statement s = con.connection.createStatement();
			StringBuffer qb = new StringBuffer();
			qb.append("select count(*) from gs_events where sessionid=");
			qb.append(sessionid);
			qb.append(" order by timestamp");
			ResultSet rs = s.executeQuery(qb.toString());
			// An aggregate count(*) without grouping returns exactly one row, so a single next()
			// is enough.
			if (rs.next()) {
				count = rs.getInt(1);
			}
			s.close();
			con.release();
		} catch (SQLException e) {
			if (con != null) {
				con.release();
			}
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * Groups event ids by session, then loads each event separately. The outer array has one entry
	 * per session, in HashMap key order rather than SQL order. Each inner array holds the events of
	 * that session in timestamp order. Returns null if the first query throws.
	 */
	public static GameEvent[][] getEventsByGameShortName(String gameshortname) {
		GameEvent[][] eventLists = null;
		DbConnection con = null;
		try {
			con = GameDb.getConnection();
			StringBuffer qb = new StringBuffer();
			qb.append("select a.id,a.sessionid from gs_events as a, gs_sessions as b where b.gameshortname=?")
					.append(" and b.id=a.sessionid order by a.sessionid, a.timestamp");
			PreparedStatement s = con.connection.prepareStatement(qb.toString());
			s.setString(1, gameshortname);

			ResultSet rs = s.executeQuery();
			// Each value is an ArrayList of Integer event ids; because rows come sorted by
			// sessionid and then timestamp, each list is in timestamp order.
			HashMap eventsBySession = new HashMap(); // sessionid as key
			while (rs.next()) {
				Integer eventId = new Integer(rs.getInt(1));
				Integer sessionKey = new Integer(rs.getInt(2));
				ArrayList eventIds = null;
				if (eventsBySession.containsKey(sessionKey)) {
					eventIds = (ArrayList) eventsBySession.get(sessionKey);
				} else {
					eventIds = new ArrayList();
				}

				eventIds.add(eventId);
				// For a new session this put inserts the list; for an existing one it stores the
				// same list again.
				eventsBySession.put(sessionKey, eventIds);
			}

			rs.close();
			s.close();
			// The connection is released before the per-event loads, and each getEventById call
			// takes and releases its own connection.
			con.release();

			Object[] sessionKeys = eventsBySession.keySet().toArray();
			eventLists = new GameEvent[sessionKeys.length][0];
			for (int i = 0; i < sessionKeys.length; i++) {
				// Removing each entry empties the map as the arrays are built.
				ArrayList sessionEvents = (ArrayList) eventsBySession.remove(sessionKeys[i]);
				GameEvent[] events = new GameEvent[sessionEvents.size()];
				for (int j = 0; j < sessionEvents.size(); j++) {
					// One query per event: two sessions with 3 and 5 events cost 1 + 8 queries. A
					// failed load leaves a null entry in the inner array.
					events[j] = getEventById(((Integer) sessionEvents.get(j)).intValue());
				}
				sessionEvents.clear();
				eventLists[i] = events;
			}

		} catch (SQLException e) {
			if (con != null) {
				con.release();
			}
			e.printStackTrace();
		}

		return eventLists;
	}

	/**
	 * Find all GameEvents of a session, ordered by timestamp.
	 * 
	 * @param sid
	 *            The id of the session.
	 * @return GameEvent[]
	 */
	public static GameEvent[] getEventsBySession(int sid) {
		GameEvent[] events = null;
		DbConnection con = null;
		try {
			con = GameDb.getConnection();
			// Scroll-insensitive so that countRows can size the array before the rows are read.
			Statement s = con.connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			StringBuffer qb = new StringBuffer();
			qb.append("select * from gs_events where sessionid=").append(sid).append(" order by timestamp");
			ResultSet rs = s.executeQuery(qb.toString());
			events = new GameEvent[countRows(rs)];
			int i = 0;
			while (rs.next()) {
				GameEvent ev = new GameEvent();
				ev.id = rs.getInt("id");
				ev.sessionId = rs.getInt("sessionid");
				ev.created = rs.getDate("created");
				ev.eventName = rs.getString("eventName");
				ev.playerName = rs.getString("playerName");
				ev.game1 = rs.getString("game1");
				ev.game2 = rs.getString("game2");
				ev.gameValue1 = rs.getInt("gameValue1");
				ev.gameValue2 = rs.getInt("gameValue2");
				events[i++] = ev;
			}
			s.close();
			con.release();
		} catch (SQLException e) {
			if (con != null) {
				con.release();
			}
			e.printStackTrace();
		}
		// An empty array when the session has no events; null when the query throws.
		return events;
	}

	/**
	 * Find a GameEvent info by id
	 * 
	 * @param evid
	 *            The id of the event.
	 * @return GameEvent
	 */
	public static GameEvent getEventById(int evid) {
		GameEvent ev = null;
		DbConnection con = null;
		try {
			con = GameDb.getConnection();
			Statement s = con.connection.createStatement();
			StringBuffer qb = new StringBuffer();
			qb.append("select * from gs_events where id=").append(evid);
			ResultSet rs = s.executeQuery(qb.toString());
			// Filtering on id leaves at most the rows with that id; if more than one came back,
			// the last one would win. The result is null when nothing matches.
			while (rs.next()) {
				ev = new GameEvent();
				ev.id = rs.getInt("id");
				ev.sessionId = rs.getInt("sessionid");
				ev.created = rs.getTimestamp("created");
				ev.eventName = rs.getString("eventName");
				ev.playerName = rs.getString("playerName");
				ev.game1 = rs.getString("game1");
				ev.game2 = rs.getString("game2");
				ev.gameValue1 = rs.getInt("gameValue1");
				ev.gameValue2 = rs.getInt("gameValue2");
			}
			s.close();
			con.release();
		} catch (SQLException e) {
			if (con != null) {
				con.release();
			}
			e.printStackTrace();
		}
		return ev;
	}
}
