/*
 * Loads one material requirement row and turns it into a search for matching mg_material rows of a
 * game. findById copies all thirteen columns into the fields. findMaterials adds one filter for
 * each search field not set to -1 and resolves every found id through MaterialRecord.findById on
 * the same connection. name, amount, groupId and priority are not used in the search.
 */
package app.gamedata;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Describes a requirement for one or more game materials. Attributes set to -1 are
 * not used when searching for matching materials.
 */
public class MaterialRequirement
{
    private int id;
    private String name;
    private int typeId;
    private boolean localeSpecific;
    private String fileNameTemplate;
    private int maxSize;
    private int platformId;
    private int xres;
    private int yres;
    private int minSortVal;
    private int amount;
    private int groupId;
    private int priority;

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public boolean isLocaleSpecific()
    {
        return localeSpecific;
    }

    public String getFileNameTemplate()
    {
        return fileNameTemplate;
    }

    public int getMaxSize()
    {
        return maxSize;
    }

    /**
     * -1 is the "any platform" value, also used by findMaterials.
     */
    public boolean hasPlatform()
    {
        return (platformId != -1);
    }

    public int getPlatformId()
    {
        return platformId;
    }

    public int getXres()
    {
        return xres;
    }

    public int getYres()
    {
        return yres;
    }

    public int getMinSortVal()
    {
        return minSortVal;
    }

    /**
     * -1 means no lower bound on sortval.
     */
    public boolean hasMinSortVal()
    {
        return minSortVal != -1;
    }

    public int getAmount()
    {
        return amount;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public int getPriority()
    {
        return priority;
    }

    /**
     * locale must be non-null when the requirement is locale-specific, because equalsIgnoreCase is
     * called on it. Returns an empty list when nothing matches, and a partial list if a failure
     * occurs while reading.
     */
    public ArrayList findMaterials(DbConnection connection, int gameId, String locale)
    {
        ArrayList materialList = new ArrayList();
        try
        {
            // prepare material query
            Statement findQuery = connection.connection.createStatement();
            StringBuffer queryStr = new StringBuffer();
            queryStr.append("SELECT id ");
            queryStr.append("FROM mg_material WHERE gameid=");
            queryStr.append(gameId);
            queryStr.append(" ");
            // fill in attributes
            if (isLocaleSpecific() && !locale.equalsIgnoreCase("XX"))
            {
                queryStr.append(" and (UCASE(locale)='");
                queryStr.append(Platform.escapeSql(locale.toUpperCase()));
                queryStr.append("' or UCASE(locale)='XX' or UCASE(locale)='EN') ");
            }
            if (hasPlatform())
            {
                // The values here are ints from this object, so they go into the text without
                // escaping.
                queryStr.append(" and platformid='");
                queryStr.append(platformId);
                queryStr.append("' ");
            }
            if (xres != -1)
            {
                queryStr.append(" and xres='");
                queryStr.append(xres);
                queryStr.append("' ");
            }

            if (yres != -1)
            {
                queryStr.append(" and yres='");
                queryStr.append(yres);
                queryStr.append("' ");
            }
            if (typeId != -1)
            {
                queryStr.append(" and typeid='");
                queryStr.append(typeId);
                queryStr.append("' ");
            }
            // Matches only materials whose filesize is at most maxSize.
            if (maxSize != -1)
            {
                queryStr.append(" and filesize<='");
                queryStr.append(maxSize);
                queryStr.append("' ");
            }
            // The lower bound is inclusive. For example, minSortVal 5 keeps sortval 5 and above.
            if (minSortVal != -1)
            {
                queryStr.append(" and sortval>='");
                queryStr.append(minSortVal);
                queryStr.append("' ");
            }
            // Results come back grouped by locale, then sortval, then typeid.
            queryStr.append(" order by locale, sortval,typeid");

            ResultSet r = findQuery.executeQuery(queryStr.toString());
            while (r.next())
            {
                materialList.add(MaterialRecord.findById(connection, r.getInt(1)));
            }
            r.close();
            findQuery.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return materialList;
    }

    public static MaterialRequirement findById(DbConnection connection, int requirementId)
    {
        MaterialRequirement requirement = null;
        try
        {
            Statement findQuery = connection.connection.createStatement();
            ResultSet r = findQuery.executeQuery(
                      "SELECT id,name,typeid,locale_specific,filenametemplate,maxsize,platformid," +
                      "xres,yres,minsortval,amount, groupid, priority  " +
                      "FROM mg_material_requirement WHERE id=" + requirementId);
            if (r.next())
            {
                requirement = new MaterialRequirement();
                requirement.id = r.getInt(1);
                requirement.name = r.getString(2);
                requirement.typeId = r.getInt(3);
                // The column is read as text, and only "true" in any letter case sets the flag.
                requirement.localeSpecific = r.getString(4).equalsIgnoreCase("true");
                requirement.fileNameTemplate = r.getString(5);
                requirement.maxSize = r.getInt(6);
                requirement.platformId = r.getInt(7);
                requirement.xres = r.getInt(8);
                requirement.yres = r.getInt(9);
                requirement.minSortVal = r.getInt(10);
                requirement.amount = r.getInt(11);
                requirement.groupId = r.getInt(12);
                requirement.priority = r.getInt(13);
            }
            r.close();
            findQuery.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return requirement;
    }

    /**
     * An empty template string means no template. The field must be non-null for this call.
     */
    public boolean hasFileNameTemplate()
    {
        return !fileNameTemplate.equals("");
    }

    private MaterialRequirement()
    {
    }
}
