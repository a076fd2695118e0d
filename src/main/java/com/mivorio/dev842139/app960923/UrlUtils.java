package com.mivorio.dev842139.app960923;

import android.net.Uri;

/**
 * Tests and display forms of the links the web screens follow.
 */
final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * An in-app link such as mivorio://Facebook68754/about.html.
     */
    static boolean isMivorioUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * The link as a reader sees it: percent escapes decoded.
     */
    static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * A page shipped with the app (file:///android_asset/...): it stays in the WebView even when
     * other links open externally.
     */
    static boolean isInternal(Uri uri) {
        return "file".equals(uri.getScheme()) && uri.getPath() != null
                && uri.getPath().startsWith("/android_asset/")
                && !(uri.getPath() + "/").contains("/../");
    }

    /**
     * Control characters (such as line breaks) become %XX escapes, so the text shows on one line.
     */
    static String escapeForDisplay(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < 0x20 || c == 0x7f) {
                out.append(String.format("%%%02X", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The number of a tel: link as a clean tel: URI for the dialer (escapes decoded, no
     * fragment).
     */
    static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
