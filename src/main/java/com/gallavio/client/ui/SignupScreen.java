package com.gallavio.client.ui;

/**
 * Screen to show the fields of a signup process.
 */
public interface SignupScreen extends AccountScreen {

    /**
     * The token pairs with the captcha image and is kept for sending back with the answer.
     */
    void setCaptchaToken(String token);

    String getCaptchaToken();

    void setCaptchaImage(byte[] captcha);

    void promptCaptcha();

    void promptCredentials();

    void promptSmsWait();

    /**
     * Tells whether the screen waiting for the SMS is currently shown.
     */
    boolean isSmsMessagePrompted();

    void addShowPasswordField(boolean addShowPassword);

    boolean isPasswordShowed();
}
