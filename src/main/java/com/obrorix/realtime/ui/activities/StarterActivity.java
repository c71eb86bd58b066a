/*
 * A launch screen that opens the main screen when a user is logged in and the login screen
 * otherwise. It then finishes itself so it does not stay in the back stack.
 */
package com.obrorix.realtime.ui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.obrorix.e4realtime.R;
import com.obrorix.realtime.core.RealtimeUser;

public final class StarterActivity extends FullscreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_starter);
        this.startActivity(RealtimeUser.Companion.isLoggedIn() ? 
                new Intent(this, MainActivity.class) : 
                new Intent(this, LoginActivity.class));
        this.finish();
    }

    @Override
    protected void onResume() {
        // Portrait is requested both before and after super.onResume.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
