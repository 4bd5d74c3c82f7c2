/*
 * Writes and reads rows of gs_sessions, gs_events and gs_eventblobs using connections taken from
 * GameDb. A public constructor fills the fields from system properties and the host name, then
 * saveSession inserts the row and stores the generated key in sessionId. addEvent and loadEventIds
 * filter by that id, so they belong after construction. Each event id returned by addEvent is what
 * saveEventBlob expects; the matrix and image savers encode their data to bytes and then call it.
 * Each database method releases its connection on success and in its SQLException handler, and
 * prints the error instead of throwing it.
 */
package app.gamedata;

import app.build.BuildConfig;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * One session row in gs_sessions together with its events and blobs. Every public constructor reads
 * the environment and inserts a new session row right away, so each new GameSession costs a
 * database insert.
 */
public class GameSession
{

    /**
     * Stays -1 until saveSession reads a generated key. addEvent writes it as the event's
     * sessionid, and loadEventIds filters on it.
     */
    public int sessionId = -1;
    public String gameShortName;
    public int gameVersion;
    public String computerName;
    /**
     * The public constructors set this in memory only; saveSession does not write it, while
     * loadSession reads it back from the created column.
     */
    public java.util.Date created;
    /**
     * Only the int constructor sets this; the other constructors insert -1.
     */
    public int gamePackageId = -1;
    public String game1;
    public String game2;
    public int gameValue1;
    public int gameValue2;
    public String platformName;

    /**
     * Inserts every field except sessionId and created, with all values bound as parameters. It
     * asks the driver for generated keys so the new row id can go into sessionId. If the insert
     * fails or returns no key, sessionId keeps its current value.
     */
    public static void saveSession( GameSession session )
    {
        DbConnection con = null;
        try
        {

            StringBuffer sb = new StringBuffer();
            sb.append( "insert into gs_sessions (gameshortname, gameversion, computerName, gamePackageID, game1, game2, gameValue1, gameValue2, platformName) " );
            sb.append( " values (?,?,?,?,?,?,?,?,?)" );

            con = GameDb.getConnection();
            PreparedStatement st = con.connection.prepareStatement( sb.toString(), Statement.RETURN_GENERATED_KEYS );
            st.setString( 1, session.gameShortName );
            st.setInt( 2, session.gameVersion );
            st.setString( 3, session.computerName );
            st.setInt( 4, session.gamePackageId );
            st.setString( 5, session.game1 );
            st.setString( 6, session.game2 );
            st.setInt( 7, session.gameValue1 );
            st.setInt( 8, session.gameValue2 );
            st.setString( 9, session.platformName );

            st.executeUpdate();

            // The first generated key column holds the new row id.
            ResultSet rs = st.getGeneratedKeys();
            if ( rs.next() )
            {
                session.sessionId = rs.getInt( 1 );
            }
            st.close();
            // The statement is closed before the connection goes back. The catch block releases it
            // as well, so the connection is returned on both paths.
            con.release();
        } catch ( SQLException e )
        {
            if ( con != null ) con.release();
            e.printStackTrace();
        }
    }

    /**
     * The settings file is read only when BuildConfig.emergePath is still null and tmp/settings.dts
     * exists, so settings that are already loaded are not read again.
     */
    private final void loadEnvironment()
    {

        if ( BuildConfig.emergePath == null && ( new File( "tmp/settings.dts" ) ).exists() )
        {
            BuildConfig.loadEnvironment( "tmp/settings.dts" );
        }

        gameShortName = System.getProperty( "mrg.SHORTNAME" );

        // mrg.VERSION must have at least three dot-separated numeric parts for the packing below.
        String sversion = System.getProperty( "mrg.VERSION" );
        String[] verparts = sversion.split( "\\." );
        try
        {
            // major.minor.patch packed into one int
            gameVersion = Integer.parseInt( verparts[0] ) << 16 | Integer.parseInt( verparts[1] ) << 8 | Integer.parseInt( verparts[2] );
        } catch ( NumberFormatException e )
        {
            // A non-numeric part leaves gameVersion at its prior value, which is 0 for a new
            // session.
            e.printStackTrace();
        }

        // This placeholder remains when the host name lookup throws.
        computerName = "ERROR";
        try
        {
            computerName = java.net.InetAddress.getLocalHost().getHostName();
        } catch ( java.io.IOException e )
        {
            e.printStackTrace();
        }

        platformName = System.getProperty( "mrg.PLATFORMNAME" );
    }

    /**
     * Returns the session's event ids ordered by timestamp. The array is empty when there are no
     * events and null after an SQLException.
     */
    public int[] loadEventIds()
    {
        DbConnection con = null;
        int[] ids = null;

        try
        {

            con = GameDb.getConnection();
            Statement st = con.connection.createStatement();

            StringBuffer sb = new StringBuffer();
            sb.append( "select id from gs_events where sessionid=" );
            sb.append( sessionId );
            sb.append( " order by timestamp" );
            ResultSet rs = st.executeQuery( sb.toString() );
            List<Integer> idList = new ArrayList<Integer>();
            while ( rs.next() )
            {
                idList.add( rs.getInt( 1 ) );
            }
            // Copies the boxed list into a primitive array of exactly the row count.
            ids = new int[idList.size()];
            for ( int i = 0; i < ids.length; i++ )
            {
                ids[i] = idList.get( i );
            }
            st.close();
            con.release();
        } catch ( SQLException e )
        {
            if ( con != null ) con.release();
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Values stored in gs_eventblobs.blobType. saveEventMatrix writes TYPE_MATRIX, and both image
     * savers write TYPE_IMAGE.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_ELSE = 2;
    public static final int TYPE_INT = 3;
    public static final int TYPE_TRY = 4;
    public static final int TYPE_FOR = 5;
    public static final int TYPE_SIX = 6;
    public static final int TYPE_SEVEN = 7;
    public static final int TYPE_BYTE = 8;
    public static final int TYPE_MATRIX = 9;

    /**
     * Every other addEvent overload delegates here. Returns the generated event id, or -1 when the
     * insert fails or the driver returns no key.
     */
    public int addEvent( String eventName, String playerName, String game1, String game2, int gameValue1, int gameValue2 )
    {
        DbConnection con = null;
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append( "insert into gs_events (sessionid, eventName, playerName, game1, game2, gameValue1, gameValue2) values (?,?,?,?,?,?,?) " );

            con = GameDb.getConnection();
            PreparedStatement st = con.connection.prepareStatement( sb.toString(), Statement.RETURN_GENERATED_KEYS );
            st.setInt( 1, sessionId );
            st.setString( 2, eventName );
            st.setString( 3, playerName );
            st.setString( 4, game1 );
            st.setString( 5, game2 );
            st.setInt( 6, gameValue1 );
            st.setInt( 7, gameValue2 );
            st.executeUpdate();

            // Remains -1 if the driver returns no generated key.
            int id = -1;

            ResultSet rs = st.getGeneratedKeys();
            if ( rs.next() )
            {
                id = rs.getInt( 1 );
            }

            st.close();
            con.release();

            return id;
        } catch ( SQLException e )
        {
            if ( con != null ) con.release();
            e.printStackTrace();
        }
        // Reached only after an SQLException.
        return -1;
    }

    /**
     * The short overloads pass null for playerName and game2 and 0 for any value they leave out.
     */
    public int addEvent( String eventName )
    {
        return addEvent( eventName, null, null, null, 0, 0 );
    }

    public int addEvent( String eventName, int gameValue1 )
    {
        return addEvent( eventName, null, null, null, gameValue1, 0 );
    }

    public int addEvent( String eventName, int gameValue1, int gameValue2 )
    {
        return addEvent( eventName, null, null, null, gameValue1, gameValue2 );
    }

    /**
     * The string argument goes to the game1 column, not to playerName.
     */
    public int addEvent( String eventName, String game1 )
    {
        return addEvent( eventName, null, game1, null, 0, 0 );
    }

    public int addEvent( String eventName, String game1, int gameValue1 )
    {
        return addEvent( eventName, null, game1, null, gameValue1, 0 );
    }

    public int addEvent( String eventName, String game1, int gameValue1, int gameValue2 )
    {
        return addEvent( eventName, null, game1, null, gameValue1, gameValue2 );
    }

    /**
     * Stores content as one gs_eventblobs row. blobSize is set from content.length, so a 32-byte
     * array records 32, and content is the only bound parameter.
     */
    public void saveEventBlob( int eventId, int blobType, int gameBlobType, byte[] content )
    {
        DbConnection con = null;
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append( "insert into gs_eventblobs(eventid, blobType, gameBlobType, blobSize, content) " );
            sb.append( " values (" );
            sb.append( eventId );
            sb.append( "," );
            sb.append( blobType );
            sb.append( "," );
            sb.append( gameBlobType );
            sb.append( "," );
            sb.append( content.length );
            sb.append( ",?" );
            sb.append( ")" );
            con = GameDb.getConnection();
            PreparedStatement st = con.connection.prepareStatement( sb.toString() );
            st.setBytes( 1, content );
            st.executeUpdate();

            st.close();
            con.release();
        } catch ( SQLException e )
        {
            if ( con != null ) con.release();
            e.printStackTrace();
        }
    }

    public void saveEventMatrix( int eventId, int gameBlobType, int[][] matrix )
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( bos );
        try
        {
            // Width comes from row 0, so every row must have at least that many entries. An empty
            // matrix throws here.
            dos.writeInt( matrix[0].length ); // width
            dos.writeInt( matrix.length );    // height
            // Writes row by row and left to right, each value as a 4-byte big-endian int after the
            // width and height header.
            for ( int v = 0; v < matrix.length; v++ )
            {
                for ( int u = 0; u < matrix[0].length; u++ )
                {
                    dos.writeInt( matrix[v][u] );
                }
            }
            dos.close();
        } catch ( java.io.IOException e )
        {
            e.printStackTrace();
        }
        // A matrix with 2 rows of 3 values yields 8 header bytes plus 6 × 4 = 32 bytes in total.
        saveEventBlob( eventId, TYPE_MATRIX, gameBlobType, bos.toByteArray() );
    }

    public void saveEventPixels( int eventId, int gameBlobType, int width, int height, int[] pixels )
    {
        // pixels holds packed ARGB ints in row-major order with scansize width, so it needs at
        // least width × height entries.
        BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        img.setRGB( 0, 0, width, height, pixels, 0, width );
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            // The image is stored as PNG. If the write fails, the bytes written so far are still
            // passed to saveEventBlob.
            ImageIO.write( img, "png", bos );
        } catch ( java.io.IOException e )
        {
            e.printStackTrace();
        }
        saveEventBlob( eventId, TYPE_IMAGE, gameBlobType, bos.toByteArray() );
    }

    public void saveEventImage( int eventId, int gameBlobType, java.awt.Image image )
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Takes its size from getWidth(null) and getHeight(null), so the image's dimensions must
        // already be known.
        BufferedImage img = new BufferedImage( image.getWidth( null ), image.getHeight( null ), BufferedImage.TYPE_INT_ARGB );
        Graphics g = img.getGraphics();
        // Drawing onto an ARGB buffer lets any java.awt.Image be encoded to PNG the same way.
        g.drawImage( image, 0, 0, null );
        g.dispose();
        try
        {
            ImageIO.write( img, "png", bos );
        } catch ( java.io.IOException e )
        {
            e.printStackTrace();
        }
        saveEventBlob( eventId, TYPE_IMAGE, gameBlobType, bos.toByteArray() );
    }

    /**
     * Returns the ids of sessions with this short name, ordered by timestamp. The array is empty
     * when none match and null after an SQLException.
     */
    public static int[] loadSessionIdsByName( String gameShortName )
    {
        DbConnection con = null;
        int[] ids = null;

        try
        {

            con = GameDb.getConnection();

            StringBuffer sb = new StringBuffer();
            sb.append( "select id from gs_sessions where gameshortname=?" );
            sb.append( " order by timestamp" );
            PreparedStatement st = con.connection.prepareStatement( sb.toString() );
            st.setString( 1, gameShortName );
            ResultSet rs = st.executeQuery();
            List<Integer> idList = new ArrayList<Integer>();
            while ( rs.next() )
            {
                idList.add( rs.getInt( 1 ) );
            }
            ids = new int[idList.size()];
            for ( int i = 0; i < ids.length; i++ )
            {
                ids[i] = idList.get( i );
            }
            st.close();
            con.release();
        } catch ( SQLException e )
        {
            if ( con != null ) con.release();
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Returns null when no row has this id or when the query fails.
     */
    public static GameSession loadSession( int sessionId )
    {
        DbConnection con = null;
        GameSession session = null;
        try
        {

            con = GameDb.getConnection();
            Statement st = con.connection.createStatement();

            StringBuffer sb = new StringBuffer();
            sb.append( "select * from gs_sessions where id=" );
            sb.append( sessionId );
            ResultSet rs = st.executeQuery( sb.toString() );
            if ( rs.next() )
            {
                // Uses the private constructor, so loading reads no environment and inserts no
                // duplicate row.
                session = new GameSession( true );
                session.sessionId = rs.getInt( "id" );
                session.gameShortName = rs.getString( "gameshortname" );
                session.gameVersion = rs.getInt( "gameversion" );
                session.computerName = rs.getString( "computername" );
                session.created = rs.getTimestamp( "created" );
                session.gamePackageId = rs.getInt( "gamePackageID" );
                session.game1 = rs.getString( "game1" );
                session.game2 = rs.getString( "game2" );
                session.gameValue1 = rs.getInt( "gameValue1" );
                session.gameValue2 = rs.getInt( "gameValue2" );
                session.platformName = rs.getString( "platformName" );
            }
            st.close();
            con.release();
        } catch ( SQLException e )
        {
            if ( con != null ) con.release();
            e.printStackTrace();
        }
        return session;
    }

    /**
     * A stored session for loadSession to fill: reads no environment and inserts no row.
     */
    private GameSession( boolean stored )
    {
    }

    /**
     * Creates a session with null game1 and game2 and zero values, plus a new row.
     */
    public GameSession()
    {
        this( null, 0, null, 0 );
    }

    /**
     * Leaves game1, game2 and both values at their defaults, and sets only the package id.
     */
    public GameSession( int pId )
    {
        created = new java.util.Date();
        gamePackageId = pId;
        loadEnvironment();
        // The insert comes last so that the environment fields are already filled.
        GameSession.saveSession( this );
    }

    public GameSession( String game1 )
    {
        this( game1, 0, null, 0 );
    }

    public GameSession( String g1, int g1val, String g2, int g2val )
    {
        created = new java.util.Date();

        game1 = g1;
        game2 = g2;
        gameValue1 = g1val;
        gameValue2 = g2val;

        loadEnvironment();

        // Like the int constructor, this inserts only after the fields and environment are set.
        GameSession.saveSession( this );
    }
}
