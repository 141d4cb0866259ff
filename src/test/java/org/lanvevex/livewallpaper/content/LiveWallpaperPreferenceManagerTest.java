/*
 * Checks the preference manager's reference bookkeeping. After initializePreferences, each
 * addReference registers a listener under a key, every committed change tells each registered
 * listener once, and removeReference stops one listener. Once no reference remains,
 * recyclePreferences clears the preferences, so a later initialization starts without the old
 * listeners.
 */
package org.lanvevex.livewallpaper.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperPreferenceManagerTest {
    /**
     * Notification counts per listener: slot 0 for the listener added as A, slot 1 for B.
     */
    private final int[] told = new int[2];

    private LiveWallpaperPreferenceManager.LiveWallpaperPreferenceUpdateListener counter(final int index) {
        return new LiveWallpaperPreferenceManager.LiveWallpaperPreferenceUpdateListener() {
            @Override
            public void onPreferenceUpdated() {
                told[index]++;
            }
        };
    }

    @After
    public void release() {
        LiveWallpaperPreferenceManager.recyclePreferences();
    }

    @Test
    public void everyReferenceIsToldOnceOfEachChange() {
        LiveWallpaperPreferenceManager.initializePreferences(RuntimeEnvironment.getApplication());
        String first = LiveWallpaperPreferenceManager.addReference("A", counter(0));
        LiveWallpaperPreferenceManager.addReference("B", counter(1));
        // The returned key begins with the name passed, and it is what removeReference takes; the
        // rest of the key is not checked.
        assertTrue(first.startsWith("A"));

        // commit writes synchronously, so both counts can be read right after it.
        LiveWallpaperPreferenceManager.getPreferences().edit().putString("text_value", "one").commit();
        assertEquals(1, told[0]);
        assertEquals(1, told[1]);

        LiveWallpaperPreferenceManager.removeReference(first);
        LiveWallpaperPreferenceManager.getPreferences().edit().putString("text_value", "two").commit();
        assertEquals(1, told[0]);
        assertEquals(2, told[1]);
        // B is still registered, so the manager must not report itself empty.
        assertFalse(LiveWallpaperPreferenceManager.isPreferenceManagerHasNoReference());
    }

    @Test
    public void recyclingWhenTheLastReferenceLeavesDropsItsListener() {
        LiveWallpaperPreferenceManager.initializePreferences(RuntimeEnvironment.getApplication());
        String only = LiveWallpaperPreferenceManager.addReference("A", counter(0));

        LiveWallpaperPreferenceManager.removeReference(only);
        assertTrue(LiveWallpaperPreferenceManager.isPreferenceManagerHasNoReference());
        LiveWallpaperPreferenceManager.recyclePreferences();
        // Recycling after the last removal leaves getPreferences null until the next
        // initializePreferences.
        assertNull(LiveWallpaperPreferenceManager.getPreferences());

        LiveWallpaperPreferenceManager.initializePreferences(RuntimeEnvironment.getApplication());
        LiveWallpaperPreferenceManager.addReference("B", counter(1));
        LiveWallpaperPreferenceManager.getPreferences().edit().putString("text_value", "after").commit();
        // A's count staying 0 shows that the listener from before the recycle was not carried into
        // the new instance.
        assertEquals(0, told[0]);
        assertEquals(1, told[1]);
    }
}
