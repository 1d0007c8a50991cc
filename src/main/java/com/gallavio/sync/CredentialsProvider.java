package com.gallavio.sync;

/**
 * Gives the credentials the server login uses: either a user name and password or the OAuth2
 * tokens.
 */
public interface CredentialsProvider {

    /**
     * The values getCredType returns; isBasicCredentials and isOAuth2Credentials must agree with
     * it.
     */
    int CRED_TYPE_BASIC = 0;
    int CRED_TYPE_OAUTH2 = 1;

    boolean isBasicCredentials();

    boolean isOAuth2Credentials();

    /**
     * CRED_TYPE_BASIC or CRED_TYPE_OAUTH2.
     */
    int getCredType();

    BasicCredentials getBasicCredentials();

    void updateBasicCredentials(BasicCredentials credentials);

    /**
     * The OAuth2 access token the login presents, or null when none is known.
     */
    default String getOAuth2AccessToken() {
        return null;
    }

    /**
     * Null by default, like the access token, for providers without OAuth2.
     */
    default String getOAuth2RefreshToken() {
        return null;
    }
}
