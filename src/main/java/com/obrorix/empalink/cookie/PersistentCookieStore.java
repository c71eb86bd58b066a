/*
 * Each cookie becomes a JSON entry in one preferences file, keyed by name|domain|path, so a cookie
 * with the same three parts replaces the earlier one. Expiry is stored as an absolute time and
 * turned back into a remaining max-age on read. getCookies is the only reader, and get and getURIs
 * filter or map its result, so expired or unreadable entries are deleted whenever any of them
 * runs. Every method is synchronized on the instance, but separate instances over the same file do
 * not share that lock.
 */
package com.obrorix.empalink.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A cookie store kept in SharedPreferences, so every instance of the app sees the same cookies
 * and they outlive the process. Each cookie is stored once under its name, domain and path.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String PREFERENCES = "empalink_cookies";

    private final SharedPreferences preferences;

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String key(HttpCookie cookie) {
        // add fills in domain and path before building this key, but remove builds it from the
        // cookie as given, so a removal matches only when those fields are already set the same
        // way.
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // A cookie without a domain takes the host of the request that set it.
        if (cookie.getDomain() == null && uri != null) {
            cookie.setDomain(uri.getHost());
        }
        if (cookie.getPath() == null) {
            cookie.setPath("/");
        }
        // Max-age 0 asks for deletion: the stored copy is removed and nothing new is written.
        if (cookie.getMaxAge() == 0) {
            preferences.edit().remove(key(cookie)).apply();
            return;
        }
        // Max-age is in seconds, so 3600 stored at time T expires at T + 3,600,000 ms.
        JSONObject json = new JSONObject();
        try {
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("version", cookie.getVersion());
            // -1 means a cookie without expiry; otherwise the moment it expires.
            json.put("expires", cookie.getMaxAge() < 0 ? -1
                    : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
        } catch (JSONException e) {
            return;
        }
        preferences.edit().putString(key(cookie), json.toString()).apply();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> matching = new ArrayList<>();
        for (HttpCookie cookie : getCookies()) {
            // Hosts match exactly or through HttpCookie.domainMatches; path, secure flag and port
            // are not checked, so every cookie for the host is returned, and a uri without a host
            // gets none.
            String host = uri.getHost();
            if (host != null && (host.equalsIgnoreCase(cookie.getDomain())
                    || HttpCookie.domainMatches(cookie.getDomain(), host))) {
                matching.add(cookie);
            }
        }
        return matching;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                // getLong throws on a missing expires, so such an entry is treated as corrupt and
                // removed below.
                long expires = json.getLong("expires");
                // An entry that expires exactly now counts as expired; -1 never expires.
                if (expires >= 0 && expires <= System.currentTimeMillis()) {
                    preferences.edit().remove(entry.getKey()).apply();
                    continue;
                }
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", "/"));
                cookie.setSecure(json.optBoolean("secure"));
                cookie.setVersion(json.optInt("version"));
                // Remaining seconds, truncated: an entry expiring 90,500 ms from now gets max-age
                // 90.
                cookie.setMaxAge(expires < 0 ? -1 : (expires - System.currentTimeMillis()) / 1000);
                cookies.add(cookie);
            } catch (JSONException | ClassCastException e) {
                // A value that is not a string or not valid JSON is deleted instead of failing the
                // whole read.
                preferences.edit().remove(entry.getKey()).apply();
            }
        }
        return cookies;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> uris = new ArrayList<>();
        for (HttpCookie cookie : getCookies()) {
            // Rebuilt as http URIs from domain and path, whatever scheme the cookie came from; two
            // cookies with the same domain and path give the same URI twice.
            uris.add(URI.create("http://" + cookie.getDomain() + cookie.getPath()));
        }
        return uris;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // Returns whether an entry existed under the key; the uri argument is not used.
        boolean had = preferences.contains(key(cookie));
        preferences.edit().remove(key(cookie)).apply();
        return had;
    }

    @Override
    public synchronized boolean removeAll() {
        // Clearing wipes every key in this preferences file, including entries that were not
        // readable cookies.
        boolean had = !preferences.getAll().isEmpty();
        preferences.edit().clear().apply();
        return had;
    }
}
