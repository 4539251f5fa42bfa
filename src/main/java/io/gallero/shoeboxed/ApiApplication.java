/*
 * Holds an application's id, secret and redirect URI, each set once in the constructor and never
 * changed; the tests and example hand it to the AuthHandler and OAuthServiceProvider factories.
 */
package io.gallero.shoeboxed;

/**
 * The calling application's credentials and redirect URI, as registered for it.
 */
public class ApiApplication {

    private final String id;
    private final String secret;
    private final String redirectUri;

    public ApiApplication(String id, String secret, String redirectUri) {
        this.id = id;
        this.secret = secret;
        this.redirectUri = redirectUri;
    }

    public String getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }
}
