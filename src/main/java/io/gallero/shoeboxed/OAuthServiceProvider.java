/*
 * Builds the Retrofit client for the identity host's token calls. It stores the base64 client
 * credentials, adds them as a Basic Authorization header on every request, and turns every
 * Retrofit failure into an IOException. AuthHandler takes the service and the endpoint from here.
 */
package io.gallero.shoeboxed;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

class OAuthServiceProvider {
    private static final String ENDPOINT = "https://id.shoeboxed.com";

    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String BASIC_PREFIX = "Basic ";

    private OAuthService service;
    private String baseCredentials;
    private String endpoint;

    static OAuthServiceProvider forApplication(ApiApplication application) {
        return forApplicationWithEndpoint(application, ENDPOINT);
    }

    static OAuthServiceProvider forApplicationWithEndpoint(ApiApplication application,
                                                           String endpoint) {

        OAuthServiceProvider provider = new OAuthServiceProvider();
        provider.endpoint = endpoint;

        // For an id of "a" and a secret of "b" this gives "a:b", which encodes to "YTpi", so each
        // request carries "Basic YTpi".
        String credentials = application.getId() + ":" + application.getSecret();
        provider.baseCredentials = new String(Base64.encodeBase64(credentials.getBytes()));

        // The interceptor and error handler are inner instances of this provider, so they read
        // baseCredentials when each request runs. That is why the credentials are set before the
        // adapter is built.
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setRequestInterceptor(provider.new RequestInterceptorImpl())
                .setErrorHandler(provider.new ErrorHandlerImpl())
                .build();


        provider.service = adapter.create(OAuthService.class);

        return provider;
    }

    OAuthService getService() {
        return service;
    }

    String getEndpoint() {
        return endpoint;
    }

    private class RequestInterceptorImpl implements RequestInterceptor {

        @Override
        public void intercept(RequestFacade request) {
            request.addHeader(HEADER_AUTHORIZATION,
                    BASIC_PREFIX + baseCredentials);
        }

    }

    private class ErrorHandlerImpl implements ErrorHandler {

        @Override
        public Throwable handleError(RetrofitError cause) {
            // HTTP error statuses come through here too, so callers see only IOException, as the
            // OAuthService methods declare.
            return new IOException(cause);
        }

    }
}
