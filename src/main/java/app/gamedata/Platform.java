/*
 * Represents one mg_platforms row and finds platforms by id, code, type code or handset list.
 * queryOne joins mg_platforms with mg_enum_platformtype on the platform type, builds the object,
 * and fills the four-entry extension table indexed by the EXT_ constants. It takes a connection
 * from GameDb only when the caller passes null, and releases only that one. escapeSql is also used
 * by other classes to put strings into quoted literals. Only platforms built by queryOne carry the
 * extension table.
 */
package app.gamedata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Platform
{
    /**
     * The single parameter is a LIKE pattern on handsetlist. Rows also need positive resolutions,
     * and rows whose handsetlist matches their own platformcode pattern are excluded.
     */
    public static final String HANDSET_QUERY =
            "select * from mg_platforms where handsetlist like ? " +
            "and xresolution>0 and yresolution>0 and handsetlist not like platformcode";

    /**
     * Indices into the extensions array that queryOne fills.
     */
    public static final int EXT_BIN = 0;
    public static final int EXT_DESC = 1;
    public static final int EXT_DATA = 2;
    public static final int EXT_SIG = 3;

    public int platformId;
    public String platformCode;
    public String handsetList;
    public String description;

    public int platformType;
    public int resolutionClass;

    public int xResolution;
    public int yResolution;

    private String[] extensions;

    /**
     * Escapes backslashes and quotes so the value can be placed inside a quoted SQL literal.
     * A null value is returned unchanged.
     */
    static String escapeSql(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Backslashes are doubled first so the escapes added afterwards are not doubled again. For
        // example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
    }

    /**
     * type must be one of EXT_BIN to EXT_SIG, 0 to 3. The table exists only on platforms returned
     * by queryOne.
     */
    public String getExtension(int type)
    {
        return extensions[type];
    }

    /**
     * Looks for a platform whose handset list contains this platform's code, by wrapping the code
     * in % wildcards. It uses the caller's connection and returns the first row, or null if none
     * matches.
     */
    public Platform findHandsetMatch(DbConnection connection)
    {
        Platform platform = null;
        try
        {
            PreparedStatement query = connection.connection.prepareStatement(HANDSET_QUERY);
            query.setString(1, '%' + platformCode + '%');

            ResultSet r = query.executeQuery();

            if (r.next())
            {
                platform = new Platform(
                        r.getInt("platformid"),
                        r.getString("platformcode"),
                        r.getString("handsetlist"),
                        r.getString("description"),

                        r.getInt("platformtype"),
                        r.getInt("resolutionclass"),
                        r.getInt("xresolution"), r.getInt("yresolution"));
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return platform;
    }

    /**
     * condition is appended to the join's where-clause as written. Only the first row is used, and
     * null is returned when nothing matches or an error occurs.
     */
    private final static Platform queryOne(DbConnection connection, String condition)
    {
        DbConnection c = connection;
        Platform result = null;
        try
        {
            // A null connection means this call borrows one from GameDb and must give it back.
            if (connection == null)
            {
                c = GameDb.getConnection();
            }
            Statement stmt = c.connection.createStatement();
            ResultSet r = stmt.executeQuery("SELECT * from mg_platforms, mg_enum_platformtype " +
                                            "where platformtype=typeid and " + condition);
            if (r.next())
            {
                result = new Platform(
                        r.getInt("platformid"),
                        r.getString("platformcode"),
                        r.getString("handsetlist"),
                        r.getString("description"),

                        r.getInt("platformtype"),
                        r.getInt("resolutionclass"),
                        r.getInt("xresolution"), r.getInt("yresolution"));

                // create extension table
                result.extensions = new String[4];
                result.extensions[EXT_BIN] = r.getString("bin_ext");
                result.extensions[EXT_DESC] = r.getString("desc_ext");
                result.extensions[EXT_DATA] = r.getString("data_ext");
                result.extensions[EXT_SIG] = r.getString("sig_ext");
            }
            r.close();
            stmt.close();
            if (connection == null)
            {
                c.release();
            }
        }
        catch (Exception e)
        {
            // Releases the connection only if it was borrowed here. A connection passed in by the
            // caller stays open.
            if (c != null && connection == null)
            {
                c.release();
            }

            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static Platform findByTypeId(DbConnection connection, int typeId)
    {
        return queryOne(connection, " typeid=" + typeId);
    }

    public static Platform findByTypeCode(DbConnection connection, String typeCode)
    {
        // typecode comes from the mg_enum_platformtype side of the join.
        return queryOne(connection, " typecode=\"" + escapeSql(typeCode) + '"');
    }

    public static Platform findByPlatformCode(DbConnection connection, String token)
    {
        return queryOne(connection, "platformcode=\"" + escapeSql(token) + '"');
    }

    public static Platform findByPlatformId(DbConnection connection, int id)
    {
        return queryOne(connection, "platformid=" + id);
    }

    public Platform(int platformId, String platformCode, String handsetList, String description,
                    int platformType, int resClass, int xres, int yres)
    {
        this.platformId = platformId;
        this.platformCode = platformCode;
        this.handsetList = handsetList;
        this.description = description;

        this.platformType = platformType;
        this.resolutionClass = resClass;

        this.xResolution = xres;
        this.yResolution = yres;
    }
}
