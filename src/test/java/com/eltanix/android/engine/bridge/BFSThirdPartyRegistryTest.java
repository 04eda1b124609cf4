/*
 * Tests the third-party registry, a singleton read from an asset JSON file for one target. Query
 * follows a dotted path plus optional keys and returns "" on any miss, and "name" paths map a
 * stored value back to its key. QueryAll returns a group's values in file order, or null for a
 * missing group. Tests that need another target clear the private m_instance by reflection and
 * rebuild the registry. They restore the phone target in finally, so tests run after them see the
 * usual registry.
 */
package com.eltanix.android.engine.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eltanix.android.engine.io.BFSAssetFile;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BFSThirdPartyRegistryTest {

    @Test
    public void queriesReadThePhoneTargetOfTheAppsRegistry() {
        BFSThirdPartyRegistry registry = BFSThirdPartyRegistry.getInstance();

        assertEquals("NinJump Deluxe", registry.query("platform.application_name"));
        // A bare section name holds no value of its own, so it answers "" just like a missing key.
        assertEquals("", registry.query("platform"));
        assertEquals("", registry.query("platform.missing"));

        assertEquals("PAPAYA-PHONE-ID", registry.query("social.value", "papaya"));
        // This reverses the line above: given the stored value, social.name returns the key that
        // holds it.
        assertEquals("papaya", registry.query("social.name", "PAPAYA-PHONE-ID"));

        assertEquals("TWITTER-CONSUMER-SECRET", registry.query("social.value", "twitter", "consumer_secret"));
        assertEquals("levels", registry.query("products.name", "standard", "com.eltanix.ninjump.levels"));
        assertEquals("", registry.query("products.value", "standard", "missing"));

        assertArrayEquals(new String[] { "com.eltanix.ninjump.adbuyout", "com.eltanix.ninjump.coins",
                "com.eltanix.ninjump.levels" }, registry.queryAll("products.value", "standard"));
        assertArrayEquals(new String[] { "high_score", "distance" }, registry.queryAll("leaderboards.name", "standard"));
        // A missing group gives null, not an empty array, unlike the "" that query returns.
        assertNull(registry.queryAll("products.value", "missing"));
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreensReadTheTabletTarget() throws Exception {
        Field instance = BFSThirdPartyRegistry.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        try {
            instance.set(null, null);
            // With the singleton cleared, the application's onCreate initializes the registry
            // again, now under the "large" qualifier that selects the tablet target.
            RuntimeEnvironment.getApplication().onCreate();
            assertEquals("NinJump Deluxe HD", BFSThirdPartyRegistry.getInstance().query("platform.application_name"));
        } finally {
            // The other tests run on the default, phone-sized screen.
            instance.set(null, null);
            BFSThirdPartyRegistry.initialize("thirdparty.json", "android-phone");
        }
    }

    @Test
    public void reverseLookupPassesOverEntriesWithoutTheTargetsKey() throws Exception {
        Field instance = BFSThirdPartyRegistry.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        try {
            instance.set(null, null);
            BFSThirdPartyRegistry.initialize("thirdparty.json", "android-tv");
            // Entries with no key for the android-tv target are passed over. The lookup that finds
            // a key on the phone target therefore finds none here.
            assertEquals("", BFSThirdPartyRegistry.getInstance().query("social.name", "PAPAYA-PHONE-ID"));
        } finally {
            instance.set(null, null);
            BFSThirdPartyRegistry.initialize("thirdparty.json", "android-phone");
        }
    }

    @Test
    public void assetsAreReadWholeAndAMissingOneIsNull() {
        assertTrue(new String(BFSAssetFile.readContentsOfFile("configuration.json")).trim().endsWith("}"));
        // A missing asset yields null rather than throwing.
        assertNull(BFSAssetFile.readContentsOfFile("missing.json"));
    }
}
