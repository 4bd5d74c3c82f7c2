/*
 * Loads the environment named by the first argument, then claims the highest-priority queue row
 * with buildstatus 0 by setting its status to 1 and a fixed computer name. The connection is
 * released even after an SQLException.
 */
package app.tools;

import app.build.BuildConfig;
import app.gamedata.DbConnection;
import app.gamedata.GameDb;

import java.sql.SQLException;
import java.sql.Statement;

public class BuildQueueUpdater {
	public static void main(String[] args) {
		BuildConfig.loadEnvironment(args[0]);
		
		DbConnection dbcon = GameDb.getConnection();
		
		try {
			Statement stmt = dbcon.connection.createStatement();
			stmt.executeUpdate("update mg_build_queue set buildstatus=1, computername='computereee' where buildstatus=0 order by priority desc limit 1");
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		dbcon.release();
	}
}
