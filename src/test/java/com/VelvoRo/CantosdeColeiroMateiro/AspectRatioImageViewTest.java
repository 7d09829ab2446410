/*
 * Checks that AspectRatioImageView, built from XML-style attributes under Robolectric, measures to
 * its drawable's width-to-height ratio for each aspect fit flag, and that a named ancestor's size
 * times a ratio caps the result. One helper builds the view around a sized drawable and another
 * measures it, reporting the size as "WxH" so each case is a single string comparison.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The optional bound holds the ancestor reference and then the ratio, both as strings. Both
     * are read whenever any is given, so callers pass either none or two values.
     */
    private AspectRatioImageView view(String fit, int drawableWidth, int drawableHeight, String... bound) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFit, fit);
        if (bound.length > 0) {
            attrs.addAttribute(R.attr.aspectParent, bound[0]).addAttribute(R.attr.aspectRatioX, bound[1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        // A ShapeDrawable with a set intrinsic size gives the view a known ratio without any image
        // resource: 100x50 is 2:1.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void measuresToTheDrawablesRatioForEachFitFlag() {
        // Traced with 2:1 drawables: a 300 px width gives a height of 150, and a 300 px height
        // gives a width of 600, which the 1000 px at-most spec allows. With both sides fixed at
        // 300, a 300 width needs a height of 150, while a 300 height would need a width of 600, so
        // 300x150 is the size that fits.
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // The width is given; the height follows.
        assertEquals("300x150", measure(view("width", 100, 50), exactly300, atMost1000));
        // The height is given; the width follows.
        assertEquals("600x300", measure(view("height", 100, 50), atMost1000, exactly300));
        // Both: the largest size that fits inside both bounds.
        assertEquals("300x150", measure(view("width|height", 200, 100), exactly300, exactly300));
    }

    @Test
    public void staysWithinTheNamedAncestorsBound() {
        FrameLayout ancestor = new FrameLayout(context);
        // The ancestor takes an existing app id, which aspectParent then names as @id. The middle
        // layout makes it a grandparent, not the direct parent.
        ancestor.setId(R.id.about_separator);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(context);
        ancestor.addView(middle);
        AspectRatioImageView view = view("width|height", 200, 100, "@id/about_separator", "0.5");
        middle.addView(view);

        int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // Half the ancestor's 400 px width bounds the 1000 px the spec allows.
        assertEquals("200x100", measure(view, atMost1000, atMost1000));
    }
}
