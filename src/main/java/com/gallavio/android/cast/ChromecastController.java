package com.gallavio.android.cast;

import android.content.Context;

import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * The cast controller of the "chromecast" framework. No cast device library is part of this
 * build, so media discovery never finds a device: as with EmptyCastController nothing is ever
 * connected; a cast request is answered to the listeners as not allowed.
 */
public class ChromecastController extends EmptyCastController {

    private static final String TAG_LOG = ChromecastController.class.getSimpleName();

    /**
     * One controller for the whole process; getInstance is synchronized so two threads cannot
     * create two.
     */
    private static ChromecastController instance;

    private Context context;

    private final Vector<CastListener> listeners = new Vector<CastListener>();

    private ChromecastController() {
    }

    public static synchronized ChromecastController getInstance() {
        if (instance == null) {
            instance = new ChromecastController();
        }
        return instance;
    }

    public void setContext(Context context) {
        // Only the application context is kept, so the singleton holds no activity. The argument
        // must not be null.
        this.context = context.getApplicationContext();
    }

    public void addCastListener(CastListener castListener) {
        // Null and duplicate listeners are ignored, so a listener is told once per cast request.
        if (castListener != null && !listeners.contains(castListener)) {
            listeners.add(castListener);
        }
    }

    public void removeCastListener(CastListener castListener) {
        listeners.remove(castListener);
    }

    public void removeAllCastListeners() {
        listeners.clear();
    }

    /**
     * With no connected device the cast is refused and the listeners are told so.
     */
    public void castItem(RefreshablePlugin plugin, Tuple t) {
        // isOperationAllowed is inherited from EmptyCastController and returns false, so every
        // listener is told false.
        boolean allowed = isOperationAllowed();
        if (!allowed) {
            Log.info(TAG_LOG, "No cast device connected, cannot cast item");
        }
        // Loops over a copy, so a listener may add or remove listeners inside onCastResult without
        // breaking the loop.
        for (CastListener listener : new Vector<CastListener>(listeners)) {
            listener.onCastResult(allowed);
        }
    }

    public void startMediaDiscovery() {
        // Discovery needs setContext to have been called first; without it only an error is
        // logged.
        if (context == null) {
            Log.error(TAG_LOG, "No context set, cannot start media discovery");
            return;
        }
        Log.info(TAG_LOG, "Media discovery started, no cast device available");
    }
}
