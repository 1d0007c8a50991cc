/*
 * Formats a phone number as it is typed, checks its leading three-digit country prefix against the
 * server's country list, and caps input at 20 characters. Each edit that yields a prefix starts a
 * new VerifyCountryCodeThread with its own SapiHandler. That thread looks up the prefix and posts
 * a valid, not-valid or error message to the result view on the UI thread. isCorrectNumber offers
 * a separate, synchronous check of the whole number's shape.
 */
package com.gallavio.android.activities.view;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * this class is necessary to format and also to check if the number uses the phone number pattern
 * we want or not.
 */
public class PhoneEditTextFormattingTextWatcher extends PhoneNumberFormattingTextWatcher {

    private static final int MAX_DIGITS = 20;
    private final Configuration configuration;
    private final TextView countryCodeResultView;


    public PhoneEditTextFormattingTextWatcher(Configuration configuration, TextView countryCodeResultView) {
        super();
        this.configuration = configuration;
        this.countryCodeResultView = countryCodeResultView;
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        super.afterTextChanged(s);

        // This runs after the parent formatter has rewritten the text, so the prefix is read from
        // the formatted form.
        String prefix = getCountryCodeFromString(s.toString());
        if (!prefix.isEmpty()) {
            new VerifyCountryCodeThread(prefix, countryCodeResultView, new SapiHandler(configuration, configuration.getCredentialsProvider())).start();
        }

        // The length includes formatting characters, so spaces and dashes count toward the 20.
        if (s.length() > MAX_DIGITS) {
            s.delete(MAX_DIGITS, s.length());
            countryCodeResultView.setText("Digits limit reached");
        }
    }

    public String getCountryCodeFromString(CharSequence number) {
        // Finds three digits at the start, optionally after + and (. For example, "+(123) 456"
        // gives "+(123)" and then "123", while "+44 20" has no three leading digits, so the result
        // is empty and no check starts.
        Pattern p = Pattern.compile("^\\+?\\(?\\d{3}\\)?");
        Matcher m = p.matcher(number);
        String preCountryCode = "";
        if (m.find()) {
            preCountryCode = m.group(0);
        }

        String code = "";
        p = Pattern.compile("\\d{3}");
        m = p.matcher(preCountryCode);
        if (m.find()) {
            code = m.group(0);
        }
        return code;
    }

    public boolean isCorrectNumber(CharSequence number) {
        // Spaces are stripped first. The number must then consist of an optional + and (, three
        // digits, an optional ), three digits, an optional dash and 4 to 10 digits, so
        // "+(123)456-7890" passes.
        String newNumber = number.toString().replace(" ", "");
        String countryCode = getCountryCodeFromString(newNumber);

        boolean ret = false;
        if (!countryCode.isEmpty()) {
            Pattern pattern = Pattern.compile("\\+?\\(?\\d{3}\\)?\\d{3}-?\\d{4,10}$");
            Matcher matcher = pattern.matcher(newNumber);
            if (matcher.matches()) {
                ret = true;
            }
        }
        return ret;
    }

    public static class VerifyCountryCodeThread extends Thread {
        private final String countryCode;
        private final TextView label;
        private final SapiHandler sapiHandler;

        public VerifyCountryCodeThread(String countryCode, TextView label, SapiHandler sapiHandler) {
            this.countryCode = countryCode;
            this.label = label;
            this.sapiHandler = sapiHandler;
        }

        public void run() {
            try {
                JSONObject jsonResponse = sapiHandler.query("system/country", "get", null, null, null, "GET");
                // A response with an error key shows the verify-error text. Otherwise, only an
                // exact match of the prefix against a country's phoneprefix string counts as
                // valid.
                if (!jsonResponse.has("error")) {
                    JSONArray countries = jsonResponse.getJSONObject("data").getJSONArray("countries");
                    for (int i = 0; i < countries.length(); ++i) {
                        JSONObject countryCode = countries.getJSONObject(i);
                        if (this.countryCode.equals(countryCode.getString("phoneprefix"))) {
                            showResult(R.string.phone_edit_text_watcher_country_code_valid);
                            return;
                        }
                    }

                    showResult(R.string.phone_edit_text_watcher_country_code_not_valid);
                } else {
                    showResult(R.string.phone_edit_text_watcher_country_code_verify_error);
                }
            } catch (Throwable t) {
                // Any failure, including a missing JSON key, is only traced, and the label is left
                // unchanged.
                Log.trace(t.getMessage());
            }
        }

        // the label can only be changed on the UI thread
        private void showResult(final int messageId) {
            label.post(new Runnable() {
                @Override
                public void run() {
                    label.setText(label.getContext().getResources().getString(messageId));
                }
            });
        }
    }

}
