// Stand-in for the support library's MenuItemCompat: expandActionView shows the item's action view
// (the refresh item's progress, its actionLayout), collapseActionView hides it again.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
