package app.gamedata;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * One connection of the GameDb pool. acquire takes it, release hands it back.
 */
public class DbConnection {
	public Connection connection;
	private boolean inUse = false;

	/**
	 * Loads the driver class and opens the connection. Returns false on any error.
	 */
	public boolean open(String driver, String url, String user, String password) {
		try {
			Class.forName(driver);
			connection = DriverManager.getConnection(url, user, password);
			return true;
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
	}

	/**
	 * True only when the connection was free; it is then taken.
	 */
	public synchronized boolean acquire() {
		if (inUse) {
			return false;
		}
		inUse = true;
		return true;
	}

	/**
	 * Frees the connection and wakes one thread waiting for a connection.
	 */
	public void release() {
		synchronized (this) {
			inUse = false;
		}
		GameDb.releaseConnection();
	}
}
