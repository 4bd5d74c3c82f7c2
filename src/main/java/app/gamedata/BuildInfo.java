package app.gamedata;

/**
 * Marks the records of the build server's tables.
 */
public interface BuildInfo {
}
