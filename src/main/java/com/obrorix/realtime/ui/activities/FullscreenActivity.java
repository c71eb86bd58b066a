/*
 * Base activity that, on creation, hides the status bar and action bar using immersive system UI
 * flags and keeps the screen on while its window is shown. isFullscreen is final and always
 * returns true, so every subclass goes through hideSystemUi.
 */
package com.obrorix.realtime.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class FullscreenActivity extends Activity {

    private void hideSystemUi() {
        // Each of the two blocks swallows its own exceptions, so a failure on the decor view still
        // lets the action bar be hidden, and neither can stop onCreate.
        try {
            Window window = getWindow();
            View decorView = window.getDecorView();
            if (decorView != null) {
                decorView.setFitsSystemWindows(true);
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                );
            }
        } catch (Exception ignored) {
        }

        try {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } catch (Exception ignored) {
        }
    }

    protected final boolean isFullscreen() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFullscreen()) {
            hideSystemUi();
        }

        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
