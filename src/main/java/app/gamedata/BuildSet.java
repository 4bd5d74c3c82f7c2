/*
 * Represents one row of mg_buildsets and reads related rows on demand. The static finders take a
 * pool connection from GameDb, map rows into instances and release the connection, except
 * findByIdWithConnection, which leaves it with the caller. Instance queries such as
 * getDistVersions, getPackageStatusDescription and the testing getters, through findById, each
 * take and release their own connection. Platform and language testing build sets are held as ids
 * and resolved lazily into cached instances. The read methods print SQL errors and return null or
 * partial results instead of throwing.
 */
package app.gamedata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class BuildSet implements BuildInfo {
    private int buildSetId;
    private int gameId;
    private String buildName;
    private int buildPriority;
    private int packageStatus;
    private String packageSpecialParameters;
    private String gameDirectory;
    private String commandLine;
    /**
     * Id of the platform testing build set. -1 means none, and this set's own id makes
     * getPlatformTestingBuildSet return this.
     */
    private int platformTestingBuildSetId;
    private int languageTestingBuildSetId;
	/**
	 * Caches for the resolved testing build sets, filled by the getters and null until first use.
	 */
	private BuildSet platformTestingBuildSet;
	private BuildSet languageTestingBuildSet;
	private LiableUser liableUser;
	
	public int getBuildSetId() { return buildSetId; };
    public int getGameId() { return gameId; };
    public String getBuildName() { return buildName; };
    public int getBuildPriority() { return buildPriority; };
    public int getPackageStatus() { return packageStatus; };
    public String getPackageSpecialParameters() { return packageSpecialParameters; };
    public String getGameDirectory() { return gameDirectory; };
    public String getCommandLine() { return commandLine; };
    /**
     * Any id other than -1 counts as having testing, including this set's own id.
     */
    public boolean hasPlatformTesting() { 
        return platformTestingBuildSetId != -1;
    };
    public boolean hasLanguageTesting() {
        return languageTestingBuildSetId != -1;
    };
    /**
     * When the testing id names this set, returns this. Otherwise loads through findById on first
     * use, and again whenever the cached set's id no longer matches. For example, with buildSetId
     * 5 and platformTestingBuildSetId 8, the first call queries id 8 and later calls return the
     * cached object. If findById finds no row, null is stored, so the next call queries again.
     */
    public BuildSet getPlatformTestingBuildSet() { 
        if (platformTestingBuildSetId != this.buildSetId) {
	        if (platformTestingBuildSet == null) {
	            platformTestingBuildSet = BuildSet.findById(platformTestingBuildSetId);
	        }
	        else if (platformTestingBuildSet.getBuildSetId() != platformTestingBuildSetId) {
	            platformTestingBuildSet = BuildSet.findById(platformTestingBuildSetId);
	        }
	        return platformTestingBuildSet;
        }
        return this;
    };
    /**
     * Same lookup and caching as getPlatformTestingBuildSet, applied to the language testing id.
     */
    public BuildSet getLanguageTestingBuildSet() { 
        if (languageTestingBuildSetId != this.buildSetId) {
	        if (languageTestingBuildSet == null) {
	            languageTestingBuildSet = BuildSet.findById(languageTestingBuildSetId);
	        }
	        else if (languageTestingBuildSet.getBuildSetId() != languageTestingBuildSetId) {
	            languageTestingBuildSet = BuildSet.findById(languageTestingBuildSetId);
	        }
	        return languageTestingBuildSet;
        }
        return this;
    };
    public LiableUser getLiableUser() { return liableUser; };
    
    /**
     * Collects the dist versions linked to this build set through mg_build_distversions, joined
     * with mg_distversions for their details. An SQLException before the list is created gives
     * null. A later one leaves the rows read so far.
     */
    public ArrayList getDistVersions() {
    	ArrayList distversions = null;
   	
	       DbConnection conn = GameDb.getConnection();
	       
	       try {
			PreparedStatement ps = conn.connection.prepareStatement("select * from mg_build_distversions left join mg_distversions on  mg_build_distversions.distversionid=mg_distversions.distversionid where mg_build_distversions.buildsetid=?");
			ps.setInt(1, buildSetId);
			ResultSet rs = ps.executeQuery();
			distversions = new ArrayList();
			while (rs.next()) {
		            // A linked id of -1 closes the joined result, swaps rs for a query over all of
		            // mg_distversions and empties the list. The same while loop then reads the new
		            // rows.
		            if (rs.getInt("distversionid") == -1) {
				// -1 stands for all dist versions
				ps.close();
				rs.close();
			    	rs = conn.connection.createStatement().executeQuery("select * from mg_distversions");
				distversions.clear();
			    }
			    else {
				DistVersion dv = new DistVersion(
					rs.getInt("distversionid"),
					rs.getInt("buildpriority"),
					rs.getString("shortname"),
					rs.getString("description")
				);
				distversions.add(dv);
			    }
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	       
	       // Released after the try, so the pool slot comes back even when the query failed.
	       conn.release();
	       
		return distversions;
    }
    
    /**
     * whereClause is appended to the SQL as is; callers here pass only "buildsetid=<int>".
     * Returns the first row or null. A liableuser of -1 gives no user. The connection is not
     * released; it stays with the caller.
     */
    private static final BuildSet find(DbConnection conn, String whereClause) {
    	BuildSet bs = null;
    	
		// try-with-resources closes the statement, which also closes the ResultSet it produced.
		try (Statement stmt = conn.connection.createStatement()) {
			ResultSet rs = stmt.executeQuery("select * from mg_buildsets where " + whereClause);
			if (rs.next()) {
				bs = new BuildSet(
					rs.getInt("buildsetid"),
					rs.getInt("gameid"),
					rs.getString("buildname"),
					rs.getInt("buildpriority"),
					rs.getInt("packagestatus"),
					rs.getString("packagespecialparameters"),
					rs.getString("gamedirectory"),
					rs.getString("commandline"),
					rs.getInt("platformtesting"),
					rs.getInt("languagetesting"),
					(rs.getInt("liableuser") != -1 ? LiableUser.loadUser(conn, rs.getInt("liableuser")) : null)
				);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return bs;
    }
    
    /**
     * Loads the build sets with buildpriority above 0. Unlike find, a liableuser of -1 still goes
     * to LiableUser.loadUser. One connection serves the whole scan, including the user loads, and
     * is released at the end. An SQLException gives null if raised before the list exists, or the
     * rows read so far otherwise.
     */
    public static ArrayList findAll(){
       DbConnection conn = GameDb.getConnection();
       ArrayList buildsets = null;
       try (Statement stmt = conn.connection.createStatement()) {
		ResultSet rs = stmt.executeQuery("select * from mg_buildsets where buildpriority>0");
		
		buildsets = new ArrayList();
		while (rs.next()) {
			buildsets.add(
				new BuildSet(
					rs.getInt("buildsetid"),
					rs.getInt("gameid"),
					rs.getString("buildname"),
					rs.getInt("buildpriority"),
					rs.getInt("packagestatus"),
					rs.getString("packagespecialparameters"),
					rs.getString("gamedirectory"),
					rs.getString("commandline"),
					rs.getInt("platformtesting"),
					rs.getInt("languagetesting"),
					LiableUser.loadUser(conn, rs.getInt("liableuser"))
				)
			);
		}
		rs.close();
	} catch (SQLException e) {
		e.printStackTrace();
	}
	conn.release();
	return buildsets;
    }
    
    /**
     * Takes a pool connection for one lookup and releases it. A caller already holding a
     * connection can use findByIdWithConnection, which takes no second slot from the
     * three-connection pool.
     */
    public static BuildSet findById(int id) {
	DbConnection conn = GameDb.getConnection();
	BuildSet bs = BuildSet.find(conn, "buildsetid=" + id);
	conn.release();
	return bs;
    }
    
    public static BuildSet findByIdWithConnection(DbConnection conn, int id) {
    	return BuildSet.find(conn, "buildsetid=" + id);
    }
    
    public void update(DbConnection conn) throws SQLException {
    	throw new SQLException("not implemented");
    }
    
    public void insert(DbConnection conn) throws SQLException {
    	throw new SQLException("not implemented");
    }
    
    public void delete(DbConnection conn) throws SQLException {
    	throw new SQLException("not implemented");
    }
    
    /**
     * Looks up the text for packageStatus in mg_enum_package_status. Returns null when no row has
     * that enumid or the query throws.
     */
    public String getPackageStatusDescription() {
		DbConnection conn = GameDb.getConnection();
		String description = null;
		Statement stmt;
		try {
			stmt = conn.connection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT description FROM mg_enum_package_status where enumid=" + packageStatus);
			if (rs.next()) {
				description = rs.getString(1);
			}
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		conn.release();
		return description;
    }
    
	private final void initBuildSets() {
		platformTestingBuildSet = null;
		languageTestingBuildSet = null;
	}

	/**
	 * Stores the values as given: -1 marks no testing set, and liableUser may be null.
	 */
	public BuildSet(int buildSetId, int gameId, String buildName, int buildPriority, int packageStatus,
			String packageSpecialParameters, String gameDirectory, String commandLine, int platformTestingBuildSetId,
			int languageTestingBuildSetId, LiableUser liableUser) {
		initBuildSets();
		this.buildSetId = buildSetId;
		this.gameId = gameId;
		this.buildName = buildName;
		this.buildPriority = buildPriority;
		this.packageStatus = packageStatus;
		this.packageSpecialParameters = packageSpecialParameters;
		this.gameDirectory = gameDirectory;
		this.commandLine = commandLine;
		this.platformTestingBuildSetId = platformTestingBuildSetId;
		this.languageTestingBuildSetId = languageTestingBuildSetId;
		this.liableUser = liableUser;
	}

}
