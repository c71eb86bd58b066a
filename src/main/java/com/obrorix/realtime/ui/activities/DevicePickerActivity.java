/*
 * Lists the discovered devices sorted by ID and lets the user pick one to connect to. onCreate
 * builds the list and registers a receiver. Each "refreshDevices" broadcast posts updateDeviceList
 * to the main thread, which rebuilds the adapter from a fresh sorted snapshot of the link
 * manager's discovered devices. A static reference tracks the picker on screen: a new onCreate
 * finishes the previous picker, and finish clears the reference. Leaving by selecting a device,
 * the close button or the back key cancels discovery first.
 */
package com.obrorix.realtime.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import com.obrorix.e4realtime.R;
import com.obrorix.empalink.DiscoveredDevice;
import com.obrorix.realtime.EmpaLinkManager;
import com.obrorix.realtime.core.DeviceDiagnostics;
import com.obrorix.realtime.ui.custom.ObrorixHUD;
import com.obrorix.realtime.ui.custom.ObrorixTextView;
import com.obrorix.realtime.ui.custom.MainThreadDispatcher;

import java.util.ArrayList;
import java.util.Comparator;

public final class DevicePickerActivity extends FullscreenActivity {

    /**
     * Registered in onCreate and unregistered by whichever of finish or onDestroy runs first. It
     * is then set to null, so the later call skips unregistering.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared case-sensitively, and a null intent or a null action gives
            // false instead of throwing.
            if (StringsKt.equals(intent != null ? intent.getAction() : null, "refreshDevices", false)) {
                // The list update is posted through MainThreadDispatcher, so the views and the
                // adapter are touched from the main thread.
                MainThreadDispatcher.poster.post(new Function0() {
                    @Override
                    public Object invoke() {
                        updateDeviceList();
                        return Unit.INSTANCE;
                    }
                });
            }
        }
    };
    /**
     * Built in onCreate; updateDeviceList checks it for null before each use.
     */
    private DeviceAdapter deviceAdapter;

    /**
     * The picker on screen, or null once it has finished. getInstance returns it so other classes
     * can refresh it or show dialogs on it.
     */
    private static DevicePickerActivity currentInstance;
    public static final DevicePickerActivity.Companion Companion = new DevicePickerActivity.Companion();

    public final static class Companion {
        private Companion() {
        }

        public final DevicePickerActivity getInstance() {
            return DevicePickerActivity.getInstance();
        }
    }

    /**
     * Shows the no-device panel when there are zero devices and the list otherwise. INVISIBLE
     * keeps both containers in the layout. It then swaps the adapter contents for a new sorted
     * snapshot and hides the HUD.
     */
    private final void updateDeviceList() {
        if (this.getDevices().size() == 0) {
            ((LinearLayout) this.findViewById(R.id.no_device_info_container)).setVisibility(View.VISIBLE);
            ((LinearLayout) this.findViewById(R.id.device_list_container)).setVisibility(View.INVISIBLE);
        } else {
            ((LinearLayout) this.findViewById(R.id.no_device_info_container)).setVisibility(View.INVISIBLE);
            ((LinearLayout) this.findViewById(R.id.device_list_container)).setVisibility(View.VISIBLE);
        }

        // Clearing before addAll replaces the whole list, so devices that left the manager's
        // collection also leave the screen.
        if (this.deviceAdapter != null) {
            this.deviceAdapter.clear();
        }

        if (this.deviceAdapter != null) {
            this.deviceAdapter.addAll(this.getDevices());
        }

        if (this.deviceAdapter != null) {
            this.deviceAdapter.notifyDataSetChanged();
        }

        ObrorixHUD.launcher.hide(this.getApplicationContext(), false);
    }

    /**
     * Builds a dialog with a title only, using the Material alert theme on API 21 and later. Any
     * exception while building it is swallowed, so the picker stays open without a dialog.
     */
    private final void showDeviceNotAllowedDialog() {
        try {
            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    : new AlertDialog.Builder(this);
            final AlertDialog alertDialog = builder.create();
            alertDialog.setTitle("DEVICE NOT ALLOWED");
            alertDialog.setCancelable(true);
            // The dialog is shown by a post through MainThreadDispatcher rather than directly.
            MainThreadDispatcher.poster.post(new Function0() {
                @Override
                public Object invoke() {
                    alertDialog.show();
                    return Unit.INSTANCE;
                }
            });
        } catch (Exception exception) {
        }

    }

    /**
     * Same as the not-allowed dialog, with a message asking for a device reset. The item click
     * uses it for an allowed device that has an identification error, and
     * runIdentificationErrorDialog exposes it to other classes.
     */
    private final void showIdentificationErrorDialog() {
        try {
            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    : new AlertDialog.Builder(this);
            final AlertDialog alertDialog = builder.create();
            alertDialog.setTitle("IDENTIFICATION ERROR");
            alertDialog.setMessage("Please reset E4 and try again");
            alertDialog.setCancelable(true);
            MainThreadDispatcher.poster.post(new Function0() {
                @Override
                public Object invoke() {
                    alertDialog.show();
                    return Unit.INSTANCE;
                }
            });
        } catch (Exception exception) {
        }

    }

    /**
     * Returns a new ArrayList each call, built from the manager's discovered devices with a
     * comparator on deviceId. Callers may modify it without touching the manager's collection.
     */
    public final ArrayList<DiscoveredDevice> getDevices() {
        // Orders devices by deviceId. Kotlin's compareValues places a null ID before any non-null
        // one.
        Comparator<DiscoveredDevice> comparator = new Comparator<DiscoveredDevice>() {
            @Override
            public final int compare(DiscoveredDevice first, DiscoveredDevice second) {
                return ComparisonsKt.compareValues(first.deviceId, second.deviceId);
            }
        };
        return new ArrayList<>(CollectionsKt.sortedWith(
                EmpaLinkManager.Companion.getInstance().getDiscoveredDevices(), comparator));
    }

    /**
     * Unregisters the receiver and clears currentInstance before super.finish, so getInstance
     * returns null as soon as the picker starts closing.
     */
    @Override
    public void finish() {
        try {
            if (this.refreshReceiver != null) {
                this.unregisterReceiver(this.refreshReceiver);
                this.refreshReceiver = null;
            }
        } catch (Exception exception) {
        }

        currentInstance = null;
        super.finish();
        // Called right after finish so that the fade animation replaces the default exit
        // transition.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing the earlier picker sets currentInstance to null through its finish. The next
        // step then points it at this activity.
        DevicePickerActivity previousInstance = currentInstance;
        if (previousInstance != null) {
            previousInstance.finish();
        }

        currentInstance = this;
        this.setContentView(R.layout.activity_device_picker);
        final ListView listView = (ListView) this.findViewById(R.id.deviceListView);
        this.deviceAdapter = new DeviceAdapter();
        listView.setAdapter(this.deviceAdapter);
        // Keeps row clicks going to the list's item listener instead of to child views.
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An item that is not a DiscoveredDevice becomes null, and the click is ignored.
                Object device = listView.getAdapter().getItem(position);
                if (!(device instanceof DiscoveredDevice)) {
                    device = null;
                }

                DiscoveredDevice selectedDevice = (DiscoveredDevice) device;
                // There are three outcomes. An allowed device without an identification error
                // stops discovery, is selected and closes the picker. An allowed device with the
                // error reports its ID and firmware to diagnostics and shows the error dialog, and
                // the picker stays open. A device that is not allowed shows the not-allowed
                // dialog.
                if (selectedDevice != null) {
                    if (selectedDevice.allowed) {
                        if (selectedDevice.hasIdentificationError()) {
                            DeviceDiagnostics.instance.reportFaultyHardwareId(selectedDevice.deviceId, selectedDevice.firmwareVersion);
                            DevicePickerActivity.this.showIdentificationErrorDialog();
                        } else {
                            EmpaLinkManager.Companion.getInstance().cancelDiscovery();
                            EmpaLinkManager.Companion.getInstance().selectDevice(selectedDevice);
                            DevicePickerActivity.this.finish();
                        }
                    } else {
                        DevicePickerActivity.this.showDeviceNotAllowedDialog();
                    }
                }

            }
        });
        ((ImageButton) this.findViewById(R.id.closeButton)).setOnTouchListener(new View.OnTouchListener() {
            // Any touch event, including the first ACTION_DOWN, cancels discovery and closes the
            // picker. Returning true consumes the event.
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                EmpaLinkManager.Companion.getInstance().cancelDiscovery();
                DevicePickerActivity.this.finish();
                return true;
            }
        });
        // Registered only after the adapter exists. The update that follows fills the list without
        // waiting for a broadcast.
        this.registerReceiver(this.refreshReceiver, new IntentFilter("refreshDevices"));
        this.updateDeviceList();
    }

    @Override
    protected void onDestroy() {
        // Does the same cleanup as finish. If finish has already run, the field is null and the
        // receiver is not unregistered twice.
        try {
            if (this.refreshReceiver != null) {
                this.unregisterReceiver(this.refreshReceiver);
                this.refreshReceiver = null;
            }
        } catch (Exception exception) {
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key stops discovery, and the key then goes to the default handling unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EmpaLinkManager.Companion.getInstance().cancelDiscovery();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static entry points for the private dialogs and refresh. Callers usually pass getInstance(),
     * which can be null when no picker is shown.
     */
    public static final void runIdentificationErrorDialog(DevicePickerActivity activity) {
        activity.showIdentificationErrorDialog();
    }

    public static final void runDeviceNotAllowedDialog(DevicePickerActivity activity) {
        activity.showDeviceNotAllowedDialog();
    }

    public static final DevicePickerActivity getInstance() {
        return currentInstance;
    }

    public static final void refreshDeviceList(DevicePickerActivity activity) {
        activity.updateDeviceList();
    }

    /**
     * super.getView inflates list_item_device and fills deviceNameTextView from the item's string
     * form. The text and alpha set below then overwrite it.
     */
    public final class DeviceAdapter extends ArrayAdapter<DiscoveredDevice> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem = super.getView(position, convertView, parent);
            DiscoveredDevice device = this.getItem(position);
            ObrorixTextView nameLabel = (ObrorixTextView) listItem.findViewById(R.id.deviceNameTextView);
            // When the name contains "E4", the label gets an "E4 " prefix. For example,
            // serial "A012" with label "L" gives "E4 A012 L", or "E4 •••••• L" if identification
            // failed.
            if (StringsKt.contains(device.name, "E4", false)) {
                nameLabel.setText(String.format("E4 %s %s", device.deviceId, device.label));
                if (device.hasIdentificationError()) {
                    // the serial number is masked when identification failed
                    nameLabel.setText(String.format("E4 •••••• %s", device.label));
                }
            } else {
                nameLabel.setText(String.format("%s %s", device.deviceId, device.label));
                if (device.hasIdentificationError()) {
                    nameLabel.setText(String.format("•••••• %s", device.label));
                }
            }

            // Alpha works out as follows: allowed gives 1.0; not allowed with an identification
            // error gives 0.2; not allowed without the error gives 1.0.
            nameLabel.setAlpha(device.allowed ? 1.0F : (device.hasIdentificationError() ? 0.2F : 1.0F));
            return listItem;
        }


        public DeviceAdapter() {
            // The initial rows are the getDevices snapshot taken here. Later changes come only
            // through updateDeviceList.
            super(DevicePickerActivity.this, R.layout.list_item_device, R.id.deviceNameTextView, DevicePickerActivity.this.getDevices());
        }
    }
}
