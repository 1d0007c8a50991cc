/*
 * Creates a new account from a user name, a password and an optional phone number, then logs in
 * with it. A click runs signup, which checks the fields and the connection on the UI thread and
 * then posts a JSON request to the server's "signup"/"save" endpoint on a background thread. Back
 * on the UI thread it either stores the credentials and starts the login, or shows the error. The
 * SignupScreen methods read and set the fields and switch between three mutually exclusive parts:
 * credentials, captcha and SMS wait.
 */
package com.gallavio.android.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.PhoneEditTextFormattingTextWatcher;
import com.gallavio.android.controller.AndroidSignupScreenController;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.SignupScreen;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * The signup screen (screen 2): the user types a user name, a password and optionally a phone
 * number, the account is created on the server, and the app then logs in with it exactly as the
 * login screen does. The captcha and SMS steps of the SignupScreen interface switch the visible
 * part of the screen.
 */
public class AndroidSignupScreen extends BasicActivity implements SignupScreen {

    /**
     * The log tag is the simple class name, used for both refusals and failures.
     */
    private static final String TAG_LOG = AndroidSignupScreen.class.getSimpleName();

    private AndroidSignupScreenController signupScreenController;
    private Controller controller;
    private Localization localization;

    private View credentialsGroup;
    private View captchaGroup;
    private EditText usernameField;
    private EditText passwordField;
    private CheckBox showPasswordField;
    private EditText phoneField;
    private ImageView captchaImage;
    private EditText captchaAnswerField;
    private TextView smsWaitText;
    private Button signupButton;

    /**
     * Holds the token given to setCaptchaToken until getCaptchaToken reads it back. It is null
     * until set.
     */
    private String captchaToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_signup);

        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        localization = appInitializer.getLocalization();
        Configuration configuration = appInitializer.getConfiguration();
        // Built with this activity as its SignupScreen, so the controller works through the
        // interface methods below.
        signupScreenController = new AndroidSignupScreenController(controller, this,
                PlatformFactory.createNetworkStatus(), getApplicationContext());

        setTitle(localization.getLanguage("signup_title"));

        credentialsGroup = findViewById(R.id.signup_credentials_group);
        captchaGroup = findViewById(R.id.signup_captcha_group);
        usernameField = (EditText) findViewById(R.id.signup_username);
        passwordField = (EditText) findViewById(R.id.signup_password);
        showPasswordField = (CheckBox) findViewById(R.id.signup_show_password);
        phoneField = (EditText) findViewById(R.id.signup_phone);
        captchaImage = (ImageView) findViewById(R.id.signup_captcha_image);
        captchaAnswerField = (EditText) findViewById(R.id.signup_captcha_answer);
        smsWaitText = (TextView) findViewById(R.id.signup_sms_wait);
        signupButton = (Button) findViewById(R.id.signup_button);

        usernameField.setHint(localization.getLanguage("signup_hint_username"));
        passwordField.setHint(localization.getLanguage("signup_hint_password"));
        phoneField.setHint(localization.getLanguage("signup_hint_phone"));
        captchaAnswerField.setHint(localization.getLanguage("signup_hint_captcha"));
        showPasswordField.setText(localization.getLanguage("signup_show_password"));
        smsWaitText.setText(localization.getLanguage("signup_sms_wait"));
        signupButton.setText(localization.getLanguage("signup_button"));

        phoneField.addTextChangedListener(new PhoneEditTextFormattingTextWatcher(configuration,
                (TextView) findViewById(R.id.signup_country_code_result)));
        showPasswordField.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the variation changes while TYPE_CLASS_TEXT stays. The visible-password
                // variation shows the characters, and the password variation masks them.
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked
                        ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            }
        });
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();
            }
        });
        // The show-password box is made visible, then the credentials part is shown, so the screen
        // opens on the user name and password fields.
        addShowPasswordField(true);
        promptCredentials();
    }

    /**
     * Sends the signup to the server on a background thread; on success the typed credentials
     * are stored and the login starts, on failure the server's message is shown.
     */
    void signup() {
        final String username = getUsername();
        final String password = getPassword();
        // Both checks run before any thread starts. A missing field or no connection shows a
        // message and returns with the button still enabled.
        if (StringUtil.isNullOrEmpty(username) || StringUtil.isNullOrEmpty(password)) {
            controller.getDisplayManager().showMessage(this,
                    localization.getLanguage("signup_missing_credentials"));
            return;
        }
        // isConnectionAvailableOrDisplayMessage shows the no-connection toast itself, so this
        // method only has to stop.
        if (!controller.getDisplayManager().isConnectionAvailableOrDisplayMessage(this,
                localization.getLanguage("no_connection_toast"))) {
            return;
        }
        // The phone is trimmed. An empty result leaves the whole phone object out of the request.
        final String phone = phoneField.getText().toString().trim();
        // Disabled so that a second request cannot start while one is running. It is enabled again
        // on the UI thread whatever the outcome.
        signupButton.setEnabled(false);
        new Thread(new Runnable() {
            public void run() {
                // sendSignup catches every Exception and returns null on success, so this thread
                // always reaches the UI step. runOnUiThread is needed because that step touches
                // views and the display manager.
                final String error = sendSignup(username, password, phone);
                runOnUiThread(new Runnable() {
                    public void run() {
                        signupButton.setEnabled(true);
                        if (error == null) {
                            signedUp();
                        } else {
                            controller.getDisplayManager().showMessage(AndroidSignupScreen.this, error);
                        }
                    }
                });
            }
        }, "Signup").start();
    }

    /**
     * @return null when the account was created, otherwise the message to show
     */
    private String sendSignup(String username, String password, String phone) {
        // Builds
        // {"data":{"user":{"generic":{"userid":u,"password":p},"phone":{"phonenumber":n}}}}. For
        // example, user "ann" with no phone sends
        // {"data":{"user":{"generic":{"userid":"ann","password":p}}}}.
        try {
            JSONObject generic = new JSONObject();
            generic.put("userid", username);
            generic.put("password", password);
            JSONObject user = new JSONObject();
            user.put("generic", generic);
            if (phone.length() > 0) {
                JSONObject phoneObject = new JSONObject();
                phoneObject.put("phonenumber", phone);
                user.put("phone", phoneObject);
            }
            JSONObject data = new JSONObject();
            data.put("user", user);
            JSONObject body = new JSONObject();
            body.put("data", data);
            // No credentials: the account does not exist yet
            SapiHandler sapiHandler = new SapiHandler(controller.getConfiguration(), null);
            JSONObject reply = sapiHandler.query("signup", "save", null, null, body,
                    HttpConnectionAdapter.POST);
            // A refusal is recognised only from a non-null reply that carries an error. Any other
            // reply falls through to the null success result.
            if (reply != null && SapiResultError.hasError(reply)) {
                SapiResultError error = SapiResultError.extractFromSapiResponse(reply);
                Log.error(TAG_LOG, "Signup refused: " + error.code);
                // Shows the server's own message when it has text, and the localized
                // "signup_failed" text otherwise. The error code only goes to the log.
                return StringUtil.isNullOrEmpty(error.message)
                        ? localization.getLanguage("signup_failed") : error.message;
            }
            return null;
        } catch (Exception e) {
            // Any exception, whether from JSON building or the network call, becomes the same
            // generic message, and the stack trace is logged.
            Log.error(TAG_LOG, "Signup failed", e);
            return localization.getLanguage("signup_failed");
        }
    }

    /**
     * Logs in with the new account, through the login path of the application.
     */
    private void signedUp() {
        // Keeps the credentials info of the stored credentials and replaces only the user name and
        // password, which are read again from the fields here.
        Configuration configuration = controller.getConfiguration();
        CredentialsProvider credentialsProvider = configuration.getCredentialsProvider();
        BasicCredentials current = credentialsProvider.getBasicCredentials();
        credentialsProvider.updateBasicCredentials(new BasicCredentials(
                getUsername(), getPassword(), current.getCredentialsInfo()));
        // The configuration is saved before the login starts, so the stored configuration already
        // holds the new account when login runs.
        configuration.save();
        PlatformFactory.createAuthenticationController(this, controller).login();
    }

    // ------------------------------------------------------------------ SignupScreen

    public String getUsername() {
        // The user name is trimmed, but the password is returned as typed, so leading and trailing
        // spaces count in a password.
        return usernameField.getText().toString().trim();
    }

    public void setUsername(String username) {
        usernameField.setText(username);
    }

    public String getPassword() {
        return passwordField.getText().toString();
    }

    public void setPassword(String password) {
        passwordField.setText(password);
    }

    public void setCaptchaToken(String token) {
        captchaToken = token;
    }

    public String getCaptchaToken() {
        return captchaToken;
    }

    public void setCaptchaImage(byte[] captcha) {
        // Decodes the whole byte array with BitmapFactory and shows the resulting bitmap in the
        // captcha image view.
        captchaImage.setImageBitmap(BitmapFactory.decodeByteArray(captcha, 0, captcha.length));
    }

    public void promptCaptcha() {
        showPart(captchaGroup);
    }

    public void promptCredentials() {
        showPart(credentialsGroup);
    }

    public void promptSmsWait() {
        showPart(smsWaitText);
    }

    /**
     * Exactly one of the three parts is visible at a time. The sign-up button shows with the
     * credentials and captcha parts and hides during the SMS wait; for example, promptCaptcha
     * hides the credentials and the SMS text but keeps the button.
     */
    private void showPart(View part) {
        credentialsGroup.setVisibility(part == credentialsGroup ? View.VISIBLE : View.GONE);
        captchaGroup.setVisibility(part == captchaGroup ? View.VISIBLE : View.GONE);
        smsWaitText.setVisibility(part == smsWaitText ? View.VISIBLE : View.GONE);
        signupButton.setVisibility(part == smsWaitText ? View.GONE : View.VISIBLE);
    }

    public boolean isSmsMessagePrompted() {
        // This is read from visibility, so it is true only after promptSmsWait and until another
        // prompt switches parts.
        return smsWaitText.getVisibility() == View.VISIBLE;
    }

    public void addShowPasswordField(boolean addShowPassword) {
        showPasswordField.setVisibility(addShowPassword ? View.VISIBLE : View.GONE);
    }

    public boolean isPasswordShowed() {
        // A checked box counts only while it is visible, so after addShowPasswordField(false) this
        // returns false even if the box is checked.
        return showPasswordField.getVisibility() == View.VISIBLE && showPasswordField.isChecked();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.SIGNUP_SCREEN_ID;
    }
}
