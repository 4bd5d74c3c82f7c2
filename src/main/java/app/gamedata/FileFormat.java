/*
 * Looks up one row of the file-format table by id and wraps its extension column in a FileFormat.
 * findById takes a pooled connection from GameDb, runs a parameterized query and hands the
 * connection back on both the normal and the exception path.
 */
package app.gamedata;

/**
 * One row of mg_material_fileformat.
 */
public class FileFormat
{
    public String extension;

    /**
     * Returns null when nothing matches or on any exception.
     */
    public static FileFormat findById(int pId)
    {
        FileFormat ff = null;
        DbConnection con = null;
        try
        {
            con = GameDb.getConnection();
            java.sql.PreparedStatement st = con.connection.prepareStatement("SELECT extension from mg_material_fileformat where id=?");
            st.setInt(1, pId);
            java.sql.ResultSet rs = st.executeQuery();
            // Only the first matching row is used; with no row, ff stays null.
            if (rs.next())
            {
                    ff = new FileFormat( rs.getString("extension") );
            }
            rs.close();
            st.close();
            con.release();
        }
        catch (Exception e)
        {
            if (con != null) con.release();
            e.printStackTrace();
            return null;
        }
        return ff;
    }

    public FileFormat(String pExtension)
    {
        extension = pExtension;
    }
}
