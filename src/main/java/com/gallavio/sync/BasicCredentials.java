package com.gallavio.sync;

/**
 * User name and password of an account, with the extra credentials info of the customization.
 */
public class BasicCredentials {

    private final String username;
    private final String password;
    private final String credentialsInfo;

    /**
     * Immutable; a change of credentials goes through CredentialsProvider.updateBasicCredentials
     * with a new instance.
     */
    public BasicCredentials(String username, String password, String credentialsInfo) {
        this.username = username;
        this.password = password;
        this.credentialsInfo = credentialsInfo;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getCredentialsInfo() {
        return credentialsInfo;
    }
}
