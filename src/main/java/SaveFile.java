import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Record 1 holds the header block, which starts with "MFS00" and includes the entry index. Entry i
 * lives in record i + 2. Each index entry is a UTF name, an int and a short length.
 */
public final class SaveFile {
	
	// Record store instance for save data.
	private static RecordStore store;
	
	// Number of save records loaded.
	private static int count;

	// Size of the archive header block.
	private static int headerSize;

	private static byte[] indexData;
	private static byte[][] recordData;
	private int recordIndex;

	private String recordName;

	private ByteArrayOutputStream pendingWrite;

	public SaveFile(String recordName) throws IOException {
		this.recordName = recordName;
		recordIndex = 0;
		pendingWrite = null;

		// Find matching record index.
		int index = 0;

		// Requires loadIndex or importArchive first. An unmatched name leaves recordIndex 0.
		// skip(6) passes the int and the short.
		DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(indexData));

		while (index < count) {
			if (inputStream.readUTF().equals(this.recordName)) {
				inputStream.readInt();
				inputStream.readShort();
				recordIndex = index;
				break;
			} else {
				inputStream.skip(6);
				index++;
			}
		}
		inputStream.close();
	}

	// Load record from store.
	public final void loadRecord() {
		try {
			// RMS ids start at 1 and record 1 is the header, hence +2.
			recordData[recordIndex] = store.getRecord(recordIndex + 2);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Save record to store if modified.
	public final void flushRecord() {
		if (recordData[recordIndex] != null) {
			// Check if pending write exists.
			if (pendingWrite != null) {
				// Copy new data over old.
				byte[] newData = pendingWrite.toByteArray();
				// A record never changes length. Longer writes are cut, and shorter writes keep
				// the old tail bytes.
				int index = Math.min(newData.length, recordData[recordIndex].length);

				while (--index >= 0) {
					recordData[recordIndex][index] = newData[index];
				}
				try {
					store.setRecord(recordIndex + 2, recordData[recordIndex], 0, recordData[recordIndex].length);
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
				pendingWrite = null;
			}
			// The cached bytes are released, so loadRecord must run again before openInput.
			recordData[recordIndex] = null;
		}
	}

	// Get an input stream for reading.
	public final DataInputStream openInput() {
		return new DataInputStream(new ByteArrayInputStream(recordData[recordIndex]));
	}

	// Get an output stream for writing.
	public final DataOutputStream openOutput() {
		pendingWrite = new ByteArrayOutputStream();
		return new DataOutputStream(pendingWrite);
	}

	// Check if valid save data exists.
	public static boolean hasSaveData() {
		boolean hasData = false;

		openStore(false);

		try {
			// Check if store has records.
			if (store.getNumRecords() > 1) {
				// Check signature of save data.
				String signature = new String(store.getRecord(1), 0, 5);
				hasData = signature.equals("MFS00");
			}
		} catch (Exception exception) {
		}
		closeStore();
		return hasData;
	}

	// Import save structure from archive.
	public static void importArchive(String path) {
		// The archive starts with headerSize bytes of header (5 signature bytes, count,
		// headerSize, index length, index), followed by the entries in index order.
		DataInputStream resourceStream = null;
		try {
			int i;

			// Open store for writing.
			openStore(true);
			int existingRecords = store.getNumRecords();

			// Read archive index.
			resourceStream = Util.openResource(path);
			resourceStream.skipBytes(5);
			count = resourceStream.readShort();
			headerSize = resourceStream.readShort();
			indexData = new byte[resourceStream.readShort()];
			resourceStream.readFully(indexData);
			resourceStream.close();

			// Read the header block from the start of the archive.
			resourceStream = Util.openResource(path);
			byte[] headerBlock = new byte[headerSize];
			resourceStream.readFully(headerBlock);

			// Create initial record if needed.
			if (existingRecords == 0) {
				// On a fresh store this placeholder takes id 1, so entries get ids from 2. It
				// stays until the header is written last.
				store.addRecord(new byte[5], 0, 5);
			}

			// Extract records from archive.
			DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(indexData));

			for (i = 0; i < count; ++i) {
				// Read record metadata.
				dataStream.readUTF();
				dataStream.readInt();
				byte[] recordBuffer = new byte[dataStream.readShort()];
				resourceStream.readFully(recordBuffer);

				// Add delay between writes.
				if (i > 0) {
					Util.sleep(250L);
				}

				// Update or add record based on index.
				if (1 + i < existingRecords) {
					store.setRecord(i + 2, recordBuffer, 0, recordBuffer.length);
				} else {
					store.addRecord(recordBuffer, 0, recordBuffer.length);
				}
			}
			dataStream.close();
			store.setRecord(1, headerBlock, 0, headerBlock.length);
			resourceStream.close();
			closeStore();
		} catch (Throwable thrown) {
			try {
				resourceStream.close();
			} catch (Exception exception) {
			}
			closeStore();
			throw rethrow(thrown);
		}
	}

	// Load index from save data.
	public static void loadIndex() {
		try {
			openStore(false);

			// Read index from record.
			DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			dataStream.skip(5L);
			count = dataStream.readShort();
			headerSize = dataStream.readShort();
			indexData = new byte[dataStream.readShort()];
			// Entries stay null until loadRecord. The store is left open until reset.
			recordData = new byte[count][];
			dataStream.readFully(indexData);
			dataStream.close();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	// Reset record store and free memory.
	public static void reset() {
		closeStore();
		indexData = null;
		recordData = null;
	}

	// Open record store.
	private static void openStore(boolean create) {
		try {
			store = RecordStore.openRecordStore("store", create);
		} catch (Exception exception) {
		}
	}

	// Close record store.
	private static void closeStore() {
		try {
			store.closeRecordStore();
			store = null;
		} catch (Exception exception) {
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The generic cast is erased, so a checked exception leaves unwrapped. The return type
		// lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}
