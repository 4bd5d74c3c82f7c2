/*
 * Reads a named material requirement group by id and lists the requirements assigned to it. Both
 * methods use the caller's connection and never release it. Errors are printed; findById then
 * returns null, and listRequirements returns whatever it collected so far, possibly an empty list.
 */
package app.gamedata;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class MaterialGroup
{
    private int groupId;
    private String name;

    public int getGroupId()
    {
        return groupId;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Selects the ids of requirements in this group and resolves each one through
     * MaterialRequirement.findById. An id that fails to load adds a null entry.
     */
    public ArrayList listRequirements(DbConnection connection)
    {
        ArrayList requirementList = new ArrayList();
        try
        {
            Statement listRequirementsQuery = connection.connection.createStatement();
            ResultSet r = listRequirementsQuery.executeQuery(
                    "select id from mg_material_requirement where groupid=" + groupId);
            while (r.next())
            {
                requirementList.add(MaterialRequirement.findById(connection, r.getInt(1)));
            }
            r.close();
            listRequirementsQuery.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return requirementList;
    }

    /**
     * Returns null when no group has this id or the query fails.
     */
    public static MaterialGroup findById(DbConnection connection, int groupId)
    {
        MaterialGroup group = null;
        try
        {
            Statement findGroupQuery = connection.connection.createStatement();
            ResultSet r = findGroupQuery.executeQuery(
                    "select id, name from mg_material_requirementgroup where id=" + groupId);
            if (r.next())
            {
                group = new MaterialGroup();
                group.groupId = r.getInt(1);
                group.name = r.getString(2);
            }
            r.close();
            findGroupQuery.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return group;
    }

    /**
     * Private, so instances come only from findById, which fills both fields.
     */
    private MaterialGroup()
    {
    }
}
