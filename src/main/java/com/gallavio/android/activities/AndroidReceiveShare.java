package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.media.MediaShare;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Entry point for the items other apps share with this one (screen 22, ACTION_SEND and
 * ACTION_SEND_MULTIPLE): MediaShare adds the shared files (or a text file made from shared text)
 * to the digital life of the matching media source in background; then the media sources are
 * pushed so the new items are uploaded, and the screen closes.
 */
public class AndroidReceiveShare extends BasicActivity implements Screen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Controller controller = AppInitializer.i(this).getController();
        Intent intent = getIntent();
        // The shared subject becomes the file name; a null subject passes an empty name on to
        // MediaShare.
        String filename = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (filename == null) {
            filename = "";
        }
        new MediaShare(this, controller, intent, this, filename) {
            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs after the background adding is done, so the push already sees
                // the new items. Only then does the screen close.
                pushMediaSources(controller);
                finish();
            }
        }.execute();
    }

    private void pushMediaSources(Controller controller) {
        Vector<RefreshablePlugin> mediaSources = new Vector<RefreshablePlugin>();
        Enumeration<SourcePlugin> sources = controller.getSourcePluginManager().getEnabledAndWorkingSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            // Only media sources are pushed; the shared items go only to those.
            if (source.isMedia()) {
                mediaSources.add(source);
            }
        }
        // The application context outlives this screen, which finishes right after starting the
        // sync.
        new AutoSyncServiceHandler(getApplicationContext()).startSync("push", mediaSources);
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.RECEIVE_SHARE_SCREEN_ID;
    }
}
