/*
 * Loads brand typefaces from the app's assets and resolves drawables and colors by resource id,
 * choosing the framework call by the running SDK level. Each loader is reached through the static
 * factory and needs a non-null Context.
 */
package com.obrorix.realtime.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BrandFonts {
    public static final BrandFontFactory factory = new BrandFontFactory(null);

    public static final class BrandFontFactory {

        /**
         * Each font loader reads a fixed path under fonts/ on every call and throws if
         * createFromAsset yields null.
         */
        public final Typeface loadNumberFont(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Inter-UI-Medium.otf");
            Intrinsics.checkExpressionValueIsNotNull(font, "Typeface.createFromAsset\u2026+ BRAND_NUMBER_FONT_NAME)");
            return font;
        }

        public final Typeface loadBoldFont(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/ApexNew-Bold.otf");
            Intrinsics.checkExpressionValueIsNotNull(font, "Typeface.createFromAsset\u2026\" + BRAND_BOLD_FONT_NAME)");
            return font;
        }

        /**
         * Returns null instead of throwing when the lookup fails, for example for an id that names
         * no drawable, so callers must handle null; from Lollipop on it uses Context.getDrawable,
         * before that Resources.getDrawable.
         */
        public final Drawable loadDrawable(Context context, int resId) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Drawable drawable = null;
            try {
                drawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getDrawable(resId) : context.getResources().getDrawable(resId);
            } catch (Exception e) {
            }

            return drawable;
        }

        public final Typeface loadMediumFont(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/ApexNew-Medium.otf");
            Intrinsics.checkExpressionValueIsNotNull(font, "Typeface.createFromAsset\u2026+ BRAND_MEDIUM_FONT_NAME)");
            return font;
        }

        public final Typeface loadRegularFont(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/ApexNew-Book.otf");
            Intrinsics.checkExpressionValueIsNotNull(font, "Typeface.createFromAsset\u2026 BRAND_REGULAR_FONT_NAME)");
            return font;
        }

        /**
         * From Marshmallow on, the color is resolved against the context's theme, so colors that
         * refer to theme attributes resolve; older levels use the call without a theme. An unknown
         * id is not caught here and propagates.
         */
        public final int loadColor(Context context, int resId) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            int color;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                color = context.getResources().getColor(resId, context.getTheme());
            } else {
                color = context.getResources().getColor(resId);
            }

            return color;
        }

        private BrandFontFactory() {
        }

        public BrandFontFactory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
