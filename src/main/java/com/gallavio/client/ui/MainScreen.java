package com.gallavio.client.ui;

import com.gallavio.client.ui.view.FullSourceViewContainer;
import com.gallavio.client.ui.view.RefreshablePluginViewContainer;

public interface MainScreen extends Screen,
                                    FullSourceViewContainer,
                                    RefreshablePluginViewContainer {

    public abstract void close();

    public abstract void setTitle(String title);

    /**
     * Hide the sidebar drawer.
     */
    public abstract void hideDrawer();

    /**
     * Update the visibility and text that should be show below the progress bar.
     */
    public abstract void updateOperations(String text, String progressText, boolean visible);

    /**
     * Check whether the CancelOperation view is visible or not.
     */
    public abstract boolean isOperationViewVisible();

    /**
     * Sends the session to Monitor, if a session was active
     */
    public abstract void reportSessionToMonitor();

    public abstract void showInvitationToRate();

    /**
     * Shows the balloon like widget
     * @param text to be shown on the embedded DisplayView
     */
    void showBalloonHelp(Widget anchor, String text);

    /**
     * Same balloon as above but anchored by an icon resource id instead of a widget.
     */
    void showBalloonHelp(int iconResId, String text);

    void hideBalloonHelp(boolean animate);

    /**
     * Marks that an error is waiting to be shown to the user.
     */
    void setPendingError(boolean pending);

    public abstract void updateSyncInProgressIndicator();

    public abstract boolean isBalloonHelpVisible();
}
