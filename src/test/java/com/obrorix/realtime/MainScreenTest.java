/*
 * Drives the app's screens under Robolectric against the shared EmpaLinkManager singleton, a
 * Wristband that advertises and streams values, and the server from AppHost.serve(). Each test
 * builds activities, clicks views and idles the main looper so posted work runs, then checks
 * labels, dialogs and the intents the app started. setUp saves a logged-in user before any screen
 * is built. tearDown returns the singleton to READY with no device manager, because its state
 * would otherwise carry into the next test. The started-intent queue is shared as well, so the
 * helpers drain it as they search it.
 */
package com.obrorix.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.obrorix.e4realtime.R;
import com.obrorix.empalink.DiscoveredDevice;
import com.obrorix.empalink.status.ConnectionStatus;
import com.obrorix.host.AppHost;
import com.obrorix.host.VendorServer;
import com.obrorix.host.Wristband;
import com.obrorix.realtime.core.RealtimeUser;
import com.obrorix.realtime.ui.activities.DevicePickerActivity;
import com.obrorix.realtime.ui.activities.GraphActivity;
import com.obrorix.realtime.ui.activities.LoginActivity;
import com.obrorix.realtime.ui.activities.MainActivity;
import com.obrorix.realtime.ui.activities.ProfileActivity;
import com.obrorix.realtime.ui.activities.StarterActivity;
import com.obrorix.realtime.ui.activities.TooltipActivity;
import com.obrorix.realtime.ui.custom.CoolBar;
import com.obrorix.realtime.ui.custom.ObrorixHUD;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen, the device picker, and the profile with its logout. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A static singleton, so everything it holds outlives a single test; tearDown resets it.
     */
    private final EmpaLinkManager manager = EmpaLinkManager.instance;
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.serve();
        AppHost.prepare();
        // Category 100 is what the profile test expects to see shown as ADMIN. No account is added
        // on the server here, and the first test expects its upload to end in
        // UNAUTHORIZED_USER_ERROR.
        RealtimeUser.Companion.saveUser(new RealtimeUser(new JSONObject().put("user_id", 7)
                .put("user_email", "ada@example.com").put("user_category", 100)));
    }

    @After
    public void tearDown() {
        // Discovery, model values, device manager and status are all reset because the singleton
        // keeps them from one test to the next.
        manager.cancelDiscovery();
        manager.resetModelValues();
        manager.setDeviceManager(null);
        manager.didUpdateStatus(ConnectionStatus.READY);
        server.stop();
    }

    private static void idle() {
        // Runs every due task queued on the main looper, so posted UI updates are applied before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The latest intent started for that screen since the last look; null if none. */
    private Intent started(Class<?> screen) {
        // Returns the first matching intent the loop meets, not the last, yet drains the whole
        // queue. A later lookup therefore sees only intents started after this call, and intents
        // for other screens are dropped.
        Intent found = null;
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            if (found == null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                found = next;
            }
        }
        return found;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenConnectsTheBandThroughThePickerAndOpensTheGraph() {
        // Granting the permission up front lets the connect click go straight to discovery instead
        // of asking for it, as the refusal test does.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNotNull(manager.getDeviceManager());
        // a new device manager starts DISCONNECTED
        assertEquals("DISCONNECTED", text(main, R.id.statusLabel));

        // A click while disconnected starts discovery, which starts both the HUD and the picker.
        main.findViewById(R.id.connectButton).performClick();
        idle();
        // peek leaves the HUD intent in the queue, so it must come before started(), which drains
        // the queue.
        assertEquals("DISCOVERING...", shadowOf(app).peekNextStartedActivity().getStringExtra("message"));
        Intent pickerIntent = started(DevicePickerActivity.class);
        assertNotNull(pickerIntent);

        DevicePickerActivity picker = Robolectric.buildActivity(DevicePickerActivity.class, pickerIntent).setup().get();
        Wristband band = new Wristband("00:11:22:AA:BB:CC", "a1b2c3");
        band.advertise(90);
        idle();
        ListView list = picker.findViewById(R.id.deviceListView);
        assertEquals(1, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        // The row text carries the id passed to the Wristband constructor, not its address.
        assertEquals("E4 a1b2c3 A02933", row.getText().toString());

        // Clicking an allowed row finishes the picker at once; the status change reaches the main
        // screen only after idling.
        list.performItemClick(row, 0, 0);
        assertTrue(picker.isFinishing());
        idle();
        assertEquals("CONNECTING", text(main, R.id.statusLabel));
        assertEquals("CONNECTING...", started(ObrorixHUD.class).getStringExtra("message"));

        band.acceptConnection();
        band.streamBvp(0.1f, 0.2f);
        idle();
        assertEquals("CONNECTED", text(main, R.id.statusLabel));
        assertNotNull(manager.getOnRealtimeGSRValueListener());
        assertNotNull(started(GraphActivity.class));

        band.streamBattery(75);
        band.streamTemperature(33.5f);
        band.streamGsr(5f);
        band.streamAcceleration(1524, 0, 0);
        idle();
        assertEquals("75 %", text(main, R.id.batteryLabel));
        assertEquals("33.5 \u00b0C", text(main, R.id.temperatureLabel));
        // GSR 5 fills a quarter of the EDA bar, and an x acceleration of 1524 fills half of its
        // bar; ManagerRulesTest checks the same scales.
        assertEquals(0.25f, ((CoolBar) main.findViewById(R.id.edaBar)).getPercentage(), 1e-6f);
        assertEquals(0.5f, ((CoolBar) main.findViewById(R.id.accXBar)).getPercentage(), 1e-6f);

        // Profile and info clicks start their screens without idling, so their intents are already
        // queued when the lookup runs.
        main.findViewById(R.id.profileButton).performClick();
        assertNotNull(started(ProfileActivity.class));
        main.findViewById(R.id.infoButton).performClick();
        Intent tooltip = started(TooltipActivity.class);
        assertEquals(app.getString(R.string.tooltip_title), tooltip.getStringExtra("title"));

        // A second connect click while connected disconnects. The upload that follows ends
        // asynchronously, so waitUntil polls the upload label for up to 5000 ms.
        main.findViewById(R.id.connectButton).performClick();
        idle();
        assertEquals("DISCONNECTED", text(main, R.id.statusLabel));
        assertTrue(AppHost.waitUntil(() -> text(main, R.id.uploadLabel).equals("UNAUTHORIZED_USER_ERROR"), 5000));
    }

    @Test
    public void aRefusedLocationPermissionOffersTheAppSettings() {
        // No permission is granted in this test, so the click requests fine location instead of
        // discovering.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.connectButton).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The refusal is delivered by hand with request code 1.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the refusal dialog opens this app's details page in the system
        // settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = nextStarted();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.obrorix.e4realtime", settings.getDataString());
    }

    private static DiscoveredDevice device(String id, boolean allowed) {
        DiscoveredDevice device = new DiscoveredDevice();
        device.deviceId = id;
        device.name = "Obrorix E4 " + id;
        // The label is L plus the first character of the id, which gives the La and L0 seen in the
        // picker rows.
        device.label = "L" + id.charAt(0);
        device.allowed = allowed;
        device.firmwareVersion = "FW 2.1.0 (4660)";
        return device;
    }

    private static String dialogTitle() {
        // Idles first so a dialog posted by the click exists before the latest one is read.
        idle();
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void pickerSortsMasksAndRefusesDevices() {
        // Discovery starts before the picker is built, and devices go straight into the manager's
        // list with no band involved.
        manager.initDeviceManager(app);
        idle();
        manager.requestDiscover();
        manager.getDiscoveredDevices().add(device("b00002", true));
        manager.getDiscoveredDevices().add(device("000000", false));
        manager.getDiscoveredDevices().add(device("a00001", false));
        DevicePickerActivity picker = Robolectric.buildActivity(DevicePickerActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.deviceListView);
        // Rows are sorted by id, not kept in insertion order: 000000, a00001, b00002. The 000000
        // row is masked and drawn at 0.2 alpha. a00001 is also not allowed but stays at full
        // alpha, so dimming does not follow the allowed flag.
        TextView masked = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("E4 \u2022\u2022\u2022\u2022\u2022\u2022 L0", masked.getText().toString());
        assertEquals(0.2f, masked.getAlpha(), 1e-6f);
        assertEquals("E4 a00001 La", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        assertEquals(1f, list.getAdapter().getView(1, null, list).getAlpha(), 1e-6f);

        // Clicking the row that is not allowed only shows a dialog; the status stays DISCOVERING.
        list.performItemClick(null, 1, 0);
        assertEquals("DEVICE NOT ALLOWED", dialogTitle());
        ((DiscoveredDevice) list.getAdapter().getItem(0)).allowed = true;
        // Even once it is allowed, the 000000 row is refused with an error dialog of its own.
        list.performItemClick(null, 0, 0);
        assertEquals("IDENTIFICATION ERROR", dialogTitle());
        assertEquals(ConnectionStatus.DISCOVERING, manager.getLastStatus());

        // Back returns the status to READY. Discovery is then started again so the close button's
        // effect can be seen on its own.
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ConnectionStatus.READY, manager.getLastStatus());
        manager.requestDiscover();
        // The close button reacts to ACTION_DOWN alone, with no ACTION_UP or click. It resets the
        // status, finishes the picker and clears its static instance.
        picker.findViewById(R.id.closeButton).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(ConnectionStatus.READY, manager.getLastStatus());
        assertTrue(picker.isFinishing());
        assertNull(DevicePickerActivity.getInstance());
    }

    @Test
    public void profileShowsTheUserAndLogoutEndsEverything() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("ada@example.com", text(profile, R.id.accountUsernameTextView));
        assertEquals("ADMIN", text(profile, R.id.accountTypeTextView));

        // The dialog message depends on the status at click time. With READY it names the user's
        // email; with CONNECTING it is the logout-and-disconnect text.
        profile.findViewById(R.id.logout_button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log out ada@example.com?", shadowOf(dialog).getMessage().toString());
        manager.didUpdateStatus(ConnectionStatus.CONNECTING);
        profile.findViewById(R.id.logout_button).performClick();
        idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.logout_and_disconnect_dialog_message), shadowOf(dialog).getMessage().toString());

        // The negative button confirms the logout here: it starts the login screen, finishes the
        // profile and clears the saved user.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(profile.isFinishing());
        assertNull(RealtimeUser.Companion.getUser());
        // With no saved user left, StarterActivity goes straight to the login screen.
        Robolectric.buildActivity(StarterActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
