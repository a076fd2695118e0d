package com.mivorio.dev842139.app960923;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in other apps, and in-app links in the app's own screens.
 */
final class IntentHelper {
    static final String NAVIGATION_PAGE = "com.mivorio.dev842139.app960923.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens the URL in the app that views it; throws ActivityNotFoundException when there is none.
     */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the screen that an in-app link names: mivorio://&lt;screen class&gt;/&lt;page&gt;. The page
     * (from its leading "/") goes in the NAVIGATION_PAGE extra, which the screen appends to its
     * asset folder. False when the link names no screen of this app.
     */
    static boolean openUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty()) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * The intent that writes a message to an sms: or smsto: link (the scheme is the link's own).
     */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
