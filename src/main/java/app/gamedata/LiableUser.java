/*
 * Holds one row of mg_users as private fields. findUser borrows a connection from GameDb, calls
 * loadUser and releases the connection afterwards. loadUser runs findByIdQuery on a connection the
 * caller supplies and owns, and returns null when no row matches. The three ImportListener methods
 * have empty bodies.
 */
package app.gamedata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class LiableUser implements ImportListener {

    private int userId;

    private int distributorId;
    private String userName, wapLogin, password, firstName, lastName, email, phoneNumber, address, description;

    private long expireDate;
    private int downloadLimit, downloadCount, loginCount;

    private String ip, extraInfo;
    /**
     * Public, static and not final; loadUser prepares whatever text this holds at the time of the
     * call and binds the user id as its only parameter.
     */
    public static String findByIdQuery = "select * from mg_users where userid=?";

    /**
     * The save, load and delete bodies are empty, so calling them neither touches con nor changes
     * this object.
     */
    public void save(DbConnection con) throws SQLException {
    }

    public void load(DbConnection con) throws SQLException {
    }

    public void delete(DbConnection con) throws SQLException {
    }

    /**
     * The release comes after the catch, so the connection goes back to GameDb on success and on
     * SQLException alike; the result is null in both the not-found and the failed case.
     */
    public static LiableUser findUser(int userid) {
        LiableUser user = null;
        DbConnection con = GameDb.getConnection();
        try {
            user = loadUser(con, userid);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        con.release();
        return user;
    }

    /**
     * The caller owns con and must release it; only the first matching row is read.
     */
    public static LiableUser loadUser(DbConnection con, int userid) throws SQLException {
        PreparedStatement s = con.connection.prepareStatement(findByIdQuery);
        LiableUser user = null;
        s.setInt(1, userid);
        ResultSet rs = s.executeQuery();
        if (rs.next()) {
            // Columns are read by name, in the same order as the constructor's parameters.
            user = new LiableUser(rs.getInt("userid"), rs.getInt("distributorid"), rs.getString("username"),
                rs.getString("waplogin"), rs.getString("password"), rs.getString("firstname"), rs.getString("lastname"),
                rs.getString("email"), rs.getString("phonenumber"), rs.getString("address"), rs.getString("description"),
                rs.getLong("expiredate"), rs.getInt("downloadlimit"), rs.getInt("downloadcount"), rs.getInt("logincount"),
                rs.getString("ip"), rs.getString("extrainfo"));
        }
        rs.close();
        s.close();
        return user;
    }

    /**
     * Copies every column value unchanged; nothing is checked or converted.
     */
    public LiableUser(int userid, int distributorid, String username, String waplogin, String password, 
        String firstname, String lastname, String email, String phonenumber, 
        String address, String description, long expiredate, int downloadlimit, 
        int downloadcount, int logincount, String ip, String extrainfo) {
        this.userId = userid;
        this.distributorId = distributorid;
        this.userName = username;
        this.wapLogin = waplogin;
        this.password = password;
        this.firstName = firstname;
        this.lastName = lastname;
        this.email = email;
        this.phoneNumber = phonenumber;
        this.address = address;
        this.description = description;
        this.expireDate = expiredate;
        this.downloadLimit = downloadlimit;
        this.downloadCount = downloadcount;
        this.loginCount = logincount;
        this.ip = ip;
        this.extraInfo = extrainfo;
    }
}
