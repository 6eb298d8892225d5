/*
 * Wraps URI parsing, URL conversion and query building so callers see only unchecked exceptions.
 */
package com.amazon.dcp.framework;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;

/**
 * URI helpers that report malformed input as IllegalArgumentException instead of checked
 * exceptions.
 */
public final class URIHelpers {
    private URIHelpers() {
    }

    public static URI parse(String uri) {
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URI: " + uri, e);
        }
    }

    public static URL toURL(URI uri) {
        try {
            // A relative URI makes toURL throw IllegalArgumentException itself.
            return uri.toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL: " + uri, e);
        }
    }

    /**
     * Appends name=value (URL-encoded) to the query of a possibly relative URI.
     */
    public static String addParameter(String uri, String name, String value) {
        // Only the new name and value are encoded, with spaces becoming "+". ("/list?page=2", "q",
        // "a b") gives "/list?page=2&q=a+b", and ("/list", "q", "x") gives "/list?q=x".
        return uri + (uri.indexOf('?') < 0 ? "?" : "&") + encode(name) + "=" + encode(value);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this line is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
