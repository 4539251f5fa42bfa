/*
 * Builds the Retrofit client for the REST API, bound to one ShoeboxedSession. Before each request
 * the interceptor asks the session for an access token and adds it as a Bearer header. On a 401
 * response the error handler makes the session refresh its token and returns
 * UnauthorizedException, which ShoeboxedApi catches to repeat the call once.
 */
package io.gallero.shoeboxed;

import java.io.IOException;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

class RestServiceProvider {
    private static final String ENDPOINT = "https://api.shoeboxed.com:443/v2";

    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_AUTHORIZATION_VALUE = "Bearer %s";

    private static final int HTTP_UNAUTHORIZED = 401;

    /**
     * Shared with both inner classes, which read it on every request and every error rather than
     * at construction.
     */
    private ShoeboxedSession session;
    private ShoeboxedRestService restService;

    static RestServiceProvider forSession(ShoeboxedSession session) {
        return forSessionWithEndpoint(session, ENDPOINT);
    }

    static RestServiceProvider forSessionWithEndpoint(ShoeboxedSession session,
                                                      String endpoint) {
        RestServiceProvider serviceProvider = new RestServiceProvider();

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setRequestInterceptor(serviceProvider.new RequestInterceptorImpl())
                .setErrorHandler(serviceProvider.new ErrorHandlerImpl())
                .build();

        // The session is set after the adapter is built but before any request can run, so the
        // interceptor never sees it as null.
        serviceProvider.session = session;
        serviceProvider.restService = adapter.create(ShoeboxedRestService.class);

        return serviceProvider;
    }

    ShoeboxedRestService getService() {
        return restService;
    }

    private class RequestInterceptorImpl implements RequestInterceptor {

        @Override
        public void intercept(RequestFacade requestFacade) {
            try {
                // This can itself call the token endpoint when the session has no access token
                // yet.
                String accessToken = session.getAccessToken();
                requestFacade.addHeader(HEADER_AUTHORIZATION,
                        String.format(HEADER_AUTHORIZATION_VALUE, accessToken));
            } catch (IOException e) {
                // If no token can be obtained, the request still goes out, without an
                // Authorization header.
                e.printStackTrace();
            }
        }

    }

    private class ErrorHandlerImpl implements ErrorHandler {

        // On 401 the access token is refreshed so that the caller can retry once
        @Override
        public Throwable handleError(RetrofitError cause) {
            // A missing response means the request never got an HTTP answer, so there is no status
            // to check.
            if (cause.getResponse() == null) {
                return new IOException(cause);
            }
            switch (cause.getResponse().getStatus()) {
                case HTTP_UNAUTHORIZED:
                    try {
                        session.refreshAccessToken();
                        // Both branches return UnauthorizedException, so the caller's single retry
                        // runs whether or not the refresh worked, using whatever token the session
                        // then holds.
                        return new UnauthorizedException(cause);
                    } catch (IOException e) {
                        return new UnauthorizedException(cause);
                    }
                default:
                    // Any status other than 401 gets no refresh or retry.
                    return new IOException(cause);
            }
        }

    }

}
