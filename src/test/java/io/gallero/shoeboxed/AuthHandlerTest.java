/*
 * Exercises AuthHandler against a MockWebServer that plays the sign-in host: setUp starts a server
 * and points OAuthServiceProvider at its address, and tearDown shuts it down. The state helper
 * generates an authorization URL and reads its state back through UrlUtils, and it is how these
 * tests obtain a state the handler accepts. The token tests queue one canned JSON answer, call the
 * handler, then inspect the single recorded request. The rejection test instead proves that
 * nothing was sent at all.
 */
package io.gallero.shoeboxed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.gallero.shoeboxed.util.UrlUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class AuthHandlerTest {

    private static final String REDIRECT_URI = "http://localhost/cb";

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own server
     * and request count.
     */
    private final MockWebServer server = new MockWebServer();
    private String endpoint;
    private AuthHandler authHandler;

    @Before
    public void setUp() throws IOException {
        server.start();
        endpoint = "http://" + server.getHostName() + ":" + server.getPort();
        ApiApplication application = new ApiApplication("id", "secret", REDIRECT_URI);
        // The provider is pointed at the mock server, so token requests land there and can be
        // recorded.
        authHandler = AuthHandler.forServiceProvider(application,
                OAuthServiceProvider.forApplicationWithEndpoint(application, endpoint));
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Each call generates a new authorization URL, so any state meant for getTokens must come from
     * a call made before getTokens.
     */
    private String state() throws MalformedURLException {
        String url = authHandler.generateAuthorizationUrl(AuthHandler.Scope.ALL);
        return UrlUtils.getQueryParams(url).get("state").get(0);
    }

    @Test
    public void authorizationUrlCarriesApplicationAndNewState() throws IOException {
        String url = authHandler.generateAuthorizationUrl(AuthHandler.Scope.ALL);
        assertTrue(url, url.startsWith(endpoint + "/oauth/authorize?"));
        Map<String, List<String>> params = UrlUtils.getQueryParams(url);
        assertEquals("id", params.get("client_id").get(0));
        assertEquals("code", params.get("response_type").get(0));
        assertEquals("all", params.get("scope").get(0));
        assertEquals(REDIRECT_URI, params.get("redirect_uri").get(0));
        // The left state comes from the URL above and state() makes a second URL, so this checks
        // that each URL gets a new state.
        assertNotEquals(params.get("state").get(0), state());

        ApiApplication withQuery = new ApiApplication("id", "secret", REDIRECT_URI + "?a=1&b=2");
        url = AuthHandler.forApplication(withQuery).generateAuthorizationUrl(AuthHandler.Scope.ALL);
        assertEquals(REDIRECT_URI + "?a=1&b=2", UrlUtils.getQueryParams(url).get("redirect_uri").get(0));
    }

    @Test
    public void getTokensExchangesCodeWithBasicCredentials() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"access_token\":\"a1\",\"refresh_token\":\"r1\"}"));

        // state() runs while the argument is built, before getTokens, so the handler already has a
        // generated URL whose state can match.
        AuthHandler.Tokens tokens = authHandler.getTokens(REDIRECT_URI + "?code=c1&state=" + state());

        assertEquals("a1", tokens.getAccessToken());
        assertEquals("r1", tokens.getRefreshToken());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /oauth/token HTTP/1.1", request.getRequestLine());
        // Client credentials travel in a Basic Authorization header rather than in the form body
        // checked next.
        assertEquals("Basic aWQ6c2VjcmV0", request.getHeader("Authorization"));
        // The form carries the code and the percent-encoded redirect URI in this fixed order, and
        // the state is not sent.
        assertEquals("code=c1&grant_type=authorization_code&redirect_uri=http%3A%2F%2Flocalhost%2Fcb",
                request.getBody().readUtf8());
    }

    @Test
    public void getTokensRejectsMissingPartsAndWrongStateBeforeAnyRequest() throws IOException {
        // A genuine state is used so that the first case can fail only because the code is
        // missing.
        String state = state();
        try {
            authHandler.getTokens(REDIRECT_URI + "?state=" + state);
            fail("no code");
        } catch (MalformedURLException expected) {
        }
        try {
            authHandler.getTokens(REDIRECT_URI + "?code=c1&state=other");
            fail("wrong state");
        } catch (AuthHandler.StateMismatchException expected) {
        }
        // A count of zero proves both checks happen before any token request is sent.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void refreshTokensExchangesRefreshToken() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"access_token\":\"a2\"}"));

        // A refresh answer without refresh_token still gives Tokens holding the new access token.
        assertEquals("a2", authHandler.refreshTokens("r1").getAccessToken());

        RecordedRequest request = server.takeRequest();
        assertEquals("POST /oauth/token HTTP/1.1", request.getRequestLine());
        assertEquals("Basic aWQ6c2VjcmV0", request.getHeader("Authorization"));
        assertEquals("refresh_token=r1&grant_type=refresh_token", request.getBody().readUtf8());
    }
}
