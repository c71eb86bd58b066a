package com.obrorix.realtime.ui.custom;

import android.content.Context;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Sends one of the hide actions that ObrorixHUD listens for. With no HUD registered, the
 * broadcast has no effect.
 */
final class HideBroadcastAction extends Lambda implements Function0 {
    final Context context;
    final boolean hideInstantly;

    HideBroadcastAction(boolean hideInstantly, Context context) {
        super(0);
        this.hideInstantly = hideInstantly;
        this.context = context;
    }

    @Override
    public Object invoke() {
        broadcast();
        return Unit.INSTANCE;
    }

    public final void broadcast() {
        if (this.hideInstantly) {
            this.context.sendBroadcast(new Intent("hideHUDinstantly"));
        } else {
            this.context.sendBroadcast(new Intent("hideHUD"));
        }
    }
}
