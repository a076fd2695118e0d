// Stand-in for the support library's menu item helper under its obfuscated name g: b(item) shows
// the item's action view (the refresh item's progress, its actionLayout), a(item) hides it again.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
