/*
 * Declares the REST API calls as Retrofit methods. The paths are relative to the endpoint given to
 * RestAdapter, so "/user/accounts" resolves under the "/v2" base. The {account} and {id}
 * placeholders are filled from the annotated arguments.
 */
package io.gallero.shoeboxed;

import io.gallero.shoeboxed.entity.Category;
import io.gallero.shoeboxed.entity.Document;
import io.gallero.shoeboxed.entity.container.Accounts;
import io.gallero.shoeboxed.entity.container.Categories;
import io.gallero.shoeboxed.entity.request.CreateCategoryRequest;
import io.gallero.shoeboxed.entity.request.CreateDocumentRequest;

import java.io.IOException;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

interface ShoeboxedRestService {

    /**
     * Returns the Accounts container, not a list; ShoeboxedApi unwraps it.
     */
    @GET("/user/accounts")
    Accounts getAccounts()
            throws UnauthorizedException, IOException;

    @GET("/accounts/{account}/categories")
    Categories getCategories(@Path("account") long accountId)
            throws UnauthorizedException, IOException;

    /**
     * The request object is serialized by the adapter's converter and sent as the request body.
     */
    @POST("/accounts/{account}/categories")
    Category createCategory(@Path("account") long accountId,
                            @Body CreateCategoryRequest createCategoryRequest)
            throws UnauthorizedException, IOException;

    /**
     * Sent as a multipart body with two parts: "attachment" holds the raw file and "document"
     * holds the serialized request object.
     */
    @Multipart
    @POST("/accounts/{account}/documents")
    Document createDocument(@Path("account") long accountId,
                            @Part("attachment") TypedFile file,
                            @Part("document") CreateDocumentRequest createDocumentRequest)
            throws UnauthorizedException, IOException;

    /**
     * Void is declared because no response body is read.
     */
    @DELETE("/accounts/{account}/documents/{id}")
    Void deleteDocument(@Path("account") long accountId,
                        @Path("id") String documentId)
            throws UnauthorizedException, IOException;

}
