/*
 * Holds the game database settings and a fixed pool of three open connections, all in static
 * state. getConnection initializes on first use. init reads gamedb.ini from the emerge, dev and
 * optional user home conf directories, with later files overriding earlier ones, and then connect
 * opens the pool. getConnection blocks on the shared lock until a connection is free.
 * releaseConnection notifies that lock so a blocked caller scans the pool again.
 */
package app.gamedata;

import app.build.BuildConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class GameDb {
    private static final int POOL_SIZE = 3;
    private static DbConnection[] pool;
    private static boolean initialized = false;
    private static String dbDriver;
    private static String dbUrl;
    private static String dbUsername;
    private static String dbPassword;
	
	/**
	 * Minimal key=value reader backed by a Hashtable. Repeated load calls add to the same table,
	 * and a later value replaces an earlier one for the same key.
	 */
	private static class ConfigFile {
		Hashtable properties;
		
		/**
		 * Loads properties from a file. The file has the format [name]=[value].
		 */
		public void load(InputStream is) {
			// Each line is split at its first '='. A line without '=', such as a blank or comment
			// line, is skipped.
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line = null;
			try {
				do {
					line = rd.readLine();
					if (line == null)
						break;
					// Keys and values are not trimmed, so "dburl = x" stores the key "dburl " with
					// value " x", which get("dburl") does not find.
					int pos = line.indexOf("=");
					if (pos == -1)
						continue;
					String key = line.substring(0, pos);
					String value = line.substring(pos + 1);
					properties.put(key, value);
				} while (true);
			} catch (Exception ignored) {
			}
		}

		public String get(String name) {
			return (String) properties.get(name);
		}

		private final void initProperties() {
			properties = new Hashtable();
		}
		
		private ConfigFile() {
			initProperties();
		}
	}
    
    /**
     * Returns true at once when the pool is already open. The emerge and dev files must both open,
     * or init prints the error and returns false. The user home file is optional.
     */
    public static boolean init() {
		if (initialized) {
			return true;
		}
		// Mains that load no settings file use tmp/settings.dts, as GameSession does.
		if (BuildConfig.emergePath == null && new File("tmp/settings.dts").exists()) {
			BuildConfig.loadEnvironment("tmp/settings.dts");
		}

		// One ConfigFile is reused for all three files. After the dev load, a key the dev file
		// lacks still holds the emerge value, and the override below reassigns that same value.
		// For example, dburl set only in the emerge file stays unchanged, while a dbpassword in
		// the dev file wins.
		ConfigFile config = new ConfigFile();
		try {
			config.load(new FileInputStream(BuildConfig.emergePath + File.separator + "conf" + File.separator + "gamedb.ini"));
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
			
		dbDriver = config.get("dbdriver");
		dbUrl = config.get("dburl");
		dbUsername = config.get("dbusername"); 
		dbPassword = config.get("dbpassword");

		try {
			config.load(new FileInputStream(BuildConfig.devPath + File.separator + "conf" + File.separator + "gamedb.ini"));
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}

		if (config.get("dbdriver") != null) {
			dbDriver = config.get("dbdriver");
		}
		if (config.get("dburl") != null) {
			dbUrl = config.get("dburl");
		}
		if (config.get("dbusername") != null) {
			dbUsername = config.get("dbusername");
		}
		if (config.get("dbpassword") != null) {
			dbPassword = config.get("dbpassword");
		}

		if (BuildConfig.userHomePath != null) {
			try {
				config.load(new FileInputStream(BuildConfig.userHomePath + File.separator + "conf"
						+ File.separator + "gamedb.ini"));
			} catch (Exception ignored) {
			}

			if (config.get("dbdriver") != null) {
				dbDriver = config.get("dbdriver");
			}
			if (config.get("dburl") != null) {
				dbUrl = config.get("dburl");
			}
			if (config.get("dbusername") != null) {
				dbUsername = config.get("dbusername");
			}
			if (config.get("dbpassword") != null) {
				dbPassword = config.get("dbpassword");
			}
		}
        
        return connect(dbDriver, dbUrl, dbUsername, dbPassword);
	}

    /**
     * Shared monitor for getConnection's wait and releaseConnection's notify.
     */
    public static Object lock = new Object();
    
    /**
     * Builds a new pool on each call and opens the connections in order. The first failure sets
     * initialized to false and returns false, leaving the already opened connections in the array.
     */
    public static boolean connect(String dbDriver, String dbUrl, String dbUsername, String dbPassword) {
    	pool = new DbConnection[POOL_SIZE];
    	for (int i=0; i<POOL_SIZE; i++) {
    		pool[i] = new DbConnection();
    		if (!pool[i].open(dbDriver, dbUrl, dbUsername, dbPassword)) {
    			System.out.println("creating mrg gamedb connections failed");
    			initialized = false;
    			return false;
    		}
    	}
        initialized = true;
        return true;
    }
    
    /**
     * notify wakes one thread blocked in getConnection. That thread scans the pool again and waits
     * once more if nothing is free.
     */
    public static void releaseConnection() {
        synchronized(lock) {
            lock.notify();
        }
    }
    
    /**
     * Returns the first connection, in index order, whose acquire returns true, or null when all
     * three refuse.
     */
    private static final DbConnection findFreeConnection() {
    	for (int i=0; i<POOL_SIZE; i++) {
    		if (pool[i].acquire()) {
    			return pool[i];
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Returns null only when initialization fails. The scan runs while holding lock, and wait
     * releases it, so a releaseConnection call can get in and wake this thread. An interrupt is
     * printed and the loop scans again.
     */
    public static DbConnection getConnection() {
        if (!initialized) {
        	if (!init()) {
        		return null;
        	}
        }
        DbConnection conn = null;
        synchronized (lock) {
            while ((conn = findFreeConnection()) == null) {
                System.out.println("no free connections in pool, waiting for one to be freed");
                try {
                    lock.wait();
                }
                catch (Exception e) { 
                    e.printStackTrace();
                }
            }
        }
        
        return conn;
    }
}
