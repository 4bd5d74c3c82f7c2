/*
 * Keeps the description and file contents of one game package and writes them to the mg_package
 * and mg_packagefiles tables. addPackage is the entry point and needs binariesLoaded set first. It
 * calls existsInDatabase to look for a row with the same game, platform, version, type, status,
 * distribution version, area code, languages and features. On a match it hands the stored id to
 * replaceFiles; otherwise it inserts a new mg_package row and a files row under the generated key.
 * Before any files are stored, replacePackageId writes the final id into the mrg bytes and, when a
 * data file is present, into the jad bytes.
 */
package app.gamedata;

import app.build.TextUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

// mg_package game package information stored in database
public class GamePackage
{
    // game status
    public final static int STATUS_DEVELOPMENT = 0;
    public final static int STATUS_TESTING = 1;
    public final static int STATUS_READY = 2;
    /**
     * MrgReader.install tests status with >= STATUS_READY, so the numeric order of these values
     * matters: READY and RELEASED both count as at least ready.
     */
    public final static int STATUS_RELEASED = 3;

    // test status
    public final static int TESTSTATUS_UNTESTED = 1;
    public final static int TESTSTATUS_TESTING = 2;
    public final static int TESTSTATUS_TESTED = 3;
    public final static int TESTSTATUS_PASSED = 4;
    public final static int TESTSTATUS_FAILED = 5;
    public final static int TESTSTATUS_RETIRED = 6;

    public final static int RUNKO_TYPE_NONE = 0;
    public final static int RUNKO_TYPE_STANDARD = 1;
    public final static int RUNKO_TYPE_ADVANCED = 2;
    public final static int RUNKO_TYPE_EXTENDED = 3;

    /**
     * Both values are below TESTSTATUS_UNTESTED. MrgReader.install refuses them for packages at
     * STATUS_READY or higher, and MrgReader.load prints a notice when -2 is given for any status
     * other than STATUS_DEVELOPMENT.
     */
    public final static int TESTSTATUS_NOT_TO_BE_TESTED = -2;
    public final static int TESTSTATUS_UNKNOWN = -1;

    public final static int GAME_TYPE_NONE = 0;
    public final static int GAME_TYPE_STANDARD = 1;
    public final static int GAME_TYPE_ADVANCED = 2;
    public final static int GAME_TYPE_EXTENDED = 3;

    // game package information
    public int packageId = -1;
    public int gameId;
    public int distVersionId;
    public int platformId;
    /**
     * MrgReader packs this as major<<16 plus minor<<8 plus revision, so 1.2.3 is stored as 65536 +
     * 512 + 3 = 66051.
     */
    public int version;
    /**
     * Compared case-insensitively with the space-separated languagelist column, and joined with
     * single spaces when a new row is written.
     */
    public String [] languages;
    /**
     * May be null. A null list is left out of the existence check, and a null or empty list is
     * stored as SQL NULL.
     */
    public String [] specialFeatures;
    public String fileName;
    public String directory;
    public int jarSize;
    public int runkoType;
    /**
     * MrgReader fills this with the packed EMERGEVERSION, using the same layout as version.
     */
    public int runkoVersion;
    public int type;
    public int status;
    public int testStatus;
    public long compileDate;
    public String compileUser;
    /**
     * Seconds since the epoch when MrgReader loaded the file. replaceFiles writes it back onto an
     * existing row.
     */
    public long timestamp;
    /**
     * Package-private, and part of the key that existsInDatabase matches on.
     */
    String areaCode;

    /**
     * Must be true before addPackage does anything. MrgReader.buildPackage sets it after reading
     * the byte arrays below.
     */
    public boolean binariesLoaded;
    /**
     * These six arrays become the columns of the mg_packagefiles row. replacePackageId rewrites
     * mrgFile and jadFile in place.
     */
    public byte [] jarFile;
    public byte [] jadFile;
    public byte [] dataFile;
    public byte [] sigFile;
    public byte [] mrgFile;
    public byte [] txlFile;


    // checks if identical package exists in database
    private int existingPackageId;
    /**
     * Selects rows with the same game, platform, version, type, status, distribution version and
     * area code. It accepts the first row whose languages and special features also match. Opens
     * and releases its own connection.
     */
    public boolean existsInDatabase()
    {
        DbConnection connection = null;
        try
        {
            connection = GameDb.getConnection();

            // all values are bound as strings, matching the quoted comparison
            PreparedStatement st = connection.connection.prepareStatement( "SELECT packageid,languagelist,special_features,areacode from mg_package where gameid=?"
                + " and platformid=? and version=? and type=? and status=? and distversionid=? and areacode=?" );
            st.setString( 1, String.valueOf( gameId ) );
            st.setString( 2, String.valueOf( platformId ) );
            st.setString( 3, String.valueOf( version ) );
            st.setString( 4, String.valueOf( type ) );
            st.setString( 5, String.valueOf( status ) );
            st.setString( 6, String.valueOf( distVersionId ) );
            st.setString( 7, String.valueOf( areaCode ) );
            ResultSet ir = st.executeQuery();

            boolean pkgExists = false;

            // Once a row survives every check below, pkgExists stays true and the loop stops, so
            // later rows are not examined.
            while( ir.next() && !pkgExists )
            {
                pkgExists = true;

                // The stored list is upper-cased, and so is each language of this package, so the
                // comparison ignores case.
                String lang = ir.getString( "languagelist" ).toUpperCase();
                String sf = ir.getString( "special_features" );
                if( sf != null )
                    sf = sf.toUpperCase();

                existingPackageId = ir.getInt( "packageid" );

                StringTokenizer toks = new StringTokenizer( lang );
                while( toks.hasMoreTokens() )
                {
                    String singleTok = toks.nextToken();
                    singleTok = singleTok.toUpperCase();

                    // Every stored language must be one of this package's languages.
                    boolean contains = false;
                    // Every stored token needs a partner here: stored EN DE FR against languages
                    // {en, de} fails because FR has no match.
                    for( int i = 0; i < languages.length; i++ )
                    {
                        if( singleTok.equals( languages[i].toUpperCase() ) )
                            contains = true;
                    }

                    if( contains == false )
                        pkgExists = false;
                }

                // In the other direction each language of this package must appear in the stored
                // text. The search is by substring, so EN is also found inside a longer token.
                // With {EN, DE} and stored EN, DE is missing and the row is rejected.
                for( int i = 0; i < languages.length; i++ )
                {
                    if( lang.indexOf( languages[i].toUpperCase() ) == -1 )
                        pkgExists = false;
                }

                // determine if special features exist
                if( specialFeatures != null && sf != null )
                {
                    // Features count only when both sides are non-null. Each feature of this
                    // package must occur as a substring of the stored text, while extra stored
                    // features are ignored.
                    for( int i = 0; i < specialFeatures.length; i++ )
                    {
                        if( sf.indexOf( specialFeatures[i].toUpperCase() ) == -1 )
                            pkgExists = false;
                    }
                }

            }

            // The success path closes and releases here; the catch releases the connection on
            // failure.
            ir.close();
            st.close();
            connection.release();
            return pkgExists;
        }
        catch( Exception e )
        {
            if( connection != null )
                connection.release();

            // Because false is returned here, addPackage treats a failed lookup like no match and
            // goes on to insert a new row.
            e.printStackTrace();
            // on error no existing package is reported
            return false;
        }
    }

    // replaces the files of an existing package, returns true on success
    public boolean replaceFiles( int p_packageId )
    {
        DbConnection connection = null;
        try
        {
            // get connection
            connection = GameDb.getConnection();

            // do the replacement
            System.out.println( "!forced replace of game package! (packageid: " + p_packageId + ')' );
            // Prints a notice, then runs three statements on one connection: delete the old files
            // row, insert the new one, then update the package timestamp.
            Statement st = connection.connection.createStatement();

            // Clearing the old row first leaves this id with only the row inserted below.
            st.executeUpdate( "delete from mg_packagefiles where packageid=" + p_packageId );
            // Runs before the bytes are bound, so the stored mrg and jad carry p_packageId in
            // place of the placeholder.
            replacePackageId( p_packageId );

            // The id is an int, so concatenating it gives a plain number in the SQL; the six file
            // columns are bound as bytes.
            PreparedStatement ps =
                connection.connection.prepareStatement( "insert into mg_packagefiles " +
                "(packageid,jadfile,jarfile,mrgfile,txlfile,datafile,sigfile)" + " values (" + p_packageId +
                ",?,?,?,?,?,?)" );

            ps.setBytes( 1, jadFile );
            ps.setBytes( 2, jarFile );
            ps.setBytes( 3, mrgFile );
            ps.setBytes( 4, txlFile );
            ps.setBytes( 5, dataFile );
            ps.setBytes( 6, sigFile );

            ps.executeUpdate();
            ps.close();

            // Only timestamp is refreshed. Languages, status and the other mg_package columns keep
            // their stored values.
            st.executeUpdate( "update mg_package set timestamp=" + timestamp + " where packageid=" + p_packageId );

            st.close();
            connection.release();
        }
        catch( Exception e )
        {
            if( connection != null )
                connection.release();

            System.out.println( e.getMessage() );
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // replaces all the packageid references within files
    public void replacePackageId( int p_newPackageId )
    {
        // mrg
        if( mrgFile != null )
            mrgFile = TextUtils.replace( new String( mrgFile ), "%PACKAGEID%", String.valueOf( p_newPackageId ) ).getBytes();

        // jad, only when a data file is present
        if( dataFile != null )
            jadFile = TextUtils.replace( new String( jadFile ), "%PACKAGEID%", String.valueOf( p_newPackageId ) ).getBytes();
    }

    // adds game package files to database, returns true if no error occurred
    public boolean addPackage( boolean p_allowReplace )
    {
        // Stops before any database access when buildPackage has not filled the byte arrays.
        if( binariesLoaded == false )
        {
            System.out.println( "ERROR: adding to database failed, game package binaries not loaded" );
            return false;
        }

        // On a match the existing id is reused through replaceFiles when replacing is allowed, so
        // no second mg_package row is created.
        if( existsInDatabase() )
        {
            if( p_allowReplace )
                return replaceFiles( existingPackageId );
            else
            {
                System.out.println( "ERROR: adding to database failed, package already exists in database use parameter REPLACE if you want to force replacement of files." );
                return false;
            }
        }

        DbConnection connection = null;
        try
        {
            boolean success = true;

            String temp = "";
            String mgFeatures = null;

            // Languages are joined with single spaces: {EN, DE} gives EN DE.
            for( int i = 0; i < languages.length; i++ )
            {
                temp += languages[i] + ' ';
            }
            String mgLanguages = temp.trim();

            if( specialFeatures != null )
            {
                temp = "";
                for( int i = 0; i < specialFeatures.length; i++ )
                {
                    temp += specialFeatures[i] + ' ';
                }
                mgFeatures = temp.trim();
            }

            // A null array leaves mgFeatures null. An array that joins to empty text, such as {}
            // or {""}, also ends with hasFeatures false. Both cases store SQL NULL in
            // special_features.
            boolean hasFeatures = false;
            if( mgFeatures != null )
            {
                hasFeatures = true;
                if( mgFeatures.trim().length() == 0 )
                    hasFeatures = false;
            }

            // get connection
            connection = GameDb.getConnection();

            // add package, all values are bound as strings
            PreparedStatement st = connection.connection.prepareStatement(
                "INSERT INTO mg_package (gameid," +
                "distversionid," +
                "platformid," +
                "version," +
                "languagelist," +
                "special_features," +
                "filename," +
                "directory," +
                "jarsize," +
                "runkotype," +
                "runkoversion," +
                "type," +
                "status," +
                "teststatus," +
                "compiledate," +
                "compileuser," +
                "timestamp," +
                "areacode) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS );
            st.setString( 1, String.valueOf( gameId ) );
            st.setString( 2, String.valueOf( distVersionId ) );
            st.setString( 3, String.valueOf( platformId ) );
            st.setString( 4, String.valueOf( version ) );
            st.setString( 5, mgLanguages );
            if( hasFeatures )
                st.setString( 6, mgFeatures );
            else
                st.setNull( 6, Types.VARCHAR );
            st.setString( 7, String.valueOf( fileName ) );
            st.setString( 8, String.valueOf( directory ) );
            st.setString( 9, String.valueOf( this.jarSize ) );
            st.setString( 10, String.valueOf( this.runkoType ) );
            st.setString( 11, String.valueOf( this.runkoVersion ) );
            st.setString( 12, String.valueOf( this.type ) );
            st.setString( 13, String.valueOf( status ) );
            st.setString( 14, String.valueOf( testStatus ) );
            st.setString( 15, String.valueOf( compileDate ) );
            st.setString( 16, String.valueOf( compileUser ) );
            st.setString( 17, String.valueOf( timestamp ) );
            st.setString( 18, String.valueOf( areaCode ) );
            st.executeUpdate();

            // get package id
            ResultSet ir = st.getGeneratedKeys();

            // With no generated key, no files row is written and false is returned; the mg_package
            // row inserted above is not removed here.
            if( !ir.next() )
            {
                success = false;
                ir.close();
                st.close();
            }
            else
            {
                // This is the only place packageId leaves -1; the replace path through
                // replaceFiles leaves it unchanged.
                packageId = ir.getInt( 1 );
                ir.close();
                st.close();

                // Replacing the placeholder needs the new id, so it sits between inserting the
                // package row and inserting the files.
                replacePackageId( packageId );

                PreparedStatement ps =
                    connection.connection.prepareStatement( "insert into mg_packagefiles " +
                    "(packageid,jadfile,jarfile,mrgfile,txlfile,datafile,sigfile)" + " values (" + packageId +
                    ",?,?,?,?,?,?)" );

                ps.setBytes( 1, jadFile );
                ps.setBytes( 2, jarFile );
                ps.setBytes( 3, mrgFile );
                ps.setBytes( 4, txlFile );
                ps.setBytes( 5, dataFile );
                ps.setBytes( 6, sigFile );

                ps.executeUpdate();
                ps.close();

                System.out.println( "added package (id: " + packageId + ')' );
            }

            connection.release();
            return success;
        }
        catch( Exception e )
        {
            if( connection != null )
                connection.release();

            System.out.println( e.getMessage() );
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores every argument as given, with the arrays kept by reference. binariesLoaded stays
     * false until the byte arrays are filled.
     */
    public GamePackage( int gameId,
        int distVersionId,
        int platformId,
        int version,
        String [] languages,
        String [] specialFeatures,
        String fileName,
        String directory,
        int jarSize,
        int runkoType,
        int runkoVersion,
        int type,
        int status,
        int testStatus,
        long compileDate,
        String compileUser,
        long timestamp,
        String areaCode )
    {
        this.gameId = gameId;
        this.distVersionId = distVersionId;
        this.platformId = platformId;
        this.version = version;
        this.languages = languages;
        this.specialFeatures = specialFeatures;
        this.fileName = fileName;
        this.directory = directory;
        this.jarSize = jarSize;
        this.runkoType = runkoType;
        this.runkoVersion = runkoVersion;
        this.type = type;
        this.status = status;
        this.testStatus = testStatus;
        this.compileDate = compileDate;
        this.compileUser = compileUser;
        this.timestamp = timestamp;
        this.areaCode = areaCode;
    }
}
