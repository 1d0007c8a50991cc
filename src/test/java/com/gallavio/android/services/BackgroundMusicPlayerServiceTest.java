package com.gallavio.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.android.source.media.music.MusicSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A track on the device is played and paused through the background music player service.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicPlayerServiceTest {

    @Test
    public void aLocalTrackPlaysAndPauses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        Controller controller = AppInitializer.i(app).getController();
        MusicSourcePlugin plugin = new MusicSourcePlugin();
        plugin.init(controller);

        File mp3 = new File(app.getCacheDir(), "song.mp3");
        FileOutputStream out = new FileOutputStream(mp3);
        out.write(new byte[1024]);
        out.close();
        Table metadata = plugin.getMetadataTable();
        metadata.open();
        Tuple item = metadata.createNewRow();
        plugin.fillItemWithMetadata(item, mp3, true, true);
        metadata.insert(item);
        ItemLocationArrayPlayback playback = new ItemLocationArrayPlayback();
        playback.add(new ItemLocation((Long) item.getKey(), plugin));
        playback.moveTo(playback.new Position(0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("file://" + mp3.getPath())),
                new ShadowMediaPlayer.MediaInfo(60000, 0));

        BackgroundMusicPlayerService service = Robolectric.setupService(BackgroundMusicPlayerService.class);
        service.setUp(controller, plugin, playback);
        assertTrue(service.playMusic());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, service.getStatus());

        assertTrue(service.pauseMusic());
        assertEquals(-2, service.getStatus());
    }
}
