package com.gallavio.client.ui;

/**
 * The screen shown while the application starts.
 */
public interface SplashScreen extends Screen {
}
