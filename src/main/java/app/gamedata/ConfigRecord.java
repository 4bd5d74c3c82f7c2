/*
 * Plain holder for one configuration record: its type, bug id, version, user id and description,
 * all public and set in the constructor.
 */
package app.gamedata;

class ConfigRecord
{
    public String type;
    public int bugId;
    public int version;

    public int userId;
    public String description;

    public ConfigRecord(String type, int bugId, int version, int userId, String description)
    {
        this.type = type;
        this.bugId = bugId;
        this.version = version;
        this.userId = userId;
        this.description = description;
    }
}
