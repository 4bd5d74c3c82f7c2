/*
 * Turns one .mrg key=value file and its sibling build files into a stored game package. load reads
 * the properties and resolves the game, distribution version and platform through lookups. It also
 * parses the dotted versions, language list, features and numeric fields into private fields, and
 * returns false at the first problem. buildPackage creates a GamePackage from those fields and
 * reads the binary, descriptor, mrg, txl and optional data and signature files. install applies
 * the status rules and calls addPackage, so load must succeed before either method is used. main
 * runs this sequence on a named file, or on every .mrg file in the working directory.
 */
package app.gamedata;

import app.build.BuildConfig;
import app.build.TextUtils;
import app.imageexport.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Reads and installs MRG file into GameDB.
 */
public class MrgReader
{
    /**
     * Set by load; lookups return null for keys absent from the file.
     */
    public PropertyFile props;
    /**
     * Directory plus file name without extension; each sibling file is found by appending its
     * extension.
     */
    public String basePath;
    public GameInfo game;
    public DistVersion distVersion;
    public Platform platform;

    /**
     * packedVersion and packedEmergeVersion both hold major<<16 plus minor<<8 plus revision.
     */
    private int packedVersion;
    private String [] languages;
    private String [] specialFeatures;
    private String fileNameTemplate;
    private String finalDirectory;
    private int jarSize;
    private int runkoType;
    /**
     * Passed to GamePackage as runkoVersion.
     */
    private int packedEmergeVersion;
    private int gameType;
    private int projectStatus;
    private int testStatus;
    private long compileTimestamp;
    private String compileUser;
    /**
     * Seconds since the epoch, taken when load finishes.
     */
    private long timestamp;
    private String areaCode;

    /**
     * Package id after a successful install; 0 before that.
     */
    private int result;

    // mrg properties reader
    private static class PropertyFile
    {
        /**
         * Maps each key to the text after the first '=', so a value may itself contain '='. A
         * later line with the same key overwrites the earlier one. Lines without '=' are skipped.
         */
        Hashtable values;

        /**
         * Reads lines until the end of the stream, decoding with the platform default charset. An
         * exception ends reading quietly and keeps the pairs read so far.
         */
        public void load( InputStream in )
        {
            BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
            String input = null;

            try
            {
                while( ( input = br.readLine() ) != null )
                {
                    int index = input.indexOf( "=" );
                    if( index == -1 )
                        continue;
                    // Neither key nor value is trimmed, so KEY = v is stored under the key "KEY "
                    // with the value " v".
                    String key = input.substring( 0, index );
                    String value = input.substring( index + 1 );
                    values.put( key, value );
                }
            }
            catch( Exception e )
            {
            }

        }

        /**
         * Returns null when the key was not in the file.
         */
        public String get( String key )
        {
            return (String)values.get( key );
        }


        private final void init()
        {
            values = new Hashtable();
        }


        /**
         * init creates the table, so load can put into it straight away.
         */
        private PropertyFile()
        {
            init();
        }

    }

    // loads and parses mrg file
    public boolean load( String p_path, String p_basefile, int p_teststatus )
    {
        // Accepts the base name both with and without .mrg.
        if( p_basefile.endsWith( ".mrg" ) )
            p_basefile = p_basefile.substring( 0, p_basefile.length() - 4 );

        // get paths
        basePath = p_path + File.separator + p_basefile;
        String filePath = basePath + ".mrg";

        // read & parse mrg file
        try
        {
            props = new PropertyFile();
            // Only failures here reach the catch, and they are all reported as a missing mrg file.
            props.load( new FileInputStream( filePath ) );

            // get jarsize
            File file = new File( basePath + ".jar" );
            // File.length returns 0 for a missing file, so a missing jar does not stop loading.
            jarSize = (int)file.length();
        }
        catch( Exception e )
        {
            System.out.println( "ERROR: file does not exist: " + filePath );
            return false;
        }

        String gameShortString = props.get( "SHORTNAME" );
        areaCode = props.get( "AREACODE" );

        // look up game by short name
        game = GameInfo.findByShortName( gameShortString );

        // get directory & file name
        fileNameTemplate = props.get( "FILENAMETEMPLATE" );
        finalDirectory = props.get( "FINALDIRECTORY" );
        // Backslashes become slashes, so final\games\x turns into final/games/x and then games/x
        // once the six characters of final/ are cut.
        finalDirectory = TextUtils.replace( finalDirectory, "\\", "/" );

        if( !finalDirectory.startsWith( "final" ) )
        {
            System.out.println( "ERROR: FINALDIRECTORY starts with something else than final/ : " + finalDirectory );
            return false;
        }
        finalDirectory = finalDirectory.substring( 6 );

        System.out.println( "[MRGREADER] Adding " + fileNameTemplate );

        if( game == null )
        {
            System.out.println( "ERROR: game not found! shortname: " + gameShortString );
            return false;
        }

        // get distversion
        distVersion = DistVersion.findByShortName( props.get( "DISTVERSION" ) );

        if( distVersion == null )
        {
            System.out.println( "ERROR: distversion not found: " + props.get( "DISTVERSION" ) );
            return false;
        }

        // get platform
        platform = Platform.findByPlatformCode( null, props.get( "PLATFORMNAME" ) );

        if( platform == null )
        {
            System.out.println( "ERROR: platform not found: " + props.get( "PLATFORMNAME" ) );
            return false;
        }

        // get version number
        String tempVer = props.get( "VERSION" );
        // For 1.2.3, loc1 is 1 and loc2 is 3, giving major 1, minor 2 and revision 3. With fewer
        // than two dots an index is -1, substring throws, and the catch returns false.
        int loc1 = tempVer.indexOf( "." ); // location of first .
        int loc2 = tempVer.indexOf( ".", loc1 + 1 ); // location of second .
        int loc3 = tempVer.length();
        int majorVer = -1;
        int minorVer = -1;
        int revVer = -1;
        try
        {
            majorVer = Integer.parseInt( tempVer.substring( 0, loc1 ), 10 );
            minorVer = Integer.parseInt( tempVer.substring( loc1 + 1, loc2 ), 10 );
            revVer = Integer.parseInt( tempVer.substring( loc2 + 1, loc3 ), 10 );
        }
        catch( Exception e )
        {
            System.out.println( "ERROR: could not parse version: " + tempVer );
            return false;
        }
        // 1.2.3 packs to 65536 + 512 + 3 = 66051.
        packedVersion = ( majorVer << 16 ) + ( minorVer << 8 ) + revVer;

        // get languages
        String temp = props.get( "LANGUAGELIST" );
        // Counts underscores from position 1 onward, so EN_DE_FR gives count 3.
        int count = 1;
        int index = 0;
        while( ( index = temp.indexOf( "_", index + 1) ) != -1 )
        {
            count++;
        }

        languages = new String[count];

        String curLang;
        int newpos;
        int oldpos = 0;
        newpos = temp.indexOf( "_" );

        // Without an underscore the whole value is the only language. Otherwise each piece before
        // an underscore is stored, and the text after the last one fills the final slot, giving
        // {EN, DE, FR}.
        if( newpos == -1 )
        {
            languages [0] = temp;
        }
        else
        {
            int counter = 0;
            do
            {
                curLang = temp.substring( oldpos, newpos );
                languages [counter] = curLang;
                oldpos = newpos + 1;
                counter++;
            }
            while( ( newpos = temp.indexOf( "_", newpos + 1 ) ) != -1 );

            curLang = temp.substring( oldpos, temp.length() );
            languages [counter] = curLang;
        }

        // get runko type
        try
        {
            // A missing key also lands in the catch, because parsing null throws
            // NumberFormatException.
            runkoType = Integer.parseInt( props.get( "RUNKOTYPE" ) );
        }
        catch( Exception e )
        {
            System.out.println( "ERROR: could not parse RUNKOTYPE" );
            return false;
        }

        // get game type
        try
        {
            gameType = Integer.parseInt( props.get( "GAMETYPE" ) );
        }
        catch( Exception e )
        {
            System.out.println( "ERROR: could not parse GAMETYPE" );
            return false;
        }

        // get project status
        try
        {
            projectStatus = Integer.parseInt( props.get( "PROJECTSTATUS" ) );

            // This is only a notice: load continues and can still return true. install refuses
            // negative test statuses only for status READY or above.
            if( projectStatus != GamePackage.STATUS_DEVELOPMENT && p_teststatus == GamePackage.TESTSTATUS_NOT_TO_BE_TESTED )
            {
                System.out.println( "only STATUS_DEVELOPMENT packages can be added with teststatus -2 (not to be tested)" );
                System.out.println( "(status=" + projectStatus + ')' );
            }
        }
        catch( Exception e )
        {
            System.out.println( "ERROR: could not parse PROJECTSTATUS" );
            return false;
        }

        // get compiledate
        try
        {
            compileTimestamp = Long.parseLong( props.get( "COMPILETIMESTAMP" ) );
        }
        catch( Exception e )
        {
            System.out.println( "ERROR: could not parse COMPILETIMESTAMP" );
            return false;
        }

        // parse emergeversion
        tempVer = props.get( "EMERGEVERSION" );
        // Same three-part parse and packing as VERSION.
        loc1 = tempVer.indexOf( "." ); // location of first .
        loc2 = tempVer.indexOf( ".", loc1 + 1 ); // location of second .
        loc3 = tempVer.length();
        majorVer = -1;
        minorVer = -1;
        revVer = -1;
        try
        {
            majorVer = Integer.parseInt( tempVer.substring( 0, loc1 ), 10 );
            minorVer = Integer.parseInt( tempVer.substring( loc1 + 1, loc2 ), 10 );
            revVer = Integer.parseInt( tempVer.substring( loc2 + 1, loc3 ), 10 );
        }
        catch( Exception e )
        {
            System.out.println( "ERROR: could not parse EMERGEVERSION: " + tempVer );
            return false;
        }
        packedEmergeVersion = ( majorVer << 16 ) + ( minorVer << 8 ) + revVer;

        temp = props.get( "SPECIAL_FEATURES" );
        // Upper-cased and split on single spaces, so " wifi gps " becomes {WIFI, GPS}. Without the
        // key, specialFeatures keeps its current value, which is null for a new reader.
        if( temp != null )
            specialFeatures = temp.trim().toUpperCase().split( " " );

        testStatus = p_teststatus;

        compileUser = props.get( "USER" );
        // Milliseconds divided by 1000 give whole seconds.
        timestamp = Calendar.getInstance().getTimeInMillis() / 1000;

        return true;
    }

    /**
     * Holds the new package id once install has returned true.
     */
    public int getResult()
    {
        return result;
    }

    /**
     * Returns the whole file, or the bytes read before an error. A missing file gives an empty
     * array, not null.
     */
    public byte [] readFile( String p_fileName )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream( 8192 );

        try
        {
            FileInputStream in = new FileInputStream( p_fileName );
            byte [] buf = new byte[4096];
            int bytesRead = -1;
            while( ( bytesRead = in.read( buf ) ) > -1 )
                out.write( buf, 0, bytesRead );
        }
        catch( FileNotFoundException fe )
        {
            fe.printStackTrace();
        }
        catch( IOException ioe )
        {
            ioe.printStackTrace();
        }
        return out.toByteArray();
    }

    // builds a package to be installed into GameDB
    public GamePackage buildPackage()
    {
        // Passes packedEmergeVersion as runkoVersion, gameType as type and projectStatus as
        // status. It needs a successful load, since game, distVersion and platform are
        // dereferenced.
        GamePackage gamePackage = new GamePackage( this.game.gameId, distVersion.distVersionId, platform.platformId, packedVersion,
            languages, specialFeatures, fileNameTemplate, finalDirectory, jarSize, runkoType, packedEmergeVersion, gameType,
            projectStatus, testStatus, compileTimestamp, compileUser, timestamp, areaCode );

        // load jar
        gamePackage.jarFile = readFile( basePath + '.' + platform.getExtension( Platform.EXT_BIN ) );

        // load jad
        gamePackage.jadFile = readFile( basePath + '.' + platform.getExtension( Platform.EXT_DESC ) );

        // load mrg
        gamePackage.mrgFile = readFile( basePath + ".mrg" );

        // load txl
        gamePackage.txlFile = readFile( basePath + ".txl" );

        // load data
        if( platform.getExtension( Platform.EXT_DATA ) != null )
        {
            // the data file is read without the _10KHEAPTEST suffix
            String base = basePath.replaceAll( "_10KHEAPTEST", "" );
            // For a base name such as x_10KHEAPTEST, the data file is looked up as x plus the data
            // extension.
            gamePackage.dataFile = readFile( base + '.' + platform.getExtension( Platform.EXT_DATA ) );

        }

        // load pp
        if( platform.getExtension( Platform.EXT_SIG ) != null )
        {
            // Read only when the platform has a signature extension; otherwise sigFile stays null.
            gamePackage.sigFile = readFile( basePath + '.' + platform.getExtension( Platform.EXT_SIG ) );
        }

        // Set even when some reads failed, since readFile then returns empty arrays.
        gamePackage.binariesLoaded = true;

        return gamePackage;
    }

    // adds package to database, replaces if replacing allowed
    public boolean install( boolean p_allowReplace )
    {
        // Replacing is limited to development packages, and this is checked before any file is
        // read.
        if( p_allowReplace && ( this.projectStatus != GamePackage.STATUS_DEVELOPMENT ) )
        {
            System.out.println( "Do NOT replace non-development packages!" );
            return false;
        }

        // With status READY or RELEASED, a test status below UNTESTED, such as -1 or -2, is
        // refused.
        if( projectStatus >= GamePackage.STATUS_READY && testStatus < GamePackage.TESTSTATUS_UNTESTED )
        {
            System.out.println( "no teststatus<=UNTESTED for status>=READY packages!" );
            return false;
        }

        GamePackage gamePackage = buildPackage();
        if( gamePackage.addPackage( p_allowReplace ) )
        {
            // result is updated only on success, so it keeps its earlier value after a failed
            // install.
            result = gamePackage.packageId;
            return true;
        }

        return false;
    }

    /**
     * Case-sensitive: only names ending in lowercase .mrg are accepted.
     */
    private static class MrgFilter implements FilenameFilter
    {
        public boolean accept( File p_dir, String p_name )
        {
            if( p_name.endsWith( ".mrg" ) )
                return true;

            return false;
        }
    }

    // command line: settings file, mrg file or "all", teststatus, optional REPLACE
    public static void main( String [] args )
    {
        // args[0] names the settings file; GameDb.init runs before any reader touches the
        // database.
        BuildConfig.loadEnvironment( args[0] );
        GameDb.init();
        Logger logger = new Logger( "MrgReader", "mrgreader.log" );

        boolean replace = false;
        if( args.length > 3 && args[3].equalsIgnoreCase( "REPLACE" ) )
            replace = true;

        int index = 0;
        File [] mrgFiles = null;
        // A second argument starting with all switches to every .mrg file in the working
        // directory, in the order listFiles returns them.
        if( args[1].startsWith( "all" ) )
            mrgFiles = new File( "." ).listFiles( new MrgFilter() );

        // Runs once for a single file. In all mode, more stays true until the last listed file has
        // been taken.
        boolean more = true;
        while( more )
        {
            more = false;
            // A fresh reader for each file keeps fields such as specialFeatures from carrying
            // over.
            MrgReader reader = new MrgReader();
            try
            {
                String fileName = args[1];
                if( mrgFiles != null )
                {
                    fileName = mrgFiles[index].getName();
                    index++;

                    if( index < mrgFiles.length )
                        more = true;
                    System.out.println( fileName );
                }

                // args[2] is the test status. A non-numeric value throws and lands in the catch
                // below, which logs it and moves on to the next file.
                if( !reader.load( ".", fileName, Integer.parseInt( args[2], 10 ) ) )
                {
                    System.out.println( "syntax: MrgReader filename teststatus  [REPLACE]" );
                    logger.log( args[1] + " failed" );
                    System.out.println();
                }
                else if( !reader.install( replace ) )
                {
                    logger.log( args[1] + " failed" );
                    System.out.println( "adding to database failed!" );
                    System.out.println();
                }
            }
            catch( Exception e )
            {
                logger.log( args[1] + " failed" );

                e.printStackTrace();
                System.out.println( "syntax: MrgReader filename teststatus [REPLACE]" );
                System.out.println();
            }
            System.out.println();
        }
        logger.close();
    }
}
