/*
 * Builds request URLs by appending URL-encoded query pairs in a single pass over the map, in the
 * map's iteration order.
 */
package com.tapsdk.tapad.internal.network.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlBuilder {
    /**
     * Appends params to url as a URL-encoded query, after "?" or, when url already has a query,
     * "&". Null or empty params leave url unchanged.
     */
    public static String build(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // The separator is chosen once from the base url and becomes '&' after the first pair. For
        // example, "a?x=1" with {q: "a b"} gives "a?x=1&q=a+b".
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as "k=", with an empty value, rather than being dropped.
                sb.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this line is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
