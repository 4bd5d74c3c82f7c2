/*
 * Holds one row of mg_material_type with its file format resolved to a FileFormat object.
 * findByShortCode and findById both go through findBy, which binds one value into a SELECT and
 * builds an instance from the first matching row. printTypes, run by main, lists every short code
 * with its description.
 */
package app.gamedata;

public class MaterialType
{
    public int id;
    public String shortCode;
    public String name;
    public FileFormat fileFormat;
    public String description;

    /**
     * pWhere is appended to the query as is and must contain exactly one ? placeholder for pValue.
     * Returns the first matching row, or null when nothing matches or any exception occurs.
     */
    private final static MaterialType findBy(String pWhere, Object pValue)
    {
        MaterialType mt = null;
        DbConnection con = null;
        try
        {
            con = GameDb.getConnection();
            StringBuffer sb=new StringBuffer();
            sb.append("SELECT * from mg_material_type where ");
            sb.append(pWhere);
            java.sql.PreparedStatement st = con.connection.prepareStatement(sb.toString());
            st.setObject(1, pValue);
            java.sql.ResultSet rs = st.executeQuery();
            if (rs.next())
            {
                    // This passes the int format id, so FileFormat.findById runs here, before this
                    // connection is released.
                    mt = new MaterialType( rs.getInt("id"), rs.getString("shortcode"), rs.getString("name"), rs.getInt("fileformat"), rs.getString("description") );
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
        return mt;
    }

    public static MaterialType findByShortCode(String pShortCode)
    {
        return findBy( "shortcode=?", pShortCode );
    }

    public static MaterialType findById(int pId)
    {
        return findBy( "id=?", Integer.valueOf( pId ) );
    }

    public static void printTypes()
    {
        System.out.println( "available material types: " );
        System.out.println( "  CODE                                    DESCRIPTION" );

        DbConnection con = null;
        try
        {
            con = GameDb.getConnection();
            java.sql.Statement st = con.connection.createStatement();
            java.sql.ResultSet rs = st.executeQuery("SELECT shortcode,description from mg_material_type");
            while (rs.next())
            {
                    String code=rs.getString("shortcode");
                    String desc=rs.getString("description");
                    System.out.print( "   " + code );
                    // Pads each code to 40 columns, so "ABC" gets 37 spaces. A code of 40 or more
                    // characters gets no padding.
                    for (int i=0;i<40-code.length();i++) System.out.print( " " );
                    System.out.println( desc );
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
    }

    public static void main( String[] args )
    {
        printTypes();
    }


    // *** Constructors ***

    public MaterialType(int pId, String pShortCode, String pName, FileFormat pFileFormat, String pDescription)
    {
        id = pId;
        shortCode = pShortCode;
        name = pName;
        fileFormat = pFileFormat;
        description = pDescription;
    }

    /**
     * Resolves the stored format id to a FileFormat through FileFormat.findById.
     */
    public MaterialType(int pId, String pShortCode, String pName, int pFileFormatId, String pDescription)
    {
        this(pId, pShortCode, pName, FileFormat.findById(pFileFormatId), pDescription);
    }
}
