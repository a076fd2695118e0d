package com.mivorio.dev842139.app960923;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IntentService that sets a track as the ringtone, notification sound or alarm sound. It copies
 * the track (an asset of the playlist's folder, or a file on the device) to the matching public
 * folder of the external storage, adds the copy to the MediaStore and makes it the default of that
 * type. It tells the user with a Toast and the app with a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev842139.app960923.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        int doneMessage = R.string.ringtone_set_as_ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            doneMessage = R.string.ringtone_set_as_notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
            doneMessage = R.string.ringtone_set_as_alarm_sound;
        }

        // From Android 10 on the media store names the file itself, in the folder the row's relative
        // path gives; before that the row points at the path the copy goes to.
        String name = new File(item.location).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name))));
        values.put(flag, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File folderOnStorage = Environment.getExternalStoragePublicDirectory(directory);
            folderOnStorage.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(folderOnStorage, name).getAbsolutePath());
        }

        Uri uri = null;
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.location) : new FileInputStream(item.location)) {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not add " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            finish(BROADCAST_ERROR, getString(R.string.ringtone_set_failed, item.title));
            return;
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        finish(BROADCAST_RINGTONE_SET, getString(doneMessage, item.title));
    }

    private void finish(String action, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_SHORT).show();
            }
        });
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
