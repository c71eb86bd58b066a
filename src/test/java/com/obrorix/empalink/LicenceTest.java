/*
 * Checks that EmpaDeviceManager turns down an API-key login and any connection while no valid
 * profile is stored, and that ProfileManager refuses a profile whose signature does not verify.
 * Each test runs against a VendorServer started in setUp and stopped in tearDown, with
 * AppHost.prepare called only once the server is up.
 */
package com.obrorix.empalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.obrorix.empalink.status.ConnectionStatus;
import com.obrorix.host.AppHost;
import com.obrorix.host.VendorServer;
import com.obrorix.realtime.EmpaLinkManager;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's API-key login is a licence check: without the vendor's profile nothing connects. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.serve();
        AppHost.prepare();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void apiKeyLoginIsRefusedAndConnectingNeedsAValidProfile() {
        EmpaLinkManager listener = EmpaLinkManager.instance;
        EmpaDeviceManager manager = new EmpaDeviceManager(app, listener, listener, listener);
        manager.authenticateWithAPIKey("any-key");
        try {
            // The predicate never holds, so the wait just pumps pending work for up to 3000 ms.
            // The refused login is expected to come out of that wait as an EmpaRuntimeException,
            // so reaching fail means the refusal never surfaced.
            AppHost.waitUntil(() -> false, 3000);
            fail("the refused login must surface");
        } catch (EmpaRuntimeException expected) {
            assertEquals("Login failed and you don't have a valid local configuration profile", expected.getMessage());
        }

        DiscoveredDevice device = new DiscoveredDevice();
        device.deviceId = "a1b2c3";
        // The device carries only an id and an empty DeviceInfo, because the connect is expected
        // to stop at the missing configuration before any device detail matters.
        device.deviceInfo = new DeviceInfo();
        try {
            manager.connectDevice(device);
            fail("no profile, no connection");
        } catch (EmpaRuntimeException expected) {
            assertEquals("Configuration data missing", expected.getMessage());
        }
        // The failed connect must leave the shared EmpaLinkManager, which served as all three
        // listeners, reporting DISCONNECTED.
        assertEquals(ConnectionStatus.DISCONNECTED, listener.getLastStatus());
    }

    @Test
    public void aProfileWithoutTheVendorsSignatureIsNotValid() {
        ProfileManager profile = new ProfileManager(app);
        assertFalse(profile.hasValidProfile());
        profile.saveProfile("{\"devices\":[\"a1b2c3\"],\"session_length\":60}".getBytes(StandardCharsets.UTF_8));
        profile.saveSignature(new byte[256]);
        // A fresh ProfileManager reads back what the first one saved. Because the signature is
        // refused, the device list and session length in the saved JSON are never exposed:
        // getDevices gives null and getSessionLength gives -1.
        assertFalse(new ProfileManager(app).hasValidProfile());
        assertNull(profile.getDevices());
        assertEquals(-1, profile.getSessionLength());
    }
}
