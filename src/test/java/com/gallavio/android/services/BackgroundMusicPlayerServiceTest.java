package com.gallavio.android.services;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.android.controller.AndroidFullSourceQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Previewer;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A track on the server, brought down by a refresh of the music source, is opened from the
 * source: the open track screen plays it through the background music player service it binds
 * to, and the user's tap on the play control pauses it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicPlayerServiceTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);

    @Test
    public void aTrackFromTheServerPlaysAndPausesThroughTheService() throws Exception {
        long now = System.currentTimeMillis();
        String reply = call("/sapi/media/audio?action=save", ("{\"data\":{\"name\":\"song.mp3\",\"size\":4096,\"date\":"
                + now + ",\"creationdate\":" + now + ",\"contenttype\":\"audio/mpeg\"}}").getBytes(StandardCharsets.UTF_8));
        Matcher id = Pattern.compile("\"id\":\"?(\\d+)").matcher(reply);
        assertTrue(reply, id.find());
        call("/sapi/upload/audio?id=" + id.group(1), new byte[4096]);

        Controller controller = AppInitializer.i(support.app).getController();
        final SourcePlugin music = controller.getSourcePluginManager().getSourcePlugin(SourcePluginManager.MUSIC_ID);
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.add(music);
        controller.getRefreshTrigger().start("manual", plugins);
        final long[] track = new long[1];
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Table metadata = music.getMetadataTable();
                metadata.open();
                QueryResult items = metadata.query();
                try {
                    return items.hasMoreElements() && (track[0] = (Long) items.nextElement().getKey()) > 0;
                } finally {
                    items.close();
                    metadata.close();
                }
            }
        });

        // As Android does: the service the screen's player binds to, and a media player that knows the track
        final BackgroundMusicPlayerService service = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
        Shadows.shadowOf(support.app).setComponentNameAndServiceForBindService(
                new ComponentName(support.app, BackgroundMusicPlayerService.class), service.onBind(new Intent()));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });

        controller.getDisplayManager().showOpenItemScreen(music,
                new AndroidFullSourceQueryResultProvider(music.getId()).atItemId(track[0]), Previewer.VIEW_SOURCE_SOURCE_SCREEN);
        AndroidOpenTrackScreen screen = support.start(AndroidOpenTrackScreen.class);
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getStatus() == 2;
            }
        });
        screen.findViewById(R.id.openitem_play).performClick();
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getStatus() == -2;
            }
        });
    }

    /** A SAPI call as the user; returns the reply body. */
    private String call(String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(support.server.getBaseUrl() + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("anna:secret1".getBytes("UTF-8")));
        c.setDoOutput(true);
        c.getOutputStream().write(body);
        Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        String reply = in.hasNext() ? in.next() : "";
        in.close();
        return reply;
    }
}
