/*
 * Checks that the view sizes itself to the 2:1 proportion of its drawable along the side or sides
 * named by the "adjust" attribute. Each case builds a fresh view through view(), measures it under
 * a pair of MeasureSpecs and compares the measured width and height.
 */
package com.mivorio.dev842139.app960923;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Sets "adjust" to the given flag text and attaches a 200 by 100 drawable, so every case works
     * from a width twice the height.
     */
    private static AspectRatioImageView view(String adjust) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    @Test
    public void measuresToTheDrawablesRatio() {
        AspectRatioImageView byWidth = view("width");
        // Width is fixed at exactly 300 and height may be anything up to 1000, so height follows
        // from the ratio: 300 * 100 / 200 = 150.
        byWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("height");
        // Here the height is fixed at 50, so the width is derived as 50 * 200 / 100 = 100.
        byHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, byHeight.getMeasuredWidth());
        assertEquals(50, byHeight.getMeasuredHeight());

        AspectRatioImageView both = view("width|height");
        // With both sides free but bounded (400 wide, 300 high), the test expects the full 400
        // width and a height of 200, which fits under its 300 bound.
        both.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }
}
