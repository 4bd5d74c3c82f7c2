/*
 * Checked exception type, a subclass of the MIDP RecordStoreException, declared by getRecord.
 */
package app.store;

import javax.microedition.rms.RecordStoreException;

public class RecordStoreFailure extends RecordStoreException {
	public RecordStoreFailure() {
	}

	public RecordStoreFailure(String message) {
		super(message);
	}
}
