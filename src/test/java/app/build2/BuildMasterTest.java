/*
 * Runs BuildMaster as a separate JVM against a fresh test database and checks what it leaves in
 * the build tables. runBuildMaster writes a config.properties that is found before the packaged
 * one, then polls a done condition for up to a minute before stopping the process. queuedPlatforms
 * seeds one game, four platforms and a distributor, so the platform selection can be read from
 * mg_build_queue. Two tests instead call BuildQueue and BuildTask in-process over a GameDb
 * connection.
 */
package app.build2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.build.CompileGroupTest;
import app.gamedata.BuildJob;
import app.gamedata.BuildQueue;
import app.gamedata.BuildSet;
import app.gamedata.DbConnection;
import app.gamedata.DbFixture;
import app.gamedata.DistVersion;
import app.gamedata.GameDb;
import app.gamedata.Platform;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tigris.subversion.javahl.SVNAdmin;
import org.tigris.subversion.javahl.SVNClient;

public class BuildMasterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public DbFixture db = new DbFixture();

	@Test
	public void buildsTheQueuedSetsFromSvnInstallsThePackageAndMarksTheFailedBuild() throws Exception {
		// Seeds the build sets from the resource buildsets.sql beside this class.
		db.exec(new String(BuildMasterTest.class.getResourceAsStream("buildsets.sql").readAllBytes(), "UTF-8"));
		// the repository: the EMERGE folder, the game demo and the game broken, which lacks its version
		File in = tmp.newFolder("import");
		CompileGroupTest.copy(CompileGroupTest.DEMO, new File(in, "games/demo"));
		// Both games start as copies of the same demo project. broken then loses
		// data/demo.version.
		CompileGroupTest.copy(CompileGroupTest.DEMO, new File(in, "games/broken"));
		new File(in, "games/broken/data/demo.version").delete();
		new File(in, "emerge/data").mkdirs();
		Files.copy(new File(CompileGroupTest.DEMO, "data/emerge.version").toPath(), new File(in, "emerge/data/emerge.version").toPath());
		String url = "file://" + new File(tmp.getRoot(), "svn").getAbsolutePath();
		new SVNAdmin().create(new File(tmp.getRoot(), "svn").getAbsolutePath(), false, false, null, "fsfs");
		new SVNClient().doImport(in.getAbsolutePath(), url, "import", true);
		runBuildMaster("log.output=bm.log\nsvn.emerge.source=" + url + "/emerge\nsvn.emerge.dest=emerge\nsvn.games.source=" + url
				+ "/games\nsvn.games.dest=games\n", scanned(1));

		// Build 1 ends with status 2 and package 1, and build 2 ends with status 3 and no package.
		// Version 65536 encodes 1.0.0 as 1×65536 + 0×256 + 0.
		assertEquals("1,EN,EU,1,65536,2,1;2,EN,EU,1,65536,3,0",
				db.query("select buildsetid,locale,areacode,platformid,version,buildstatus,packageid from mg_build_queue order by buildid"));
		assertEquals("1,1,1,65536,EN,demo_S,0,4,EU",
				db.query("select packageid,gameid,platformid,version,languagelist,filename,status,teststatus,areacode from mg_package"));
		// The failed build's log names the basename demo, and its compile.err is left under the
		// work folder.
		assertTrue(db.query("select buildoutput from mg_build_queue where buildid=2").contains("demo lacks version information"));
		assertTrue(new File(db.dir, "work/games/broken/compile.err").exists());
		// The client row is back at status 0 once the run is over.
		assertEquals("0", db.query("select status from mg_build_clients"));
	}

	@Test
	public void queuesAPlatformWithItsOwnPassingTestBesideTheHandsetsOfATestedParent() throws Exception {
		// S and MAINMIDLET through FAMILY, GAMEMIDLET through its own test
		assertEquals("1,3,4", queuedPlatforms(1, "INSERT INTO mg_platformtests VALUES (2, 65536, 2, 1, 1), (3, 65536, 2, 1, 1);"));
	}

	@Test
	public void queuesEveryDistributorPlatformForABuildSetWithoutPlatformTesting() throws Exception {
		// With -1 and no test rows, all three distributor platforms 1, 3 and 4 are queued.
		assertEquals("1,3,4", queuedPlatforms(-1, ""));
	}

	@Test
	public void queuesAPackageOlderInEveryFieldOnceOverTwoScans() throws Exception {
		// GAMEMIDLET tested at 1.1.1, its package is 0.0.0
		assertEquals("3", queuedPlatforms(1, "INSERT INTO mg_platformtests VALUES (3, 65793, 2, 1, 1);"
				+ "INSERT INTO mg_package (gameid, distversionid, platformid, version, languagelist, areacode) VALUES (1, 1, 3, 0, 'EN', 'EU');"));
		// Ages the logged scan by an hour before a second run, which waits for a second logged
		// scan. The queue still holds a single job for platform 3.
		db.exec("UPDATE mg_build_queue_log SET scantime = scantime - INTERVAL 1 HOUR");
		runBuildMaster("", scanned(2));
		assertEquals("3", db.query("select group_concat(platformid) from mg_build_queue"));
	}

	@Test
	public void claimsNoJobWhenTheHostNameCannotBeResolved() throws Exception {
		db.exec("INSERT INTO mg_build_queue (locale, priority, buildstatus) VALUES ('EN', 1, 0)");
		// jdk.net.hosts.file points name lookups at an empty file, so the local host name cannot
		// be resolved.
		db.write("hosts", "");
		File out = new File(db.dir, "out.txt");
		// out.txt holds BuildMaster's redirected output. The run ends once the empty-queue message
		// appears there.
		runBuildMaster("", () -> out.exists() && new String(Files.readAllBytes(out.toPath())).contains("build queue seems empty"),
				"-Djdk.net.hosts.file=" + new File(db.dir, "hosts"));
		// The waiting job is untouched, keeping status 0 and a null computername.
		assertEquals("0,null", db.query("select buildstatus, computername from mg_build_queue"));
	}

	@Test
	public void onlyOneOfTwoClientsLocksTheQueueAtOnce() throws Exception {
		GameDb.connect("org.mariadb.jdbc.Driver", db.url, DbFixture.USER, DbFixture.PASSWORD);
		db.exec("INSERT INTO mg_build_queue_log (computername, updatetype, updatetime) VALUES ('other', 0, now())");
		// both clients wait at the log table until it is unlocked
		db.exec("LOCK TABLES mg_build_queue_log READ");
		AtomicInteger holders = new AtomicInteger();
		Thread[] clients = new Thread[2];
		for (int i = 0; i < 2; i++) {
			// Each connection is taken on the main thread before its client thread starts.
			DbConnection connection = GameDb.getConnection();
			clients[i] = new Thread(() -> holders.addAndGet(BuildQueue.acquireLock(connection) != null ? 1 : 0));
			clients[i].start();
		}
		// Polls up to 100 × 50 ms until two sessions on this database show a Waiting state,
		// meaning both clients are blocked.
		for (int i = 0; i < 100 && !db.query("select count(*) from information_schema.processlist where db=database() and state like 'Waiting%'").equals("2"); i++) {
			Thread.sleep(50);
		}
		db.exec("UNLOCK TABLES");
		clients[0].join();
		clients[1].join();
		// Exactly one acquireLock call returned a lock.
		assertEquals(1, holders.get());
	}

	@Test
	public void keepsAllTheErrorOutputLeftWhenTheBuildEnds() throws Exception {
		GameDb.connect("org.mariadb.jdbc.Driver", db.url, DbFixture.USER, DbFixture.PASSWORD);
		File shell = tmp.newFile("4nt.exe");
		// The fake shell writes 5000 'x' characters to standard error: head reads 5000 zero bytes
		// and tr turns each into x.
		Files.write(shell.toPath(), "#!/bin/sh\nhead -c 5000 /dev/zero | tr '\\0' x >&2\n".getBytes());
		shell.setExecutable(true);
		tmp.newFolder("game");
		BuildJob job = new BuildJob();
		// The build set's directory "game" is the folder created just above under the base dir.
		job.setBuildSet(new BuildSet(1, 1, "demo", 1, 0, "", "game", "RELEASE", -1, -1, null));
		job.setPlatform(new Platform(1, "S", "S", "", 1, 0, 0, 0));
		job.setDistVersion(new DistVersion(1, 1, "DEFAULT", ""));
		job.setLocale("EN");
		job.setAreaCode("EU");
		BuildTask task = new BuildTask(job);
		// COMSPEC makes the task run the fake shell.
		task.parseEnvironment("COMSPEC=" + shell);
		task.setBaseDir(tmp.getRoot().getPath());
		try {
			task.build();
		} catch (BuildTask.BuildException failed) {
		}
		assertTrue(job.getBuildOutput().contains("x".repeat(5000)));
	}

	/**
	 * Game DEMO for the distributor platforms S, GAMEMIDLET and MAINMIDLET (FAMILY lists S and
	 * MAINMIDLET), one build set with the given platform testing build set; the platforms of the
	 * jobs that BuildMaster, with no log.output in its settings, queues (and fails to build: the
	 * set has no directory).
	 */
	private String queuedPlatforms(int platformTesting, String tests) throws Exception {
		// On a fresh database the platform ids are S=1, FAMILY=2, GAMEMIDLET=3 and MAINMIDLET=4.
		// The distributor lists 1, 3 and 4.
		db.exec("INSERT INTO mg_games (shortname, basename) VALUES ('DEMO', 'demo');"
				+ "INSERT INTO mg_platforms (platformcode, handsetlist, platformtype) VALUES ('S', 'S', 1), ('FAMILY', 'S MAINMIDLET', 1),"
				+ " ('GAMEMIDLET', 'GAMEMIDLET', 1), ('MAINMIDLET', 'MAINMIDLET', 1);"
				+ "INSERT INTO mg_distversions (shortname) VALUES ('DEFAULT');"
				+ "INSERT INTO mg_distributor (distversionid) VALUES (1);"
				+ "INSERT INTO mg_distributor_platforms VALUES (1, 1), (1, 3), (1, 4);"
				+ "INSERT INTO mg_distributor_languages VALUES (1, 'EN');"
				+ "INSERT INTO mg_distributor_areas VALUES (1, 'EU');"
				+ "INSERT INTO mg_buildsets (gameid, buildname, buildpriority, gamedirectory, commandline, platformtesting)"
				+ " VALUES (1, 'demo', 1, 'games/none', 'RELEASE', " + platformTesting + ");"
				+ "INSERT INTO mg_build_distversions VALUES (1, 1);" + tests);
		runBuildMaster("", scanned(1));
		return db.query("select group_concat(platformid order by platformid) from mg_build_queue");
	}

	/** Until the given number of scans is logged and every queued job has ended. */
	private Callable<Boolean> scanned(int scans) {
		// One row gives the scan count and the number of jobs below status 2. For example,
		// scanned(1) waits for "1,0".
		return () -> db.query("select count(scantime), (select count(*) from mg_build_queue where buildstatus<2) from mg_build_queue_log")
				.equals(scans + ",0");
	}

	/** Runs BuildMaster with these settings (and java options) until done, or a minute has passed. */
	private void runBuildMaster(String settings, Callable<Boolean> done, String... options) throws Exception {
		// config.properties of this test ahead of the one in the classes
		File conf = new File(tmp.getRoot(), "conf/app/build2");
		conf.mkdirs();
		// The svn credentials always come first, followed by the test's own settings lines.
		Files.write(new File(conf, "config.properties").toPath(), ("svn.username=build\nsvn.password=build\n" + settings).getBytes());
		// Replaces the fixture's settings.dts, adding COMSPEC for the CompileGroupTest shell.
		db.write("settings.dts", "EMERGE=" + db.dir + "\nMRGDEV=" + db.dir + "\nCOMSPEC=" + CompileGroupTest.SHELL + "\n");

		// The conf folder comes first on the class path, so its app/build2/config.properties wins.
		// The arguments are settings.dts and the work folder, and all output goes to out.txt.
		ProcessBuilder b = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", new File(tmp.getRoot(), "conf") + File.pathSeparator
				+ System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "app.build2.BuildMaster", "settings.dts", "work")
				.directory(db.dir).redirectErrorStream(true).redirectOutput(new File(db.dir, "out.txt"));
		// The JVM reads JAVA_TOOL_OPTIONS at start. With no options the variable is empty.
		b.environment().put("JAVA_TOOL_OPTIONS", String.join(" ", options));
		Process p = b.start();
		// 600 polls of 100 ms give the one-minute limit. The process is destroyed either way.
		for (int i = 0; i < 600 && !done.call(); i++) {
			Thread.sleep(100);
		}
		p.destroy();
		p.waitFor();
	}
}
