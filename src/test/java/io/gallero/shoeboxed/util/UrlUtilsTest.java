/*
 * Checks query parsing: repeated names keep their values in order, '+' and percent escapes are
 * decoded, a URL without a query gives an empty map, and a string that is not a URL throws.
 */
package io.gallero.shoeboxed.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UrlUtilsTest {

    @Test
    public void decodesValuesInOrderUnderEachName() throws MalformedURLException {
        Map<String, List<String>> params =
                UrlUtils.getQueryParams("http://localhost/cb?code=a%2Fb+c&state=s&code=d");

        assertEquals(Arrays.asList("a/b c", "d"), params.get("code"));
        assertEquals(Arrays.asList("s"), params.get("state"));
        assertTrue(UrlUtils.getQueryParams("http://localhost/cb").isEmpty());
    }

    @Test(expected = MalformedURLException.class)
    public void invalidUrlThrows() throws MalformedURLException {
        // Without a scheme the URL constructor fails before any query parsing.
        UrlUtils.getQueryParams("not a url");
    }
}
