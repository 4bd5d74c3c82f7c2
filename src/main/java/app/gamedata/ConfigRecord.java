package app.gamedata;

/**
 * Plain holder for one configuration entry. All fields are public and mutable.
 */
class ConfigRecord
{
    public String label;
    public int code;
    public int major;

    public int minor;
    public String path;

    public ConfigRecord(String label, int code, int major, int minor, String path)
    {
        this.label = label;
        this.code = code;
        this.major = major;
        this.minor = minor;
        this.path = path;
    }
}
