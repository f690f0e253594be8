/*
 * Keeps named int settings in a Hashtable that is filled from record 1 of a RecordStore when the
 * single instance is built, and writes the whole table back to that record as an entry count
 * followed by key and value pairs. Booleans are stored as the ints 1 and 0. Callers get the
 * instance through getInstance, change values with the put methods and make them last with flush
 * or close; close also drops the instance, so the next getInstance reads the store again.
 */
package game.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The settings store: named int values kept in one record of a RecordStore, so they outlive the
 * MIDlet. They are read when the instance is made and written by flush and close.
 */
public class GameHost {
    private static final String STORE_NAME = "settings";
    private static GameHost instance;
    private RecordStore store;
    /**
     * Values live only here until flushed; a put alone does not reach the store.
     */
    private Hashtable values = new Hashtable();

    private GameHost() throws Exception {
        // Opened with create set, so the first start makes an empty store.
        store = RecordStore.openRecordStore(STORE_NAME, true);
        // A fresh store has no records and starts with an empty table; otherwise the first record,
        // id 1 as addRecord gives it, holds everything.
        if (store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // Entry count, then a UTF key and an int value per entry, the same order flush writes.
            for (int n = in.readInt(); n > 0; n--) {
                values.put(in.readUTF(), new Integer(in.readInt()));
            }
        }
    }

    /** One instance for the MIDlet; a failure throws and leaves none, so the next call tries again. */
    public static GameHost getInstance(MIDlet midlet) throws Exception {
        if (instance == null) {
            instance = new GameHost();
        }
        return instance;
    }

    public int getInt(String key, int defaultValue) {
        Integer value = (Integer) values.get(key);
        return value == null ? defaultValue : value.intValue();
    }

    public void putInt(String key, int value) {
        values.put(key, new Integer(value));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // The default maps to 1 or 0, and any nonzero stored value reads as true.
        return getInt(key, defaultValue ? 1 : 0) != 0;
    }

    public void putBoolean(String key, boolean value) {
        putInt(key, value ? 1 : 0);
    }

    /** Writes the values to the record store, which keeps them at once whatever sync says. */
    public void flush(boolean sync) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(values.size());
        for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            // The key comes from the table itself, so the default 0 is never used.
            out.writeInt(getInt(key, 0));
        }
        byte[] data = bytes.toByteArray();
        // The first flush adds record 1 and later ones overwrite it, so the store holds at most
        // one record.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        }
        else {
            store.setRecord(1, data, 0, data.length);
        }
    }

    /** Closes the store, writing the values first when save is set; a later getInstance reopens it. */
    public void close(boolean save) throws Exception {
        try {
            if (save) {
                flush(true);
            }
        }
        finally {
            // Runs even when flush throws, so the store is always closed and the instance dropped.
            store.closeRecordStore();
            instance = null;
        }
    }
}
