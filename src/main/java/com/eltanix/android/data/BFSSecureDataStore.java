package com.eltanix.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eltanix.android.debug.BFSDebug;

import java.security.MessageDigest;

/**
 * <p>
 * Provides persistent data storage with essential security:
 * </p>
 * <ul>
 * <li>Version Control: The data store has version info, and you will be able to provide implementations to load and
 * process old files.</li>
 * <li>Tampering Verification: The data store keeps a checksum of all of the data in it. If the checksum is invalid,
 * then the data store can notify the owner.</li>
 * </ul>
 */
public abstract class BFSSecureDataStore 
{
	/**
	 * The data key for the metadata
	 */
	private static final String COLUMN_KEY = "com.backlfipstudios.android.data.metadata";
	
    /**
     * Core database revision.
     */
    private static final int CORE_DATABASE_VERSION = 1;

    // Keys used in other locations
	private static final String[] COLUMNS = new String[] { "key", "st", "version"};    	
	/**
	 * Holds one row. writeHash and writeVersion update every row with no where clause and insert
	 * only when the table is empty, so hash and version share that row. The COLUMN_KEY string is
	 * stored as written; changing its spelling makes readHash and readVersion miss existing rows.
	 */
	private static final String   TABLE_NAME = "header";
	
	// SQL instructions
	private static final String SQL_CREATE_TABLE = String.format("CREATE TABLE %s (%s TEXT, %s BLOB, %s INTEGER)", TABLE_NAME, COLUMNS[0], COLUMNS[1], COLUMNS[2]);
	
    protected SQLiteDatabase mDb = null;
    protected DatabaseHelper mDatabaseHelper = null;
    /**
     * Set by subclass writes and cleared only by flush.
     */
    protected boolean m_dirty = false;
    
    private class DatabaseHelper extends SQLiteOpenHelper
    {   
        public DatabaseHelper(Context context, String name) 
        {
            // Runs inside the superclass constructor, before subclass fields are assigned, so an
            // override must return a constant.
            super(context, name, null, BFSSecureDataStore.this.getDatabaseVersion());
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	// The header table is created before the subclass tables.
        	db.execSQL(SQL_CREATE_TABLE);
            
            // Allow class to create it's tables too and populate them
            BFSSecureDataStore.this.createTables(db);
        }
        
        /**
         * Version changes go through the header row and upgradeDatabase in the constructor
         * instead.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
        	// We don't have anything to upgrade to yet.
        }
    }
    
    private byte[] readHash()
    {
    	byte[] hash = null;
    	Cursor cursor = null;
    	try{
	        cursor = mDb.query(TABLE_NAME, COLUMNS,
	        		String.format("%s = ?", COLUMNS[0]),
	        		new String[] {COLUMN_KEY},
					null, null, null, null);
	        
	        if (cursor != null)
	        {
	            if(cursor.moveToNext()) 
	            {
	            	// Index 1 is st in COLUMNS order. It is null when only the version has been
	            	// written.
	            	hash = cursor.getBlob(1);
	            }
	        }
    	}
    	finally
    	{
    		if (cursor != null)
    			cursor.close();
    	}
    	
    	return hash;
    }
    
    private Integer readVersion()
    {
    	Integer version = null;
    	Cursor cursor = null;
    	try{
	        cursor = mDb.query(TABLE_NAME, COLUMNS,
	        		String.format("%s = ?", COLUMNS[0]),
	        		new String[] {COLUMN_KEY},
					null, null, null, null);
	        
	        if (cursor != null)
	        {
	            if(cursor.moveToNext()) 
	            {
	            	// Index 2 is version in COLUMNS order.
	            	version = new Integer(cursor.getInt(2));
	            }
	        }
    	}
    	finally
    	{
    		if (cursor != null)
    			cursor.close();
    	}
    	
    	return version;
    }
    
    private void updateHash()
    {
		byte[] hash = generateHash();
	    writeHash(hash);
    }
    
    private boolean verifyHash() 
    {
    	// Defaults to passing. A missing stored hash (a new store, or one never flushed) and an
    	// SQLException both count as success.
    	boolean success = true;

    	try 
    	{
	        byte[] oldHash = readHash();
	        // Handle freshly created databases
	        if (oldHash != null)
	        {
	        	byte[] newHash = generateHash();
		
		        // Compare the hashes. If they are different, then nuke the table and reset the structure.
		        success = MessageDigest.isEqual(oldHash, newHash);
		        if (!success) 
		        {
		            BFSDebug.w("jengine", "BFSSecureDataStore.verifyHash(): Verification failed, nuking data.");
		        }
	        }
    	}
    	catch (SQLException e) {
            BFSDebug.e("jengine", "BFSSecureDataStore.verifyHash()");
    	}

        return success;
    }
    
    private void writeHash(byte[] hash)
    {
        ContentValues cv = new ContentValues();
        cv.put(COLUMNS[0], COLUMN_KEY);
        cv.put(COLUMNS[1], hash);
        // A null where clause updates every header row.
        if (mDb.update(TABLE_NAME, cv, null, null) <= 0) 
        {
            mDb.insert(TABLE_NAME, null, cv);
        }
    }
    
    private void writeVersion(int version)
    {
        ContentValues cv = new ContentValues();
        cv.put(COLUMNS[0], COLUMN_KEY);
        cv.put(COLUMNS[2], version);
        if (mDb.update(TABLE_NAME, cv, null, null) <= 0) 
        {
            mDb.insert(TABLE_NAME, null, cv);
        }
    }
    
    /**
     * Returns the application specific database revision of the database.
     */
	protected abstract int getDatabaseVersion();

	/**
	 * Create any tables needed for the data store; it is only executed
	 * on a new database.
	 * 
	 * @param db	The instance of the data store database.
	 */
	protected abstract void createTables(SQLiteDatabase db);

	/**
	 * Called when the data store version does not match the requested
	 * version.
	 * 
	 * @param db	The instance of the data store database.
	 * @param oldVersion	The version stored in the data store.
	 */
	protected abstract void upgradeDatabase(SQLiteDatabase db, int oldVersion);

	/**
	 * Generates a hash based on the current contents of the data store.
	 * 
	 * @return	Hash data
	 */
	protected abstract byte[] generateHash();

	/**
	 * Resets the data of the data store when a hash verification has fails.
	 * 
	 * @param db	The instance of the data store database.
	 */
	protected abstract void resetData(SQLiteDatabase db);
	
	public BFSSecureDataStore(Context context, String name) 
	{
        // Create helper for opening and closing database
	    mDatabaseHelper = new DatabaseHelper(context, name);
        // Can trigger onCreate, which calls the subclass createTables before the subclass
        // constructor body runs.
        mDb = mDatabaseHelper.getWritableDatabase();
        
        // Verify the hash
        if (!verifyHash()) 
        {
        	// The reset path skips upgradeDatabase. resetData leaves the old hash in the header
        	// row.
        	resetData(mDb);
        }
        else
        {
            Integer version = readVersion();
            // A missing header row gives null and skips the upgrade.
            if (version != null &&
            	version.intValue() != getDatabaseVersion())
            {
            	upgradeDatabase(mDb, version);
            }
        }
        
        // Even if we have to reset data, update the version
        writeVersion(getDatabaseVersion());
	}
	
	/**
	 * Closes the data store and commits any pending writes.
	 */
	public void close() 
	{
	    // Flushes first, because updateHash needs the database still open.
	    flush();
	    mDatabaseHelper.close();
	}
	
	public void flush()
	{
	    // Writes made since the last flush are not covered by the stored hash. If the process ends
	    // before flush or close after data changed, the next open fails verification and resets
	    // all data.
	    if (m_dirty)
	    {
	        updateHash();
	        m_dirty = false;
	    }
	}
	
	public void checkIntegrity()
	{
	    // A reset here changes neither the stored hash nor m_dirty. The stored hash keeps
	    // describing the old contents until a later write is flushed.
	    if (!verifyHash())
	    {
            resetData(mDb);
	    }
	}

	/**
	 * Reads the float value associated with the given key.
     * 
     * @param key   The key for looking up the float.
     * @return      The float value.
	 */
    public abstract Float readFloat(String key);
    
    /**
     * Reads an integer value associated with the given key.
     * 
     * @param key   The key for looking up the integer.
     * @return      The integer value.
     */
    public abstract Integer readInt(String key);

    /**
     * Writes a float to the data store.
     * 
     * @param key       The key that the float will be associated with.
     * @param value     The float value.
     */
    public abstract void writeFloat(String key, Float value);

    /**
     * Writes an integer to the data store.
     * 
     * @param key       The key that the integer will be associated with.
     * @param value     The integer value.
     */
    public abstract void writeInt(String key, Integer value);

    /**
     * Reads a string value for the given key.
     * 
     * @param key       The key for looking up the string.
     * @return          The string value.
     */
    public abstract String readString(String key);
    
    /**
     * Writes a string to the data store.
     * 
     * @param key       The key that the string will be associated with.
     * @param value     The string value.
     */
    public abstract void writeString(String key, String value);

    /**
     * Reads a raw data value for the given key.
     * 
     * @param key       The key for looking up the raw data.
     * @return          The raw data
     */
    public abstract byte[] readData(String key);
    
    /**
     * Writes raw data to the data store.
     * 
     * @param key   The key that the data will be associated with.
     * @param value  The data.
     */
    public abstract void writeData(String key, byte[] value);
    
    /**
     * Reads an object value associated with the given key.
     * 
     * @param key   The key for looking up the object.
     * @return      The object value.
     */
    public abstract Object readObject(String key);
    
    /**
     * Writes an Object to the data store.
     * 
     * @param key       The key that the object will be associated with.
     * @param value     The object value.
     */
    public abstract void writeObject(String key, Object value);
}
