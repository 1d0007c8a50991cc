/*
 * Shows a generic web-view error screen with a message and a retry button. The message switches to
 * a connectivity hint when the network is reported as disconnected. Pressing retry just closes
 * this activity. As a Screen it returns itself and the controller's web-view error id.
 */
package com.gallavio.androidsync;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gallavio.android.activities.BasicActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.net.AndroidNetworkStatus;

public class WebviewGenericError extends BasicActivity implements Screen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_webview_generic_error);
        Button b = (Button) findViewById(R.id.webview_retry_button);
        TextView tv = (TextView) findViewById(R.id.webview_textview_message);
        AndroidNetworkStatus networkState = new AndroidNetworkStatus();
        // Otherwise the message text set in the layout stays.
        if (networkState.isDisconnected()) {
            tv.setText(getString(R.string.webview_error_message_check_your_connection));
        }
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public int getScreenId() {
        return Controller.WEBVIEW_ERROR_SCREEN_ID;
    }
}
