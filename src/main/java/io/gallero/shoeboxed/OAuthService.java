/*
 * Declares the two form-encoded POST requests to the token path that Retrofit turns into HTTP
 * calls. Each returns the parsed Tokens: one trades an authorization code, the other a refresh
 * token, with the grant type supplied by the caller.
 */
package io.gallero.shoeboxed;

import java.io.IOException;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

interface OAuthService {

    @FormUrlEncoded
    @POST("/oauth/token")
    AuthHandler.Tokens getTokensFromAuthorizationCode(@Field("code") String authCode,
                                                      @Field("grant_type") String grantType,
                                                      @Field("redirect_uri") String redirectUri)
            throws IOException;

    @FormUrlEncoded
    @POST("/oauth/token")
    AuthHandler.Tokens refreshTokens(@Field("refresh_token") String refreshToken,
                                     @Field("grant_type") String grantType)
            throws IOException;

}
