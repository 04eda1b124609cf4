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
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Provides persistent data storage with some other niceties:
 * 
 * <ul>
 * <li>Version Control: The data store has version info, and you will be able to provide implementations to load
 * and process old files.</li>
 * <li>Data Verification: The data store keeps a checksum of all of the data in it. If the checksum is invalid, then the data store can notify the owner.</li>
 * <li>Simplified Data Read/Write: Provides methods to simplify
 * reading and writing simple data types and serialized objects.</li>
 * </ul>
 * 
 * SQLite Storage
 * 
 * Tables and special data are layed out in the following
 * manner:
 * 
 * Table: header Fields:
 * [NAME] [TYPE]: [usage]
 * key TEXT, key validation purposes
 * st BLOB, serialized hash of values 
 * version INTEGER, secure data store version
 * 
 * Table: properties Fields:
 * keygroup TEXT, group of the key name
 * keyname TEXT, name of the key
 * data BLOB, data of the value
 * 
 */
public class BFSGroupedSecureDataStore extends BFSSecureDataStore 
{   
    /**
     * Keys used in other locations
     */
    private static final String[] COLUMNS = new String[] { "keygroup", "keyname", "data" };  
    private static final String[] INDEXES = new String[] { "group_index", "key_index" };
    private static final String   TABLE_NAME = "properties";
    private static final String   STRING_ENCODING = "UTF-8";
    private static final int      DATABASE_VERSION = 1;
    /**
     * Group used by every one-argument read and write. Ungrouped keys therefore live in their own
     * namespace, and a key written here is not seen under the same key name in any other group.
     */
    private static final String   NULL_GROUP = "_____null";

    // SQL Instructions
    private static final String SQL_CREATE_TABLE = String.format("CREATE TABLE %s (%s TEXT, %s TEXT, %s BLOB)", TABLE_NAME, COLUMNS[0], COLUMNS[1], COLUMNS[2]);
    private static final String SQL_DROP_TABLE = String.format("DROP TABLE IF EXISTS %s", TABLE_NAME);
    private static final String SQL_CREATE_GROUP_INDEX = String.format("CREATE INDEX %s ON %s (%s)", INDEXES[0], TABLE_NAME, COLUMNS[0]);
    private static final String SQL_CREATE_KEY_INDEX = String.format("CREATE INDEX %s ON %s (%s)", INDEXES[1], TABLE_NAME, COLUMNS[1]);
    private static final String SQL_DROP_GROUP_INDEX = String.format("DROP INDEX IF EXISTS %s", INDEXES[0]);
    private static final String SQL_DROP_KEY_INDEX = String.format("DROP INDEX IF EXISTS %s", INDEXES[1]);

    public BFSGroupedSecureDataStore(Context context, String databaseName) {
        super(context, databaseName);
    }
    
    /**
     * Returns the data of the first row matching both group and key, or null when none exists. The
     * schema has no unique constraint, so one row per pair holds only because writeBytes updates
     * before it inserts.
     */
    private byte[] readBytes(String key, String groupName)
    {
    	byte[] value = null;
    	
        Cursor c = null;
        try{
            c = mDb.query(TABLE_NAME, COLUMNS,
            		String.format("%s = ? AND %s = ?", COLUMNS[0], COLUMNS[1]), 
            		new String[] {groupName, key},
					null, null, null, null);
            if (c != null && c.moveToNext())
            {
            	value = c.getBlob(2);
            }
        }
        finally
        {
            if (c != null) 
        		c.close();
        }
        
        return value;
    }
    
    /**
     * A null value deletes the row rather than storing NULL. Because of this, the data column of
     * every stored row is non-null.
     */
    private void writeBytes(String key, String groupName, byte[] value)
    {
        if (value != null) 
        {
            ContentValues cv = new ContentValues();
            cv.put(COLUMNS[2], value);
            
            // Try to update, then try to insert
            if (mDb.update(TABLE_NAME, cv, 
            		String.format("%s = ? AND %s = ?", COLUMNS[0], COLUMNS[1]), 
            		new String[] {groupName, key}) <= 0)
            {
            	// Group and key are added only on the insert path. The update path leaves them out
            	// because its where clause already matched them.
            	cv.put(COLUMNS[0], groupName);
            	cv.put(COLUMNS[1], key);
                mDb.insert(TABLE_NAME, null, cv);
            }
        }
        else
        {
        	mDb.delete(TABLE_NAME, 
        			String.format("%s = ? AND %s = ?", COLUMNS[0], COLUMNS[1]), 
            		new String[] {groupName, key});
        }
        
        // Set even for deletes and for updates that change nothing. This only marks the store; the
        // header hash is recomputed later by flush.
        m_dirty = true;
    }

    @Override
    protected int getDatabaseVersion() {
        return BFSGroupedSecureDataStore.DATABASE_VERSION;
    }	

    @Override
    protected void createTables(SQLiteDatabase db) {
        // Create the table
        db.execSQL(SQL_CREATE_TABLE);
        // The indexes are created after the table because they refer to it.
        db.execSQL(SQL_CREATE_KEY_INDEX);
        db.execSQL(SQL_CREATE_GROUP_INDEX);
    }

    @Override
    protected byte[] generateHash() {
        // Stays null only when SHA-1 is unavailable. An empty table still yields the digest of
        // empty input.
        byte[] hashVal = null;
        
        Cursor c = null;
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            
            // Read through the entire table
            c = mDb.query(TABLE_NAME, COLUMNS, null, null, null, null, String.format("%s, %s", COLUMNS[0], COLUMNS[1]),  null);                
            if (c != null)
            {
                // Rows are sorted by group and then key, so the same contents always feed the
                // digest in the same order. Only the data column is hashed; group and key names
                // are not.
                while(c.moveToNext())
                {
                    // Never null here, because writeBytes deletes a row instead of storing a null
                    // value.
                    byte[] blob = c.getBlob(2);
                    messageDigest.update(blob, 0, blob.length);
                }
            }

            // Get hash value
            hashVal = messageDigest.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            BFSDebug.e("jengine", "BFSSecureDataStore.updateHash()");
        }
        finally
        {
        	if (c != null)
        		c.close();
        }
        
        return hashVal;
    }

    @Override
    protected void upgradeDatabase(SQLiteDatabase db, int oldVersion) {
        // Do nothing by default.
    }

    @Override
    protected void resetData(SQLiteDatabase db) {
        // Reset the tables
        db.execSQL(SQL_DROP_TABLE);
        // Dropping the table also removes its indexes in SQLite, so these drops find nothing to
        // remove. The header row is not touched, so the old stored hash remains.
        db.execSQL(SQL_DROP_KEY_INDEX);
        db.execSQL(SQL_DROP_GROUP_INDEX);
        db.execSQL(SQL_CREATE_TABLE);
        db.execSQL(SQL_CREATE_KEY_INDEX);
        db.execSQL(SQL_CREATE_GROUP_INDEX);
    }
    
    /**
     * Reads raw bytes from the data store.
     * 
     * @param key   The key for looking up the bytes.
     * @return      The bytes.
     */
	@Override
	public byte[] readData(String key) 
	{
		return readData(key, NULL_GROUP);
	}

	public byte[] readData(String key, String groupName) 
	{
        return readBytes(key, groupName);
	}

	/**
	 * Reads the float value associated with the given key.
     * 
     * @param key   The key for looking up the float.
     * @return      The float value.
	 */
    @Override
    public Float readFloat(String key) 
    {
    	return readFloat(key, NULL_GROUP);
    }

    public Float readFloat(String key, String groupName) 
    {
        Float val = null;
        
        byte[] bytes = readBytes(key, groupName);
        if (bytes != null)
        {
        	// Reads exactly four big-endian bytes. A stored value longer than four bytes throws
        	// BufferOverflowException, and a shorter one is padded with trailing zeros. The cast
        	// to Buffer makes rewind bind to the Buffer method, which exists on every runtime.
        	ByteBuffer bb = ByteBuffer.allocate(4);
        	bb.put(bytes);
        	((Buffer) bb).rewind();
        	val = new Float(bb.getFloat());
        }

        return val;
    }

    /**
     * Reads an integer value associated with the given key.
     * 
     * @param key   The key for looking up the integer.
     * @return      The integer value.
     */
    @Override
    public Integer readInt(String key) 
    {
    	return readInt(key, NULL_GROUP);
    }

    public Integer readInt(String key, String groupName) 
    {
        Integer val = null;
        
        byte[] bytes = readBytes(key, groupName);
        if (bytes != null)
        {
        	// Same four-byte big-endian layout as writeInt. For example, 00 00 01 02 reads back as
        	// 258.
        	ByteBuffer bb = ByteBuffer.allocate(4);
        	bb.put(bytes);
        	((Buffer) bb).rewind();
        	val = new Integer(bb.getInt());
        }

        return val;
    }

    /**
     * Reads an object value associated with the given key.
     * 
     * @param key   The key for looking up the object.
     * @return      The object value.
     */
    @Override
    public Object readObject(String key)
    {
    	return readObject(key, NULL_GROUP);
    }

    public Object readObject(String key, String groupName) 
    {
        Object val = null;

        ObjectInputStream in = null;
        ByteArrayInputStream byteArrayIn = null;
        try 
        {
        	// A missing key returns null without opening a stream.
        	byte[] data = readData(key, groupName);
            if (data == null)
            {
                in = null;
            }
            else
            {
            	byteArrayIn = new ByteArrayInputStream(data);
                in = new ObjectInputStream(byteArrayIn);
                val = in.readObject();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a stored class that no longer deserializes, is logged and
            // returns null, the same as a missing key.
            BFSDebug.e("jengine", "BFSGroupedSecureDataStore.readObject()", e);
        }
        finally {
            if (in != null) 
            {
                try
                {
                    in.close();
                }
                catch (Exception ignored) { }
            }
            if (byteArrayIn != null) 
            {
                try 
                {
                    byteArrayIn.close();
                }
                catch (Exception ignored) { }
            }
        }
        
        return val;
    }

    /**
     * Reads a string value associated with the given key.
     * 
     * @param key   The key for looking up the string.
     * @return      The string value.
     */
    @Override
    public String readString(String key)
    {
    	return readString(key, NULL_GROUP);
    }

    public String readString(String key, String groupName) 
    {
        String val = null;
        byte[] bytes = readBytes(key, groupName);
        if (bytes != null)
        {
        	try {
        		// If the encoding is unsupported, the exception is swallowed and null is returned.
        		val = new String(bytes, STRING_ENCODING);
        	}
			catch (UnsupportedEncodingException e) {}
        }
        
        return val;
    }

    /**
     * Writes raw data to the data store.
     * 
     * @param key   The key that the data will be associated with.
     * @param data  The data.
     */
	@Override
	public void writeData(String key, byte[] data) 
	{
		writeData(key, NULL_GROUP, data);
	}

	public void writeData(String key, String groupName, byte[] data) 
	{
		writeBytes(key, groupName, data);
	}

	/**
	 * Writes a float to the data store.
	 * 
	 * @param key       The key that the float will be associated with.
	 * @param value     The float value.
	 */
    @Override
    public void writeFloat(String key, Float value) 
    {
    	// Use null group
    	writeFloat(key, NULL_GROUP, value);
    }

    public void writeFloat(String key, String groupName, Float value)
    {
    	byte[] bytes = null;
    	// A null value leaves bytes null, which writeBytes treats as a delete of the key.
    	if (value != null)
    	{
	    	// ByteBuffer for conversion
	    	ByteBuffer bb = ByteBuffer.allocate(4);
	    	// Big-endian, for example 1.0f is stored as 3F 80 00 00. readFloat decodes with the
	    	// same byte order.
	    	bb.putFloat(value.floatValue());
	    	bytes = bb.array();
    	}
    	
    	// Write bytes
    	writeBytes(key, groupName, bytes);
    }
    
    /**
     * Writes an integer to the data store.
     * 
     * @param key       The key that the integer will be associated with.
     * @param value     The integer value.
     */
    @Override
    public void writeInt(String key, Integer value) 
    {
    	writeInt(key, NULL_GROUP, value);
    }

    public void writeInt(String key, String groupName, Integer value) 
    {
    	byte[] bytes = null;
    	if (value != null)
    	{
	        // ByteBuffer for conversion
	        ByteBuffer bb = ByteBuffer.allocate(4);
	        // Big-endian, for example 258 is stored as 00 00 01 02.
	        bb.putInt(value.intValue());
	        bytes = bb.array();
    	}
        
        // Write bytes
        writeBytes(key, groupName, bytes);
    }

    /**
     * Writes an Object to the data store.
     * 
     * @param key       The key that the object will be associated with.
     * @param value     The object value.
     */
    @Override
    public void writeObject(String key, Object value) 
    {
    	writeObject(key, NULL_GROUP, value);
    }

    public void writeObject(String key, String groupName, Object value) 
    {
        ObjectOutputStream out = null;
        ByteArrayOutputStream byteArrayOut = null;
        try {
            byteArrayOut = new ByteArrayOutputStream();
            out = new ObjectOutputStream(byteArrayOut);

            // A null value is serialized as a null reference and stored. Unlike writeInt or
            // writeString, it does not delete the key.
            out.writeObject(value);
            // ObjectOutputStream buffers block data, so without this flush toByteArray can miss
            // the tail of the object.
            out.flush();
            
            writeData(key, groupName, byteArrayOut.toByteArray());
        }
        catch (Exception e) 
        {
            // On failure, for example a value that is not serializable, nothing is written and the
            // previously stored value is kept.
            BFSDebug.e("jengine", "BFSGroupedSecureDataStore.writeObject()", e);
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception ignored) { }
            }
            if (byteArrayOut != null) 
            {
                try {
                    byteArrayOut.close();
                }
                catch (Exception ignored) { }
            }
        }	
    }

    /**
     * Writes a string to the data store.
     * 
     * @param key       The key that the string will be associated with.
     * @param value     The string value.
     */
    @Override
    public void writeString(String key, String value) 
    {
    	writeString(key, NULL_GROUP, value);
    }

    public void writeString(String key, String groupName, String value)
    {
    	byte[] bytes = null;
    	if (value != null)
    	{
	    	try {
	            // If the encoding throws, bytes stays null and writeBytes deletes the key.
	            bytes = value.getBytes(STRING_ENCODING);
	    	}
	    	catch (UnsupportedEncodingException e) {}
    	}
    	
        writeBytes(key, groupName, bytes);
    }	
}
