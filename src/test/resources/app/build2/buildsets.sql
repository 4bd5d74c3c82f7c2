-- Two build sets of the game MINI for platform P1, English, area EU, dist version DEFAULT: 'mini'
-- builds games/mini and 'broken' games/broken (a project without its version file). P1 counts as
-- tested through its parent FAMILY (handsetlist P1), tested at game version 1.2.3 (66051). P2 is
-- for CompileGroup, which builds P1 and P2 of the project.
INSERT INTO mg_games (shortname, basename) VALUES ('MINI', 'mini');
INSERT INTO mg_platforms (platformcode, handsetlist, platformtype) VALUES ('P1', 'P1', 1), ('FAMILY', 'P1', 1), ('P2', 'P2', 1);
INSERT INTO mg_distversions (shortname) VALUES ('DEFAULT');
INSERT INTO mg_distributor (distversionid) VALUES (1);
INSERT INTO mg_distributor_platforms VALUES (1, 1);
INSERT INTO mg_distributor_languages VALUES (1, 'EN');
INSERT INTO mg_distributor_areas VALUES (1, 'EU');
INSERT INTO mg_buildsets (gameid, buildname, buildpriority, gamedirectory, commandline, platformtesting)
  VALUES (1, 'mini', 1, 'games/mini', 'RELEASE', 1), (1, 'broken', 1, 'games/broken', 'RELEASE', 2);
INSERT INTO mg_build_distversions VALUES (1, 1), (2, 1);
INSERT INTO mg_platformtests VALUES (2, 66051, 2, 1, 1), (2, 66051, 2, 1, 2);
