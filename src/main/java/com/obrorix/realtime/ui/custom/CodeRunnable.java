package com.obrorix.realtime.ui.custom;

/**
 * Runs the block on whichever thread calls run; its result is discarded.
 */
final class CodeRunnable implements Runnable {
    private final b.d.a.a_2 block;

    CodeRunnable(b.d.a.a_2 block) {
        this.block = block;
    }

    @Override
    public final void run() {
        block.a();
    }
}
