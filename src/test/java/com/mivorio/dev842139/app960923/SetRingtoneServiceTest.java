/*
 * Runs the ringtone-setting service on one intent at a time and checks the outcome in three
 * places: the single local broadcast, the system default for the type with its media-store row,
 * and the latest toast. set registers a receiver for the two result actions, builds the intent
 * with an audio item, folder and ringtone type, runs the service synchronously, lets the main
 * looper deliver, and then unregisters. defaultFile follows the default URI to its media-store row
 * and checks the type's flag there.
 */
package com.mivorio.dev842139.app960923;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * set requires exactly one entry and removes it, so the list is empty again between calls.
     */
    private final List<String> received = new ArrayList<>();

    /** Starts the service with the intent Audio521276.setAsRingtone builds, and returns the broadcast action. */
    private String set(String location, int type) {
        // The actions are spelled out in full here and must match the ones the service broadcasts.
        IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev842139.app960923.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        Intent intent = new Intent(app, SetRingtoneService.class);
        // The success test compares the stored file's length with the asset found at the folder
        // plus this location.
        intent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("Morning", location, null, StreamType.ASSET));
        intent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_FOLDER", "Audio521276/playlist_7");
        intent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so the work is done when it
        // returns; only what was posted to the main thread, such as broadcast delivery and the
        // toast, waits for idleMainLooper.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        // Without this, the next set call would leave two receivers registered, each broadcast
        // would be recorded twice, and the size check would fail.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertEquals(1, received.size());
        return received.remove(0);
    }

    /** The default of the type, as a file on external storage whose media-store row carries the flag. */
    private File defaultFile(int type, String flag) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Column 0 is the file path and column 1 is the flag; a flag of 1 shows the row is marked
        // for that use.
        try (Cursor row = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, flag }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(1));
            return new File(row.getString(0));
        }
    }

    @Test
    public void assetTrackBecomesDefaultRingtoneAndAlarm() throws Exception {
        long assetLength;
        try (AssetFileDescriptor asset = app.getAssets().openFd("Audio521276/playlist_7/morning_tone.mp3")) {
            assetLength = asset.getLength();
        }
        File storage = Environment.getExternalStorageDirectory();

        assertEquals("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET", set("morning_tone.mp3", RingtoneManager.TYPE_RINGTONE));
        File ringtone = defaultFile(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        // The ringtone lands in the Ringtones directory of external storage with the asset's exact
        // byte length, so the whole asset was copied.
        assertEquals(new File(storage, Environment.DIRECTORY_RINGTONES), ringtone.getParentFile());
        assertEquals(assetLength, ringtone.length());
        assertEquals("Morning is now your ringtone", ShadowToast.getTextOfLatestToast());

        assertEquals("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET", set("morning_tone.mp3", RingtoneManager.TYPE_ALARM));
        File alarm = defaultFile(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
        assertEquals(new File(storage, Environment.DIRECTORY_ALARMS), alarm.getParentFile());
        assertEquals(assetLength, alarm.length());
        // Setting the alarm leaves the default ringtone pointing at the same file as before.
        assertEquals(ringtone, defaultFile(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void missingAssetEndsInErrorWithNothingSet() {
        assertEquals("com.mivorio.dev842139.app960923.SetRingtoneService.ERROR", set("missing.mp3", RingtoneManager.TYPE_RINGTONE));
        // On a missing asset no default is set and the external audio table stays empty, so
        // nothing was partly stored.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertEquals("Could not set Morning", ShadowToast.getTextOfLatestToast());
    }
}
