/*
 * Exercises RecordStore with user.home pointed at a temporary folder and mrg.rms_basedir set to
 * rms, so each store is a folder under it. user.home is put back in finally.
 */
package app.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;

import javax.microedition.rms.RecordStoreException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordStoreTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void keepsRecordsAsFilesUnderTheBaseFolder() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.getRoot().getPath());
		System.setProperty("mrg.rms_basedir", "rms");
		try {
			RecordStore store = RecordStore.openRecordStore("scores", true);
			// Record ids start at 1 and count up within each store.
			assertEquals(1, store.addRecord("abc".getBytes(), 0, 3));
			// Offset 1 and length 3 take "def" out of "xdefx".
			assertEquals(2, store.addRecord("xdefx".getBytes(), 1, 3));
			assertEquals("def", new String(store.getRecord(2)));
			store.writeRecord(1, "zz".getBytes(), 0, 2);
			assertEquals("zz", new String(store.getRecord(1)));
			assertEquals(2, store.getNumRecords());
			// The storage size counts the bytes held: 2 for "zz" plus 3 for "def" makes 5.
			assertEquals(5, store.getStorageSize());
			store.deleteRecord(1);
			assertNull(store.getRecord(1));
			// Deleting record 1 does not free its id, so the next add gets 3.
			assertEquals(3, store.addRecord(new byte[1], 0, 1));
			assertArrayEquals(new String[] { "scores" }, RecordStore.listRecordStores());
			RecordStore.deleteRecordStore("scores");
			// Deleting the store removes its folder under rms.
			assertFalse(new File(dir.getRoot(), "rms/scores").exists());
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	public void numbersEachStoreByItsOwnRecordsAndReportsAFailedWrite() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.getRoot().getPath());
		System.setProperty("mrg.rms_basedir", "rms");
		try {
			RecordStore scores = RecordStore.openRecordStore("scores", true);
			assertEquals(1, scores.addRecord("abc".getBytes(), 0, 3));
			// Opening a second store does not disturb the numbering of scores, which goes on at 2.
			RecordStore.openRecordStore("options", true);
			assertEquals(2, scores.addRecord("def".getBytes(), 0, 3));
			assertEquals("abc", new String(scores.getRecord(1)));
			// Listing the stores leaves the numbering unchanged too, so the next id is 3.
			RecordStore.listRecordStores();
			assertEquals(3, scores.addRecord("ghi".getBytes(), 0, 3));
			RecordStore.deleteRecordStore("scores");
			// Once the store is deleted, writing through the handle still held fails with
			// RecordStoreException.
			assertThrows(RecordStoreException.class, () -> scores.writeRecord(1, "abc".getBytes(), 0, 3));
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
