/*
 * Stores and loads material records in mg_material, with each record's file bytes kept in a
 * separate mg_materialfile row linked by materialid. Lookups go through findById or
 * findByCriteria, which build a where clause for queryWhere and return only the first matching
 * row. save replaces an existing record with the same game, type, sort value, platform, locale,
 * resolution and extra text by inserting a fresh row and its bytes. Methods taking a DbConnection
 * use it when non-null and otherwise open and release their own GameDb connection; openFileStream
 * needs a non-null one.
 */
package app.gamedata;

import app.build.BuildConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class MaterialRecord
{
	/**
	 * Zero until set by a lookup or by save from the generated key; openFileStream uses it to find
	 * the file row.
	 */
	public int id;
	public GameInfo game;
	public MaterialType type;
	public int sortVal;
	public String locale;
	public Platform platform;
	public int platformId;
	public int xRes;
	public int yRes;
	public String fileName;
	public int fileSize;
	public String extra;

	private static final MaterialRecord queryWhere( DbConnection dc, String whereStatement )
	{
		return queryWhere( dc, whereStatement, new String[0] );
	}

	/**
	 * whereStatement is appended to the SQL as given, and each params entry is bound as a string
	 * to the placeholders in order, so their count must match the number of ? marks. Any exception
	 * yields null, after releasing a connection this method opened.
	 */
	private static final MaterialRecord queryWhere( DbConnection dc, String whereStatement, String... params )
	{
		MaterialRecord foundRecord = null;
		DbConnection con = dc;
		try
		{
			if( dc == null )
				con = GameDb.getConnection();
			
			PreparedStatement statement = con.connection.prepareStatement("SELECT * from mg_material where "+whereStatement);
			for( int i = 0; i < params.length; i++ )
				statement.setString( i + 1, params[i] );

			ResultSet rset = statement.executeQuery();
			if( rset.next() )
			{
				// GameInfo.findById and MaterialType.findById are not passed the connection,
				// unlike Platform.findByPlatformId.
				foundRecord = new MaterialRecord(
										rset.getInt("id"),
										GameInfo.findById( rset.getInt("gameid")),
										MaterialType.findById(rset.getInt("typeid")),
										rset.getInt("sortval"),
										rset.getString("locale"),
										Platform.findByPlatformId(con,rset.getInt("platformid")),
										rset.getInt("xres"),
										rset.getInt("yres"),
										rset.getString("filename"),
										rset.getInt("filesize"),
										rset.getString("extra"));
				foundRecord.platformId = rset.getInt("platformid");
			}
			
			rset.close();
			statement.close();

			if( dc == null )
				con.release();

			return foundRecord;
		}
		catch (Exception ex)
		{
			if( con != null && dc == null )
				con.release();
			ex.printStackTrace();
			return null;
		}
	}


	public MaterialRecord( int id, GameInfo game, MaterialType type, int sortVal, String locale, Platform platform, int xRes, int yRes, String fileName, int fileSize, String extra
	)
	{
		this.id = id;
		this.game = game;
		this.type = type;
		this.sortVal = sortVal;
		this.locale = locale;
		this.platform = platform;
		this.xRes = xRes;
		this.yRes = yRes;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.extra = extra;
	}

	
	/**
	 * Returns true only when the material row gets a generated key and the file row is written; if
	 * no key comes back, no file row is added and false is returned, and any exception also gives
	 * false.
	 */
	public boolean save(DbConnection dc, byte bytes[] )
	{
		//check if material already exists
		//first. if so remove it
		//then add
		
		MaterialRecord sameRecord = MaterialRecord.findByCriteria( dc, game, type, sortVal, platform, locale, xRes, yRes, extra );
		if( sameRecord != null )
		{
			System.out.println("material already exists. REPLACING.");
			// deleteById opens its own connection rather than using dc, so the old row and its
			// file are removed independently of the insert below.
			MaterialRecord.deleteById( sameRecord.id );
		}
		DbConnection con = dc;
		
		try
		{
			boolean worked = true;
			if( dc == null )
				con = GameDb.getConnection();
			
			String computerName = "";
			if( BuildConfig.indexOfParam("COMPUTERNAME") != -1 )
				computerName = BuildConfig.getParamValue("COMPUTERNAME");

		 	String cmd = "INSERT INTO mg_material (computerid,gameid,typeid,sortval,locale,platformid,xres,yres,filename,filesize,extra) VALUES (?,?,?,?,?,?,?,?,?,?,?);";
		 	
			PreparedStatement statement = con.connection.prepareStatement(cmd, Statement.RETURN_GENERATED_KEYS );
			statement.setString(1, computerName);
			statement.setInt(2, game.gameId);
			statement.setInt(3, type.id);
			statement.setInt(4, sortVal);
			statement.setString(5, locale);
			if( platform != null )
				statement.setInt(6, platform.platformId);
			else
				statement.setNull(6, Types.INTEGER);
			statement.setInt(7, xRes);
			statement.setInt(8, yRes);
			statement.setString(9, fileName);
			statement.setInt(10, fileSize);
			if( extra != null )
				statement.setString(11, extra);
			else
				statement.setNull(11, Types.VARCHAR);
			
			statement.executeUpdate();

			ResultSet rset = statement.getGeneratedKeys();
			if( !rset.next() )
			{
				 System.out.println("failed adding material");
				 worked = false;
				
				 rset.close();
				 statement.close();
			}
			else
			{
				 id = rset.getInt(1);
				
				 rset.close();
				 statement.close();					 
				
				 // id is the int key just generated, so it is concatenated into the SQL while the
				 // bytes are bound as a parameter.
				 PreparedStatement fileStatement = con.connection.prepareStatement("insert into mg_materialfile (materialid,file) values ("+id+",?)");
				 fileStatement.setBytes(1, bytes );
				 fileStatement.executeUpdate();
				 fileStatement.close();
				 System.out.println("added material (id: "+id+")");
			}

			if( dc == null )
				con.release();

			return worked;
		}
		catch (Exception ex)
		{
			if( con != null && dc == null )
				con.release();
			ex.printStackTrace();
			return false;
		}
	}
	
	
	//STATIC PUBLIC METHODS//////////////////////////////////////////////////////////////////////////////

	public static boolean deleteById( int materialId )
	{
		// Removes the material row and then its file rows on a new connection; returns true
		// whenever both statements run, even if no row matched, and false on any exception.
		DbConnection con = null;
		try
		{
			con = GameDb.getConnection();
			
			Statement statement = con.connection.createStatement();

			String cmd = "delete from mg_material where id=" + materialId;
			statement.executeUpdate( cmd );

			cmd = "delete from mg_materialfile where materialid=" + materialId;
			statement.executeUpdate( cmd );
			 
			statement.close();
			con.release();
			return true;
		}
		catch (Exception ex)
		{
			if( con != null )
				con.release();
			ex.printStackTrace();
			return false;
		}

	}

	
	public static MaterialRecord findByCriteria( DbConnection dc, GameInfo game, MaterialType materialType, int sortVal, Platform platform, String locale, int xRes, int yRes, String extra )
	{
		// For example game 5, type 2, sort 1, no platform, locale "en", no extra and xRes 0 give
		// "gameid=5 AND typeid=2 AND sortval=1 AND platformid is null AND locale=? AND extra is
		// null" with params ["en"].
		String whereStmt = "gameid=" + game.gameId +" AND typeid="+materialType.id +" AND sortval="+sortVal;
		List<String> params = new ArrayList<String>();
		if( platform != null )
			whereStmt += " AND platformid=" + platform.platformId;
		else
			whereStmt += " AND platformid is null";
		// A null locale or extra matches only rows where that column is null, since = with NULL
		// never matches in SQL.
		if( locale != null )
		{
			whereStmt += " AND locale=?";
			params.add( locale );
		}
		else
			whereStmt += " AND locale is null";
		if( extra != null )
		{
			whereStmt += " AND extra=?";
			params.add( extra );
		}
		else
			whereStmt += " AND extra is null";
		// A resolution of 0 or less adds no condition, so any stored value of that column matches.
		if( xRes > 0 )
			whereStmt += " AND xres="+xRes;
		if( yRes > 0 )
			whereStmt += " AND yres="+yRes;
		
		return queryWhere( dc, whereStmt, params.toArray( new String[0] ) );
	}

	public static MaterialRecord findById( DbConnection dc, int materialId )
	{
		return queryWhere( dc, "id=" + materialId );
	}
	
	/**
	 * Reads the whole file into memory and returns it as a byte stream; returns null if no file
	 * row exists for id or the query throws. The caller's connection is used and not released.
	 */
	public InputStream openFileStream( DbConnection dc )
	{
		InputStream is = null;
		try
		{
			Statement statement = dc.connection.createStatement();

			ResultSet rset = statement.executeQuery("SELECT file FROM mg_materialfile WHERE materialid="+id);
			if( rset.next() )
			{
				is = new ByteArrayInputStream( rset.getBytes(1) );
			}

			statement.close();
			rset.close();
		}
		catch( SQLException e )
		{
			e.printStackTrace();
		}

		return is;
	}
}
