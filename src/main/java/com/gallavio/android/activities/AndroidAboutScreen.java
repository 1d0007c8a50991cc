package com.gallavio.android.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AboutScreen;
import com.gallavio.util.StringUtil;

/**
 * The about screen (screen 6): application version, copyright and the terms and conditions link,
 * one line each, from the customization. Its menu opens the debug tool (screen 26).
 */
public class AndroidAboutScreen extends BasicActivity implements AboutScreen {

    private Localization localization;
    private LinearLayout lines;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about);
        AppInitializer appInitializer = AppInitializer.i(this);
        // localization has to be set before the add methods and the options menu run, since they
        // all read texts through it.
        localization = appInitializer.getLocalization();
        Customization customization = appInitializer.getCustomization();
        setTitle(localization.getLanguage("about_title"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // lines has to be found before the first add call, because addLine appends every line to
        // it.
        lines = (LinearLayout) findViewById(R.id.about_lines);

        addApplicationVersion(customization.getVersion());
        addCopyright(customization.getCopyright());
        String termsUrl = customization.getTermsAndConditionsUrl();
        // A null or empty URL leaves out the whole terms line. The e-mail and action are passed as
        // null, so no mailto link is added.
        if (StringUtil.isNotNullNorEmpty(termsUrl)) {
            addTermsAndCondition(localization.getLanguage("about_terms"),
                    localization.getLanguage("about_terms_link"), termsUrl, null, null);
        }
    }

    private TextView addLine(CharSequence text) {
        TextView line = new TextView(this);
        line.setText(text);
        // The 16 bottom padding is in raw pixels, not dp, and separates one line from the next.
        line.setPadding(0, 0, 0, 16);
        lines.addView(line);
        return line;
    }

    public void addApplicationVersion(String version) {
        addLine(StringUtil.replaceAll(localization.getLanguage("about_version"), "${VERSION}", version));
    }

    public void addBuildTimestamp(String buildTimestamp) {
        addLine(StringUtil.replaceAll(localization.getLanguage("about_build"), "${DATE}", buildTimestamp));
    }

    public void addCopyright(String copyright) {
        addLine(copyright);
    }

    /**
     * Shows the text with ${LINK} replaced by a link named linkName to url; the e-mail address,
     * when given, follows as a mailto link.
     */
    public void addTermsAndCondition(String termsAndCondition, String linkName, String url, String email,
                                     String action) {
        // The text, the link name and the URL are each HTML-escaped before any markup is added, so
        // characters such as < or & appear as written instead of being read as tags. ${LINK} is
        // unchanged by the escaping and can still be replaced afterwards. For example, "Read the
        // ${LINK}" with the name "terms" becomes "Read the <a href=...>terms</a>".
        String link = "<a href=\"" + TextUtils.htmlEncode(url) + "\">" + TextUtils.htmlEncode(linkName) + "</a>";
        String html = StringUtil.replaceAll(TextUtils.htmlEncode(termsAndCondition), "${LINK}", link);
        if (StringUtil.isNotNullNorEmpty(email)) {
            String mail = TextUtils.htmlEncode(email);
            html += " <a href=\"mailto:" + mail + "\">" + mail + "</a>";
        }
        TextView line = addLine(Html.fromHtml(html));
        // Without the LinkMovementMethod, the links in the spanned text would be drawn but would
        // not respond to taps.
        line.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_about, menu);
        // The title comes from the localization and overrides whatever title the menu resource
        // gives the item.
        menu.findItem(R.id.menuid_about_debugtool).setTitle(localization.getLanguage("about_debug_tool"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.menuid_about_debugtool) {
            AppInitializer.i(this).getController().getDisplayManager().showScreen(Controller.DEBUG_TOOL_ID);
            return true;
        }
        // Any other item is left to the base activity.
        return super.onOptionsItemSelected(item);
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.ABOUT_SCREEN_ID;
    }
}
