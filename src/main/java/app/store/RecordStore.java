/*
 * Offers the MIDP record store methods on top of the file system. Each store is a directory under
 * the user's home and the mrg.rms_basedir system property, and each record is a file named by its
 * decimal id. Paths come from buildPath, writeRecord writes a whole record, getRecord reads a
 * whole record, and new ids come from scanning the directory. Many of the API methods throw
 * UnsupportedOperationException. A store is obtained through openRecordStore, which may create its
 * directory.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStoreException;

public class RecordStore {
	private String storeName;
	private File storeDir;

	/**
	 * Example: the name scores gives home, separator, basedir, separator, scores, separator; the
	 * trailing separator lets callers append a record id directly. A null name yields the base
	 * directory that holds all stores.
	 */
	static public String buildPath(String name) {
		StringBuffer filename = new StringBuffer();

		filename.append(System.getProperty("user.home"));
		filename.append(File.separator);
		filename.append(System.getProperty("mrg.rms_basedir"));
		filename.append(File.separator);
		if (name != null) {
			filename.append(name);
			filename.append(File.separator);
		}

		return filename.toString();
	}

	/**
	 * Writes to a new file named by getNextRecordId and returns that id.
	 */
	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
		int id = getNextRecordId();
		writeRecord(id, data, offset, numBytes);
		return id;
	}

	public void addRecordListener(RecordListener listener) {
		throw new UnsupportedOperationException("method not implemented");
	}

	/**
	 * Does nothing, since each write opens and closes its own file.
	 */
	public void closeRecordStore() {
	}

	public void deleteRecord(int recordId) {
		File rec = new File(buildPath(storeName) + recordId);
		rec.delete();
	}

	static public void deleteRecordStore(String recordStoreName) {
		deleteDirectory(buildPath(recordStoreName));
		// The directory is deleted after its contents because File.delete fails on a non-empty
		// directory.
		new File(buildPath(recordStoreName)).delete();
	}

	static public void deleteDirectory(String path) {
		System.out.println("deleting record store...");
		
		String[] files = new File(path).list();
		for (int i = 0; i < files.length; i++) {
			System.out.print("  " + files[i] + "...");
			if (!".".equals(files[i]) && !"..".equals(files[i])) {
				File file = new File(path + File.separator + files[i]);
				// Subdirectories are emptied by recursion before the delete below.
				if (file.isDirectory()) {
					deleteDirectory(path + File.separator + files[i]);
				}
				file.delete();
			}
		}
		
		System.out.println("done.");
	}

	public RecordEnumeration enumerateRecords(RecordFilter filter,
			RecordComparator comparator, boolean keepUpdated) {
		throw new UnsupportedOperationException("method not implemented");
	}

	public long getLastModified() {
		return storeDir.lastModified();
	}

	public String getName() {
		return storeName;
	}

	// Record files are named by their numeric id; the next id is one past the highest.
	public int getNextRecordId() {
		File[] files = storeDir.listFiles();
		if (files.length == 0) {
			return 1;
		}

		int[] ids = new int[files.length];
		for (int i = 0; i < files.length; i++) {
			ids[i] = Integer.parseInt(files[i].getName());
		}
		// Sorting the parsed ints rather than the names keeps the order numeric: files 1, 3 and 10
		// give 11, whereas text order would put 3 last. With no files the first id is 1, and
		// deleting the highest record lets its id be used again.
		Arrays.sort(ids);

		return ids[ids.length - 1] + 1;
	}

	public int getNumRecords() {
		return storeDir.listFiles().length;
	}

	public byte[] getRecord(int recordId) throws RecordStoreFailure,
			RecordStoreException {
		String filename = buildPath(storeName) + recordId;
		File rec = new File(filename);
		if (!rec.exists()) {
			return null;
		}

		// The size comes from the file length; the loop below repeats until that many bytes are
		// read, since one read may return fewer.
		byte[] data = new byte[(int) rec.length()];

		try {
			DataInputStream in = new DataInputStream(new FileInputStream(
					filename));
			for (int read = 0; read < data.length;) {
				read += in.read(data, read, data.length - read);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure is printed and reported as null, the same as a missing record.
			data = null;
		}

		return data;
	}

	public int readRecord(int recordId, byte[] buffer, int offset) {
		throw new UnsupportedOperationException("method not implemented");
	}

	public int getRecordSize(int recordId) {
		// For a missing record File.length returns 0.
		return (int) new File(buildPath(storeName) + recordId).length();
	}

	public int getStorageSize() {
		return (int) directorySize(buildPath(storeName));
	}

	/**
	 * Sums file lengths recursively, skipping the . and .. entries.
	 */
	private final long directorySize(String path) {
		long size = 0;

		String[] files = new File(path).list();
		for (int i = 0; i < files.length; i++) {
			if (".".equals(files[i])) {
				System.out.println("skipping " + files[i]);
			} else if ("..".equals(files[i])) {
				System.out.println("skipping " + files[i]);
			} else {
				File file = new File(path + File.separator + files[i]);
				if (file.isDirectory()) {
					size += directorySize(path + File.separator + files[i]);
				} else {
					size += file.length();
				}
			}
		}

		return size;
	}

	public int getAvailableSize() {
		throw new UnsupportedOperationException("method not implemented");
	}

	public int getVersion() {
		throw new UnsupportedOperationException("method not implemented");
	}

	static public String[] listRecordStores() {
		List names = new ArrayList();

		// Only subdirectories of the base directory count as stores, and their names come back
		// sorted.
		File storeDir = new File(buildPath(null));
		String[] files = storeDir.list();
		Arrays.sort(files);

		for (int i = 0; i < files.length; i++) {
			System.out.println(buildPath(null) + files[i]);
			if (".".equals(files[i])) {
			} else if ("..".equals(files[i])) {
			} else {
				if (new File(buildPath(null) + files[i]).isDirectory()) {
					names.add(files[i]);
				}
			}
		}

		return (String[]) names.toArray(new String[0]);
	}

	static public RecordStore openRecordStore(String recordStoreName,
			boolean createIfNecessary) {
		return new RecordStore(recordStoreName, createIfNecessary);
	}

	static public RecordStore openRecordStore(String recordStoreName,
			boolean createIfNecessary, int authmode, boolean writable) {
		throw new UnsupportedOperationException("method not implemented");
	}

	static public RecordStore openRecordStore(String recordStoreName,
			String vendorName, String suiteName) {
		throw new UnsupportedOperationException("method not implemented");
	}

	public void removeRecordListener(RecordListener listener) {
		throw new UnsupportedOperationException("method not implemented");
	}

	public void setMode(int authmode, boolean writable) {
		throw new UnsupportedOperationException("method not implemented");
	}

	public void writeRecord(int recordId, byte[] newData, int offset,
			int numBytes) throws RecordStoreException {
		String filename = buildPath(storeName) + recordId;
		try {
			// FileOutputStream truncates, so this replaces the whole record rather than patching
			// part of it.
			DataOutputStream out = new DataOutputStream(new FileOutputStream(
					filename));
			out.write(newData, offset, numBytes);
			out.close();
		} catch (IOException e) {
			// I/O failures are rethrown as RecordStoreException carrying the original exception's
			// text.
			throw new RecordStoreException(e.toString());
		}
	}

	private RecordStore(String recordStoreName, boolean createIfNecessary) {
		storeName = recordStoreName;
		storeDir = new File(buildPath(storeName));
		if (createIfNecessary) {
			if (!storeDir.exists()) {
				// mkdirs also creates the base directory on first use; without createIfNecessary a
				// missing directory is left as it is.
				storeDir.mkdirs();
			}
		}
		System.out.println("new RecordStore(" + recordStoreName + ", "
				+ createIfNecessary + ')');
	}
}
