/*
 * Represents one entry of the mg_build_queue table and lets a build machine take work from it.
 * claimNext is the entry point: it first returns a job already marked running for this host name,
 * and otherwise marks the highest-priority pending job as running for this host and reads it back.
 * The returned job's fields can be changed through its setters and written back with save or
 * update, which rewrite every column of the row matched by buildId; insert adds a new row and
 * delete always refuses. Related BuildSet, DistVersion and Platform objects are loaded through the
 * same connection while the row is read.
 */
package app.gamedata;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

public class BuildJob  implements BuildInfo
{
	/**
	 * Status codes stored in the buildstatus column; setStatus accepts only the range 0 to 3 that
	 * these cover.
	 */
	public final static int STATUS_PENDING = 0;
	public final static int STATUS_RUNNING = 1;
	public final static int STATUS_DONE    = 2;
	public final static int STATUS_FAILED  = 3;
	private int buildId;
	private BuildSet buildSet;
	private String locale;
	private String areaCode;
	private DistVersion distVersion;
	private Platform platform;
	private int version;
	private int priority;
	private int status;
	private String computerName;
	private String buildOutput;
	private Date started;
	private Date finished;
	private int packageId;

	/**
	 * Returns null when no running or pending job is found, when the host name cannot be resolved,
	 * or when a query throws; the GameDb connection is released before returning.
	 */
	public static BuildJob claimNext()
	{
		BuildJob foundJob = null;
		DbConnection con = GameDb.getConnection();
		// Stays null if the host name cannot be resolved. The computername=? checks then match no
		// row, since SQL equality with NULL is never true, so no pending job is claimed either.
		String myName = null;
		try
		{
			myName = InetAddress.getLocalHost().getHostName();
		}
		catch(UnknownHostException e)
		{
			e.printStackTrace();
		}

		try
		{
			
			Statement statement = con.connection.createStatement();
			// A job already marked running under this host name is returned again before any new
			// job is claimed; with several, the highest priority wins.
			PreparedStatement runningStmt = con.connection.prepareStatement("select * from mg_build_queue where buildstatus="+STATUS_RUNNING+" and computername=? order by priority desc limit 1");
			runningStmt.setString(1, myName);
			ResultSet rset = runningStmt.executeQuery();
			if( rset.next() )
			{
				foundJob = new BuildJob(
						rset.getInt("buildid"),
						BuildSet.findByIdWithConnection( con, rset.getInt("buildsetid") ),
						rset.getString("locale"),
						rset.getString("areacode"),
						DistVersion.findById(con, rset.getInt("distversionid") ),
						Platform.findByPlatformId(con, rset.getInt("platformid")),
						rset.getInt("version"),
						rset.getInt("priority"),
						rset.getInt("buildstatus"),
						rset.getString("computername"),
						rset.getString("buildoutput"),
						rset.getTimestamp("started"),
						rset.getTimestamp("finished"),
						rset.getInt("packageid") );				
			}
			else
			{
				// Only checks that a pending job exists; the row actually claimed is chosen by the
				// update below, which applies the same priority ordering.
				rset = statement.executeQuery("select * from mg_build_queue where buildstatus="+STATUS_PENDING+" order by priority desc limit 1");
				if( myName != null && rset.next() )
				{
					//claim it
					PreparedStatement updateStmt = con.connection.prepareStatement("update mg_build_queue set buildstatus="+STATUS_RUNNING+", computername=? where buildstatus="+STATUS_PENDING+" order by priority desc limit 1");
					updateStmt.setString(1, myName);
					updateStmt.executeUpdate();
					updateStmt.close();
					
					// No ordering or limit here; because the first query found no running row for
					// this host, the row marked by the update above is the one this reads back.
					PreparedStatement claimedStmt = con.connection.prepareStatement("select * from mg_build_queue where buildstatus="+STATUS_RUNNING+" and computername=?");
					claimedStmt.setString(1, myName);
					rset = claimedStmt.executeQuery();
					if( rset.next() )
					{
						foundJob = new BuildJob(
							rset.getInt("buildid"),
							BuildSet.findByIdWithConnection( con, rset.getInt("buildsetid") ),
							rset.getString("locale"),
							rset.getString("areacode"),
							DistVersion.findById(con, rset.getInt("distversionid") ),
							Platform.findByPlatformId(con, rset.getInt("platformid")),
							rset.getInt("version"),
							rset.getInt("priority"),
							rset.getInt("buildstatus"),
							rset.getString("computername"),
							rset.getString("buildoutput"),
							rset.getTimestamp("started"),
							rset.getTimestamp("finished"),
							rset.getInt("packageid") );				
						}
					rset.close();
					claimedStmt.close();
					}
			}
			
			statement.close();
			rset.close();
			runningStmt.close();
		}
		catch( SQLException e )
		{
			e.printStackTrace();
		}
		con.release();
		return foundJob;
	}

	/**
	 * Leaves every field at its default, so buildSet, distVersion and platform are null until set;
	 * insert and update dereference all three and throw NullPointerException before they are set.
	 */
	public BuildJob()
	{}
	
	private BuildJob( int buildId, BuildSet buildSet, String locale, String areaCode, DistVersion distVersion, Platform platform, int version, int priority, int status, String computerName, String buildOutput, Date started, Date finished, int packageId )
	{
		this.buildId = buildId;
		this.buildSet = buildSet;
		this.locale = locale;
		this.areaCode = areaCode;
		this.distVersion = distVersion;
		this.platform = platform;
		this.version = version;
		this.priority = priority;
		this.status = status;
		this.computerName = computerName;
		this.buildOutput = buildOutput;
		this.started = started;
		this.finished = finished;
		this.packageId = packageId;
	}

	public Date getStarted()
	{
		return started;
	}

	public void setStarted(Date started)
	{
		this.started = started;
	}

	public Date getFinished()
	{
		return finished;
	}

	public void setFinished(Date finished)
	{
		this.finished = finished;
	}

	public String getBuildOutput()
	{
		return buildOutput;
	}

	public void setBuildOutput(String buildOutput)
	{
		this.buildOutput = buildOutput;
	}


	public String getComputerName()
	{
		return computerName;
	}

	public void setComputerName(String computerName)
	{
		this.computerName = computerName;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority) throws IllegalArgumentException
	{
		this.priority = priority;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public String getLocale()
	{
		return locale;
	}

	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	public String getAreaCode()
	{
		return areaCode;
	}

	public void setAreaCode(String areaCode)
	{
		this.areaCode = areaCode;
	}

	public DistVersion getDistVersion()
	{
		return distVersion;
	}

	public void setDistVersion(DistVersion distVersion)
	{
		this.distVersion = distVersion;
	}

	public Platform getPlatform()
	{
		return platform;
	}

	public void setPlatform(Platform platform)
	{
		this.platform = platform;
	}

	public BuildSet getBuildSet()
	{
		return buildSet;
	}

	public void setBuildSet(BuildSet buildSet)
	{
		this.buildSet = buildSet;
	}

	public int getBuildId()
	{
		return buildId;
	}
	
	public int getStatus()
	{
		return status;
	}

	/**
	 * Rejects codes outside 0 to STATUS_FAILED; for example 4 or -1 throws
	 * IllegalArgumentException and leaves the current status unchanged.
	 */
	public void setStatus(int status) throws IllegalArgumentException
	{
		if (status < 0 || status > STATUS_FAILED)
			throw new IllegalArgumentException("Illegal build status "+status);	
		this.status = status;
	}

	public int getPackageId()
	{
		return packageId;
	}

	public void setPackageId( int newId )
	{
		packageId = newId;
	}

	
	/**
	 * Requires buildSet, distVersion and platform to be set. No generated key is read back, so the
	 * object keeps its current buildId after the row is added.
	 */
	public void insert( DbConnection dc ) throws SQLException
	{
		PreparedStatement statement = dc.connection.prepareStatement("insert into mg_build_queue set buildsetid=?,locale=?,areacode=?,distversionid=?,platformid=?,version=?,priority=?,buildstatus=?,computername=?,buildoutput=?,started=?,finished=?,packageid=?");
		statement.setInt(1, buildSet.getBuildSetId());
		statement.setString(2, locale);
		statement.setString(3, areaCode);
		statement.setInt(4, distVersion.distVersionId);
		statement.setInt(5, platform.platformId);
		statement.setInt(6, version);
		statement.setInt(7, priority);
		statement.setInt(8, status);
		statement.setString(9, computerName);
		// A null output is stored as an empty string here, while update passes null through.
		statement.setString(10, (buildOutput == null ? "" : buildOutput) );
		// Missing start or finish dates are written as Timestamp(0), the epoch, rather than SQL
		// NULL; update does the same.
		statement.setTimestamp(11, (started == null ? new java.sql.Timestamp(0) : new java.sql.Timestamp( started.getTime() )) );
		statement.setTimestamp(12, (finished == null ? new java.sql.Timestamp(0) : new java.sql.Timestamp( finished.getTime() )) );
		statement.setInt(13, packageId );
		
		statement.execute();
		statement.close();
	}

	public void delete( DbConnection dc ) throws SQLException
	{
		// Queue rows cannot be removed through this class; every call fails with this exception.
		throw new SQLException("delete is not allowed");
	}
	
	/**
	 * Opens and releases its own GameDb connection and only prints an SQLException, so a caller
	 * cannot tell whether the row was written.
	 */
	public void save()
	{
		DbConnection dc = GameDb.getConnection();
		try
		{
			update(dc);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		dc.release();
	}

	public void update( DbConnection dc ) throws SQLException
	{
		// Every column is overwritten from the fields, so a field never loaded or set replaces the
		// stored value; the row is selected by buildId and at most one is changed.
		PreparedStatement statement = dc.connection.prepareStatement("update mg_build_queue set buildsetid=?,locale=?,areacode=?,distversionid=?,platformid=?,version=?,priority=?,buildstatus=?,computername=?,buildoutput=?,started=?,finished=?, packageid=? where buildid=? limit 1");
		statement.setInt(1, buildSet.getBuildSetId());
		statement.setString(2, locale);
		statement.setString(3, areaCode);
		statement.setInt(4, distVersion.distVersionId);
		statement.setInt(5, platform.platformId);
		statement.setInt(6, version);
		statement.setInt(7, priority);
		statement.setInt(8, status);
		statement.setString(9, computerName);
		statement.setString(10, buildOutput);
		statement.setTimestamp(11, (started == null ? new java.sql.Timestamp(0) : new java.sql.Timestamp( started.getTime() )) );
		statement.setTimestamp(12, (finished == null ? new java.sql.Timestamp(0) : new java.sql.Timestamp( finished.getTime() )) );
		statement.setInt(13, packageId );
		statement.setInt(14,buildId);
		
		statement.execute();
		statement.close();
	}

	/**
	 * Only assigns the field, like setPackageId; nothing is written until save or update.
	 */
	public void resetPackageId( int packId )
	{
		packageId = packId;
	}
}
