package com.mivorio.dev842139.app960923;

import android.net.Uri;

/**
 * Builds the URIs that the web screens hand to other apps.
 */
final class UriIntentFactory {
    /** The link kind the screens pass for dial, sms and market links (5418: mail and map, 5383: video). */
    static final int KIND_ACTION = 5432;

    private UriIntentFactory() {
    }

    /**
     * The URI an app gets for a link of the given kind. Dial, sms and market links lose their
     * fragment, which those apps don't read; mail, map and video links (whose query carries the
     * subject, place or video) pass whole.
     */
    static Uri buildUri(Uri uri, int kind) {
        if (kind == KIND_ACTION && uri.getFragment() != null) {
            return uri.buildUpon().fragment(null).build();
        }
        return uri;
    }

    /**
     * The URI for an external browser: a link without a scheme gets http, and the scheme is made
     * lower case.
     */
    static Uri normalizeUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri);
        }
        return uri.normalizeScheme();
    }
}
