/*
 * Wraps an AlertDialog as a function, so showing it can be posted.
 */
package com.obrorix.realtime.ui.activities

import android.app.AlertDialog

class ShowDialogAction constructor(private val dialog: AlertDialog) : () -> Unit {
    override fun invoke() {
        dialog.show()
    }
}
