package com.mivorio.dev842139.app960923;

/**
 * Attribute sets of the app's custom views, in the order their readers index them.
 */
final class StyleableIds {
    private StyleableIds() {
    }

    static final class Styleable {
        /** adjust, heightRatio, relativeToViewId, widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
