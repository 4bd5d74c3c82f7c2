-- Two build sets of the game DEMO (the MIDlets' data project src/main/midlet-data) for handset S,
-- English, area EU, dist version DEFAULT: 'demo' builds games/demo and 'broken' games/broken (the
-- project without its version file). S counts as tested through its parent FAMILY (handsetlist S),
-- tested at game version 1.0.0 (65536). GAMEMIDLET and MAINMIDLET are for CompileGroup.
INSERT INTO mg_games (shortname, basename) VALUES ('DEMO', 'demo');
INSERT INTO mg_platforms (platformcode, handsetlist, platformtype) VALUES ('S', 'S', 1), ('FAMILY', 'S', 1),
  ('GAMEMIDLET', 'GAMEMIDLET', 1), ('MAINMIDLET', 'MAINMIDLET', 1);
INSERT INTO mg_distversions (shortname) VALUES ('DEFAULT');
INSERT INTO mg_distributor (distversionid) VALUES (1);
INSERT INTO mg_distributor_platforms VALUES (1, 1);
INSERT INTO mg_distributor_languages VALUES (1, 'EN');
INSERT INTO mg_distributor_areas VALUES (1, 'EU');
INSERT INTO mg_buildsets (gameid, buildname, buildpriority, gamedirectory, commandline, platformtesting)
  VALUES (1, 'demo', 1, 'games/demo', 'RELEASE', 1), (1, 'broken', 1, 'games/broken', 'RELEASE', 2);
INSERT INTO mg_build_distversions VALUES (1, 1), (2, 1);
INSERT INTO mg_platformtests VALUES (2, 65536, 2, 1, 1), (2, 65536, 2, 1, 2);
