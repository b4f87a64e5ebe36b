/*
 * Sets a TextView's face and optional size, loading each asset font once and keeping it in a
 * shared cache keyed by asset path.
 */
package com.rennonor.SchoolDiary.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Applies the app's Myriad Pro faces from assets/fonts. A face missing from the assets falls back
 * to the system font of the same weight. Sizes are in sp; a size of 0 keeps the view's own size.
 */
public class FontUtils {
    public static final String MYRIADPRO_REGULAR = "fonts/MyriadPro-Regular.otf";
    public static final String MYRIADPRO_SEMIBOLD = "fonts/MyriadPro-Semibold.otf";

    public static final float FONT_SIZE = 14f;
    public static final float FONT_SIZE_LARGE = 16f;
    public static final float FONT_SIZE_EXTRA_LARGE = 20f;

    /**
     * Fallback faces are cached too, so a missing asset is tried only once per process.
     */
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static void setFont(Context context, TextView textView, String font, float size) {
        // A null view is ignored.
        if (textView == null) return;
        textView.setTypeface(getTypeface(context, font));
        if (size > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    /**
     * Synchronized, so the check, load and put on the shared HashMap happen as one step.
     */
    private static synchronized Typeface getTypeface(Context context, String font) {
        Typeface typeface = cache.get(font);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), font);
            } catch (Exception e) {
                typeface = MYRIADPRO_SEMIBOLD.equals(font) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            }
            cache.put(font, typeface);
        }
        return typeface;
    }
}
