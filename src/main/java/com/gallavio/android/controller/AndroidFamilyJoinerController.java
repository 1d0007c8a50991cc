/*
 * Drives an Android view that shows a family invitation. The overrides read the inherited
 * progress, visible, text and messageType fields and copy them onto the widget's views. Buttons
 * are created in code inside a container, starting with a single dismiss button; askQuestion swaps
 * in a negative and a positive button. The accept task runs the join in the background, then
 * replaces the question buttons with the dismiss button and shows a success or error message.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyJoinerController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.sapisync.SapiException;

public class AndroidFamilyJoinerController extends FamilyJoinerController {

    private final View view;
    protected Screen screen;

    /**
     * The new controller already has its dismiss button when this factory returns.
     */
    public static AndroidFamilyJoinerController from(View view, Screen screen) {
        return new AndroidFamilyJoinerController(view, screen);
    }

    private AndroidFamilyJoinerController(View view, Screen screen) {
        this.screen = screen;
        this.view = view;

        addDismissButton();
    }

    /**
     * Adds an OK button that hides the widget and removes the pending invite token from the global
     * properties, so dismissing abandons the invitation. The button is appended to whatever the
     * container already holds, so callers clear the container first when they want it alone.
     */
    private void addDismissButton() {
        ViewGroup container = view.findViewById(R.id.familyjoinerwidget_button_container);
        String ok = Controller.getInstance().getLocalization().getLanguage("dialog_ok");
        addButtonToView(container, ok)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setVisible(false);
                        Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
                    }
                });
    }

    /**
     * Buttons are appended in call order, so the first one added appears first in the container.
     */
    private Button addButtonToView(ViewGroup container, String text) {
        Button b = new AppCompatButton(container.getContext());
        b.setText(text);
        container.addView(b);

        return b;
    }

    @Override
    protected void updateProgress() {
        ProgressBar progressBar = view.findViewById(R.id.familyjoinerwidget_progress);
        // While in progress, the spinner replaces both the buttons and the text. These become
        // INVISIBLE rather than GONE, so they keep their layout space.
        if (progress) {
            progressBar.setVisibility(View.VISIBLE);
            view.findViewById(R.id.familyjoinerwidget_button_container).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.familyjoinerwidget_imageandtextlayout).setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.familyjoinerwidget_button_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.familyjoinerwidget_imageandtextlayout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateSuccess() {
        ImageView icon = view.findViewById(R.id.familyjoinerwidget_icon);

        // SUCCESS and ERROR show their icon; any other type, such as the GENERIC type set by
        // askQuestion, removes the icon with GONE.
        switch (messageType) {
            case SUCCESS:
                icon.setImageResource(R.drawable.ic_success);
                icon.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                icon.setImageResource(R.drawable.ic_error);
                icon.setVisibility(View.VISIBLE);
                break;
            default:
                icon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateVisibility() {
        // The lookup returns null when the view lacks the widget, and the visibility change is
        // then ignored.
        View v = view.findViewById(R.id.familyjoinerwidget);
        if(v != null) {
            if (visible) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void updateText() {
        TextView v = view.findViewById(R.id.txt_familyjoiner);
        if(v != null) {
            v.setText(text);
        }
    }

    @Override
    protected void askQuestion(String question, String positiveText, String negativeText, final Runnable positiveTask, final Runnable negativeTask) {
        ViewGroup container = view.findViewById(R.id.familyjoinerwidget_button_container);

        // Removes the dismiss button or any earlier question first. The negative button is added
        // before the positive one, so it comes first in the container, and the widget is shown
        // only after the text and buttons are in place.
        removeAllButtons();
        setText(question);
        setMessageType(MessageType.GENERIC);

        addButtonToView(container, negativeText)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        negativeTask.run();
                    }
                });
        addButtonToView(container, positiveText)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        positiveTask.run();
                    }
                });
        setVisible(true);
    }

    @Override
    protected Runnable getAcceptTask(final String familyInviteToken) {
        // Raw AsyncTask: doInBackground receives the token as params[0] and returns a Result,
        // which onPostExecute casts back. An AsyncTask instance can be executed only once, so the
        // returned Runnable is meant to run only once.
        final AsyncTask acceptTask = new AsyncTask() {

            @Override
            protected void onPreExecute() {
                setProgress(true);
            }

            @Override
            protected Result doInBackground(Object[] params) {
                // The pending token is removed only after a successful join; on any exception it
                // stays. SapiException gets a join-specific message, and other exceptions get the
                // generic joining error.
                try {
                    FamilyHelper.getInstance().joinFamilyAndTriggerRefresh((String) params[0]);
                    Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
                } catch (SapiException e) {
                    return new Result(false, FamilyHelper.getInstance().getJoinigFamilyUserMessageFromException(e));
                } catch (Exception e) {
                    return new Result(false, Controller.getInstance()
                            .getLocalization()
                            .getLanguage("user_message_for_error__generic__joiningfamily"));
                }

                return new Result(true, Controller.getInstance()
                        .getLocalization()
                        .getLanguage("family_joined_family_message"));
            }

            @Override
            protected void onPostExecute(Object o) {
                setProgress(false);
                Result result = (Result) o;

                // Whatever the outcome, the question buttons are replaced by a single dismiss
                // button; success also shows an importing toast on the screen.
                removeAllButtons();
                addDismissButton();
                setMessageType(result.success ? MessageType.SUCCESS : MessageType.ERROR);
                setText(result.message);

                if(result.success) {
                    Controller.getInstance().getDisplayManager().showMessage(getScreen(),
                            Controller.getInstance().getLocalization().getLanguage("family_wall_importing_toast"));
                }


            }

            class Result {
                public final boolean success;
                public final String message;

                public Result(boolean success, String message) {
                    this.success = success;
                    this.message = message;
                }
            }
        };

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The connection check runs only when the view's context is an Activity, and that
                // context is then passed as the Screen. Without a connection the message is shown
                // and the method returns, so the task is neither started nor reported.
                if(view.getContext() instanceof Activity) {
                    String noConnection = Controller.getInstance()
                            .getLocalization()
                            .getLanguage("no_connection_toast");

                    if (! Controller.getInstance()
                            .getDisplayManager()
                            .isConnectionAvailableOrDisplayMessage((Screen) view.getContext(), noConnection)) {
                        return;
                    }
                }


                acceptTask.execute(familyInviteToken);

                // The accept is reported to the monitor as soon as the task starts, before its
                // outcome is known.
                reportAcceptInviteToMonitor();
            }

            private void reportAcceptInviteToMonitor() {
                Localization localization = Controller.getInstance().getLocalization();
                MonitorReporter.reportEvent(view.getContext(), 
                        localization.getLanguage("monitor_tag_family_hub"), createReportInviteToMonitorBundle());
            }

            // Holds one entry whose key and value are both localized tags, naming the accept
            // action.
            private Bundle createReportInviteToMonitorBundle() {
                Localization localization = Controller.getInstance().getLocalization();

                Bundle result = new Bundle();
                result.putString(localization.getLanguage("monitor_tag_action"), 
                        localization.getLanguage("monitor_tag_family_accept"));

                return result;
            }
        };
        return r;
    }

    private void removeAllButtons() {
        ViewGroup container = view.findViewById(R.id.familyjoinerwidget_button_container);
        container.removeAllViews();
    }

    public Screen getScreen() {
        return screen;
    }
}
