/*
 * Holds one MrgReader reference, fixed when the constructor runs.
 */
package app.gamedata;

final class MrgReaderHolder {

	final MrgReader reader;

	MrgReaderHolder(MrgReader mrgReader) {
		this.reader = mrgReader;
	}
}
