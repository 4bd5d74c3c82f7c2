/*
 * Command-line report on mg_platforms. main loads the environment named by the first argument,
 * initialises GameDb, then prints a platform by exact code or lists near matches. printPlatform
 * prints the details when exactly one row has the code. Otherwise it runs a substring search on
 * code and description and prints each hit and a count.
 */
package app.gamedata;

import app.build.BuildConfig;

import java.sql.ResultSet;
import java.sql.Statement;

public class PlatformReport
{
    public static void printPlatform(String token)
    {
        DbConnection connection = null;
        try
        {
            connection = GameDb.getConnection();
            Statement stmt = connection.connection.createStatement();
            ResultSet r = stmt.executeQuery("SELECT * from mg_platforms where platformcode=\"" + Platform.escapeSql(token) + '"');
            // With no rows getRow() is 0, and with several rows isLast() is false, so both cases
            // fall through to the similarity search.
            r.next();
            if (r.getRow() != 0 && r.isLast())
            {
                // print out found platform
                System.out.println("Platform code: " + r.getString("platformcode"));
                System.out.println("Handsetlist: " + r.getString("handsetlist"));
                System.out.println("Resolution: " + r.getInt("xresolution") + 'x' + r.getInt("yresolution") + " (class: " + r.getString("resolutionclass") + ')');
                System.out.println("Description: " + r.getString("description"));
                System.out.println("Notes: " + r.getString("notes"));
            }
            else
            {
                // search for similar platforms
                r.close();
                // Matches the token anywhere in either the code or the description.
                r = stmt.executeQuery("SELECT * from mg_platforms where " +
                        "platformcode like '%" + Platform.escapeSql(token) + "%' or " +
                        "description like '%" + Platform.escapeSql(token) + "%'");
                int count = 0;
                while (r.next())
                {
                    System.out.println(r.getString("platformcode") + '\t' + r.getString("description"));
                    count++;
                }
                System.out.println(count + " matches.");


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
        }
    }

    public static void main(String[] args)
    {
        // args[0] is required; only the second argument is optional.
        BuildConfig.loadEnvironment(args[0]);
        GameDb.init();
        // Without a token, "%" is passed. Unless some code is literally %, the exact lookup fails,
        // and the LIKE pattern '%%%' then matches every row, listing all platforms.
        if (args.length < 2)
        {
            printPlatform("%");
        }
        else
        {
            printPlatform(args[1]);
        }
    }
}
