/*
 * Checks what application start-up does to the rate-prompt preference file and to foreground
 * tracking. The runner has already created the application once, so the file holds an install date
 * and a launch count of 1. A second onCreate raises the count to 2 and keeps the date. Starting
 * the launcher marks the app as in the foreground, and pausing and stopping it clears that.
 */
package com.mivorio.dev842139.app960923;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startCountsLaunchesKeepsInstallDateAndTracksForeground() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        long installDate = prefs.getLong("android_rate_install_date", 0);
        assertTrue(installDate > 0);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        app.onCreate();
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));

        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // The launcher's list shows one entry for each screen in SCREENS.
        assertEquals(MainActivity.SCREENS.length, launcher.get().getListView().getCount());
        assertTrue(AppVisibility.isInForeground());
        launcher.pause().stop();
        assertFalse(AppVisibility.isInForeground());
    }
}
