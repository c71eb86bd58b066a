/*
 * Server calls pass their url through resolve, which reads the property on every call, so setting
 * it at run time takes effect on the next request.
 */
package com.obrorix.empalink;

/**
 * The one setting for the servers' address. By default every url keeps its https host; with the
 * system property obrorix.server set (for example http://127.0.0.1:8080/obrorix_moodtracker),
 * the scheme and host of every url are replaced by it.
 */
public final class ServerAddress {
    public static final String PROPERTY = "obrorix.server";

    private ServerAddress() {}

    public static String resolve(String url) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        // Only the scheme and host, with any port, are replaced, and the url's path is appended
        // after the property's value.
        return url.replaceFirst("^https?://[^/]+", base);
    }
}
