/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the adjust
 * flags, an ancestor view id and two ratios from styled attributes once. onMeasure first works out
 * the content size left after padding. It can then cap that size to a fraction of a named
 * ancestor's size. Depending on the flags, it derives one or both dimensions from the drawable and
 * passes EXACTLY specs to ImageView.onMeasure; otherwise it passes the original specs through.
 */
package com.mivorio.dev842139.app960923;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * When set without the other flag, the width spec is kept and the height is derived from the
     * width; when both flags are set, both sides scale together.
     */
    private final boolean adjustWidthToDrawable;
    /**
     * When set without the other flag, the height spec is kept and the width is derived from the
     * height.
     */
    private final boolean adjustHeightToDrawable;
    /**
     * Id of the ancestor whose size caps this view; View.NO_ID turns the cap off.
     */
    private final int relativeToViewId;
    /**
     * Fractions of the ancestor's width and height; the cap only runs when at least one of them
     * differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        TypedArray array = context.obtainStyledAttributes(
                attributeSet, StyleableIds.Styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 of the adjust flags adjusts the height to the drawable's aspect ratio, bit 2 the width
        adjustWidthToDrawable = (array.getInt(0, 0) & 1) == 1;
        adjustHeightToDrawable = (array.getInt(0, 0) & 2) == 2;
        // Attributes are read by position, so these indices must follow the order of
        // StyleableIds.Styleable.AspectRatioImageView.
        relativeToViewId = array.getResourceId(2, View.NO_ID);
        widthRatio = array.getFloat(3, 1.0F);
        heightRatio = array.getFloat(1, 1.0F);

        // The TypedArray must not be read after recycle, so every value is copied into a field
        // first.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int extraWidth = getPaddingLeft() + getPaddingRight();
        int extraHeight = getPaddingTop() + getPaddingBottom();

        // Content size without padding; under an UNSPECIFIED spec this can be zero or negative.
        double width = widthSpecSize - extraWidth;
        double height = heightSpecSize - extraHeight;

        // Limit the available size to a fraction of the given ancestor's size
        if (relativeToViewId != NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // Walks up from the direct parent and stops at the first ancestor with the id; if none
            // matches, no cap applies.
            while (parent != null) {
                View parentView = (View) parent;
                if (parentView.getId() == relativeToViewId) {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout width is used when positive; MATCH_PARENT or WRAP_CONTENT
                        // fall back to the ancestor's last measured width. Example: ancestor width
                        // 600, ratio 0.5, padding 20 gives a cap of 280.
                        double relativeToWidth = layoutParams.width > 0 ? layoutParams.width :
                                parentView.getMeasuredWidth();
                        double primaryDimension = relativeToWidth * widthRatio - extraWidth;
                        double secondaryDimension;
                        if (layoutParams.height > 0) {
                            secondaryDimension = layoutParams.height * heightRatio - extraHeight;
                        } else {
                            secondaryDimension = parentView.getMeasuredHeight() * heightRatio - extraHeight;
                        }
                        // The cap can only shrink the size, and only a positive cap applies.
                        if (primaryDimension > 0 && width > primaryDimension) {
                            width = primaryDimension;
                        }
                        if (secondaryDimension > 0 && height > secondaryDimension) {
                            height = secondaryDimension;
                        }
                    }

                    break;
                }
                parent = parentView.getParent();
            }
        }

        final Drawable image = getDrawable();
        if (image != null) {
            if (adjustWidthToDrawable && adjustHeightToDrawable) {
                double sourceWidth = image.getIntrinsicWidth();
                double sourceHeight = image.getIntrinsicHeight();
                if (sourceWidth > 0 && sourceHeight > 0) {
                    // The scale factor is the smaller of content/intrinsic on each constrained
                    // axis. Example: content 300x400 with a 100x200 drawable gives min(3, 2) = 2,
                    // so the result is 200x400 plus padding.
                    double ratio = widthSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(width / sourceWidth);
                    if (heightSpecMode != MeasureSpec.UNSPECIFIED) {
                        ratio = Math.min(ratio, Math.abs(height / sourceHeight));
                    }
                    // Both axes UNSPECIFIED leaves infinity, so the drawable keeps its intrinsic
                    // size.
                    if (Double.isInfinite(ratio)) {
                        ratio = 1;
                    }

                    // Adding .5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(extraWidth + (int) (sourceWidth * ratio + .5), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(extraHeight + (int) (sourceHeight * ratio + .5), MeasureSpec.EXACTLY));
                } else {
                    // An intrinsic size of zero or less gives no ratio, so normal ImageView
                    // measuring applies.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidthToDrawable) {
                double sourceWidth;
                if ((sourceWidth = image.getIntrinsicWidth()) > 0) {
                    double sourceHeight = image.getIntrinsicHeight();

                    // Example: content width 300 with a 100x50 drawable gives an exact height of
                    // 150 plus padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(extraHeight + (int) (width * sourceHeight / sourceWidth + .5), MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeightToDrawable) {
                double sourceHeight;
                if ((sourceHeight = image.getIntrinsicHeight()) > 0) {
                    double sourceWidth = image.getIntrinsicWidth();

                    // Example: content height 200 with a 100x50 drawable gives an exact width of
                    // 400 plus padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(extraWidth + (int) (height * sourceWidth / sourceHeight + .5), MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
