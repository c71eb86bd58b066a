/*
 * start must run first: it builds the one OkHttp client and gives it a CookieManager over the
 * persistent store, and post uses that client directly, so isReady tells whether calls can be
 * made. Every request is a JSON POST tagged with one shared object, so reset can cancel all of
 * them at once. Responses reach the caller's OkHttp Callback on OkHttp's worker threads, not the
 * calling thread.
 */
package com.obrorix.realtime;

import android.content.Context;

import com.obrorix.empalink.ServerAddress;
import com.obrorix.empalink.cookie.PersistentCookieStore;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * The app's account calls. Its cookies live in the same persistent store the device manager
 * reads, so the session cookie of a login reaches the session upload.
 */
public final class StartupHelper {
    private static final String LOGIN_URL = "https://api.vendor.example/moodtracker/login.php";
    private static final String USER_URL = "https://api.vendor.example/moodtracker/get_user.php";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One tag for all calls lets cancel(TAG) reach every request still pending.
     */
    private static final Object TAG = new Object();

    private static OkHttpClient client;
    private static PersistentCookieStore cookieStore;

    private StartupHelper() {}

    public static void start(Context context) {
        // Calling start again replaces both the client and the store, and reset can then reach
        // only calls made on the new client.
        cookieStore = new PersistentCookieStore(context);
        client = new OkHttpClient();
        // ACCEPT_ALL keeps every cookie a server sends, whatever its domain.
        client.setCookieHandler(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
    }

    public static boolean isReady() {
        // True once start has run; nothing here sets client back to null.
        return client != null;
    }

    /**
     * Answers {"header":{"status":"ok"|"denied"},"payload":[user]} and sets the session cookie.
     */
    public static void login(String email, String password, String build, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
            body.put("build", build);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        post(LOGIN_URL, body.toString(), callback);
    }

    /**
     * The user of the session cookie: {"status":"ok","payload":user}.
     */
    public static void fetch(Callback callback) {
        post(USER_URL, "{}", callback);
    }

    public static void clearSession() {
        if (cookieStore != null) {
            // Does nothing before start; afterwards it removes every stored cookie, not only the
            // session cookie.
            cookieStore.removeAll();
        }
    }

    /**
     * Drops the calls still under way, then the session.
     */
    public static void reset() {
        if (client != null) {
            client.cancel(TAG);
        }
        // Pending calls are cancelled before the cookies are cleared, so they are dropped before
        // the session they carry is wiped.
        clearSession();
    }

    private static void post(String url, String body, Callback callback) {
        // Every url goes through ServerAddress.resolve, so the obrorix.server property redirects
        // login and fetch alike.
        Request request = new Request.Builder()
                .url(ServerAddress.resolve(url))
                .post(RequestBody.create(JSON, body))
                .tag(TAG)
                .build();
        client.newCall(request).enqueue(callback);
    }
}
