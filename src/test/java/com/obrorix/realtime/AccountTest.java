/*
 * Drives the realtime app's account flow under Robolectric: StarterActivity routing, typing into
 * and submitting LoginActivity, the stored RealtimeUser, the session cookie kept by
 * PersistentCookieStore, and migration of an email-only user. setUp registers two accounts on a
 * fresh VendorServer, and tearDown clears SessionStore and stops the server so no session leaks
 * into the next test. The helpers chain: typeIn builds a set-up login screen, submit clicks its
 * button after resetting the dialog record, and answer waits for either outcome and reads the
 * dialog text.
 */
package com.obrorix.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.obrorix.e4realtime.R;
import com.obrorix.empalink.ServerAddress;
import com.obrorix.empalink.cookie.PersistentCookieStore;
import com.obrorix.host.AppHost;
import com.obrorix.host.VendorServer;
import com.obrorix.realtime.core.DeviceMode;
import com.obrorix.realtime.core.RealtimeUser;
import com.obrorix.realtime.storage.UserStore;
import com.obrorix.realtime.ui.activities.LoginActivity;
import com.obrorix.realtime.ui.activities.MainActivity;
import com.obrorix.realtime.ui.activities.StarterActivity;
import com.obrorix.realtime.ui.custom.ObrorixHUD;

import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start routing, login, user migration and the stored user and cookies. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.serve();
        // A user_category of 100 is what the success test expects to become DeviceMode.Admin.
        server.addAccount("ada@example.com", "secret1", new JSONObject().put("user_id", 7)
                .put("user_email", "ada@example.com").put("user_category", 100));
        // This account's answer holds only a user_id. Its user therefore has no email, and logging
        // in with it is expected to end in the critical error.
        server.addAccount("nobody@example.com", "secret2", new JSONObject().put("user_id", 8));
    }

    @After
    public void tearDown() {
        SessionStore.instance.clear();
        server.stop();
    }

    private String nextScreen() {
        // Each call removes the oldest recorded launch, so repeated calls walk through launches in
        // order and null means nothing more was started.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private LoginActivity typeIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        return login;
    }

    private LoginActivity submit(String email, String password) {
        // Resetting first keeps a dialog from an earlier attempt in the same test from being read
        // as this attempt's answer.
        ShadowAlertDialog.reset();
        LoginActivity login = typeIn(email, password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Logs in through the screen; returns the error dialog's message, or null on success. */
    private String logIn(String email, String password) {
        return answer(submit(email, password));
    }

    private String answer(LoginActivity login) {
        // Success shows as the screen finishing and failure as an alert, and the assert fails the
        // test if neither happens within 5 s. Once the wait ends, any dialog present wins and its
        // message is returned.
        assertTrue(AppHost.waitUntil(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private boolean hasSessionCookie() {
        // A new store is built on each call, so the check reflects the cookies stored at that
        // moment.
        for (HttpCookie cookie : new PersistentCookieStore(app).getCookies()) {
            if (cookie.getName().equals("session_id")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void starterRoutesByLoginState() throws Exception {
        Robolectric.buildActivity(StarterActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextScreen());
        // A stored user with an id and an email is enough for the next StarterActivity to route to
        // MainActivity instead of LoginActivity.
        RealtimeUser.Companion.saveUser(new RealtimeUser(new JSONObject().put("user_id", 3).put("user_email", "x@example.com")));
        Robolectric.buildActivity(StarterActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    @Test
    public void goodCredentialsStoreTheUserAndOpenTheMainScreen() {
        assertNull(logIn("ada@example.com", "secret1"));
        assertEquals(MainActivity.class.getName(), nextScreen());
        RealtimeUser user = RealtimeUser.Companion.getUser();
        assertEquals(7, user.getId());
        assertEquals(DeviceMode.Admin, user.getCategory());
        assertTrue(hasSessionCookie());
        assertTrue(RealtimeUser.Companion.isLoggedIn());
    }

    @Test
    public void loginButtonNeedsMoreThanThreeCharactersInEachField() {
        // Each field needs more than three characters after trimming: " abc " is five characters
        // long but trims to three, so the button stays disabled and is drawn at alpha 0.2.
        Button button = typeIn("abcd", " abc ").findViewById(R.id.login_button);
        assertFalse(button.isEnabled());
        assertEquals(0.2f, button.getAlpha(), 1e-6f);
        button = typeIn("abcd", "abcd").findViewById(R.id.login_button);
        assertTrue(button.isEnabled());
    }

    @Test
    public void eachFailureShowsItsMessageAndClearsTheSession() throws Exception {
        // Each logIn resets the dialog record, so every assertion sees only its own attempt. A
        // wrong password and an email of three spaces get different messages: wrong credentials
        // for the first, invalid credentials for the second.
        assertEquals(app.getString(R.string.login_error_dialog_message_wrong_credentials), logIn("ada@example.com", "wrong"));
        assertEquals(app.getString(R.string.login_error_dialog_message_invalid_credentials), logIn("   ", "secret1"));
        assertNull(logIn("ada@example.com", "secret1"));
        assertTrue(hasSessionCookie());
        // "ok", but the user in the answer has no email
        assertEquals(app.getString(R.string.login_error_dialog_message_critical), logIn("nobody@example.com", "secret2"));
        // The critical failure also removes the session cookie that the good login just before had
        // stored.
        assertFalse(hasSessionCookie());
        // An address whose path the server does not serve yields the generic error message. The
        // property stays set for the rest of this test.
        System.setProperty(ServerAddress.PROPERTY, server.baseUrl() + "/missing");
        assertEquals(app.getString(R.string.login_error_dialog_message), logIn("ada@example.com", "secret1"));
        // a network failure that comes back before the main thread has shown the loading HUD
        int closedPort;
        // Port 0 lets the system choose a free loopback port, and closing the socket at once
        // leaves a port where connections are refused.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = unused.getLocalPort();
        }
        System.setProperty(ServerAddress.PROPERTY, "http://127.0.0.1:" + closedPort);
        // Older launches are dropped so that the next started activity read below is the HUD
        // launched by this attempt.
        shadowOf(app).clearNextStartedActivities();
        LoginActivity login = submit("ada@example.com", "secret1");
        // The pause lets the refused connection fail before the posted HUD launch is turned into a
        // screen.
        Thread.sleep(300);
        assertEquals(app.getString(R.string.login_error_dialog_message), answer(login));
        ObrorixHUD hud = Robolectric.buildActivity(ObrorixHUD.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // A HUD opened after the failure finishes immediately, so a late loading overlay cannot
        // cover the error dialog.
        assertTrue(hud.isFinishing());
    }

    @Test
    public void anOldEmailOnlyUserIsFetchedOnce() throws Exception {
        // signIn opens a session without the login screen. Setting only the email leaves a store
        // that holds an email but no user JSON.
        assertTrue(AppHost.signIn("ada@example.com", "secret1"));
        UserStore.INSTANCE.setEmail("ada@example.com");
        // the old email alone already makes a user, with id 0
        assertEquals(0, RealtimeUser.Companion.getUser().getId());
        RealtimeUser.Companion.migrate();
        // Migration runs in the background and ends by setting the stored version to 8202, the
        // build number also shown in AppStartTest's version string. The user then comes from the
        // server with the ada account's id, 7.
        assertTrue(AppHost.waitUntil(() -> UserStore.INSTANCE.getVersion() == 8202, 5000));
        assertEquals(7, RealtimeUser.Companion.getUser().getId());

        // migrated and cached: no second fetch replaces the stored user
        RealtimeUser.Companion.saveUser(new RealtimeUser(new JSONObject().put("user_id", 9).put("user_email", "kept@example.com")));
        RealtimeUser.Companion.migrate();
        // Waiting 300 ms on a predicate that never holds gives a second fetch time to land, so the
        // check would catch one.
        AppHost.waitUntil(() -> false, 300);
        assertEquals(9, RealtimeUser.Companion.getUser().getId());
        // an emptied cache is fetched again even at version 8202
        UserStore.INSTANCE.setUserJson("");
        // With the cached JSON emptied and the user logged out, migrate fetches again even though
        // the version already reads 8202. The wait accepts only the server's id 7.
        RealtimeUser.Companion.logout();
        RealtimeUser.Companion.migrate();
        assertTrue(AppHost.waitUntil(() -> RealtimeUser.Companion.getUser() != null && RealtimeUser.Companion.getUser().getId() == 7, 5000));
    }

    @Test
    public void userRecordsFallBackAndValidate() throws Exception {
        // A record with only "username" takes it as the email and defaults the id and category to
        // 0. toJson writes user_id, user_email, user_type and user_category, in that order.
        RealtimeUser old = new RealtimeUser(new JSONObject().put("username", "old@example.com"));
        assertEquals("old@example.com", old.getEmail());
        assertEquals(0, old.getId());
        assertEquals(DeviceMode.Normal, old.getCategory());
        assertEquals("{\"user_id\":0,\"user_email\":\"old@example.com\",\"user_type\":0,\"user_category\":0}", old.toJson());
        assertEquals(DeviceMode.Study, new RealtimeUser(new JSONObject().put("user_category", 2)).getCategory());
        // A blank email or a negative id makes a record invalid, while the id 0 of the old record
        // still counts as valid.
        assertTrue(new RealtimeUser(new JSONObject().put("user_id", 1).put("user_email", "  ")).isInvalid());
        assertTrue(new RealtimeUser(new JSONObject().put("user_id", -1).put("user_email", "a@b.c")).isInvalid());
        assertFalse(old.isInvalid());
        UserStore.INSTANCE.setUserJson("{not json");
        // Stored JSON that cannot be parsed yields no user rather than throwing.
        assertNull(RealtimeUser.Companion.getUser());
    }
}
