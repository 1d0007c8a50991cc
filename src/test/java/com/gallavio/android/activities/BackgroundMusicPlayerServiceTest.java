package com.gallavio.android.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.digicel.space.R;
import com.gallavio.android.services.BackgroundMusicPlayerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

/**
 * A track on the server, brought down by home's refresh, is tapped on home's Music strip: the
 * open track screen plays it through the background music player service it binds to, and the
 * user's tap on the play control pauses it. A call that takes the sound while the track is being
 * prepared does not keep it from playing once the sound is back.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicPlayerServiceTest {

    @Rule
    public final HomeJobs jobs = new HomeJobs();

    @Test
    public void aTrackTappedOnHomesMusicStripPlaysAndPausesThroughTheService() throws Exception {
        jobs.putOnServer("audio", "song.mp3", "audio/mpeg", new byte[4096], System.currentTimeMillis());
        jobs.openHome();
        jobs.refresh(0, 0, 0, 1);

        // As Android does: the service the screen's player binds to, and a media player that knows
        // the track and is prepared when the test says
        final BackgroundMusicPlayerService service = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
        Shadows.shadowOf(jobs.app).setComponentNameAndServiceForBindService(
                new ComponentName(jobs.app, BackgroundMusicPlayerService.class), service.onBind(new Intent()));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, -1);
            }
        });
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer created, ShadowMediaPlayer shadow) {
                player[0] = shadow;
            }
        });

        // The strip takes the refreshed track on the main thread
        final RecyclerView strip = jobs.musicStrip(1);
        View track = strip.getChildAt(0);
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AndroidOpenTrackScreen screen = AppStart.next(AndroidOpenTrackScreen.class);
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getStatus() == 1;
            }
        });
        // A call takes the sound while the track is being prepared, and gives it back
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        player[0].invokePreparedListener();
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getStatus() == 2;
            }
        });
        screen.findViewById(R.id.openitem_play).performClick();
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getStatus() == -2;
            }
        });
    }
}
