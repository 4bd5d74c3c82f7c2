package app.gamedata;

final class MrgReader$1 {

	/**
	 * Holds the MrgReader passed to the constructor; final, so it is set once.
	 */
	final MrgReader reader;

	MrgReader$1(MrgReader mrgReader) {
		this.reader = mrgReader;
	}
}
