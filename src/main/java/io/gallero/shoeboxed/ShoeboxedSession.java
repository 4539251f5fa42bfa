/*
 * Holds one user's OAuth tokens and hands the access token to the REST client. When no access
 * token is held, or after a 401, it trades the refresh token through AuthHandler for a new access
 * token. Sessions are made through the Builder, which supplies the application used to create the
 * AuthHandler.
 */
package io.gallero.shoeboxed;

import java.io.IOException;

public class ShoeboxedSession {

    private final AuthHandler authHandler;

    /**
     * Replaced on every refresh; the refresh token stays the one given at construction.
     */
    private String accessToken;
    private String refreshToken;

    ShoeboxedSession(Builder builder) {
        this.authHandler = AuthHandler.forApplication(builder.apiApplication);
        this.accessToken = builder.accessToken;
        this.refreshToken = builder.refreshToken;
    }

    ShoeboxedSession(AuthHandler authHandler,
                     String accessToken,
                     String refreshToken) {
        this.authHandler = authHandler;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /**
     * For example, a session built with only a refresh token gets its access token on the first
     * request. With neither token set, the refresh throws "Refresh token is not available".
     */
    String getAccessToken() throws IOException {
        if (accessToken == null) {
            refreshAccessToken();
        }
        // Checked again because the refresh may have stored a null token from the response.
        if (accessToken != null) {
            return accessToken;
        }
        throw new IOException("Access token is not available");
    }

    void refreshAccessToken() throws IOException {
        if (refreshToken != null) {
            AuthHandler.Tokens tokens = authHandler.refreshTokens(refreshToken);
            // Only the access token is kept; any refresh token in the response is not stored.
            this.accessToken = tokens.getAccessToken();
        } else {
            throw new IOException("Refresh token is not available");
        }
    }

    public static final class Builder {

        private String accessToken;
        private String refreshToken;

        private final ApiApplication apiApplication;

        public Builder(ApiApplication apiApplication) {
            this.apiApplication = apiApplication;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder refreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        public ShoeboxedSession build() {
            return new ShoeboxedSession(this);
        }

    }

}
