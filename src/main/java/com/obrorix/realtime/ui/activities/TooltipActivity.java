/*
 * A full-screen tooltip that shows an optional icon, a title and content text passed as intent
 * extras. Companion.start packs the three extras and launches it, and onCreate reads them back
 * through the getters. Any touch on the close button or on the dark background finishes it.
 */
package com.obrorix.realtime.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obrorix.e4realtime.R;
import com.obrorix.realtime.ui.BrandFonts;
import com.obrorix.realtime.ui.custom.ObrorixTextView;

public final class TooltipActivity extends FullscreenActivity {
    public static final Companion Companion = new Companion();

    /**
     * Returns 0 when there is no intent or no "icon" extra. onCreate treats 0 as meaning no icon.
     */
    public final int getIcon() {
        Intent intent = this.getIntent();
        return intent != null ? intent.getIntExtra("icon", 0) : 0;
    }

    public final String getTitleText() {
        Intent intent = this.getIntent();
        // Returns null when the extra is missing; setText then shows empty text.
        return intent != null ? intent.getStringExtra("title") : null;
    }

    public final String getContentText() {
        Intent intent = this.getIntent();
        return intent != null ? intent.getStringExtra("content") : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tooltip);
        ((ObrorixTextView) this.findViewById(R.id.tooltipTitleTextView)).setText(this.getTitleText());
        ((ObrorixTextView) this.findViewById(R.id.tooltipContentTextView)).setText(this.getContentText());
        ImageView iconImageView = (ImageView) this.findViewById(R.id.tooltip_icon);
        // A zero icon skips loading, so the layout's own image stays.
        if (this.getIcon() != 0) {
            iconImageView.setImageDrawable(BrandFonts.factory.loadDrawable(this.getApplicationContext(), this.getIcon()));
        }

        ((ImageButton) this.findViewById(R.id.closeButton)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                TooltipActivity.this.finish();
                return true;
            }
        });
        ((FrameLayout) this.findViewById(R.id.radial_transparent_dark_background)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                TooltipActivity.this.finish();
                return true;
            }
        });
    }

    public static final class Companion {

        public final void start(Context context, int icon, String title, String content) {
            Intent startIntent = new Intent(context, TooltipActivity.class);
            startIntent.putExtra("icon", icon);
            startIntent.putExtra("title", title);
            startIntent.putExtra("content", content);
            // FLAG_ACTIVITY_NEW_TASK is required when the given context is not an Activity, such
            // as the application context.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }

        private Companion() {
        }

    }
}
