/*
 * Wraps a no-argument Kotlin function as a Runnable so it can be posted to an Android Handler;
 * each run invokes the function once.
 */
package com.obrorix.realtime.ui.custom;

import kotlin.jvm.functions.Function0;

final class CodeRunnable implements Runnable {
    private final Function0 block;

    CodeRunnable(Function0 block) {
        this.block = block;
    }

    @Override
    public final void run() {
        block.invoke();
    }
}
