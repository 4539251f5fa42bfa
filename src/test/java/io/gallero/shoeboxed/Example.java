/*
 * Drives the library end to end against one address: it signs in through the authorization URL,
 * plays the browser by reading the 302's Location instead of following it, trades that redirect
 * for tokens, and wraps them in a session for API calls under /v2. With the API it lists accounts,
 * creates a category in the last account listed, lists categories, uploads the file tagged with
 * that category and deletes the upload. Each step prints what it got, and any failure leaves main
 * as an exception.
 */
package io.gallero.shoeboxed;

import io.gallero.shoeboxed.entity.Account;
import io.gallero.shoeboxed.entity.Category;
import io.gallero.shoeboxed.entity.Document;
import io.gallero.shoeboxed.entity.request.CreateCategoryRequest;
import io.gallero.shoeboxed.entity.request.CreateDocumentRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import retrofit.mime.TypedFile;

/**
 * Runs an application's whole flow against a server at the given address, such as the stand-in in
 * stubs/. Arguments: the server's address, a file to upload and a category name.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String endpoint = args[0];
        ApiApplication application = new ApiApplication("example-app", "example-secret",
                "http://localhost/callback");
        AuthHandler authHandler = AuthHandler.forServiceProvider(application,
                OAuthServiceProvider.forApplicationWithEndpoint(application, endpoint));

        String authorizationUrl = authHandler.generateAuthorizationUrl(AuthHandler.Scope.ALL);
        System.out.println("Authorization URL: " + authorizationUrl);

        // The part of the user's browser: the sign-in page redirects to the redirect URI.
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizationUrl).openConnection();
        // HttpURLConnection follows redirects by default; turning that off keeps the 302 answer
        // itself, and getHeaderField then sends the request and reads its Location.
        connection.setInstanceFollowRedirects(false);
        String redirectUrl = connection.getHeaderField("Location");
        System.out.println("Redirect URL: " + redirectUrl);

        // The redirect carries the code and the state of the URL generated above, and getTokens
        // checks that state before asking for tokens.
        AuthHandler.Tokens tokens = authHandler.getTokens(redirectUrl);
        System.out.println("Access token: " + tokens.getAccessToken()
                + ", refresh token: " + tokens.getRefreshToken());

        // The session holds both tokens so that API calls can send the access token and renew it
        // through the handler.
        ShoeboxedSession session = new ShoeboxedSession(authHandler,
                tokens.getAccessToken(), tokens.getRefreshToken());
        ShoeboxedApi api = ShoeboxedApi.forServiceProvider(
                RestServiceProvider.forSessionWithEndpoint(session, endpoint + "/v2"));

        // Stays 0 when no account is listed; with several, the last one listed wins.
        long accountId = 0;
        for (Account account : api.getAccounts()) {
            accountId = account.getId();
            System.out.println("Account: " + accountId);
        }

        // The returned category's name is reused to tag the upload, so the upload refers to a
        // category that exists.
        Category category = api.createCategory(accountId, new CreateCategoryRequest(args[2]));
        System.out.println("Created category: " + category.getName());
        for (Category each : api.getCategories(accountId)) {
            System.out.println("Category: " + each.getName());
        }

        Document document = api.createDocument(accountId,
                new TypedFile("application/octet-stream", new File(args[1])),
                new CreateDocumentRequest.Builder()
                        .appendCategory(category.getName())
                        .notes("Uploaded by the example")
                        .build());
        System.out.println("Uploaded document: " + document.getId());

        // Deletes by the id the upload returned.
        api.deleteDocument(accountId, document.getId());
        System.out.println("Deleted document: " + document.getId());
    }
}
