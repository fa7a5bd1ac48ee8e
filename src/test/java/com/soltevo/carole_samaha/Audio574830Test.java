/*
 * Tests Audio574830 as opened through AppHost, with the host running the services in both tests.
 * One test plays a track and reads its info dialog. The other turns the screen while that info is
 * still loading: it saves the activity state, destroys the activity and builds a new one from the
 * same intent and bundle, so the info must survive recreation.
 */
package com.soltevo.carole_samaha;

import static com.soltevo.carole_samaha.AppHost.pick;
import static com.soltevo.carole_samaha.AppHost.playlist;
import static com.soltevo.carole_samaha.AppHost.text;
import static com.soltevo.carole_samaha.AppHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Audio574830, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574830Test {
    @Test
    public void showsItsTracksPlaysOneAndShowsItsTrackInfo() throws Exception {
        AppHost host = new AppHost();
        Audio574830 screen = (Audio574830) host.open("Audio 574830").get();
        assertEquals(4, playlist(screen).getItemCount());
        assertEquals("Rainy Window", ((AudioItem) playlist(screen).getItem(1)).title);

        host.play(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Rainy Window", text(screen, R.id.track_title));

        Dialog dialog = trackInfo(screen, 1, () -> screen.trackInfoTask);
        assertEquals("Rainy Window", text(dialog, R.id.title_text));
        assertEquals("Soft notes and falling rain", text(dialog, R.id.description_text));
    }

    @Test
    public void turningTheScreenWhileTrackInfoLoadsStillShowsIt() throws Exception {
        AppHost host = new AppHost();
        ActivityController<? extends Activity> turned = host.open("Audio 574830");
        // The pick on track 1 starts the info load before the turn, so the load is still pending
        // when the state is saved.
        pick(turned.get(), 6, 1);
        Bundle state = new Bundle();
        // The state is saved before pause, stop and destroy, in the same order as on a rotation,
        // so the bundle holds the pending info.
        turned.saveInstanceState(state).pause().stop().destroy();
        // The new activity reuses the old intent and the saved bundle, so it starts from what the
        // first activity stored.
        Audio574830 screen = Robolectric.buildActivity(Audio574830.class, turned.getIntent()).setup(state).get();
        // Android prepares the restored "getting info" dialog (id 3) before the playlist is loaded
        // again; Robolectric restores no dialogs, so the test does that step.
        screen.onPrepareDialog(3, new ProgressDialog(screen));
        // Services run only after the dialog step above, so the loaded info reaches the restored
        // dialog.
        host.runServices();
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog returns the dialog shown most recently, which here is the info for track
        // 1.
        assertEquals("Rainy Window", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
