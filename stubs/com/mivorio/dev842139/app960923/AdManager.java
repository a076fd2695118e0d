// Stand-in for the ads SDK wrapper: no ad network is reached and no ad is shown.
package com.mivorio.dev842139.app960923;

public final class AdManager {
    private AdManager() {
    }

    public static void init() {
    }
}
