/*
 * A JUnit rule that gives each test its own MariaDB database and working folder. before creates
 * the folder, creates the database, loads schema.sql and writes the settings files. exec and query
 * run SQL on one connection the rule owns. run starts a program against that folder, and after
 * drops the database and deletes the folder.
 */
package app.gamedata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * A rule: a fresh database from schema.sql on 127.0.0.1, and in a new folder dir the settings.dts,
 * tmp/settings.dts and conf/gamedb.ini that point the programs at it. Programs run in their own JVM
 * with dir as the working directory.
 */
public class DbFixture extends ExternalResource {
	/**
	 * No database name in this URL, so it serves CREATE DATABASE before the test database exists.
	 */
	public static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
	public static final String USER = "gamedb";
	public static final String PASSWORD = "gamedb";
	/**
	 * Combined with the process id, the counter gives every test a different database name, even
	 * across JVMs and repeated tests in one JVM.
	 */
	private static int count = 0;

	private final TemporaryFolder folder = new TemporaryFolder();
	public String url;
	public File dir;
	private String name;
	private Connection sql;

	protected void before() throws Throwable {
		// The nested TemporaryFolder is not a @Rule, so it is created here and deleted in after.
		folder.create();
		dir = folder.getRoot();
		name = "gamedb_test_" + ProcessHandle.current().pid() + "_" + (++count);
		url = SERVER + name;
		Connection server = DriverManager.getConnection(SERVER, USER, PASSWORD);
		server.createStatement().execute("CREATE DATABASE " + name);
		server.close();
		// allowMultiQueries lets exec run a whole script of ';'-separated statements in one call.
		sql = DriverManager.getConnection(url + "?allowMultiQueries=true", USER, PASSWORD);
		InputStream in = DbFixture.class.getResourceAsStream("schema.sql");
		exec(new String(in.readAllBytes(), "UTF-8"));
		in.close();
		new File(dir, "conf").mkdirs();
		new File(dir, "tmp").mkdirs();
		// conf/gamedb.ini gives programs started by run the driver, URL and login of this
		// database.
		write("conf/gamedb.ini", "# the test database\ndbdriver=org.mariadb.jdbc.Driver\ndburl=" + url + "\ndbusername=" + USER
				+ "\ndbpassword=" + PASSWORD + "\n");
		String settings = "EMERGE=" + dir.getPath() + "\nMRGDEV=" + dir.getPath() + "\n";
		write("settings.dts", settings);
		write("tmp/settings.dts", settings);
	}

	/**
	 * Parent folders are not created, so only dir, conf and tmp can take files unless a caller
	 * makes others.
	 */
	public void write(String file, String text) throws Exception {
		Files.write(new File(dir, file).toPath(), text.getBytes("UTF-8"));
	}

	public void exec(String statements) throws Exception {
		Statement st = sql.createStatement();
		st.execute(statements);
		st.close();
	}

	/**
	 * The rows of a query, columns joined by ',' and rows by ';'.
	 */
	public String query(String select) throws Exception {
		Statement st = sql.createStatement();
		ResultSet rs = st.executeQuery(select);
		StringBuffer sb = new StringBuffer();
		while (rs.next()) {
			if (sb.length() > 0) sb.append(';');
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				if (i > 1) sb.append(',');
				// An SQL NULL appends as "null". Two rows of two columns give "a,b;c,d", and no
				// rows give "".
				sb.append(rs.getString(i));
			}
		}
		st.close();
		return sb.toString();
	}

	/**
	 * Runs a program's main in a new JVM in dir and returns what it printed.
	 */
	public String run(String main, String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		// Uses the surefire test class path when set, otherwise the JVM's own.
		cmd[2] = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		cmd[3] = main;
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Standard error is discarded, so the returned text is standard output only, read to the
		// end before waiting.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.getInputStream().transferTo(out);
		p.waitFor();
		return out.toString("UTF-8");
	}

	protected void after() {
		try {
			// A failure here is rethrown unchecked, while the finally block still deletes the
			// folder.
			exec("DROP DATABASE " + name);
			sql.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			folder.delete();
		}
	}
}
