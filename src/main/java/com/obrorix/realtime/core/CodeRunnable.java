/*
 * Wraps a Kotlin Function0 as a Runnable: run invokes it and throws if the result is null.
 */
package com.obrorix.realtime.core;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

final class CodeRunnable implements Runnable {
    private final Function0 code;

    @Override
    public final void run() {
        Intrinsics.checkExpressionValueIsNotNull(this.code.invoke(), "invoke(...)");
    }

    CodeRunnable(Function0 code) {
        this.code = code;
    }
}
