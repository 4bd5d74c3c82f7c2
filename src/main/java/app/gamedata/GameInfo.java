/*
 * Maps one row of mg_games to an object with public fields. The three finders pass a fixed column
 * name and a value to query, which binds the value, reads the first matching row and releases its
 * pool connection on both the normal and the failing path.
 */
package app.gamedata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class GameInfo {
	public int gameId;
	public String shortName;
	public String name;
	public String baseName;
	public int status;
	public int classId;
	public String developer;
	public String genre;
	public long startDate;
	public long readyDate;
	
	/**
	 * column is joined into the SQL text, while value is bound as a parameter. No match gives
	 * null. Any exception, including one from a null connection, is printed and also gives null.
	 */
	private static final GameInfo query(String column, Object value) {
		GameInfo gi = null;
		DbConnection conn = null;
		try {
			conn = GameDb.getConnection();
			PreparedStatement stmt = conn.connection.prepareStatement("SELECT * from mg_games where "+column+"=?");
			stmt.setObject(1, value);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				gi = new GameInfo(
					rs.getInt("gameid"),
					rs.getString("shortname"),
					rs.getString("name"),
					rs.getString("basename"),
					rs.getInt("status"),
					rs.getInt("class"),
					rs.getString("developer"),
					rs.getString("genre"),
					rs.getLong("start_date"),
					rs.getLong("ready_date")
				);
			}
			rs.close();
			stmt.close();
			conn.release();
		} catch (Exception e) {
			if (conn != null) {
				conn.release();
			}
			e.printStackTrace();
			return null;
		}
		return gi;
	}	
	
	public static GameInfo findByShortName(String name) {
		return query("shortname", name);
	}
	
	public static GameInfo findByBaseName(String name) {
		return query("basename", name);
	}
	
	public static GameInfo findById(int id) {
		// Boxed so setObject binds it as an Integer.
		return query("gameid", Integer.valueOf(id));
	}
		

	public GameInfo(int gameId, String shortName, String name, String baseName, int status, int classId, String developer, String genre, long startDate, long readyDate) {
		this.gameId = gameId;
		this.shortName = shortName;
		this.name = name;
		this.baseName = baseName;
		this.status = status;
		this.classId = classId;
		this.developer = developer;
		this.genre = genre;
		this.startDate = startDate;
		this.readyDate = readyDate;
	}

}
