/*
 * Checks ShoeboxedApi's HTTP traffic with one MockWebServer acting as both token host and API
 * host, so refresh and API requests land in one recorded sequence. Tests queue answers with
 * answer, make calls, then pop requests in arrival order with takeRequest, which also asserts the
 * request line and the Authorization header. They cover the path and body of each call, that
 * errors other than 401 are thrown without retry, that a session lacking an access token refreshes
 * before its first call, and that a 401 leads to a refresh and a retry.
 */
package io.gallero.shoeboxed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.gallero.shoeboxed.entity.request.CreateCategoryRequest;
import io.gallero.shoeboxed.entity.request.CreateDocumentRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit.mime.TypedFile;

public class ShoeboxedApiTest {

    private final MockWebServer server = new MockWebServer();
    private String endpoint;

    @Before
    public void setUp() throws IOException {
        server.start();
        endpoint = "http://" + server.getHostName() + ":" + server.getPort();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Builds a new handler, session and API on each call, so the tokens given are the session's
     * starting tokens; null is allowed for the access token.
     */
    private ShoeboxedApi api(String accessToken, String refreshToken) {
        ApiApplication application = new ApiApplication("id", "secret", "http://localhost/cb");
        AuthHandler authHandler = AuthHandler.forServiceProvider(application,
                OAuthServiceProvider.forApplicationWithEndpoint(application, endpoint));
        ShoeboxedSession session = new ShoeboxedSession(authHandler, accessToken, refreshToken);
        return ShoeboxedApi.forServiceProvider(
                RestServiceProvider.forSessionWithEndpoint(session, endpoint + "/v2"));
    }

    /**
     * MockWebServer serves queued answers strictly in order, so they must be queued in the order
     * the calls will be made, refreshes included.
     */
    private void answer(int status, String body) {
        server.enqueue(new MockResponse().setResponseCode(status).setBody(body));
    }

    /**
     * takeRequest blocks until a request is recorded and returns them in arrival order.
     */
    private RecordedRequest takeRequest(String requestLine, String authorization)
            throws InterruptedException {
        RecordedRequest request = server.takeRequest();
        assertEquals(requestLine, request.getRequestLine());
        assertEquals(authorization, request.getHeader("Authorization"));
        return request;
    }

    @Test
    public void callsSendBearerTokenOnTheirPathsAndReturnTheAnswers() throws Exception {
        ShoeboxedApi api = api("a1", "r1");
        File file = File.createTempFile("receipt", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "hello".getBytes("UTF-8"));
        answer(200, "{\"accounts\":[{\"id\":7}]}");
        answer(200, "{\"categories\":[{\"name\":\"Old\"}]}");
        answer(200, "{\"name\":\"Receipts\"}");
        answer(200, "{\"id\":\"d1\"}");
        // 204 with no body answers the delete, whose result is not read.
        answer(204, "");

        assertEquals(7L, api.getAccounts().get(0).getId());
        assertEquals("Old", api.getCategories(7).get(0).getName());
        assertEquals("Receipts", api.createCategory(7, new CreateCategoryRequest("Receipts")).getName());
        CreateDocumentRequest.Builder builder = new CreateDocumentRequest.Builder().appendCategory("Receipts");
        CreateDocumentRequest request = builder.build();
        // Appending after build must not change the built request: the multipart check below
        // requires categories to be exactly ["Receipts"].
        builder.appendCategory("Later");
        assertEquals("d1", api.createDocument(7, new TypedFile("text/plain", file), request).getId());
        api.deleteDocument(7, "d1");

        takeRequest("GET /v2/user/accounts HTTP/1.1", "Bearer a1");
        takeRequest("GET /v2/accounts/7/categories HTTP/1.1", "Bearer a1");
        assertEquals("{\"name\":\"Receipts\"}",
                takeRequest("POST /v2/accounts/7/categories HTTP/1.1", "Bearer a1").getBody().readUtf8());
        String multipart = takeRequest("POST /v2/accounts/7/documents HTTP/1.1", "Bearer a1")
                .getBody().readUtf8();
        // The attachment part must hold the file bytes unchanged, between the blank line that ends
        // its headers and the CRLF before the next boundary.
        assertTrue(multipart, multipart.matches("(?s).*name=\"attachment\".*\r\n\r\nhello\r\n.*"));
        assertTrue(multipart, multipart.matches("(?s).*name=\"document\".*\"categories\":\\[\"Receipts\"\\].*"));
        takeRequest("DELETE /v2/accounts/7/documents/d1 HTTP/1.1", "Bearer a1");
    }

    /**
     * A 500 comes back as an IOException that is not UnauthorizedException, and a request count of
     * 1 shows no refresh or retry was tried.
     */
    @Test
    public void httpErrorOtherThanUnauthorizedIsNotRetried() throws Exception {
        answer(500, "");
        try {
            api("a1", "r1").getAccounts();
            fail("500");
        } catch (IOException e) {
            assertFalse(e instanceof UnauthorizedException);
        }
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void sessionWithoutAccessTokenRefreshesOnFirstCall() throws Exception {
        answer(200, "{\"access_token\":\"a2\"}");
        answer(200, "{\"accounts\":[]}");

        // With a null access token the token POST is recorded first and the API call then carries
        // the refreshed token.
        api(null, "r1").getAccounts();

        assertEquals("refresh_token=r1&grant_type=refresh_token",
                takeRequest("POST /oauth/token HTTP/1.1", "Basic aWQ6c2VjcmV0").getBody().readUtf8());
        takeRequest("GET /v2/user/accounts HTTP/1.1", "Bearer a2");
    }

    @Test
    public void unauthorizedCallIsRetriedOnceWithRefreshedToken() throws Exception {
        ShoeboxedApi api = api("a1", "r1");
        answer(401, "");
        answer(200, "{\"access_token\":\"a2\"}");
        answer(200, "{\"accounts\":[{\"id\":7}]}");

        assertEquals(7L, api.getAccounts().get(0).getId());
        takeRequest("GET /v2/user/accounts HTTP/1.1", "Bearer a1");
        takeRequest("POST /oauth/token HTTP/1.1", "Basic aWQ6c2VjcmV0");
        takeRequest("GET /v2/user/accounts HTTP/1.1", "Bearer a2");

        // Four answers for the second call: 401, a refresh, 401 again and one more refresh.
        answer(401, "");
        answer(200, "{\"access_token\":\"a3\"}");
        answer(401, "");
        answer(200, "{\"access_token\":\"a4\"}");
        try {
            api.getAccounts();
            fail("second 401");
        } catch (UnauthorizedException expected) {
        }
        // Seven requests: three from the first call and four from the second, which uses up every
        // queued answer and still ends in UnauthorizedException; no eighth request is made.
        assertEquals(7, server.getRequestCount());
    }
}
