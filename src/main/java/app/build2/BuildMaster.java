/*
 * Runs a long-lived build master that keeps source checkouts current, turns database test results
 * into queued build jobs, and builds queued jobs one after another. configure loads the bundled
 * properties, sets up logging, rebuilds the environment text from an environment file and opens
 * the database connection; run depends on the log, workDir, environmentText and connection it
 * sets, so it must come first. Each pass of run updates the repository while that keeps failing,
 * calls scanBuildSets to insert missing jobs under a database lock, then claims jobs through
 * pollNextTask, builds them, records the package via MrgReader and saves the job status. The idle
 * flag, written by the runner thread, lets the shutdown hook wait for a pause in work before
 * marking the build client idle.
 */
package app.build2;

import app.build.BuildConfig;
import app.gamedata.BuildClient;
import app.gamedata.BuildJob;
import app.gamedata.BuildQueue;
import app.gamedata.BuildSet;
import app.gamedata.DbConnection;
import app.gamedata.DistVersion;
import app.gamedata.GameDb;
import app.gamedata.GamePackage;
import app.gamedata.MrgReader;
import app.gamedata.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * Implements Runnable, but main calls run directly on the main thread through runWithPriority
 * instead of starting a new thread.
 */
public class BuildMaster implements Runnable {

	/**
	 * Parameters are bound in order: distributor version id, then build set id; only tests with
	 * status 2 on platforms belonging to at least one distributor of that version are returned,
	 * with their game version.
	 */
	public static final String platformTestsQuery =

		"SELECT " + "   t.platformid, t.gameversion " + "FROM " + "   mg_platformtests AS t, "
				+ "   mg_enum_teststatus AS status, " + "   mg_enum_testpriority AS priority " + "WHERE "
				+ "   t.status = status.enumid " + " AND (SELECT "
				+ " count(*) FROM mg_distributor as a, mg_distributor_platforms as b "
				+ " WHERE a.distversionid = ? " + " AND b.platformid=t.platformid AND "
				+ " b.distributorid = a.distributorid) > 0 AND " + "   t.priority = priority.enumid AND "
				+ "   t.buildsetid=? AND " + "   t.status=2";

	/**
	 * Binds the build set id first and the distributor version id second; the area code comes from
	 * the test row, while the locale must appear among that version's distributor languages.
	 */
	public static final String languageTestsQuery =
	// locales and area codes that passed language testing for a buildset and distributor version
		"SELECT" + "   a.locale," + "   a.areacode " + "FROM" + "   mg_languagetests as a " + "WHERE" + "   a.status = 2 "
				+ "AND" + "   a.buildsetid = ? " + "AND" + "   a.locale IN (" + "   SELECT" + "        DISTINCT b.locale"
				+ "      FROM" + "        mg_distributor as a," + "        mg_distributor_languages as b"
				+ "    WHERE" + "        a.distversionid = ?" + "    AND" + "       b.distributorid = a.distributorid"
				+ ")";

	/**
	 * Bound in order platform id, area code, distributor version id, game id and locale; the
	 * locale is passed to LIKE as it is, with no wildcards added, and only the highest version row
	 * comes back.
	 */
	public static final String packageQuery =
	// selects latest package ids and versions from mg_package table
		"SELECT " + "   * " + "FROM " + "   mg_package " + "WHERE " + "   platformid = ? " + "AND "
				+ "   areacode = ? " + " AND distversionid=? AND gameid =? " + " AND " + "   languagelist LIKE ? "
				+ "ORDER BY version DESC LIMIT 1";

	/**
	 * Ends with a trailing space so scanBuildSets can append "and version>=?" as a sixth parameter
	 * after locale, area code, build set id, distributor version id and platform id.
	 */
	private static final String buildQueueQuery =
	// check if there is already a job requested for this parameters
		"select * from mg_build_queue where " + "locale=? and " + "areacode=? and " + "buildsetid=? and "
				+ "distversionid=? and " + "platformid=? ";

	/**
	 * The buildstatus values counted here line up with statusNew (0), statusInProgress (1) and
	 * statusFailed (3); scanBuildSets copies these counts into the queue statistics it submits.
	 */
	public static final String activeClientsQuery = "select count(*) from mg_build_clients where status=1";
	public static final String pendingCountQuery = "select count(*) from mg_build_queue where buildstatus=0";
	public static final String completedCountQuery = "select count(*) from mg_build_queue where buildstatus=2";
	public static final String runningCountQuery = "select count(*) from mg_build_queue where buildstatus=1";
	public static final String errorCountQuery = "select count(*) from mg_build_queue where buildstatus=3";

	public static final String maxPackageVersionQuery =
	// find max package version of generated download packages
		"select max(version) from mg_package where gameid=?";

	public static final String distributorPlatformsQuery =
	// list all platforms of a distributor version
		"select distinct platformid from mg_distributor_platforms as a, "
				+ "mg_distributor as b, mg_distversions as c where "
				+ "c.distversionid=b.distversionid and c.distversionid=? and "
				+ "a.distributorid=b.distributorid " + "order by 1";

	public static final String distributorLocalesQuery =
	// list distributor languages
		"select distinct locale from mg_distributor_languages as a, "
				+ "mg_distributor as b, mg_distversions as c where "
				+ "c.distversionid=b.distversionid and c.distversionid=? and "
				+ "a.distributorid=b.distributorid " + "order by 1";

	public static final String distributorAreasQuery =
	// list distributor area codes
		"select distinct areacode from mg_distributor_areas as a, "
				+ "mg_distributor as b, mg_distversions as c where "
				+ "c.distversionid=b.distversionid and c.distversionid=? and "
				+ "a.distributorid=b.distributorid " + "order by 1";

	/**
	 * Run as one batch, the drop makes the create repeatable on the same connection. Each platform
	 * whose handsetlist is non-empty and not LIKE its own code is paired with every platform named
	 * in that list; spaces become commas for FIND_IN_SET, so "A B" turns into "A,B" and matches
	 * the platforms coded A and B.
	 */
	public static final String[] handsetLinkingStatements = new String[] {
	// drop handsetlinking if exists
		"DROP TABLE IF EXISTS handsetlinking",
		// create handsetlinking
		"CREATE TEMPORARY TABLE " + "    handsetlinking AS "
				+ "   SELECT "
				+ "       platforms.platformcode, platforms.platformid, handsets.platformcode AS handsetcode, handsets.platformid AS handsetid "
				+ "   FROM " + "       (SELECT * FROM mg_platforms) AS handsets, "
				+ "      (SELECT * FROM mg_platforms WHERE handsetlist not like platformcode AND handsetlist != '') AS platforms "
				+ "   WHERE " + "       FIND_IN_SET(handsets.platformcode, REPLACE(platforms.handsetlist, ' ', ',')) "
				+ "   ORDER BY " + "      platforms.platformcode" };

	// create platform status table
	public static final String createPlatformStatusStatement =
			"CREATE TEMPORARY TABLE " + "    platformstatus AS "
					+ "SELECT " + "     DISTINCT b.platformid, 0 as status " + "FROM "
					+ "    mg_distributor as a, " + "    mg_distributor_platforms as b " + " WHERE "
					+ "    a.distversionid = ? " + " AND "
					+ "   b.distributorid = a.distributorid";

	// delete platform table
	public static final String dropPlatformStatusStatement = "DROP TABLE IF EXISTS platformstatus ";

	/**
	 * Bound with the distributor version id, then the testing build set id; it only touches the
	 * platformstatus rows created just before it.
	 */
	public static final String updatePlatformStatusQuery =
	// mark as ready platforms which used by this distversion
		"UPDATE platformstatus SET status=1 WHERE platformid IN (" + "  SELECT " + "    t.platformid FROM "
				+ "    mg_platformtests AS t, " + "    mg_enum_testpriority AS priority " + " WHERE "
				+ "    (SELECT " + "          count(*) " + "       FROM "
				+ "          mg_distributor as a, " + "          mg_distributor_platforms as b "
				+ "       WHERE " + "          a.distversionid = ? " + "       AND "
				+ "         b.platformid=t.platformid" + "       AND "
				+ "         b.distributorid = a.distributorid) > 0" + " AND "
				+ "    t.priority = priority.enumid  AND " + "    t.buildsetid=?  AND "
				+ "    t.status=2 )";

	// create testedparents table
	public static final String createTestedParentsStatement =
			"CREATE TEMPORARY TABLE " + "  testedparents " + " AS " + " SELECT "
					+ "   a.platformid " + "  FROM "
					+ "   platformstatus as a, handsetlinking as b, mg_platformtests AS t "
					+ "  WHERE " + "   b.handsetid=a.platformid " + "  AND "
					+ "   a.status=0 " + "  AND "
					+ "   t.buildsetid=? " + "  AND "
					+ "   t.platformid=b.platformid";

	// delete testedparents table
	public static final String dropTestedParentsStatement = "DROP TABLE IF EXISTS testedparents";

	public static final String updateFromTestedParentsQuery =
	// mark as ready platforms listed in testedparents
		"UPDATE platformstatus SET status=1 WHERE platformid IN (SELECT platformid FROM testedparents)";

	/**
	 * Read after both update passes, so it returns platforms tested directly plus handsets covered
	 * through a tested parent.
	 */
	public static final String selectPassedPlatformsQuery = "SELECT   platformid " + "FROM   platformstatus "
			+ " WHERE   platformstatus.status=1";

	/**
	 * Bound with the platform testing build set id; with no rows MAX yields SQL NULL, which
	 * ResultSet.getInt reads as 0.
	 */
	public static final String maxGameVersionQuery = "SELECT  " + " MAX(gameversion) FROM "
			+ " mg_platformtests WHERE " + " buildsetid=?";

	/**
	 * Used in run both for the startup check of the last scan time and to limit repository updates
	 * after failed builds.
	 */
	public static final long repositoryUpdateIntervalMillis = 60 * 60 * 1000; // 1
																				// hour

	public static final int maxShutdownTicks = 10; // ticks of about one second
													// on shutdown

	public static final int statusNew = 0, statusInProgress = 1, statusFailed = 3;

	/**
	 * Shared by updateRepository and updateRepositoryWithRetry; each source key sets its URL and
	 * destination again before the update.
	 */
	private SvnClient repository;
	private Properties config;
	/**
	 * Counts failed attempts for the current source; set back to 0 for each source, so every
	 * source gets up to three attempts.
	 */
	private int retryCount;
	private File workDir;
	private Logger log;
	/**
	 * Environment file contents with the EMERGE line pointing into workDir; pollNextTask parses it
	 * into every new task.
	 */
	private StringBuffer environmentText;
	private Thread runnerThread;
	/**
	 * Written by the runner thread and polled by ShutdownHook; false while updating, scanning or
	 * building.
	 */
	private boolean idle;
	private FileOutputStream logStream;
	/**
	 * Registered at the start of run; the shutdown hook marks it idle.
	 */
	private BuildClient buildClient;
	/**
	 * One connection carries all queries, and the temporary tables built in scanBuildSets exist
	 * only on it.
	 */
	private DbConnection connection;

	/**
	 * Must run before run or runWithPriority. args[0] is an environment file and args[1] the work
	 * directory; with fewer than two arguments neither workDir nor environmentText is set, though
	 * pollNextTask and updateRepository use both.
	 */
	public void configure(String[] args) {

		if (config == null) {
			// use default
			config = new Properties();
			try {
				// A relative name, so Class.getResourceAsStream looks for config.properties in
				// this class's own package.
				config.load(BuildMaster.class.getResourceAsStream("config.properties"));
			} catch (IOException io) {
				System.err.println("cannot load config.properties, is the jar corrupted?");
			}
		}

		repository.setPassword(config.getProperty("svn.password"));
		repository.setUsername(config.getProperty("svn.username"));
		repository.setLogging(true);

		// override logging depending on config
		if (config.getProperty("log.output") != null) {
			// The substring keeps the leading dot, so a class named app.build2.BuildMaster logs
			// under ".BuildMaster".
			String logName = getClass().getName();
			log = Logger.getLogger(logName.substring(logName.lastIndexOf('.')));
			try {
				// Opened in append mode so log lines from earlier runs are kept.
				logStream = new FileOutputStream(config.getProperty("log.output"), true);
				// Parent handlers are turned off so records reach only the file and standard
				// output through the two handlers added next, not also the root console handler.
				log.setUseParentHandlers(false);
				log.addHandler(new StreamHandler(logStream, new LogFormatter()));
				log.addHandler(new FlushingStreamHandler(System.out, new LogFormatter()));
			} catch (FileNotFoundException nf) {
				System.err.println("cannot initialize logging");
				nf.printStackTrace(System.err);
			}
		} else {
			System.err.println("log.output not found in config.properties");
			log = Logger.getLogger(getClass().getName());
		}

		// import core environment variables
		log.info("parsing environment");
		if (args.length >= 2) {
			// override just the core variables
			BuildConfig.loadEnvironment(args[0]);
			workDir = new File(args[1]);
			// reload environment variables

			try {
				// Rebuilt from scratch on each call.
				environmentText = new StringBuffer();
				BufferedReader r = new BufferedReader(new FileReader(new File(args[0])));
				String line = null;
				boolean replaceEmerge = false;
				// Lines are rejoined with CRLF. A line starting with EMERGE is replaced, so with
				// workDir "/build" it becomes "EMERGE=/build/emerge"; every other line is copied
				// unchanged.
				while ((line = r.readLine()) != null) {
					// add back environment
					if (line.startsWith("EMERGE")) {
						environmentText.append("EMERGE=");
						environmentText.append(new File(workDir, "emerge").getAbsolutePath());
						replaceEmerge = true;
					} else {
						environmentText.append(line);
					}
					environmentText.append("\r\n");
				}
				// When the file had no EMERGE line, the same setting is added at the end so each
				// task still receives it.
				if (!replaceEmerge) {
					// append
					environmentText.append("EMERGE=");
					environmentText.append(new File(workDir, "emerge").getAbsolutePath());
					environmentText.append("\r\n");
				}
			} catch (FileNotFoundException nf) {
				log.warning("errors while processing environment");
				log.warning(nf.getMessage());
			} catch (IOException io) {
				log.warning("errors while processing environment");
				log.warning(io.getMessage());
			}
		}
		connection = GameDb.getConnection();
	}

	/**
	 * Lowers the current thread's priority to MIN_PRIORITY + 1 (2) and runs the loop on that
	 * thread, keeping a reference in runnerThread.
	 */
	private final void runWithPriority() {
		runnerThread = Thread.currentThread();
		runnerThread.setPriority(Thread.MIN_PRIORITY + 1);
		run();
	}

	/**
	 * Updates every property named svn.<x>.source into workDir under the path from the matching
	 * dest key, where replaceAll turns "svn.game.source" into "svn.game.dest". Synchronized like
	 * updateRepositoryWithRetry, since both change repository and retryCount.
	 */
	public synchronized boolean updateRepository() {
		Enumeration e = config.propertyNames();
		boolean rc = false;
		while (e.hasMoreElements()) {
			String key = String.valueOf(e.nextElement());

			if (key.startsWith("svn.") && key.endsWith(".source")) {
				repository.setSourceUrl(config.getProperty(key));
				repository.setDestination(new File(workDir, config.getProperty(key.replaceAll("source", "dest"))));

				// always retry from beginning
				retryCount = 0;

				rc = updateRepositoryWithRetry();
			}
		}
		// rc is overwritten per source, so it reflects only the last source processed, and stays
		// false when no source key exists.
		return rc;
	}

	/**
	 * The outer loop has no exit: each pass updates sources if needed, scans build sets, drains
	 * the queue, then sleeps a minute.
	 */
	public void run() {

		boolean needsUpdate = true;
		long updateTime = 0;
		log.info("buildmaster started");

		// tail build info log
		Thread logTail = new Thread(new LogTailer(repository.getLogFile(), log));
		// Daemon, so the tailer thread alone does not keep the JVM running.
		logTail.setDaemon(true);
		logTail.setPriority(Thread.MIN_PRIORITY);
		logTail.start();

		idle = false;

		// Only logged; scanBuildSets applies its own 15 minute rule to decide whether to scan.
		Timestamp lastScan = BuildQueue.readLastScanTime(connection);
		if (lastScan.before(new Timestamp(System.currentTimeMillis() - repositoryUpdateIntervalMillis))) {
			log.info("last database update done at " + lastScan);
		}

		buildClient = BuildClient.registerCurrent();
		// scan build sets, create required build jobs

		while (true) {
			// needsUpdate starts true and turns false after the first success; nothing in this
			// loop sets it back, so later updates happen only after failed builds.
			if (needsUpdate) {
				idle = false;
				log.info("update repository");
				needsUpdate = !updateRepository();
				if (needsUpdate) {
					log.info("repository update failed");
				} else {
					updateTime = System.currentTimeMillis();
				}
				idle = true;
			}

			idle = false;
			// check if any buildsets need rebuilds
			scanBuildSets();

			idle = true;

			BuildTask task = null;
			BuildJob job = null;
			// Each claimed job goes through build, optional repository update and retry, version
			// check, package registration and a final status save.
			while ((task = pollNextTask()) != null) {
				// log events
				task.setLogger(log);

				idle = false;
				// had a task to execute, send notification before execute
				job = task.getJob();
				// Stored before building so the start time is in the database while the build
				// runs.
				job.setStarted(new Date());
				try {
					job.update(connection);
				} catch (SQLException sq) {
					sq.printStackTrace();
				}

				try {
					job.setComputerName(InetAddress.getLocalHost().getHostName());
				} catch (UnknownHostException un) {
					log.warning("unable to determine computer hostname");
				}

				boolean ok = executeTask(task);
				// The repository is updated only when the last successful update is over an hour
				// old; a failed update sets updateTime to 0, so the next failure tries again at
				// once. When no update is due, updateTime stays non-zero and the build is just
				// retried: a failure 20 minutes after an update retries directly, one 65 minutes
				// after updates first.
				if (!ok) {
					// upon failure, try to update repository
					if (System.currentTimeMillis() - updateTime > repositoryUpdateIntervalMillis) {
						log.info("svn update...");
						if (updateRepository()) {
							updateTime = System.currentTimeMillis();
						} else {
							updateTime = 0;
						}
					}

					if (updateTime != 0) {
						log.info("svn update completed");
						// execute after update
						ok = executeTask(task);
					} else {
						log.info("svn update failed, trying again later.");
					}
				}

				// upon success, the version of the task should be equal to
				// svn's
				if (ok) {
					// A job version above the task's version code after building means the result
					// is older than requested; the task is rebuilt once, after an update if one is
					// due, whose result is not written to updateTime, and fails if still short.
					if (job.getVersion() > task.getVersionCode()) {
						log.warning("build version does not match the requested version");
						if (System.currentTimeMillis() - updateTime > repositoryUpdateIntervalMillis) {
							log.info("svn update...");
							updateRepository();
						}
						ok = executeTask(task);
						if (ok) {
							// re-inspect the version code once more
							if (job.getVersion() > task.getVersionCode()) {
								ok = false;
							}
						}
					} else {
						log.info("package up to date with version " + task.getVersion());
					}
				}

				// use mrg reader to install the mrg file to the database
				if (ok) {
					log.info("adding package to database");
					// The file is loaded from the binary's own directory and marked as passing
					// tests, then installed; a failing load or install leaves ok false, so the job
					// ends with statusFailed.
					File binary = task.getBinary();
					// add mrg to package db
					MrgReader mrg = new MrgReader();
					if (!mrg.load(binary.getParentFile().getAbsolutePath(), binary.getName(), GamePackage.TESTSTATUS_PASSED)) {
						log.warning("cannot load mrg-file " + binary.getAbsolutePath());
						ok = false;
					} else {
						if (!mrg.install(false)) {
							log.warning("cannot add package to database, " + binary.getName());
							ok = false;
						}
					}
					if (ok) {
						// The job is pointed at the package row id the reader reports.
						job.resetPackageId(mrg.getResult());
						log.info("package added with id " + mrg.getResult());
					} else {
						log.info("package addition failed.");
					}
				}

				if (ok) {
					job.setStatus(BuildJob.STATUS_DONE); // insertdone
				} else {
					job.setStatus(statusFailed);
				}
				job.setFinished(new Date());
				job.save();
				// idle goes back to false for the scan that follows, so the shutdown hook keeps
				// waiting during it.
				idle = true;
				idle = false;

				// check if any buildsets need rebuilds
				scanBuildSets();

				idle = true;
			}

			log.info("build queue seems empty...");

			idle = true;
			// sleep for a minute
			try {
				// Interrupts and any other exceptions from sleep are ignored, so the loop always
				// resumes.
				Thread.sleep(60000);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Scans build sets for any pending jobs
	 */
	private final void scanBuildSets() {
		// check if any buildsets need rebuilds (quarter of an hour)
		Timestamp needsUpdate = new Timestamp(System.currentTimeMillis() - 15 * 60 * 1000);
		log.info("last database update at " + BuildQueue.readLastScanTime(connection));
		// The scan runs only when the recorded scan time is over 15 minutes old and acquireLock
		// returns a stats object; a null result skips the whole scan.
		if (BuildQueue.readLastScanTime(connection).before(needsUpdate)) {

			BuildQueue.QueueStats lock = null;

			if ((lock = BuildQueue.acquireLock(connection)) != null) {
				log.info("database lock acquired");
				// query into this
				ArrayList buildSets = BuildSet.findAll();
				log.info(buildSets.size() + " buildsets to scan");
				int newTasks = 0;

				try {
					// These statements are reused for every build set and distributor version and
					// are closed only after the loop ends.
					PreparedStatement languageTests = connection.connection.prepareStatement(languageTestsQuery);
					PreparedStatement maxVersion = connection.connection.prepareStatement(maxPackageVersionQuery);
					PreparedStatement maxGame = connection.connection.prepareStatement(maxGameVersionQuery);
					PreparedStatement distributorPlatforms = connection.connection
							.prepareStatement(distributorPlatformsQuery);
					PreparedStatement distributorLocales = connection.connection
							.prepareStatement(distributorLocalesQuery);
					PreparedStatement distributorAreas = connection.connection
							.prepareStatement(distributorAreasQuery);

					// update handset linking table
					try {
						// Runs once per scan, before the loop, because
						// createTestedParentsStatement joins handsetlinking; a failure here is
						// only printed.
						Statement handsetStatement = connection.connection.createStatement();
						for (int i = 0; i < handsetLinkingStatements.length; i++) {
							handsetStatement.addBatch(handsetLinkingStatements[i]);
						}
						handsetStatement.executeBatch();
						handsetStatement.close();
					} catch (SQLException sql) {
						sql.printStackTrace();
					}

					// latest becomes the highest package version already built for the game,
					// raised to the testing build set's highest game version when larger, and
					// every platform of the build set targets it. Example: packages up to 0x010203
					// and tests up to 0x010300 give 0x010300.
					int latest = 0;
					for (int i = 0; i < buildSets.size(); i++) {
						BuildSet buildSet = (BuildSet) buildSets.get(i);
						log.info("scanning " + buildSet.getBuildName());

						ArrayList distVersions = buildSet.getDistVersions();

						// max version build so far for this game
						maxVersion.setInt(1, buildSet.getGameId());
						ResultSet version = maxVersion.executeQuery();
						if (version.next()) {
							latest = version.getInt(1);
						}
						version.close();

						// get also latest from buildset testing
						// the rule is, builds are on default channel for latest
						// platform testable version
						if (buildSet.hasPlatformTesting()) {
							maxGame.setInt(1, buildSet.getPlatformTestingBuildSet().getBuildSetId());
							version = maxGame.executeQuery();
							if (version.next()) {
								// use max game version
								if (version.getInt(1) > latest) {
									latest = version.getInt(1);
								}
							}
							version.close();
						}

						// Each distributor version gets its own platform and language lists, and
						// each platform and language pair is checked against existing packages and
						// queued jobs.
						for (int j = 0; j < distVersions.size(); j++) {
							DistVersion distVersion = (DistVersion) distVersions.get(j);

							// when building, build on the distribution version
							// specific root
							// prepare all steps
							ArrayList platforms = new ArrayList();
							ArrayList languages = new ArrayList();

							// find requested platforms for this buildtestingset
							if (buildSet.hasPlatformTesting()) {
								// These statements depend on each other in order. platformstatus
								// starts with every distributor platform at status 0, and those
								// with their own passing test for the testing build set are
								// marked 1. testedparents collects the remaining handsets whose
								// parent platform has a test row for the testing build set, and
								// those handsets are then marked 1. This needs handsetlinking,
								// built earlier in this scan.
								// Temporary tables exist per connection, so all of this must stay
								// on the same connection.
								Statement statement = connection.connection.createStatement();
								// drop current list
								statement.executeUpdate(dropPlatformStatusStatement);
								// create default status list
								PreparedStatement create = connection.connection
										.prepareStatement(createPlatformStatusStatement);
								// selected distribution version
								create.setInt(1, distVersion.distVersionId);
								// update defaults
								create.executeUpdate();
								// mark platforms tested themselves
								PreparedStatement updatePlatformStatus = connection.connection
										.prepareStatement(updatePlatformStatusQuery);
								updatePlatformStatus.setInt(1, distVersion.distVersionId);
								updatePlatformStatus.setInt(2, buildSet.getPlatformTestingBuildSet().getBuildSetId());
								updatePlatformStatus.executeUpdate();
								// remove current tested parents
								statement.executeUpdate(dropTestedParentsStatement);
								// update current tested
								PreparedStatement createTestedParents = connection.connection
										.prepareStatement(createTestedParentsStatement);
								// picked buildset
								createTestedParents.setInt(1, buildSet.getPlatformTestingBuildSet().getBuildSetId());
								// create build of parent platform list
								createTestedParents.executeUpdate();

								// resolve parent dependencies
								statement.executeUpdate(updateFromTestedParentsQuery);

								// query current
								ResultSet newTestedPlatforms = statement
										.executeQuery(selectPassedPlatformsQuery);
								// Each entry is {platformid, latest}; the second slot is the
								// version the build has to reach.
								while (newTestedPlatforms.next()) {
									platforms.add(
											new int[] { newTestedPlatforms.getInt("platformid"), latest });
								}
								newTestedPlatforms.close();
								statement.close();
								create.close();
								updatePlatformStatus.close();
								createTestedParents.close();
							} else {
								// assume all is tested...
								log.info("no platform testing required for this buildset, using all.");

								distributorPlatforms.setInt(1, distVersion.distVersionId);
								ResultSet distPlatforms = distributorPlatforms.executeQuery();
								while (distPlatforms.next()) {
									platforms.add(new int[] { distPlatforms.getInt("platformid"), latest });
								}
								distPlatforms.close();
							}

							log.info("checking distributor version " + distVersion.shortName + " for "
									+ platforms.size() + " tested platforms ");

							// find requested languages for this
							// languagetestingbuildset
							if (buildSet.hasLanguageTesting()) {

								// Language results come from the language testing build set, which
								// may be this build set or another; the log lines below only
								// report which one.
								languageTests.setInt(1, buildSet.getLanguageTestingBuildSet().getBuildSetId());

								languageTests.setInt(2, distVersion.distVersionId);

								ResultSet locales = languageTests.executeQuery();
								if (buildSet
										.getLanguageTestingBuildSet().equals(buildSet)) {
									log.info("using buildsets own language test information ");
								} else {
									log.info("using buildset "
											+ buildSet.getLanguageTestingBuildSet().getBuildName()
											+ " language test information");
								}

								// Each entry is {locale, areacode}.
								while (locales.next()) {
									languages.add(new String[] { locales.getString("locale"),
											locales.getString("areacode") });
								}

								locales.close();
							} else {
								log.info("no language testing needed for this buildset");

								// fetch all locales of this distributor
								ArrayList allLocales = new ArrayList();
								distributorLocales.setInt(1, distVersion.distVersionId);
								ResultSet locales = distributorLocales.executeQuery();
								while (locales.next()) {
									allLocales.add(locales.getString("locale"));
								}
								locales.close();

								// build all locales / areas
								distributorAreas.setInt(1, distVersion.distVersionId);
								ResultSet areas = distributorAreas.executeQuery();
								String areaCode;
								while (areas.next()) {
									areaCode = areas.getString("areacode");
									// Without language testing every locale is paired with every
									// area code, so locales en and de with areas 1 and 2 give four
									// pairs.
									Iterator iterator = allLocales.iterator();
									while (iterator.hasNext()) {
										languages.add(new String[] { (String) iterator.next(), areaCode });
									}
								}
								areas.close();
							}

							// for each active language.....

							ResultSet packages = null;
							// activePriority and needsBuild live outside the loops; each branch
							// below sets needsBuild before it is read, and activePriority only
							// matters when needsBuild is true.
							PreparedStatement activePackage = connection.connection
									.prepareStatement(packageQuery);
							// check if such package exists for such language
							int activePriority = 2;

							boolean needsBuild = true;
							for (Iterator platformIter = platforms.iterator(); platformIter.hasNext();) {
								int platformInfo[] = (int[]) platformIter.next();

								for (Iterator langIter = languages.iterator(); langIter.hasNext();) {
									String[] language = (String[]) langIter.next();

									// Order follows packageQuery: platform, area code, distributor
									// version, game, locale.
									activePackage.setInt(1, platformInfo[0]);
									activePackage.setString(2, language[1]);
									activePackage.setInt(3, distVersion.distVersionId);
									activePackage.setInt(4, buildSet.getGameId());
									activePackage.setString(5, language[0]);
									packages = activePackage.executeQuery();

									if (packages.next()) {
										// get current package version
										int actualVersion = packages.getInt("version");
										int requestedVersion = platformInfo[1];

										log.info("package " + packages.getString("filename") + " version "
												+ actualVersion + ", required " + requestedVersion);

										// A package at or above the target needs nothing.
										// Otherwise the three low bytes are compared one by one: a
										// lower byte 2 or 1 gives priority 1, a lower byte 0 alone
										// gives 0. Example: actual 0x010203 against 0x010205 gives
										// 0, against 0x010300 gives 1; when no byte is lower, as
										// when only bits above 23 differ, nothing is built.
										if (actualVersion >= requestedVersion) {
											// up to date
											needsBuild = false;
										} else {
											// compare the version fields one by one
											boolean versionMajorOverAvailable = (actualVersion >> 16 & 0xFF) < (requestedVersion >> 16
													& 0xFF);
											boolean versionMinorOverAvailable = (actualVersion >> 8 & 0xFF) < (requestedVersion >> 8
													& 0xFF);
											boolean versionBuildOverAvailable = (actualVersion & 0xFF) < (requestedVersion & 0xFF);

											needsBuild = true;
											if (versionMajorOverAvailable | versionMinorOverAvailable) {
												// high priority
												activePriority = 1;
											} else {
												// low priority for patches
												if (versionBuildOverAvailable) {
													activePriority = 0;
												} else {
													needsBuild = false;
												}
											}
											// A queued job for the same combination at or above
											// the target version stops a second one being added.
											if (needsBuild) {
												// check if build queue contains a job for this version
												PreparedStatement queueStatement = connection.connection
														.prepareStatement(buildQueueQuery + "and version>=?");
												queueStatement.setString(1, language[0]);
												queueStatement.setString(2, language[1]);
												queueStatement.setInt(3, buildSet.getBuildSetId());
												queueStatement.setInt(4, distVersion.distVersionId);
												queueStatement.setInt(5, platformInfo[0]);
												queueStatement.setInt(6, requestedVersion);
												ResultSet queueRs = queueStatement.executeQuery();
												needsBuild = !queueRs.next();
												queueRs.close();
												queueStatement.close();
											}
										}
									} else {
										log.info("not found :  " + language[1] + '/' + language[0] + '/'
												+ Platform
														.findByPlatformId(connection,
																platformInfo[0]).platformCode
												+ " for  " + buildSet.getGameDirectory());

										// A missing package gets activePriority 2, above both
										// upgrade levels, and any queued job for the combination,
										// whatever its version, blocks a new one.
										activePriority = 2;
										needsBuild = true;
										// check if build queue contains such
										PreparedStatement queueStatement = connection.connection
												.prepareStatement(buildQueueQuery);
										queueStatement.setString(1, language[0]);
										queueStatement.setString(2, language[1]);
										queueStatement.setInt(3, buildSet.getBuildSetId());
										queueStatement.setInt(4, distVersion.distVersionId);
										queueStatement.setInt(5, platformInfo[0]);
										ResultSet queueRs = queueStatement.executeQuery();
										if (queueRs.next()) {
											log.info(
													"build_queue allready contains an entry for this, not adding");
											needsBuild = false;
										}
										queueRs.close();
										queueStatement.close();

									}

									if (needsBuild) {
										int priority;
										// activePriority fills the top byte, the build set
										// priority the next and the distributor version priority
										// the next, leaving the low byte zero. Example: 1, 3 and 2
										// give 16777216 + 196608 + 512 = 16974336; values above
										// 255 in the lower fields would carry into the byte above.
										priority = (activePriority << 24)
												+ (buildSet.getBuildPriority() << 16)
												+ (distVersion.buildPriority << 8);

										BuildJob newJob = new BuildJob();
										newJob.setAreaCode(language[1]);
										newJob.setBuildSet(buildSet);
										// Starts with this client's computer name; run replaces it
										// with the executing host's name once the job is claimed.
										newJob.setComputerName(buildClient.getComputerName());
										newJob.setStatus(statusNew);
										newJob.setDistVersion(distVersion);
										newJob.setLocale(language[0]);
										newJob.setPlatform(
												Platform.findByPlatformId(connection, platformInfo[0]));
										newJob.setPriority(priority);
										newJob.setVersion(platformInfo[1]);
										newJob.insert(connection);
										++newTasks;
									}
								}
							}
							activePackage.close();
						}
					}
					languageTests.close();
					maxVersion.close();
					maxGame.close();
					distributorPlatforms.close();
					distributorLocales.close();
					distributorAreas.close();
				} catch (SQLException sqlEx) {
					sqlEx.printStackTrace();
				}

				// update any build status information from here and next
				try {
					// just retrieve...
					Statement infoStats = connection.connection.createStatement();
					// Counted after the scan, so the submitted totals already include the jobs
					// just inserted.
					ResultSet resultSet = infoStats.executeQuery(activeClientsQuery);
					if (resultSet.next()) {
						lock.setActiveClients(resultSet.getInt(1));
					}

					resultSet = infoStats.executeQuery(pendingCountQuery);
					if (resultSet.next()) {
						lock.setTotalBuilds(resultSet.getInt(1));
					}

					resultSet = infoStats.executeQuery(completedCountQuery);
					if (resultSet.next()) {
						lock.setCompletedBuilds(resultSet.getInt(1));
					}

					resultSet = infoStats.executeQuery(runningCountQuery);
					if (resultSet.next()) {
						lock.setActiveBuilds(resultSet.getInt(1));
					}

					resultSet = infoStats.executeQuery(errorCountQuery);
					if (resultSet.next()) {
						lock.setFailedBuilds(resultSet.getInt(1));
					}

					// submit is reached after both try blocks whatever they caught, so a scan cut
					// short by an SQLException still reports newTasks as counted up to that point.
					lock.setNewTasks(newTasks);
					infoStats.close();

				} catch (SQLException sql) {
					sql.printStackTrace();
				}

				// end of update
				lock.submit();
			} else {
				log.info("unabled to acquire database log");
			}
		} else {
			log.info("skipping database update...");
		}
	}

	/**
	 * Searches database for singular build tasks
	 * 
	 * @return the next task, or null if the queue is empty
	 */
	private final BuildTask pollNextTask() {
		BuildTask task = null;
		// poll build database for new job
		BuildJob nextJob = BuildJob.claimNext();
		// A null from claimNext ends the draining loop in run; a claimed job is wrapped with the
		// environment text and work directory set by configure.
		if (nextJob != null) {
			task = new BuildTask(nextJob);
			// set env
			task.parseEnvironment(environmentText.toString());
			task.setBaseDir(workDir.getAbsolutePath());
		}
		return task;
	}

	/**
	 * Executes build locally.
	 * 
	 * @return true if the build succeeded
	 */
	protected boolean executeTask(BuildTask task) {
		// Only BuildTask.BuildException becomes false; any other exception thrown by build leaves
		// run's loop.
		log.info("excute task " + task.toString());
		try {
			// execute typical flow
			task.build();
			log.info("task " + task.toString() + " completed");
			return true;
		} catch (BuildTask.BuildException failure) {
			log.warning("task " + task.toString() + " failed");
			log.warning(failure.getMessage());
		}
		return false;
	}

	/**
	 * Recursive: a failure with retryCount below 2 sleeps 5 seconds and calls itself, so one
	 * source gets at most three attempts (retryCount 0, 1, 2) before false is returned; an
	 * interrupt during the sleep is ignored.
	 */
	private final synchronized boolean updateRepositoryWithRetry() {
		try {
			if (retryCount > 0) {
				log.info("retry " + retryCount);
			}
			repository.update();
			return true;
		} catch (SvnClient.SvnException sxc) {
			// try another
			log.warning("svn update failed");
			log.severe(sxc.getMessage());
			if (retryCount < 2) {
				++retryCount;
				try {
					log.info("Retrying in 5 sec...");
					Thread.sleep(5000);
				} catch (InterruptedException interr) {
				}
				return updateRepositoryWithRetry();
			} else {
				return false;
			}
		}
	}

	/**
	 * Meant for other threads; true between pieces of work.
	 */
	public boolean isIdle() {
		return idle;
	}

	/**
	 * configure has to come before runWithPriority, whose loop then keeps the main thread busy.
	 */
	public static void main(String[] args) {
		BuildMaster master = new BuildMaster();
		master.configure(args);
		master.runWithPriority();
	}

	/**
	 * Registered by the constructor; on JVM shutdown it waits for idle, then reports this client
	 * as idle.
	 */
	class ShutdownHook extends Thread {
		public void run() {
			// update status info to database
			int timeout = maxShutdownTicks;
			log.info("shutting down...");
			long last = System.currentTimeMillis();
			// Polls every 20 ms and counts a tick per second; timeout starts at maxShutdownTicks
			// (10) and the loop breaks once it falls below zero, so the wait gives up after about
			// 11 seconds.
			while (idle == false) {
				// give task about ten seconds to finish
				try {
					Thread.sleep(20);
				} catch (InterruptedException interup) {
					interup.printStackTrace();
				}
				if (System.currentTimeMillis() - last > 1000) {
					last = System.currentTimeMillis();
					if (--timeout < 0) {
						break;
					}
					log.info("tick...");
				}
			}
			// buildClient is set only once run has started, so this assumes run was reached.
			if (connection != null) {
				// idle
				buildClient.setStatus(BuildClient.STATUS_IDLE);
				try {
					buildClient.update(connection);
				} catch (SQLException sql) {
					sql.printStackTrace();
				}
			}
		}
	}

/**
 * Sets each field to its start value; idle starts true so a shutdown before run begins does not
 * wait.
 */
private final void resetFields() {
	this.repository = null;
	this.config = null;
	this.retryCount = 0;
	this.workDir = null;
	this.log = null;
	this.environmentText = null;
	this.runnerThread = null;
	this.idle = true;
	this.logStream = null;
	this.buildClient = null;
	this.connection = null;
}

/**
 * resetFields runs first because it nulls repository, which is created right after.
 */
public BuildMaster() {
	this.resetFields();
	this.repository = new SvnClient();
	// Each instance adds its own hook, tied to that instance's fields.
	Runtime.getRuntime().addShutdownHook(new ShutdownHook());
}
}
