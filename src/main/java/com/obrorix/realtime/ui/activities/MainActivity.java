/*
 * The screen keeps no link state of its own: each resume sets its listeners on the EmpaLinkManager
 * singleton again and repaints from the manager's last-known values. Each callback posts its view
 * work through MainThreadDispatcher.poster instead of touching views on the calling thread. The
 * connect button toggles: while linked it disconnects, and otherwise it first checks the
 * fine-location permission, which Android 6 and later need for Bluetooth scans, then starts
 * discovery and the picker. A CONNECTED status closes the HUD, registers the chart listeners and
 * opens the graph.
 */
package com.obrorix.realtime.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.obrorix.e4realtime.R;
import com.obrorix.empalink.DiscoveredDevice;
import com.obrorix.empalink.EmpaDeviceManager;
import com.obrorix.empalink.status.ConnectionStatus;
import com.obrorix.empalink.status.SessionStatus;
import com.obrorix.realtime.EmpaLinkManager;
import com.obrorix.realtime.ui.ChartRegistry;
import com.obrorix.realtime.ui.custom.CoolBar;
import com.obrorix.realtime.ui.custom.MainThreadDispatcher;
import com.obrorix.realtime.ui.custom.ObrorixHUD;
import com.obrorix.realtime.ui.custom.ObrorixTextView;

import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The home screen: connects the band through discovery and the picker, opens the live graph once
 * connected, and shows the link, battery, temperature, upload state and activity levels.
 */
public final class MainActivity extends FullscreenActivity {
    /**
     * The request code matched in onRequestPermissionsResult; results with any other code are
     * ignored there.
     */
    private static final int LOCATION_REQUEST = 1;

    private ObrorixTextView statusLabel;
    private ObrorixTextView batteryLabel;
    private ObrorixTextView temperatureLabel;
    private ObrorixTextView uploadLabel;
    private CoolBar edaBar;
    private CoolBar accXBar;
    private CoolBar accYBar;
    private CoolBar accZBar;
    private Button connectButton;
    private Button graphButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or every lookup returns null.
        setContentView(R.layout.activity_main);
        // The casts assume the layout's view types; a mismatch throws ClassCastException here in
        // onCreate.
        statusLabel = (ObrorixTextView) findViewById(R.id.statusLabel);
        batteryLabel = (ObrorixTextView) findViewById(R.id.batteryLabel);
        temperatureLabel = (ObrorixTextView) findViewById(R.id.temperatureLabel);
        uploadLabel = (ObrorixTextView) findViewById(R.id.uploadLabel);
        edaBar = (CoolBar) findViewById(R.id.edaBar);
        accXBar = (CoolBar) findViewById(R.id.accXBar);
        accYBar = (CoolBar) findViewById(R.id.accYBar);
        accZBar = (CoolBar) findViewById(R.id.accZBar);
        connectButton = (Button) findViewById(R.id.connectButton);
        graphButton = (Button) findViewById(R.id.graphButton);

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MainActivity.this.onConnectButton();
            }
        });
        graphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Opens the graph by hand; showStatus keeps this button visible only while
                // CONNECTED.
                MainActivity.this.startActivity(new Intent(MainActivity.this, GraphActivity.class));
            }
        });
        ((ImageButton) findViewById(R.id.profileButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, ProfileActivity.class));
            }
        });
        ((ImageButton) findViewById(R.id.infoButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Starts the tooltip screen through its Kotlin companion, passing an icon, a title
                // and a body.
                TooltipActivity.Companion.start(MainActivity.this, R.drawable.ic_icon_realtime,
                        MainActivity.this.getString(R.string.tooltip_title), MainActivity.this.getString(R.string.tooltip_content));
            }
        });

        // Passes the application context rather than the activity, so the singleton keeps no
        // reference to this screen.
        EmpaLinkManager.Companion.getInstance().initDeviceManager(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are set again on every resume, so a recreated or returning activity takes over
        // the manager's callbacks.
        registerListeners();
        // Paints from the manager's last values so the screen is right before the next callback
        // arrives.
        EmpaLinkManager manager = EmpaLinkManager.Companion.getInstance();
        showStatus(manager.getLastStatus());
        showBattery(manager.getLastBatteryLevel());
        showTemperature(manager.getLastTemperature());
        showUpload(manager.getLastSyncStatus(), manager.getLastSyncProgress());
        // The bars jump to the stored percentages without animation; live acceleration samples
        // redraw them with animation.
        showLevels(false);
    }

    private void registerListeners() {
        EmpaLinkManager manager = EmpaLinkManager.Companion.getInstance();
        manager.setOnStatusChangedListener(new EmpaLinkManager.StatusChangedListener() {
            @Override
            public void onStatusChanged(final ConnectionStatus status) {
                // The status is captured as final, so the posted block shows the value of this
                // callback, not a later one.
                MainThreadDispatcher.poster.post(new Function0() {
                    @Override
                    public Object invoke() {
                        MainActivity.this.onLinkStatus(status);
                        return Unit.INSTANCE;
                    }
                });
            }

            @Override
            public void onBluetoothStateChanged() {
                MainThreadDispatcher.poster.post(new Function0() {
                    @Override
                    public Object invoke() {
                        // Re-reads the last status so the label switches between the status name
                        // and the Bluetooth-off text.
                        MainActivity.this.showStatus(EmpaLinkManager.Companion.getInstance().getLastStatus());
                        return Unit.INSTANCE;
                    }
                });
            }

            @Override
            public void onEnableBluetoothRequested() {
                MainThreadDispatcher.poster.post(new Function0() {
                    @Override
                    public Object invoke() {
                        // Asks the user to turn Bluetooth on through the system dialog, without
                        // waiting for a result.
                        MainActivity.this.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                        return Unit.INSTANCE;
                    }
                });
            }

            @Override
            public void onBatteryLevel(final float value) {
                MainThreadDispatcher.poster.post(new Function0() {
                    @Override
                    public Object invoke() {
                        MainActivity.this.showBattery(value);
                        return Unit.INSTANCE;
                    }
                });
            }
        });
        manager.setOnDiscoveryListener(new EmpaLinkManager.DiscoveryListener() {
            @Override
            public void onDevicesDiscovered(List<? extends DiscoveredDevice> devices) {
                // The list is not passed on: only a bare refreshDevices broadcast is sent,
                // straight from the calling thread.
                MainActivity.this.sendBroadcast(new Intent("refreshDevices"));
            }

            @Override
            public void onDiscoveryFailed() {
                MainThreadDispatcher.poster.post(new Function0() {
                    @Override
                    public Object invoke() {
                        // Hides the HUD that discover showed and puts the failure text where the
                        // status goes; the next status update overwrites it.
                        ObrorixHUD.launcher.hide(MainActivity.this.getApplicationContext(), false);
                        MainActivity.this.statusLabel.setText(R.string.discovery_failed);
                        return Unit.INSTANCE;
                    }
                });
            }
        });
        manager.setOnUploadListener(new EmpaLinkManager.UploadListener() {
            @Override
            public void onSessionStatus(final SessionStatus status, final float progress) {
                MainThreadDispatcher.poster.post(new Function0() {
                    @Override
                    public Object invoke() {
                        MainActivity.this.showUpload(status, progress);
                        return Unit.INSTANCE;
                    }
                });
            }
        });
        manager.setOnTemperatureValueListener(new EmpaLinkManager.TemperatureValueListener() {
            @Override
            public void onTemperatureValue(final float value, double timestamp) {
                MainThreadDispatcher.poster.post(new Function0() {
                    @Override
                    public Object invoke() {
                        MainActivity.this.showTemperature(value);
                        return Unit.INSTANCE;
                    }
                });
            }
        });
        manager.setOnAccelerationValueListener(new EmpaLinkManager.AccelerationValueListener() {
            @Override
            public void onAccelerationValue(int x, int y, int z, double timestamp) {
                MainThreadDispatcher.poster.post(new Function0() {
                    @Override
                    public Object invoke() {
                        // The sample values are ignored: on every acceleration sample the bars
                        // redraw from the manager's sums, with animation.
                        MainActivity.this.showLevels(true);
                        return Unit.INSTANCE;
                    }
                });
            }
        });
    }

    private void onLinkStatus(ConnectionStatus status) {
        showStatus(status);
        // CONNECTING shows the connecting HUD; CONNECTED and DISCONNECTED both hide it, so a
        // failed attempt does not leave it on screen.
        if (status == ConnectionStatus.CONNECTING) {
            ObrorixHUD.launcher.showConnecting(getApplicationContext());
        } else if (status == ConnectionStatus.CONNECTED) {
            ObrorixHUD.launcher.hide(getApplicationContext(), false);
            // The chart listeners are registered on every move to CONNECTED, before the graph
            // screen is started.
            ChartRegistry.getInstance().registerListeners();
            startActivity(new Intent(this, GraphActivity.class));
        } else if (status == ConnectionStatus.DISCONNECTED) {
            ObrorixHUD.launcher.hide(getApplicationContext(), false);
        }
    }

    private void onConnectButton() {
        EmpaLinkManager manager = EmpaLinkManager.Companion.getInstance();
        ConnectionStatus status = manager.getLastStatus();
        // CONNECTING counts as linked, so the button can also cancel an attempt in progress by
        // disconnecting.
        if (status == ConnectionStatus.CONNECTED || status == ConnectionStatus.CONNECTING) {
            EmpaDeviceManager deviceManager = manager.getDeviceManager();
            // A null device manager makes the press do nothing.
            if (deviceManager != null) {
                deviceManager.disconnect();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Below Android 6 the permission comes with the install, so only later versions ask at
            // run time; the answer arrives in onRequestPermissionsResult, which starts discovery
            // if it is granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        } else {
            discover();
        }
    }

    private void discover() {
        // Discovery is requested before the picker opens, and the HUD is shown last.
        EmpaLinkManager.Companion.getInstance().requestDiscover();
        startActivity(new Intent(this, DevicePickerActivity.class));
        ObrorixHUD.launcher.showDiscovering(getApplicationContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_REQUEST) {
            return;
        }
        // An empty result, as when the request is interrupted, counts as a refusal and brings up
        // the dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            discover();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.permission_dialog_title)
                    .setMessage(R.string.permission_dialog_message)
                    .setPositiveButton(R.string.permission_dialog_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            MainActivity.this.startActivity(new AppDetailsSettingsIntent());
                        }
                    })
                    .setNegativeButton(R.string.permission_dialog_cancel, NoOpClickListener.INSTANCE)
                    .show();
        }
    }

    private void showStatus(ConnectionStatus status) {
        // A missing adapter counts as Bluetooth off, so a device without Bluetooth shows the off
        // text instead of a status.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean bluetoothOff = adapter == null || !adapter.isEnabled();
        statusLabel.setText(bluetoothOff ? getString(R.string.bluetooth_off) : status.name());
        boolean linked = status == ConnectionStatus.CONNECTED || status == ConnectionStatus.CONNECTING;
        // The same button disconnects while CONNECTING or CONNECTED, matching onConnectButton.
        connectButton.setText(linked ? R.string.disconnect : R.string.connect);
        // GONE, not INVISIBLE, so the graph button takes no space until the band is connected.
        graphButton.setVisibility(status == ConnectionStatus.CONNECTED ? View.VISIBLE : View.GONE);
    }

    private void showBattery(float level) {
        // The level is treated as a 0 to 1 fraction: 0.756 shows as "76 %", because %.0f rounds
        // 75.6 up, and %% prints a literal percent sign.
        batteryLabel.setText(String.format(Locale.US, "%.0f %%", level * 100));
    }

    private void showTemperature(float value) {
        // Any negative value counts as no reading and shows a dash; otherwise one decimal with a
        // dot under Locale.US, so 36.54 shows as "36.5 °C".
        temperatureLabel.setText(value < 0 ? "- \u00b0C" : String.format(Locale.US, "%.1f \u00b0C", value));
    }

    private void showUpload(SessionStatus status, float progress) {
        // Only UPLOAD_PROGRESS_UPDATE carries a percentage, so progress 0.4 shows as
        // "UPLOAD_PROGRESS_UPDATE 40 %", and every other state shows its name alone.
        uploadLabel.setText(status == SessionStatus.UPLOAD_PROGRESS_UPDATE
                ? String.format(Locale.US, "%s %.0f %%", status.name(), progress * 100)
                : status.name());
    }

    private void showLevels(boolean animated) {
        EmpaLinkManager manager = EmpaLinkManager.Companion.getInstance();
        // The percentages come from the manager; the animated flag changes only how each bar moves
        // to its value.
        edaBar.setPercentage(manager.getLastGsrPercentage(), animated);
        accXBar.setPercentage(manager.getAccXSumPercentage(), animated);
        accYBar.setPercentage(manager.getAccYSumPercentage(), animated);
        accZBar.setPercentage(manager.getAccZSumPercentage(), animated);
    }
}
