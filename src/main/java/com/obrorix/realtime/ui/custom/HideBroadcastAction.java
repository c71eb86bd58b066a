package com.obrorix.realtime.ui.custom;

import android.content.Context;
import android.content.Intent;

import b.g_2;

/**
 * Sends one of the hide actions that ObrorixHUD listens for. With no HUD registered, the
 * broadcast has no effect.
 */
final class HideBroadcastAction extends b.d.b.h implements b.d.a.a_2 {
    final Context context;
    final boolean hideInstantly;

    HideBroadcastAction(boolean hideInstantly, Context context) {
        super(0);
        this.hideInstantly = hideInstantly;
        this.context = context;
    }

    @Override
    public Object a() {
        broadcast();
        return g_2.a;
    }

    public final void broadcast() {
        if (this.hideInstantly) {
            this.context.sendBroadcast(new Intent("hideHUDinstantly"));
        } else {
            this.context.sendBroadcast(new Intent("hideHUD"));
        }
    }
}
