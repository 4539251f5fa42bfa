/*
 * Marks a 401 from the REST API, wrapping the Retrofit error.
 */
package io.gallero.shoeboxed;

import java.io.IOException;

import retrofit.RetrofitError;

public class UnauthorizedException extends IOException {
    UnauthorizedException(RetrofitError cause) {
        super(cause);
    }
}
