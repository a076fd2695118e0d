package com.mivorio.dev842139.app960923;

import android.content.Context;

/**
 * Knows whether any of the app's screens is in the foreground.
 */
public final class AppVisibility {
    private static volatile boolean inForeground;

    private AppVisibility() {
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    static void onForeground() {
        inForeground = true;
    }

    /**
     * The context may be null when this is called before the application's onCreate.
     */
    static void onBackground(Context context) {
        inForeground = false;
    }
}
