/*
 * Shows the signed-in account's email, a role label and a fixed version string, and offers logout
 * through a confirmation dialog. YES resets the charts and disconnects the device, then resets
 * startup state, clears the session and the stored user, and restarts at the login screen in a
 * cleared task. NO only dismisses the dialog. Static run* helpers let other classes call these
 * private steps on a given instance.
 */
package com.obrorix.realtime.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import com.obrorix.e4realtime.R;
import com.obrorix.empalink.EmpaDeviceManager;
import com.obrorix.empalink.status.ConnectionStatus;
import com.obrorix.realtime.EmpaLinkManager;
import com.obrorix.realtime.SessionStore;
import com.obrorix.realtime.StartupHelper;
import com.obrorix.realtime.core.DeviceMode;
import com.obrorix.realtime.core.RealtimeUser;
import com.obrorix.realtime.ui.ChartRegistry;
import com.obrorix.realtime.ui.custom.ObrorixTextView;
import com.obrorix.realtime.ui.custom.MainThreadDispatcher;

public final class ProfileActivity extends FullscreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_profile);
        ((ObrorixTextView) this.findViewById(R.id.version_label)).setText("2.1.1 (8202)");
        RealtimeUser user = RealtimeUser.Companion.getUser();
        // With no user, the type label is emptied and hidden. Admin shows "ADMIN" and Study shows
        // "UPLOADER". Any other category leaves the label as the layout defines it.
        if (user != null) {
            ((ObrorixTextView) this.findViewById(R.id.accountUsernameTextView)).setText(user.getEmail());
            if (user.getCategory() == DeviceMode.Admin) {
                ((ObrorixTextView) this.findViewById(R.id.accountTypeTextView)).setText("ADMIN");
                ((ObrorixTextView) this.findViewById(R.id.accountTypeTextView)).setVisibility(View.VISIBLE);
            } else if (user.getCategory() == DeviceMode.Study) {
                ((ObrorixTextView) this.findViewById(R.id.accountTypeTextView)).setText("UPLOADER");
                ((ObrorixTextView) this.findViewById(R.id.accountTypeTextView)).setVisibility(View.VISIBLE);
            }
        } else {
            ((ObrorixTextView) this.findViewById(R.id.accountTypeTextView)).setText("");
            ((ObrorixTextView) this.findViewById(R.id.accountTypeTextView)).setVisibility(View.INVISIBLE);
        }

        ((Button) this.findViewById(R.id.logout_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.showLogoutDialog();
            }
        });
        ((ImageButton) this.findViewById(R.id.closeButton)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                ProfileActivity.this.finish();
                return true;
            }
        });
    }

    private final void showLogoutDialog() {
        try {
            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    : new AlertDialog.Builder(this);
            final AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(this.getString(R.string.logout_dialog_title));
            String message = this.getString(R.string.logout_dialog_message);
            // A missing user or an empty username gets the generic message. Otherwise the message
            // has ":user" replaced by the username.
            if (message != null) {
                RealtimeUser user = RealtimeUser.Companion.getUser();
                alertDialog.setMessage(user != null
                        ? (user.getEmail().length() == 0
                                ? this.getString(R.string.logout_dialog_message_generic)
                                : StringsKt.replace(message, ":user", user.getEmail(), false))
                        : this.getString(R.string.logout_dialog_message_generic));
            }

            // While the device is connected or connecting, this message replaces the user-based
            // one entirely.
            if (EmpaLinkManager.Companion.getInstance().getLastStatus() == ConnectionStatus.CONNECTED
                    || EmpaLinkManager.Companion.getInstance().getLastStatus() == ConnectionStatus.CONNECTING) {
                alertDialog.setMessage(this.getString(R.string.logout_and_disconnect_dialog_message));
            }

            alertDialog.setCancelable(true);
            // NO takes the neutral slot and does nothing, while YES takes the negative slot and
            // runs the logout.
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "NO", NoOpClickListener.INSTANCE);
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "YES", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // The device is disconnected and the charts are reset before logout clears the
                    // session and finishes this activity.
                    ProfileActivity.this.disconnectDevice();
                    ProfileActivity.this.logout();
                }
            });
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

    private final void disconnectDevice() {
        // The charts are reset even when there is no device manager. Only the disconnect depends
        // on one existing.
        ChartRegistry.getInstance().reset();
        EmpaDeviceManager deviceManager = EmpaLinkManager.Companion.getInstance().getDeviceManager();
        if (deviceManager != null) {
            deviceManager.disconnect();
        }

    }

    private final void logout() {
        // Startup state, the session and the user are all cleared before the login screen starts.
        StartupHelper.reset();
        SessionStore.instance.clear();
        RealtimeUser.Companion.clearUser();
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK removes the task's existing activities, so pressing back from
        // login cannot return to the signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Static wrappers so other classes can run the private logout steps on a given instance.
     */
    public static final void runLogoutDialog(ProfileActivity activity) {
        activity.showLogoutDialog();
    }

    public static final void runDisconnectDevice(ProfileActivity activity) {
        activity.disconnectDevice();
    }

    public static final void runLogout(ProfileActivity activity) {
        activity.logout();
    }
}
