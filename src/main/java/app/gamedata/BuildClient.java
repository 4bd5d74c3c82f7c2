/*
 * Records the local machine as a build client row in mg_build_clients, keyed by its host name.
 * registerCurrent is the entry point: it looks up the row for this host, then either refreshes it
 * through update or creates it through insert, marking the client online with the current time.
 * Status changes made with setStatus stay in memory until update is called again with a
 * connection.
 */
package app.gamedata;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class BuildClient implements BuildInfo
{
	public final static int STATUS_ONLINE = 1;
	public final static int STATUS_IDLE = 0;
	private int id;
	private String computerName;
	private int status;
	private Timestamp updateTime;
	
	public void setStatus( int stat )
	{
		status = stat;
	}
	public int getId()
	{
		return this.id;
	}
	public String getComputerName()
	{
		return this.computerName;
	}
	public int getStatus()
	{
		return this.status;
	}
	public Timestamp getUpdateTime()
	{
		return this.updateTime;
	}
	
	/**
	 * Returns null if the lookup query throws; if update or insert throws instead, the object
	 * built just before is still returned. The GameDb connection is released in both cases.
	 */
	public static BuildClient registerCurrent()
	{
		BuildClient found = null;
		DbConnection con = GameDb.getConnection();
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
			PreparedStatement statement = con.connection.prepareStatement("SELECT * FROM mg_build_clients WHERE computername=?");
			statement.setString(1, myName);
			ResultSet resultSet = statement.executeQuery( );
			if( resultSet.next() )
			{
				found = new BuildClient( resultSet.getInt("id"), resultSet.getString("computername"),
						BuildClient.STATUS_ONLINE, new Timestamp(System.currentTimeMillis()) );
				found.update( con );
			}
			else
			{
				// The -1 id is a placeholder that insert replaces with the database-generated key.
				found = new BuildClient( -1, myName, BuildClient.STATUS_ONLINE, new Timestamp(System.currentTimeMillis()) );
				found.insert( con );
			}
			resultSet.close();
			statement.close();
		}
		catch( SQLException e )
		{
			e.printStackTrace();
		}
		con.release();
		return found;
	}
		
	//Constructor
	private BuildClient( int id, String computerName, int status, Timestamp updateTime )
	{
		this.id = id;
		this.computerName = computerName;
		this.status = status;
		this.updateTime = updateTime;
	}
	
	public void insert( DbConnection dc ) throws SQLException
	{
		// The stored time is taken at the moment of the call, not from the updateTime field;
		// update does the same.
		PreparedStatement statement = dc.connection.prepareStatement("INSERT INTO mg_build_clients(status, computername, updatetime) VALUES (?,?,?) ", Statement.RETURN_GENERATED_KEYS);
		statement.setInt(1, status);
		statement.setString(2, computerName);
		statement.setTimestamp(3, new Timestamp(System.currentTimeMillis()) );

		statement.execute();
		ResultSet rset = statement.getGeneratedKeys();
		if( rset.next() )
		{
			this.id = rset.getInt(1);
		}
	}

	public void delete( DbConnection dc ) throws SQLException
	{

	}

	public void update( DbConnection dc ) throws SQLException
	{
		// Rows are matched by computername rather than id, so the row is found even while id is
		// still -1.
		PreparedStatement statement = dc.connection.prepareStatement("update mg_build_clients SET updatetime=?, status=? WHERE computername=?");
		statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()) );
		statement.setInt(2, status);
		statement.setString(3, computerName );
		statement.execute();
	}


}
