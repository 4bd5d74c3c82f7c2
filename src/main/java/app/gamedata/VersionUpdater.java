package app.gamedata;

import app.build.TextUtils;

import java.io.BufferedInputStream;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Reads a version file and replaces that game's rows in mg_version.
 */
public class VersionUpdater
{

    public static int gameId;
    public static Collection entries;

    /**
     * Save entries to the database.
     */
    public static void saveEntries()
    {
        // entries must have been set by loadEntries. An empty collection returns before the
        // delete, so the existing rows stay.
        if (entries.size() <= 0) return;

        DbConnection con = null;
        try
        {
            con = GameDb.getConnection();
            // The delete and the inserts are one transaction, so a failed insert keeps the old rows.
            con.connection.setAutoCommit(false);
            Statement st = con.connection.createStatement();

            // All rows for gameId are removed first, so the file must list the complete history.
            st.executeUpdate("delete from mg_version where gameid=" + gameId);

            java.sql.PreparedStatement ps = con.connection.prepareStatement("insert into mg_version (gameid,version,type,bugid,userid,description) values (?,?,?,?,?,?)");
            Iterator i = entries.iterator();
            int icount = 0;
            while (i.hasNext())
            {
                // entries must hold only ConfigRecord objects, or the cast throws.
                ConfigRecord entry = (ConfigRecord) i.next();
                ps.setInt(1, gameId);
                ps.setInt(2, entry.version);
                ps.setString(3, entry.type);
                ps.setInt(4, entry.bugId);
                ps.setInt(5, entry.userId);
                ps.setString(6, entry.description);

                ps.executeUpdate();
                icount++;
            }

            ps.close();
            st.close();
            // commits the transaction
            con.connection.setAutoCommit(true);
            con.release();
        }
        catch (Exception e)
        {
            if (con != null) con.release();
            e.printStackTrace();
            // Ends without committing, so the delete is rolled back.
            System.exit(1);
        }
    }

    /**
     * Open DB connection and find a user by his/her user name.
     * Only the unique user ID is return (-1 if user not found).
     *
     * @param name User name
     * @return User id (-1 if not found)
     */
    public static int findUserId(String name)
    {
        // Returns -1 when the user name is unknown or the query fails.
        DbConnection con = null;
        int id = -1;
        try
        {
            con = GameDb.getConnection();
            java.sql.PreparedStatement st = con.connection.prepareStatement("SELECT * from mg_users where username=?");
            st.setString(1, name);
            java.sql.ResultSet rs = st.executeQuery();
            if (rs.next())
            {
                id = rs.getInt("userid");
            }
            rs.close();
            st.close();
            con.release();
        }
        catch (Exception e)
        {
            if (con != null) con.release();
            e.printStackTrace();
        }
        return id;
    }

    public static int findGameId(String name)
    {
        DbConnection con = null;
        // Returns -1 when the base name is unknown or the query fails, and main then uses -1 as
        // gameId.
        int id = -1;
        try
        {
            con = GameDb.getConnection();
            java.sql.PreparedStatement st = con.connection.prepareStatement("SELECT * from mg_games where basename=?");
            st.setString(1, name);
            java.sql.ResultSet rs = st.executeQuery();
            if (rs.next())
            {
                id = rs.getInt("gameid");
            }
            rs.close();
            st.close();
            con.release();
        }
        catch (Exception e)
        {
            if (con != null) con.release();
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Format: lines starting with '#' are skipped. A "[major.minor.patch]" line sets the version
     * for the lines after it. Entry lines are "type:bugid:username:description". Entry lines
     * before the first header are ignored. A file that cannot be opened or any parse error exits
     * with status 1.
     */
    public static void loadEntries(String name)
    {
        BufferedInputStream in;
        try
        {
            in = new java.io.BufferedInputStream(new java.io.FileInputStream(name));
        }
        catch (Exception e)
        {
            System.out.println("Could not open file: " + name);
            System.exit(1);
            return;
        }

        entries = new Vector();

        int maxsize = -1;
        byte[] bytes;
        int version = 0;
        try
        {
            while ((bytes = TextUtils.readLineBytes(in, maxsize)) != null)
            {
                // Bytes are decoded with the platform default charset.
                String line = new String(bytes).trim();

                // Comments
                if (line.startsWith("#")) continue;

                // Version
                if (line.startsWith("[") && line.endsWith("]"))
                {
                    line = line.substring(1, line.length() - 1);
                    String[] parts = line.split("[.]", 3);
                    // Same packing as the session version: [1.2.3] gives 66051.
                    version = (Integer.parseInt(parts[0]) << 16) + (Integer.parseInt(parts[1]) << 8) + Integer.parseInt(parts[2]);
                    continue;
                }

                if (version == 0) continue;

                if (line.length() <= 0) continue; // Skip empty lines

                // The limit of 4 lets the description contain colons. A line with fewer than four
                // fields throws and exits.
                String[] parts = line.split("[:]", 4);
                String type = parts[0];
                int bugId = 0;
                // An empty bug id field becomes 0.
                if (parts[1].length() > 0) bugId = Integer.parseInt(parts[1]);
                // One database lookup per entry. Unknown users are stored as -1.
                int userId = findUserId(parts[2]);
                String description = parts[3].trim();

                ConfigRecord entry = new ConfigRecord(type, bugId, version, userId, description);
                entries.add(entry);
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception caught");
            e.printStackTrace();
            System.exit(1);
        }
    }

    public static void main(String[] args)
    {
        if (args.length < 1)
        {
            System.out.println("Usage: VersionUpdate {version-file}");
            System.exit(1);
        }
        GameDb.init();

        // The base name is everything before the first '.' in the argument. An argument with no
        // dot throws StringIndexOutOfBoundsException.
        gameId = findGameId(args[0].substring(0, args[0].indexOf(".")));
        System.out.println("Loading file " + args[0] + " (gameid: " + gameId + ')');

        loadEntries(args[0]);
        saveEntries();

        System.out.println("Loaded " + entries.size() + " entries.");
    }
}
