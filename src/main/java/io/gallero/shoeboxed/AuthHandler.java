package io.gallero.shoeboxed;

import com.google.gson.annotations.SerializedName;

import io.gallero.shoeboxed.util.UrlUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Handles authorization flow and gets access tokens.
 */
public class AuthHandler {
    /*
     * Following requests are available:
     *
     * 1. Request users to sign in to Shoeboxed:
     *    https://id.shoeboxed.com/oauth/authorize?client_id=[YOUR CLIENT ID]&response_type=code&scope=all&redirect_uri=[YOUR REDIRECT URI]&state=[RANDOMLY_GENERATED_STATE]
     *    State can be a random number, user session id, or anything that can be used to associate the state sent in the request with the user upon callback.
     *    state doesn't have to be encrypted.
     *
     * 2. Once the user is signed in, an AuthZ code will be sent to the redirect URI (i.e. YOUR REDIRECT URI in part 1)
     *    https://YOUR REDIRECT URI?code=[AUTHZ CODE]&state=[STATE]
     *
     * 3. Use the AuthZ code from the above step to request an access token
     *    POST https://id.shoeboxed.com/oauth/token?code=[AUTHZ CODE]&grant_type=authorization_code&redirect_uri=[YOUR REDIRECT URI]
     *      Authorization:Basic [BASE_64_ENCODED_CLIENT_ID_AND_SECRET_BASIC_AUTH_VALUE]
     *
     * 3.1 Once you receive your access token response you should verify the state passed in in step 1 matches
     *     the state you received in step 3 before the call returns to your redirect uri.  This can be used as basic verification
     *     prior to the url and parameters being passed in to your redirect uri.
     *
     * 4. If successful, a response containing the access token will be returned:
     *    { "access_token": "YOUR API TOKEN" }
     */

    private final ApiApplication application;
    private final OAuthService oAuthService;
    private final String endpoint;

    /**
     * Set only by generateAuthorizationUrl and null until then, so a token exchange made before
     * any URL is generated fails the state check.
     */
    private String lastGeneratedState;

    public static AuthHandler forApplication(ApiApplication application) {
        return forServiceProvider(application,
                OAuthServiceProvider.forApplication(application));
    }

    /**
     * Package-private so a provider with another endpoint or service can be supplied.
     */
    static AuthHandler forServiceProvider(ApiApplication application,
                                          OAuthServiceProvider serviceProvider) {
        return new AuthHandler(application,
                serviceProvider.getService(),
                serviceProvider.getEndpoint());
    }

    /**
     * The endpoint is used without a trailing slash, because paths starting with "/oauth" are
     * appended to it.
     */
    AuthHandler(ApiApplication application,
                OAuthService oAuthService,
                String endpoint) {
        this.application = application;
        this.oAuthService = oAuthService;
        this.endpoint = endpoint;
    }

    /**
     * Generates authorization url that user should be navigated to, in order to give your
     * application requested scope.
     *
     * @param scope scope of the requested permission
     * @return authorization url
     */
    public synchronized String generateAuthorizationUrl(Scope scope) {
        // The state is regenerated before formatting, so each URL carries a new value and only the
        // most recent URL's state matches on callback.
        regenerateState();
        // Client id and redirect URI are URL-encoded; scope and state need no encoding.
        return String.format(
                endpoint + "/oauth/authorize?" +
                        "client_id=%s&" +
                        "response_type=code&" +
                        "scope=%s&" +
                        "redirect_uri=%s&" +
                        "state=%s",
                urlEncode(application.getId()),
                scope.toString(),
                urlEncode(application.getRedirectUri()),
                lastGeneratedState
        );
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call gives a random 36-character UUID string with hyphens.
     */
    private void regenerateState() {
        lastGeneratedState = UUID.randomUUID().toString();
    }

    /**
     * Exchanges the url that user can be redirected to (after they have authorized the access
     * to their data) for tokens and refreshToken.
     *
     * @param redirectUrl user redirect url
     * @return receives tokens and refreshToken
     * @throws MalformedURLException thrown then url is not valid
     * @throws IOException           on network errors, or then tokens can not be retrieved
     */
    public synchronized Tokens getTokens(String redirectUrl)
            throws MalformedURLException, IOException {
        Map<String, List<String>> map = UrlUtils.getQueryParams(redirectUrl);

        // Both code and state must be present. A URL that parses but lacks either one is treated
        // as malformed.
        if (map.containsKey("code") && map.containsKey("state")) {
            // For "?code=a&code=b&state=s" this gives "a", and later values are ignored.
            String authCode = map.get("code").get(0); // take first in the list
            String state = map.get("state").get(0); // take first in the list

            // get tokens
            return getTokensFromAuthorizationCode(authCode, state);
        }

        throw new MalformedURLException();
    }

    /**
     * The check is an exact, case-sensitive match. A null or different state throws
     * StateMismatchException before any network call. This shares the object lock with
     * generateAuthorizationUrl, so the state cannot change between the check and the exchange.
     */
    synchronized Tokens getTokensFromAuthorizationCode(String authCode, String state)
            throws StateMismatchException, IOException {
        if (lastGeneratedState != null && lastGeneratedState.equals(state)) {
            // The grant type is fixed. The redirect URI is taken from the same application as the
            // one in the authorization URL, so the two match.
            return oAuthService.getTokensFromAuthorizationCode(
                    authCode,
                    "authorization_code",
                    application.getRedirectUri()
            );
        }
        throw new StateMismatchException();
    }

    /**
     * Exchanges the refresh token for new tokens at the token endpoint.
     * @param refreshToken refreshToken to be sent
     * @return tokens of the answer
     * @throws IOException on network errors, or then tokens can not be retrieved
     */
    public synchronized Tokens refreshTokens(String refreshToken)
            throws IOException {
        return oAuthService.refreshTokens(refreshToken, "refresh_token");
    }

    /**
     * toString gives the lowercase value sent as the scope parameter, while name() still returns
     * "ALL".
     */
    public enum Scope {
        ALL {
            @Override
            public String toString() {
                return "all";
            }
        }
    }

    /**
     * This extends IOException, so callers that catch IOException also receive a state mismatch.
     */
    public static class StateMismatchException extends IOException {
    }

    /**
     * Fields map to the JSON keys through SerializedName, and a key missing from the response
     * leaves its field null. The class is Serializable so tokens can be stored.
     */
    public static final class Tokens implements Serializable {
        @SerializedName("access_token")
        private final String accessToken;
        @SerializedName("refresh_token")
        private final String refreshToken;

        public Tokens(String accessToken, String refreshToken) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }
    }

}
