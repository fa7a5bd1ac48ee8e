/*
 * Runs SetRingtoneService on a single audio item and checks the local broadcasts it sends, the
 * default ringtone, the inserted media row and the copied bytes. setRingtone registers a receiver
 * that turns each broadcast into its action suffix plus any error message. It then builds the
 * intent with a FILE-type item titled "Song", folder "audio" and TYPE_RINGTONE, and runs it
 * synchronously before draining the main looper. The success test writes four bytes to a temporary
 * file and captures whatever the service writes to the new media entry.
 */
package com.soltevo.carole_samaha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> received = new ArrayList<>();

    private void setRingtone(String url) {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.soltevo.carole_samaha.SetRingtoneService.ERROR");
        // A receiver is registered on every call. Each test calls this method once, so each
        // broadcast is recorded once.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String error = intent.getStringExtra("com.soltevo.carole_samaha.extra.ERROR_MESSAGE");
                // For example, an ERROR broadcast with a message becomes "ERROR " followed by that
                // message.
                received.add(intent.getAction().replace("com.soltevo.carole_samaha.SetRingtoneService.", "")
                        + (error != null ? " " + error : ""));
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(url, "Song", "", AudioItem.Type.FILE));
        intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsTheCopiedTrackAsDefaultRingtone() throws Exception {
        File track = folder.newFile("song.mp3");
        byte[] bytes = {1, 2, 3, 4};
        Files.write(track.toPath(), bytes);
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // The stand-in media store numbers its first entry 1.
        Uri entry = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Any bytes the service writes to the entry URI through the resolver land in copy, so the
        // test can compare them with the source file.
        resolver.registerOutputStream(entry, copy);

        setRingtone(track.getAbsolutePath());

        assertEquals(List.of("RINGTONE_SET"), received);
        // The default ringtone must point at the new media entry.
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
        // The first insert into the resolver must place the entry under the "Ringtones" relative
        // path.
        assertEquals("Ringtones", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The copied bytes must equal the four bytes written to the source file.
        assertArrayEquals(bytes, copy.toByteArray());
    }

    @Test
    public void aTrackThatCannotBeReadGivesError() {
        // The path lies inside the temporary folder, but the file is never created.
        setRingtone(new File(folder.getRoot(), "absent.mp3").getAbsolutePath());

        // The message starts with the title followed by ": ". The rest of the detail is not fixed,
        // so only the prefix is checked.
        assertTrue(received.get(0), received.get(0).startsWith("ERROR Unable to set Song: "));
    }
}
