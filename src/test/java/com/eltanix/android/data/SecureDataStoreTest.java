package com.eltanix.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureDataStoreTest {

    private final Context m_context = RuntimeEnvironment.getApplication();

    /** Changes every stored value behind the store's back, as a user editing the file would. */
    private void tamper(String name) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(m_context.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE properties SET data = ?", new Object[] {new byte[] {0, 0, 0, 9}});
        db.close();
    }

    @Test
    public void simpleStoreValuesSurviveReopenAfterFlush() {
        BFSSimpleSecureDataStore store = new BFSSimpleSecureDataStore(m_context, "simple");
        store.writeInt("int", 258);
        store.writeFloat("float", 1.5f);
        store.writeString("string", "h\u00e9llo");
        store.writeData("data", new byte[] {1, 2, 3});
        store.writeObject("object", Arrays.asList("a", "b"));
        store.writeString("gone", "x");
        store.writeString("gone", null);
        store.flush();
        store.close();

        store = new BFSSimpleSecureDataStore(m_context, "simple");
        assertEquals(Integer.valueOf(258), store.readInt("int"));
        assertEquals(Float.valueOf(1.5f), store.readFloat("float"));
        assertEquals("h\u00e9llo", store.readString("string"));
        assertArrayEquals(new byte[] {1, 2, 3}, store.readData("data"));
        assertEquals(Arrays.asList("a", "b"), store.readObject("object"));
        assertNull(store.readString("gone"));
        assertNull(store.readInt("missing"));
        store.close();
    }

    @Test
    public void groupedStoreKeepsGroupsApartAcrossReopen() {
        BFSGroupedSecureDataStore store = new BFSGroupedSecureDataStore(m_context, "grouped");
        store.writeInt("score", "level1", 10);
        store.writeInt("score", "level2", 20);
        store.writeInt("score", 5);
        store.writeFloat("speed", "level1", 2.5f);
        store.writeString("name", "level1", "ninja");
        store.writeObject("path", "level2", new int[] {4, 2});
        store.close();

        store = new BFSGroupedSecureDataStore(m_context, "grouped");
        assertEquals(Integer.valueOf(10), store.readInt("score", "level1"));
        assertEquals(Integer.valueOf(20), store.readInt("score", "level2"));
        assertEquals(Integer.valueOf(5), store.readInt("score"));
        assertEquals(Float.valueOf(2.5f), store.readFloat("speed", "level1"));
        assertEquals("ninja", store.readString("name", "level1"));
        assertArrayEquals(new int[] {4, 2}, (int[]) store.readObject("path", "level2"));
        assertNull(store.readString("name", "level2"));
        store.close();
    }

    @Test
    public void tamperedTableIsResetOnOpen() {
        BFSSimpleSecureDataStore simple = new BFSSimpleSecureDataStore(m_context, "simple");
        simple.writeInt("coins", 1);
        simple.close();
        BFSGroupedSecureDataStore grouped = new BFSGroupedSecureDataStore(m_context, "grouped");
        grouped.writeInt("coins", "wallet", 1);
        grouped.close();

        tamper("simple");
        tamper("grouped");

        simple = new BFSSimpleSecureDataStore(m_context, "simple");
        assertNull(simple.readInt("coins"));
        simple.close();
        grouped = new BFSGroupedSecureDataStore(m_context, "grouped");
        assertNull(grouped.readInt("coins", "wallet"));
        grouped.close();
    }
}
