/*
 * Walks a save file through the data folder API, where paths starting with "/" resolve under the
 * application's files directory. createDirectoryAtPath also makes missing parents. A BFSDataFile
 * is opened, written, read and truncated, and static helpers then read, list and delete files by
 * path.
 */
package com.eltanix.android.engine.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BFSDataFileTest {

    @Before
    public void forgetEarlierTestsDataFolder() throws Exception {
        // The folder is cached for the process; each Robolectric test has its own.
        Field location = BFSDataFile.class.getDeclaredField("m_dataLocation");
        location.setAccessible(true);
        location.set(null, null);
    }

    @Test
    public void fileLifecycleInDataFolder() {
        assertTrue(BFSDataFile.createDirectoryAtPath("/saves/slot1"));
        assertTrue(BFSDataFile.directoryExistsAtPath("/saves"));

        BFSDataFile file = new BFSDataFile();
        file.open("/saves/slot1/game.dat", "rw");
        file.setData("hello".getBytes());
        file.appendData(" world".getBytes());
        // The file now holds the 11 bytes "hello world". seek(6) lands on 'w', read(3) gives
        // "wor", and read(100) returns only the 2 bytes that remain.
        assertTrue(file.seek(6));
        assertArrayEquals("wor".getBytes(), file.read(3));
        assertArrayEquals("ld".getBytes(), file.read(100));
        assertEquals(11, file.getSize());
        file.close();

        assertArrayEquals("hello world".getBytes(), BFSDataFile.readContentsOfFile("/saves/slot1/game.dat"));
        String absolute = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saves/slot1/game.dat").getPath();
        // Listing /saves descends into slot1 and returns absolute paths of files only, with no
        // directory entries.
        assertArrayEquals(new String[] {absolute}, BFSDataFile.getFilesInDirectoryAtPath("/saves"));
        // A file path is not a directory, so the listing is null.
        assertNull(BFSDataFile.getFilesInDirectoryAtPath("/saves/slot1/game.dat"));

        file.open("/saves/slot1/game.dat", "rw");
        file.setData("hi".getBytes());
        // getData returns exactly "hi", so setData replaces the whole contents rather than
        // overwriting the start.
        assertArrayEquals("hi".getBytes(), file.getData());
        file.truncate();
        assertEquals(0, file.getSize());
        file.close();

        // deletFileAtPath returns false for the slot1 directory, and createDirectoryAtPath returns
        // false where a file already exists.
        assertFalse(BFSDataFile.deletFileAtPath("/saves/slot1"));
        assertFalse(BFSDataFile.createDirectoryAtPath("/saves/slot1/game.dat"));
        assertTrue(BFSDataFile.deletFileAtPath("/saves/slot1/game.dat"));
        // With no file left under it, /saves lists as null rather than as an empty array.
        assertNull(BFSDataFile.getFilesInDirectoryAtPath("/saves"));
        assertNull(BFSDataFile.readContentsOfFile("/saves/slot1/game.dat"));
    }
}
