-- Game database (MariaDB): the tables and columns that app.gamedata, app.build2 and
-- app.tools.BuildQueueUpdater read and write, and the rows the code reads as enumerations.
-- Load into an empty database: mariadb -h 127.0.0.1 -u gamedb -pgamedb gamedb < schema.sql

CREATE TABLE mg_games (gameid INT AUTO_INCREMENT PRIMARY KEY, shortname VARCHAR(64), name VARCHAR(255),
  basename VARCHAR(64), status INT DEFAULT 0, class INT DEFAULT 0, developer VARCHAR(255), genre VARCHAR(255),
  start_date BIGINT DEFAULT 0, ready_date BIGINT DEFAULT 0);

CREATE TABLE mg_version (gameid INT, version INT, type VARCHAR(64), bugid INT, userid INT, description TEXT);

CREATE TABLE mg_users (userid INT AUTO_INCREMENT PRIMARY KEY, distributorid INT DEFAULT 0, username VARCHAR(64),
  waplogin VARCHAR(64), password VARCHAR(64), firstname VARCHAR(64), lastname VARCHAR(64), email VARCHAR(255),
  phonenumber VARCHAR(64), address VARCHAR(255), description VARCHAR(255), expiredate BIGINT DEFAULT 0,
  downloadlimit INT DEFAULT 0, downloadcount INT DEFAULT 0, logincount INT DEFAULT 0, ip VARCHAR(64),
  extrainfo VARCHAR(255));

CREATE TABLE mg_enum_platformtype (typeid INT PRIMARY KEY, typecode VARCHAR(32), bin_ext VARCHAR(16),
  desc_ext VARCHAR(16), data_ext VARCHAR(16), sig_ext VARCHAR(16));

CREATE TABLE mg_platforms (platformid INT AUTO_INCREMENT PRIMARY KEY, platformcode VARCHAR(64),
  handsetlist TEXT, description VARCHAR(255), platformtype INT, resolutionclass INT DEFAULT 0,
  xresolution INT DEFAULT 0, yresolution INT DEFAULT 0, notes TEXT);

CREATE TABLE mg_distversions (distversionid INT AUTO_INCREMENT PRIMARY KEY, buildpriority INT DEFAULT 0,
  shortname VARCHAR(64), description VARCHAR(255));
CREATE TABLE mg_distributor (distributorid INT AUTO_INCREMENT PRIMARY KEY, distversionid INT);
CREATE TABLE mg_distributor_platforms (distributorid INT, platformid INT);
CREATE TABLE mg_distributor_languages (distributorid INT, locale VARCHAR(16));
CREATE TABLE mg_distributor_areas (distributorid INT, areacode VARCHAR(16));

CREATE TABLE mg_package (packageid INT AUTO_INCREMENT PRIMARY KEY, gameid INT, distversionid INT, platformid INT,
  version INT, languagelist VARCHAR(255), special_features VARCHAR(255), filename VARCHAR(255),
  directory VARCHAR(255), jarsize INT, runkotype INT, runkoversion INT, type INT, status INT, teststatus INT,
  compiledate BIGINT, compileuser VARCHAR(64), timestamp BIGINT, areacode VARCHAR(16));
CREATE TABLE mg_packagefiles (packageid INT PRIMARY KEY, jadfile LONGBLOB, jarfile LONGBLOB, mrgfile LONGBLOB,
  txlfile LONGBLOB, datafile LONGBLOB, sigfile LONGBLOB);

CREATE TABLE mg_enum_package_status (enumid INT PRIMARY KEY, description VARCHAR(64));
CREATE TABLE mg_enum_teststatus (enumid INT PRIMARY KEY, description VARCHAR(64));
CREATE TABLE mg_enum_testpriority (enumid INT PRIMARY KEY, description VARCHAR(64));

CREATE TABLE mg_buildsets (buildsetid INT AUTO_INCREMENT PRIMARY KEY, gameid INT, buildname VARCHAR(255),
  buildpriority INT DEFAULT 0, packagestatus INT DEFAULT 0, packagespecialparameters VARCHAR(255),
  gamedirectory VARCHAR(255), commandline VARCHAR(255), platformtesting INT DEFAULT -1,
  languagetesting INT DEFAULT -1, liableuser INT DEFAULT -1);
CREATE TABLE mg_build_distversions (buildsetid INT, distversionid INT);
CREATE TABLE mg_platformtests (platformid INT, gameversion INT, status INT, priority INT, buildsetid INT);
CREATE TABLE mg_languagetests (locale VARCHAR(16), areacode VARCHAR(16), status INT, buildsetid INT);

CREATE TABLE mg_build_clients (id INT AUTO_INCREMENT PRIMARY KEY, status INT, computername VARCHAR(255),
  updatetime DATETIME);
CREATE TABLE mg_build_queue (buildid INT AUTO_INCREMENT PRIMARY KEY, buildsetid INT, locale VARCHAR(16),
  areacode VARCHAR(16), distversionid INT, platformid INT, version INT, priority INT DEFAULT 0,
  buildstatus INT DEFAULT 0, computername VARCHAR(255), buildoutput LONGTEXT, started DATETIME,
  finished DATETIME, packageid INT DEFAULT 0);
CREATE TABLE mg_build_queue_log (id INT AUTO_INCREMENT PRIMARY KEY, computername VARCHAR(255), updatetype INT,
  updatetime DATETIME, scantime DATETIME, activeclients INT, newtasks INT, oldtasks INT, failedbuilds INT,
  activebuilds INT, completedbuilds INT, queuedbuilds INT);

CREATE TABLE mg_enum_locale (locale VARCHAR(16) PRIMARY KEY, name VARCHAR(64));
CREATE TABLE mg_material_fileformat (id INT AUTO_INCREMENT PRIMARY KEY, extension VARCHAR(16));
CREATE TABLE mg_material_type (id INT AUTO_INCREMENT PRIMARY KEY, shortcode VARCHAR(64), name VARCHAR(255),
  fileformat INT, description VARCHAR(255));
CREATE TABLE mg_material (id INT AUTO_INCREMENT PRIMARY KEY, computerid VARCHAR(255), gameid INT, typeid INT,
  sortval INT DEFAULT 0, locale VARCHAR(16), platformid INT, xres INT DEFAULT 0, yres INT DEFAULT 0,
  filename VARCHAR(255), filesize INT DEFAULT 0, extra VARCHAR(255));
CREATE TABLE mg_materialfile (materialid INT PRIMARY KEY, file LONGBLOB);
CREATE TABLE mg_material_requirementgroup (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE mg_material_requirement (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), typeid INT DEFAULT -1,
  locale_specific VARCHAR(5) DEFAULT 'false', filenametemplate VARCHAR(255) DEFAULT '', maxsize INT DEFAULT -1,
  platformid INT DEFAULT -1, xres INT DEFAULT -1, yres INT DEFAULT -1, minsortval INT DEFAULT -1,
  amount INT DEFAULT -1, groupid INT, priority INT DEFAULT 0);

CREATE TABLE gs_sessions (id INT AUTO_INCREMENT PRIMARY KEY, gameshortname VARCHAR(64), gameversion INT,
  computerName VARCHAR(255), gamePackageID INT, game1 VARCHAR(255), game2 VARCHAR(255), gameValue1 INT,
  gameValue2 INT, platformName VARCHAR(64), created DATETIME DEFAULT CURRENT_TIMESTAMP,
  timestamp DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6));
CREATE TABLE gs_events (id INT AUTO_INCREMENT PRIMARY KEY, sessionid INT, eventName VARCHAR(255),
  playerName VARCHAR(255), game1 VARCHAR(255), game2 VARCHAR(255), gameValue1 INT, gameValue2 INT,
  created DATETIME DEFAULT CURRENT_TIMESTAMP, timestamp DATETIME(6) DEFAULT CURRENT_TIMESTAMP(6));
CREATE TABLE gs_eventblobs (eventid INT, blobType INT, gameBlobType INT, blobSize INT, content LONGBLOB);
-- GameEvent reads the blobs under this spelling; table names are case-sensitive on Linux.
CREATE VIEW gs_eventBlobs AS SELECT * FROM gs_eventblobs;

-- GamePackage.STATUS_*
INSERT INTO mg_enum_package_status VALUES (0, 'development'), (1, 'testing'), (2, 'ready'), (3, 'released');
-- GamePackage.TESTSTATUS_*
INSERT INTO mg_enum_teststatus VALUES (-2, 'not to be tested'), (-1, 'unknown'), (1, 'untested'), (2, 'testing'),
  (3, 'tested'), (4, 'passed'), (5, 'failed'), (6, 'retired');
INSERT INTO mg_enum_testpriority VALUES (0, 'low'), (1, 'normal'), (2, 'high');
-- Extension 0 is the jar and extension 1 the jad (MrgReader.buildPackage).
INSERT INTO mg_enum_platformtype VALUES (1, 'MIDP', 'jar', 'jad', NULL, NULL);
INSERT INTO mg_enum_locale VALUES ('EN', 'english'), ('DE', 'german'), ('FR', 'french'), ('IT', 'italian'),
  ('ES', 'spanish');
INSERT INTO mg_material_fileformat (id, extension) VALUES (1, 'png'), (2, 'jpg'), (3, 'gif'), (4, 'wav'),
  (5, 'mid'), (6, 'txt');
