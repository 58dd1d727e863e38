/*
 * Static helpers that read layout facts from the app's resources, so each returns the value picked
 * for the context's current configuration.
 */
package com.brivinex.ayatalkorsi;

import android.content.Context;

/**
 * Screen facts from the app's resources: values-sw600dp marks a wide layout.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static boolean isWideLayout(Context context) {
        return context.getResources().getBoolean(R.bool.is_wide_layout);
    }

    /**
     * The reference width in pixels.
     */
    public static int getReferenceWidth(Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels for the current screen
        // density.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
