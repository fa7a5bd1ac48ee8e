/*
 * Each intent is handled on the IntentService's worker thread, one after another. onHandleIntent
 * reads the track, asset folder and sound type from the extras, then calls setSound. If setSound
 * returns, the answer is RINGTONE_SET; if it throws an IOException or RuntimeException, the answer
 * is ERROR with a formatted message. The answer is sent with LocalBroadcastManager, so only
 * receivers in this app get it.
 */
package com.soltevo.carole_samaha;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm sound: copies the track (a
 * bundled asset or a file on the device) into the public folder for that type as a MediaStore
 * entry and makes it the default with RingtoneManager. Answers with the local broadcast
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Callers must use these names both for the extras they send and for the broadcasts they
     * register.
     */
    static final String PREFIX = "com.soltevo.carole_samaha.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.soltevo.carole_samaha.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the type extra is missing, the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            setSound(item, folder, type);
            answer = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            answer = new Intent(ACTION_ERROR);
            // With no track, the title part of the message is empty, and the exception's message
            // follows it.
            answer.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_ringtone_error,
                    item != null ? item.title : "", e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null) {
            throw new IOException(getString(R.string.set_ringtone_no_track));
        }
        // Any type other than notification or alarm uses the ringtones folder. For example,
        // TYPE_ALL (7) goes there, and the three IS_ flags below are all false.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        // The copy keeps the source's last path segment, so "tracks/song.mp3" becomes "song.mp3".
        // The MIME type is guessed from that extension and is null when it is not recognised.
        String name = new File(item.url).getName();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Before Android 10 the copy is a file in the public folder; since then MediaStore
        // places it in the folder and the copy is written through the content resolver.
        File target = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File targetFolder = Environment.getExternalStoragePublicDirectory(directory);
            // If the folder cannot be made, opening the FileOutputStream below throws, and the
            // inserted entry is deleted.
            targetFolder.mkdirs();
            target = new File(targetFolder, name);
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        }

        // Bundled tracks are read from the assets as folder/file, others from their file.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url)
                : new FileInputStream(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url)) {
            // The entry is inserted only once the source has opened, so a missing asset or file
            // leaves no empty MediaStore row.
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException(getString(R.string.set_ringtone_not_added));
            }
            // The bytes go to the file named in DATA before Android 10, and to the entry's own
            // stream from Android 10 on, matching the way values was filled above.
            try (OutputStream out = target != null ? new FileOutputStream(target) : resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the source, and 0 never happens with a non-empty
                // buffer, so > 0 ends the loop at end of stream.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // If the copy fails, the half-written entry is removed before rethrowing, so no
                // broken sound is left in the media library. Only the copy is covered here, not
                // the defaulting below.
                resolver.delete(uri, null, null);
                throw e;
            }
            // The entry becomes the default for the type only after the copy is complete.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
    }
}
