package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.monitor.Monitor;

/**
 * Base of the app's activities: makes sure the app is initialized, tells the display manager
 * which activity is on screen and reports the activity to the analytics monitor.
 */
public abstract class BasicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app is initialized before super.onCreate, which may restore fragments and so run
        // their code first.
        AppInitializer.i(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The display manager is told after the base class resumes and before it pauses, so it
        // only sees a fully resumed activity.
        AndroidDisplayManager.activityResumed(this);
        Monitor monitor = AppInitializer.i(this).getMonitor();
        // There may be no monitor; then nothing is reported.
        if (monitor != null) {
            monitor.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        Monitor monitor = AppInitializer.i(this).getMonitor();
        if (monitor != null) {
            monitor.onActivityPaused(this);
        }
        AndroidDisplayManager.activityPaused(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AndroidDisplayManager.activityDestroyed(this);
        super.onDestroy();
    }
}
