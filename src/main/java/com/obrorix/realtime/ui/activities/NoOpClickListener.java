/*
 * A dialog button listener that does nothing, so clicking its button only dismisses the dialog.
 */
package com.obrorix.realtime.ui.activities;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
