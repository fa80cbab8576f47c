/*
 * Holds a user and API key pair. enabled reports whether both are non-null and non-empty, and the
 * no-argument constructor leaves both null, so enabled is false.
 */
package com.sysavio.mfvppackaging.adaptor;

public class AuthenticationData {

    private String user;
    private String apiKey;

    public AuthenticationData() {
    }

    public AuthenticationData(final String user, final String apiKey) {
        this.user = user;
        this.apiKey = apiKey;
    }

    public boolean enabled() {
        return notEmpty(user) && notEmpty(apiKey);
    }

    public String getUser() {
        return user;
    }

    public String getApiKey() {
        return apiKey;
    }

    private boolean notEmpty(String str) {
        return str != null && !str.isEmpty();
    }

}
