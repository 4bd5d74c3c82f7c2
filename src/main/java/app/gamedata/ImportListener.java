package app.gamedata;

/**
 * Marks records that are imported into the game database.
 */
public interface ImportListener {
}
