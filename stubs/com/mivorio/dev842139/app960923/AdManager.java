// Stand-in for the ads SDK wrapper: no ad network is reached and no ad is shown.
package com.mivorio.dev842139.app960923;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void init() {
    }

    /**
     * Leaves the slot empty.
     */
    public static void loadAd(Activity activity, LinearLayout layout, AdSize.Slot slot) {
    }

    /**
     * Nothing to resume.
     */
    public static void resumeAds() {
    }
}
