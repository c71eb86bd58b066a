/*
 * TextView that picks its typeface from a style string in its XML attributes: bold, number, medium
 * or regular. A missing attribute set, an unset value or any other string gets regular. Every
 * constructor calls applyFont after super; applyFont loads the face from BrandFonts.factory and,
 * on API 21 and later, enables the pnum font feature.
 */
package com.obrorix.realtime.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obrorix.realtime.ui.BrandFonts;

public final class ObrorixTextView extends TextView {
    public ObrorixTextView(Context context) {
        super(context);
        applyFont(null);
    }

    /**
     * Views built in code pass no attributes and get regular without reading any.
     */
    private final String readFontStyle(Context context, AttributeSet attributeSet) {
        if (attributeSet == null) {
            return "regular";
        }
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, com.obrorix.e4realtime.R.styleable.ObrorixTextView);
        // Index 0 is the first attribute of the ObrorixTextView styleable; after recycle the
        // TypedArray must not be read, so the value is taken first.
        String style = attributes.getString(0);
        attributes.recycle();
        return style == null ? "regular" : style;
    }

    private final void applyFont(AttributeSet attributeSet) {
        Typeface typeface;
        Context context = getContext();
        String style = readFontStyle(context, attributeSet);
        // Each hash test is confirmed with equals, since different strings can share a hash; for
        // example, "bold" hashes to 3029637 and loads the bold face, while "Bold" hashes
        // differently and falls through to regular.
        int hashCode = style.hashCode();
        if (hashCode != -1078030475) {
            if (hashCode != -1034364087) {
                if (hashCode == 3029637 && style.equals("bold")) {
                    typeface = BrandFonts.factory.loadBoldFont(context);
                } else {
                    typeface = BrandFonts.factory.loadRegularFont(context);
                }
            } else if (style.equals("number")) {
                typeface = BrandFonts.factory.loadNumberFont(context);
            } else {
                typeface = BrandFonts.factory.loadRegularFont(context);
            }
        } else if (style.equals("medium")) {
            typeface = BrandFonts.factory.loadMediumFont(context);
        } else {
            typeface = BrandFonts.factory.loadRegularFont(context);
        }
        setTypeface(typeface);
        // setFontFeatureSettings exists from API 21; pnum is the OpenType proportional-figures
        // feature.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setFontFeatureSettings("pnum");
        }
    }

    public ObrorixTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyFont(attributeSet);
    }

    public ObrorixTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyFont(attributeSet);
    }
}
