/*
 * Full-screen overlay activity that shows one status message with either a loading indicator or an
 * image. Launcher's show methods post a ShowHudAction to the main thread, which broadcasts an
 * instant hide and then starts a new HUD whose intent carries the message, the flags and a random
 * uuid. That intent is also stored in the static pendingIntent, and onCreate compares uuids so
 * that a superseded launch closes at once. A shown HUD listens for three hide broadcasts, and the
 * not-on-wrist HUD also closes itself once the last wrist status reads 1.
 */
package com.obrorix.realtime.ui.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import com.obrorix.e4realtime.R;
import com.obrorix.realtime.EmpaLinkManager;
import com.obrorix.realtime.Obrorix;
import com.obrorix.realtime.core.DelayedRunner;
import com.obrorix.realtime.ui.activities.FullscreenActivity;

public final class ObrorixHUD extends FullscreenActivity {
    public static final Launcher launcher = new Launcher(null);
    /**
     * Intent of the latest show request; onCreate consumes it, and hide() sets it to null so a HUD
     * not yet created closes on creation.
     */
    private static Intent pendingIntent;
    /**
     * Message of the HUD that last got past onCreate; ShowHudAction compares a new message with it
     * to decide whether to skip the animation.
     */
    private static String pendingMessage;
    /**
     * Auto-dismiss timer; finish cancels it so no scheduled finish fires after the HUD has closed.
     */
    private DelayedRunner timer;
    /**
     * Maps each hide action to a way of closing; StringsKt.equals with ignoreCase false is a
     * null-safe exact match, so a null intent or action matches none.
     */
    private final BroadcastReceiver hideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StringsKt.equals(intent != null ? intent.getAction() : null, "hideHUD", false)) {
                ObrorixHUD.this.finish();
            } else if (StringsKt.equals(intent != null ? intent.getAction() : null, "hideHUDinstantly", false)) {
                ObrorixHUD.this.finishInstantly();
            } else if (StringsKt.equals(intent != null ? intent.getAction() : null, "hideHUDonWrist", false)) {
                ObrorixHUD.this.finishIfOffWrist();
            }
        }
    };

    public static final void setPendingIntent(Intent intent) {
        pendingIntent = intent;
    }

    public static final void setPendingMessage(String message) {
        pendingMessage = message;
    }

    public static final String getPendingMessage() {
        return pendingMessage;
    }

    public static final class Launcher {
        private Launcher() {
        }

        public Launcher(DefaultConstructorMarker marker) {
            this();
        }

        public final void setPendingIntent(Intent intent) {
            ObrorixHUD.setPendingIntent(intent);
        }

        public final void setPendingMessage(String message) {
            ObrorixHUD.setPendingMessage(message);
        }

        public final String getPendingMessage() {
            return ObrorixHUD.getPendingMessage();
        }

        /**
         * Does nothing unless Obrorix.Companion.isActive() is true; otherwise the work is posted,
         * so it runs on the main thread after the current task even when called from there.
         */
        private final void showInternal(final Context context, final String message, final boolean canDismiss, final boolean loading, final boolean autoDismiss) {
            if (!Obrorix.Companion.isActive()) {
                return;
            }
            // ShowHudAction takes message first and autoDismiss before loading, so the arguments
            // are reordered here.
            MainThreadDispatcher.poster.post(new ShowHudAction(message, context, canDismiss, autoDismiss, loading));
        }

        public final void showConnecting(Context context) {
            // Loading presets (this one, calibrating, discovering and the blank show) cannot be
            // closed by touch or the back key and stay until hidden or replaced.
            showInternal(context, "CONNECTING...", false, true, false);
        }

        public final void showCalibrating(Context context) {
            showInternal(context, "CALIBRATING...", false, true, false);
        }

        public final void showNotOnWrist(Context context) {
            // Dismissable and without loading dots; this message also closes itself once the wrist
            // status reads 1.
            showInternal(context, "DEVICE NOT ON WRIST", true, false, false);
        }

        public final void showEventMarked(Context context) {
            // The only preset with autoDismiss set, so this HUD finishes itself after 4000 ms.
            showInternal(context, "EVENT MARKED ON E4", true, false, true);
        }

        public final void showDiscovering(Context context) {
            showInternal(context, "DISCOVERING...", false, true, false);
        }

        public final void show(Context context) {
            // Same as the other loading presets but with an empty message.
            showInternal(context, "", false, true, false);
        }

        /**
         * Clearing pendingIntent makes any HUD whose onCreate has not run yet close on creation,
         * since no uuid can match; the posted broadcast closes HUDs already on screen.
         */
        public final void hide(final Context context, final boolean instantly) {
            setPendingIntent(null);
            setPendingMessage(null);
            MainThreadDispatcher.poster.post(new HideBroadcastAction(instantly, context));
        }
    }

    public final String getMessage() {
        Intent intent = getIntent();
        if (intent != null) {
            return intent.getStringExtra("message");
        }
        return null;
    }

    /**
     * True only when there is no intent; an intent without the extra reads false.
     */
    public final boolean canDismiss() {
        if (getIntent() != null) {
            return getIntent().getBooleanExtra("canDismiss", false);
        }
        return true;
    }

    public final boolean autoDismiss() {
        if (getIntent() != null) {
            return getIntent().getBooleanExtra("autoDismiss", false);
        }
        return false;
    }

    public final boolean isLoading() {
        if (getIntent() != null) {
            return getIntent().getBooleanExtra("loading", false);
        }
        return false;
    }

    /**
     * Acts only on the not-on-wrist HUD and only while the last wrist status is 1; other messages
     * ignore the hideHUDonWrist broadcast.
     */
    public final void finishIfOffWrist() {
        String message = getMessage();
        if (message != null && message.equals("DEVICE NOT ON WRIST") && EmpaLinkManager.Companion.getInstance().getLastWristStatus() == 1) {
            finish();
        }
    }

    /**
     * May run more than once (touch, timer, broadcast, onCreate, onResume), and on early onCreate
     * paths the receiver was never registered.
     */
    @Override
    public void finish() {
        super.finish();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch absorbs repeat or early calls.
            unregisterReceiver(this.hideReceiver);
        } catch (Exception ignored) {
        }
        try {
            DelayedRunner delayedRunner = this.timer;
            if (delayedRunner != null) {
                delayedRunner.cancel();
            }
        } catch (Exception ignored) {
        }
        // Fade-out for a normal close; finishInstantly replaces it by setting no animation after
        // finish returns.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Zero transitions are set both before and after finish so the fade that finish requests is
     * overridden.
     */
    public final void finishInstantly() {
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A saved-state bundle means the system is recreating the activity, and the HUD closes
        // instead of showing again.
        if (bundle != null) {
            finish();
            return;
        }
        // Only the most recently requested HUD may show; older launches close at once.
        Intent intent = pendingIntent;
        boolean shouldClose = true;
        if (intent != null) {
            // Example: a HUD started with uuid A while pendingIntent holds uuid B from a later
            // request finds no match and closes; a null pendingIntent also closes it.
            shouldClose = !StringsKt.equals(intent.getStringExtra("uuid"), getIntent().getStringExtra("uuid"), false);
        }
        if (!shouldClose) {
            String message = getMessage();
            // A not-on-wrist HUD created after the wrist status already reads 1 closes at once.
            if (message != null && message.equals("DEVICE NOT ON WRIST") && EmpaLinkManager.Companion.getInstance().getLastWristStatus() == 1) {
                shouldClose = true;
            }
        }
        if (shouldClose) {
            pendingIntent = null;
            finish();
            return;
        }
        // From here this HUD is the one shown: its request is consumed and its message recorded
        // for ShowHudAction's same-message check.
        pendingIntent = null;
        pendingMessage = getMessage();
        setContentView(R.layout.activity_hud);
        // Exactly one of the dots view and the image is visible, picked by the loading extra.
        findViewById(R.id.dotsView).setVisibility(isLoading() ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageView).setVisibility(!isLoading() ? View.VISIBLE : View.GONE);
        ((ObrorixTextView) findViewById(R.id.messageTextView)).setText(getMessage());
        // Only dismissable HUDs close on a background touch; the listener returns true to consume
        // the touch.
        if (canDismiss()) {
            View backgroundView = findViewById(R.id.backgroundView);
            backgroundView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View view, MotionEvent motionEvent) {
                    ObrorixHUD.this.finish();
                    return true;
                }
            });
        }
        // An earlier timer is cancelled before a new one is made; an exception in either step is
        // swallowed and leaves the HUD without auto-dismiss.
        if (autoDismiss()) {
            try {
                DelayedRunner delayedRunner = this.timer;
                if (delayedRunner != null) {
                    delayedRunner.cancel();
                }
            } catch (Exception ignored) {
            }
            try {
                this.timer = new DelayedRunner();
                DelayedRunner delayedRunner = this.timer;
                if (delayedRunner != null) {
                    final class AutoDismiss extends Lambda implements Function0 {
                        AutoDismiss() {
                            super(0);
                        }

                        @Override
                        public Object invoke() {
                            dismiss();
                            return Unit.INSTANCE;
                        }

                        public final void dismiss() {
                            ObrorixHUD.this.finish();
                        }
                    }
                    // Finishes this HUD 4000 ms after creation unless finish cancels the timer
                    // first.
                    delayedRunner.schedule(new AutoDismiss(), 4000L);
                }
            } catch (Exception ignored) {
            }
        }
        // Registered last, after every early return, so the receivers only listen on a HUD that is
        // actually shown.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hideHUD");
        intentFilter.addAction("hideHUDinstantly");
        intentFilter.addAction("hideHUDonWrist");
        registerReceiver(this.hideReceiver, intentFilter);
    }

    /**
     * Unregisters again in case finish did not run; when it already did, the catch absorbs the
     * error.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(this.hideReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // On a HUD that cannot be dismissed the back key is consumed so it cannot close it; other
        // keys, and back on a dismissable HUD, get default handling.
        return keyCode == KeyEvent.KEYCODE_BACK && !canDismiss() ? true : super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onResume() {
        // Rechecked on each resume, so a not-on-wrist HUD brought back after the status turns 1
        // closes.
        super.onResume();
        String message = getMessage();
        if (message == null || !message.equals("DEVICE NOT ON WRIST") || EmpaLinkManager.Companion.getInstance().getLastWristStatus() != 1) {
            return;
        }
        finish();
    }
}
