/*
 * Stores key/value entries as byte blobs in one SQLite table through the inherited mDb handle. The
 * typed read and write methods turn values into bytes and back: UTF-8 for strings, 4 big-endian
 * bytes for ints and floats, and Java serialization for objects. Every one of them goes through
 * readBytes and writeBytes, which keep one row per key. Writing null deletes the key, and reading
 * a missing key returns null. Each write sets m_dirty, and generateHash runs SHA-1 over all stored
 * blobs in key order.
 */
package com.eltanix.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eltanix.android.debug.BFSDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BFSSimpleSecureDataStore extends BFSSecureDataStore {
    private static final int DATABASE_VERSION = 1;

    private static final String STRING_ENCODING = "UTF-8";

    private static final String TABLE_NAME = "properties";

    private static final String[] COLUMNS = {
        "key",
        "data"
    };

    /**
     * Yields "CREATE TABLE properties (key TEXT, data BLOB)". The key column has no uniqueness
     * constraint, so one row per key holds only because writeBytes updates before it inserts.
     */
    private static final String SQL_CREATE_TABLE = String.format("CREATE TABLE %s (%s TEXT, %s BLOB)", TABLE_NAME, COLUMNS[0], COLUMNS[1]);

    private static final String SQL_DROP_TABLE = String.format("DROP TABLE IF EXISTS %s", TABLE_NAME);

    public BFSSimpleSecureDataStore(Context context, String databaseName) {
        super(context, databaseName);
        return;
    }

    /**
     * Returns the blob of the row whose key column equals key, or null when no row matches. The
     * key is passed as a bound selection argument, not spliced into the SQL text.
     */
    private byte[] readBytes(String key) {
        byte[] result = null;

        Cursor cursor = null;

        try {
            cursor = mDb.query(TABLE_NAME, COLUMNS, String.format("%s = ?", COLUMNS[0]), new String[] { key }, null, null, null, null);

            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getBlob(1);
            }

            // A second row for the same key breaks the one-row-per-key rule, so this throws
            // instead of quietly returning the first blob.
            if (cursor.moveToNext()) {
                throw new IllegalStateException("There shouldn't ever be more than one result returned.");
            }
        }

        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Tries an UPDATE first and INSERTs only when no row changed, so repeated writes to one key
     * replace its blob rather than adding rows. A null array deletes the key instead.
     */
    private void writeBytes(String key, byte[] bytes) {
        if (bytes != null) {
            ContentValues values = new ContentValues();
            values.put(COLUMNS[1], bytes);

            if (mDb.update(TABLE_NAME, values, String.format("%s = ?", COLUMNS[0]), new String[] { key }) <= 0) {
                // The key column is added only for the insert, since the update already matched on
                // it.
                values.put(COLUMNS[0], key);

                mDb.insert(TABLE_NAME, null, values);
            }
        }
        else {
            mDb.delete(TABLE_NAME, String.format("%s = ?", COLUMNS[0]), new String[] { key });
        }

        // Set after every write and delete, even a delete of a key that was not present.
        m_dirty = true;
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE);
        return;
    }

    @Override
    protected byte[] generateHash() {
        byte[] hash = null;

        Cursor cursor = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");

            // Ordering by key makes the digest independent of the order entries were written. Only
            // the data blobs feed the digest, not the keys.
            cursor = mDb.query(TABLE_NAME, COLUMNS, null, null, null, null, COLUMNS[0], null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    byte[] value = cursor.getBlob(1);

                    digest.update(value, 0, value.length);
                }
            }

            hash = digest.digest();
        }

        catch (NoSuchAlgorithmException x) {
            // When SHA-1 is unavailable, hash stays null and the method returns null after
            // logging.
            BFSDebug.e("jengine", "BFSSecureDataStore.updateHash()");
        }

        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hash;
    }

    @Override
    protected int getDatabaseVersion() {
        return DATABASE_VERSION;
    }

    @Override
    public byte[] readData(String key) {
        return readBytes(key);
    }

    @Override
    public Float readFloat(String key) {
        Float result = null;

        byte[] bytes = readBytes(key);

        if (bytes != null) {
            // Float.SIZE is 32 bits, so this allocates 4 bytes. Rewinding after put moves the
            // position back to 0 so getFloat reads from the start, in the same big-endian order
            // writeFloat used.
            ByteBuffer buffer = ByteBuffer.allocate(Float.SIZE / 8);

            buffer.put(bytes);

            buffer.rewind();

            result = new Float(buffer.getFloat());
        }

        return result;
    }

    @Override
    public Integer readInt(String key) {
        Integer result = null;

        byte[] bytes = readBytes(key);

        if (bytes != null) {
            ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / 8);

            buffer.put(bytes);

            // Decodes big-endian, for example stored bytes 00 00 01 00 read back as 256.
            buffer.rewind();

            result = new Integer(buffer.getInt());
        }

        return result;
    }

    /**
     * Deserializes the bytes from readData with ObjectInputStream. Any failure, such as corrupt
     * data or an unknown class, is logged and returns null, the same as an absent key.
     */
    @Override
    public Object readObject(String key) {
        Object result = null;

        ByteArrayInputStream byteInputStream = null;
        ObjectInputStream objectInputStream = null;

        try {
            byte[] bytes = readData(key);

            if (bytes != null) {
                byteInputStream = new ByteArrayInputStream(bytes);

                objectInputStream = new ObjectInputStream(byteInputStream);

                result = objectInputStream.readObject();
            }
        }

        catch (Exception x) {
            BFSDebug.e("jengine", "BFSSimpleSecureDataStore.readObject()", x);
        }

        finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                }

                catch (Exception x) {
                    // Nothing here.
                }
            }

            if (byteInputStream != null) {
                try {
                    byteInputStream.close();
                }

                catch (Exception x) {
                    // Nothing here.
                }
            }
        }

        return result;
    }

    @Override
    public String readString(String key) {
        String result = null;

        byte[] bytes = readBytes(key);

        if (bytes != null) {
            try {
                // Uses UTF-8, matching writeString. Every Java platform supports UTF-8, so the
                // catch does not normally run.
                result = new String(bytes, STRING_ENCODING);
            }

            catch (UnsupportedEncodingException x) {
                // Nothing here.
            }
        }

        return result;
    }

    @Override
    protected void resetData(SQLiteDatabase db) {
        // Clears every entry by dropping and recreating the table rather than deleting rows, so
        // the schema is rebuilt as well.
        db.execSQL(SQL_DROP_TABLE);
        db.execSQL(SQL_CREATE_TABLE);
        return;
    }

    @Override
    protected void upgradeDatabase(SQLiteDatabase db, int oldVersion) {
        // Only DATABASE_VERSION 1 exists, so there is nothing to migrate from any oldVersion.
        return;
    }

    @Override
    public void writeData(String key, byte[] data) {
        writeBytes(key, data);
        return;
    }

    @Override
    public void writeFloat(String key, Float value) {
        byte[] bytes = null;

        if (value != null) {
            // Encodes 4 big-endian bytes, for example 1.0f becomes 3F 80 00 00. array() returns
            // the whole backing array, which is exactly those 4 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(Float.SIZE / 8);

            buffer.putFloat(value);

            bytes = buffer.array();
        }

        writeBytes(key, bytes);
        return;
    }

    @Override
    public void writeInt(String key, Integer value) {
        byte[] bytes = null;

        if (value != null) {
            // For example 256 becomes 00 00 01 00, which readInt turns back into 256.
            ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / 8);

            buffer.putInt(value);

            bytes = buffer.array();
        }

        writeBytes(key, bytes);
        return;
    }

    /**
     * Flushing before toByteArray makes sure buffered bytes are included. A value that is not
     * Serializable throws, and the exception is logged with nothing written. A null value is
     * stored as a serialized null reference rather than deleting the key.
     */
    @Override
    public void writeObject(String key, Object value) {
        ByteArrayOutputStream byteStream = null;
        ObjectOutputStream objectOutputStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(byteStream);

            objectOutputStream.writeObject(value);
            objectOutputStream.flush();

            byte[] bytes = byteStream.toByteArray();

            writeData(key, bytes);
        }

        catch (Exception x) {
            BFSDebug.e("jengine", "BFSSimpleSecureDataStore.writeObject()", x);
        }

        finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                }

                catch (Exception x) {
                    // Nothing here.
                }
            }

            if (byteStream != null) {
                try {
                    byteStream.close();
                }

                catch (Exception x) {
                    // Nothing here.
                }
            }
        }

        return;
    }

    @Override
    public void writeString(String key, String value) {
        byte[] bytes = null;

        if (value != null) {
            try {
                bytes = value.getBytes(STRING_ENCODING);
            }

            catch (UnsupportedEncodingException x) {
                // If encoding fails, bytes stays null and writeBytes deletes the key.
                bytes = null;
            }
        }

        writeBytes(key, bytes);
        return;
    }
}
