/*
 * Splits a URL's query into decoded value lists per name; the tests use it to read the state, code
 * and redirect_uri that the auth handler and server put into URLs.
 */
package io.gallero.shoeboxed.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UrlUtils {

    private UrlUtils() { }

    /**
     * Values are URL-decoded as UTF-8 and kept in their order under each name. A URL with no
     * query gives an empty map.
     */
    public static Map<String, List<String>> getQueryParams(String url)
            throws MalformedURLException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        String query = new URL(url).getQuery();
        if (query == null || query.isEmpty()) {
            return params;
        }
        try {
            // Splitting on '&' drops a trailing '&', but an empty pair between two '&' still adds
            // the name "" with the value "".
            for (String pair : query.split("&")) {
                int index = pair.indexOf('=');
                // A pair without '=' becomes a name with an empty value, so "?flag&x=1" gives
                // flag=[""] and x=["1"].
                String name = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8");
                String value = index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8");
                if (!params.containsKey(name)) {
                    params.put(name, new ArrayList<String>());
                }
                params.get(name).add(value);
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A bad percent escape such as "%zz" makes URLDecoder throw IllegalArgumentException;
            // rethrowing keeps only its message, so callers deal with one exception type.
            throw new MalformedURLException(e.getMessage());
        }
        return params;
    }
}
