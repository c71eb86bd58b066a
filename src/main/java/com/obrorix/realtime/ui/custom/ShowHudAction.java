/*
 * Main-thread work behind each Launcher show call. It notes whether the new message equals the one
 * recorded as showing, calls hide to close the current HUD without animation, then posts a second
 * task. That task builds the HUD intent, stores it as the pending intent and starts the activity.
 */
package com.obrorix.realtime.ui.custom;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.util.UUID;

final class ShowHudAction extends Lambda implements Function0 {
    final boolean autoDismiss;
    final boolean canDismiss;
    final Context context;
    final boolean loading;
    final String message;

    ShowHudAction(String message, Context context, boolean canDismiss, boolean autoDismiss, boolean loading) {
        super(0);
        this.message = message;
        this.context = context;
        this.canDismiss = canDismiss;
        this.autoDismiss = autoDismiss;
        this.loading = loading;
    }

    @Override
    public Object invoke() {
        show();
        return Unit.INSTANCE;
    }

    public final void show() {
        // Re-showing the message already on screen swaps the HUD without animation.
        final Ref.BooleanRef sameMessage = new Ref.BooleanRef();
        sameMessage.element = false;
        String pendingMessage = ObrorixHUD.launcher.getPendingMessage();
        // Read before hide, because hide clears the recorded message.
        if (pendingMessage != null) {
            sameMessage.element = pendingMessage.equals(this.message);
        }
        // hide posts its hideHUDinstantly broadcast to the main Handler, which runs queued tasks
        // in order.
        ObrorixHUD.launcher.hide(this.context, true);

        final class StartHud extends Lambda implements Function0 {
            StartHud() {
                super(0);
            }

            @Override
            public Object invoke() {
                start();
                return Unit.INSTANCE;
            }

            public final void start() {
                Intent intent = new Intent(ShowHudAction.this.context, ObrorixHUD.class);
                intent.putExtra("canDismiss", ShowHudAction.this.canDismiss);
                intent.putExtra("autoDismiss", ShowHudAction.this.autoDismiss);
                intent.putExtra("loading", ShowHudAction.this.loading);
                intent.putExtra("message", ShowHudAction.this.message);
                // A fresh uuid per request lets ObrorixHUD.onCreate tell whether it is still the
                // latest launch.
                intent.putExtra("uuid", UUID.randomUUID().toString());
                // NEW_TASK lets the activity start from a context that is not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ObrorixHUD.launcher.setPendingIntent(intent);
                // No animation only for a repeated message on a loading HUD; CONNECTING... shown
                // twice swaps in place, while a repeated DEVICE NOT ON WRIST still fades.
                ActivityOptions options = (sameMessage.element && ShowHudAction.this.loading) ? ActivityOptions.makeCustomAnimation(ShowHudAction.this.context, 0, 0) : ActivityOptions.makeCustomAnimation(ShowHudAction.this.context, android.R.anim.fade_in, android.R.anim.fade_out);
                Bundle bundle = options.toBundle();
                if (sameMessage.element && ShowHudAction.this.loading) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                ShowHudAction.this.context.startActivity(intent, bundle);
            }
        }
        // Queued behind hide's broadcast on the same main Handler, so the old HUD gets its hide
        // before the new one starts.
        MainThreadDispatcher.poster.post(new StartHud());
    }
}
