/*
 * Loads distribution versions from mg_distversions and lists the platforms linked to one through
 * its distributors. The static finders build a where-condition and turn the first matching row
 * into a DistVersion, while listAll returns every row ordered by short name. Methods without a
 * connection parameter take one from GameDb and release it, and findById with a connection uses
 * the caller's and leaves it open. Errors are printed and give null.
 */
package app.gamedata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DistVersion
{
    public int distVersionId;
    public int buildPriority;
    public String shortName;
    public String description;

    /**
     * Joins each distributor of this version with its platform entries and takes distinct platform
     * ids in ascending order. Each id is resolved through Platform.findByPlatformId on this same
     * connection, so that lookup does not release it, and an id without a matching platform adds a
     * null entry. The result is null if the query fails before the list is created.
     */
    public ArrayList listPlatforms()
    {
        ArrayList platformList = null;
        DbConnection connection = GameDb.getConnection();
        try
        {
            PreparedStatement query = connection.connection.prepareStatement(
                    "select distinct platformid " +
                    " from mg_distributor as a, mg_distributor_platforms as b " +
                    "where a.distversionid = ? and b.distributorid=a.distributorid " +
                    "order by platformid asc");

            query.setInt(1, distVersionId);
            ResultSet r = query.executeQuery();

            platformList = new ArrayList();
            while (r.next())
            {
                platformList.add(Platform.findByPlatformId(connection, r.getInt(1)));
            }
            query.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        connection.release();
        return platformList;
    }

    /**
     * The condition is appended to the SQL as written, so callers must quote and escape any text
     * themselves. Only the first row is used. The connection is released in both the success path
     * and the catch path, because the catch takes any Exception.
     */
    private final static DistVersion findWhere(String condition)
    {
        DistVersion result = null;
        DbConnection connection = null;
        try
        {
            connection = GameDb.getConnection();
            Statement stmt = connection.connection.createStatement();
            ResultSet r = stmt.executeQuery("SELECT * from mg_distversions where " + condition);
            if (r.next())
            {
                result = new DistVersion(
                        r.getInt("distversionid"),
                        r.getInt("buildpriority"),
                        r.getString("shortname"),
                        r.getString("description"));
            }
            r.close();
            stmt.close();
            connection.release();
        }
        catch (Exception e)
        {
            if (connection != null)
            {
                connection.release();
            }

            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static DistVersion findByShortName(String shortName)
    {
        // The short name is escaped and wrapped in double quotes. For example, a"b becomes
        // shortname="a\"b".
        return findWhere("shortname=\"" + Platform.escapeSql(shortName) + '"');
    }

    public static DistVersion findById(int id)
    {
        return findWhere("distversionid=" + id);
    }


    /**
     * The same lookup as findById(int), but on the caller's connection, which is not released
     * here.
     */
    public static DistVersion findById(DbConnection connection, int id)
    {
        DistVersion result = null;
        try
        {
            Statement stmt = connection.connection.createStatement();
            ResultSet r = stmt.executeQuery("SELECT * from mg_distversions where distversionid=" + id);
            if (r.next())
            {
                result = new DistVersion(
                        r.getInt("distversionid"),
                        r.getInt("buildpriority"),
                        r.getString("shortname"),
                        r.getString("description"));
            }
            r.close();
            stmt.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Returns null if the query fails before the list is created. The connection is released after
     * the catch in every SQLException case.
     */
    public static ArrayList listAll()
    {
        ArrayList distList = null;
        DbConnection connection = GameDb.getConnection();
        try
        {
            Statement stmt = connection.connection.createStatement();
            ResultSet query = stmt.executeQuery(
                    "select * from mg_distversions order by shortname");

            distList = new ArrayList();
            while (query.next())
            {
                distList.add(new DistVersion(
                        query.getInt("distversionid"),
                        query.getInt("buildpriority"),
                        query.getString("shortname"),
                        query.getString("description")));
            }
            query.close();
            stmt.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        connection.release();
        return distList;
    }

    public DistVersion(int distVersionId, int buildPriority, String shortName, String description)
    {
        this.buildPriority = buildPriority;
        this.distVersionId = distVersionId;
        this.shortName = shortName;
        this.description = description;
    }
}
