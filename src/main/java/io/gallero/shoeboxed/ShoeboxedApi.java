/*
 * Public entry point for the account, category and document calls. Each method calls the Retrofit
 * service once. If that call throws UnauthorizedException, which the error handler raises on a 401
 * after refreshing the session's access token, the method repeats the same call once. A second 401
 * reaches the caller as UnauthorizedException, and other failures reach it as IOException.
 */
package io.gallero.shoeboxed;

import io.gallero.shoeboxed.entity.Account;
import io.gallero.shoeboxed.entity.Category;
import io.gallero.shoeboxed.entity.Document;
import io.gallero.shoeboxed.entity.request.CreateCategoryRequest;
import io.gallero.shoeboxed.entity.request.CreateDocumentRequest;

import java.io.IOException;
import java.util.List;

import retrofit.mime.TypedFile;

public class ShoeboxedApi {

    private final ShoeboxedRestService restService;

    /**
     * Builds a new RestServiceProvider for the session, so the returned API reads and refreshes
     * tokens through that session.
     */
    public static ShoeboxedApi forSession(ShoeboxedSession shoeboxedSession) {
        return new ShoeboxedApi(
                RestServiceProvider.forSession(shoeboxedSession).getService());
    }

    static ShoeboxedApi forServiceProvider(
            RestServiceProvider restServiceProvider) {
        return new ShoeboxedApi(
                restServiceProvider.getService());
    }

    ShoeboxedApi(ShoeboxedRestService restService) {
        this.restService = restService;
    }

    public List<Account> getAccounts() throws IOException {
        try {
            // The response arrives wrapped in a container object, and list() unwraps it to the
            // accounts themselves.
            return restService.getAccounts().list();
        } catch (UnauthorizedException e) {
            // By the time this catch runs, the session's access token has already been refreshed.
            // The repeat call therefore picks up the new token when the interceptor runs again.
            return restService.getAccounts().list();
        }
    }

    public List<Category> getCategories(long accountId)
            throws IOException {
        try {
            return restService.getCategories(accountId).list();
        } catch (UnauthorizedException e) {
            return restService.getCategories(accountId).list();
        }
    }

    public Category createCategory(long accountId, CreateCategoryRequest createCategoryRequest)
            throws IOException {
        try {
            return restService.createCategory(accountId, createCategoryRequest);
        } catch (UnauthorizedException e) {
            return restService.createCategory(accountId, createCategoryRequest);
        }
    }

    public Document createDocument(long accountId,
                                   TypedFile file,
                                   CreateDocumentRequest createDocumentRequest)
            throws IOException {
        try {
            // A retry sends the same TypedFile and request object a second time, so the file must
            // still be readable then.
            return restService.createDocument(accountId, file, createDocumentRequest);
        } catch (UnauthorizedException e) {
            return restService.createDocument(accountId, file, createDocumentRequest);
        }
    }

    public void deleteDocument(long accountId, String documentId)
            throws IOException {
        try {
            // The Void result carries nothing and is discarded; success is shown only by the lack
            // of an exception.
            restService.deleteDocument(accountId, documentId);
        } catch (UnauthorizedException e) {
            restService.deleteDocument(accountId, documentId);
        }
    }

}
