package com.mivorio.dev842139.app960923;

import android.content.Context;
import java.util.Arrays;

/**
 * The screens' places in the launcher's list.
 */
final class AppTitles {
    private AppTitles() {
    }

    /**
     * The index of the context's screen in MainActivity.SCREENS, or -1 when it isn't listed.
     */
    static int indexOf(Context context) {
        return Arrays.asList(MainActivity.SCREENS).indexOf(context.getClass());
    }

    /**
     * The launcher's title of the screen at that index, or the app's name for -1.
     */
    static String getTitle(Context context, int index) {
        return context.getString(index >= 0 ? MainActivity.TITLES[index] : R.string.app_name);
    }
}
