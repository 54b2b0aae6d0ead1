/*
 * Checks how AspectRatioImageView measures itself. With an aspectMatch flag, one side is set from
 * the measure spec and the other follows the drawable's ratio, with padding added back. With
 * aspectRatioParent, the matched side is a fraction of a named ancestor's size. Without match
 * flags it measures exactly as a plain ImageView. Each view is built through inflate from
 * attribute pairs and given a ShapeDrawable whose intrinsic size supplies the ratio.
 */
package com.rennono.LoveBirdSounds;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/**
 * The view as a layout inflates it (the README's example): its attributes come through an
 * AttributeSet, since tests have no compiled layouts of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * A set-up activity serves as the context for every view these tests create.
     */
    private final Activity context = Robolectric.buildActivity(Activity.class).setup().get();

    /** Inflates the view with the given attributes (attr id, value pairs) and a w x h drawable. */
    private AspectRatioImageView inflate(int w, int h, Object... attrs) {
        // attrs alternates attribute id and string value; an odd count or a wrong type fails with
        // an exception before any view is built.
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < attrs.length; i += 2) {
            builder.addAttribute((Integer) attrs[i], (String) attrs[i + 1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, builder.build());
        view.setImageDrawable(drawable(w, h));
        return view;
    }

    /**
     * A ShapeDrawable with its intrinsic size set is the only thing that gives the view its aspect
     * ratio here.
     */
    private static Drawable drawable(int w, int h) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(w);
        d.setIntrinsicHeight(h);
        return d;
    }

    private static int exactly(int px) {
        return MeasureSpec.makeMeasureSpec(px, MeasureSpec.EXACTLY);
    }

    private static int atMost(int px) {
        return MeasureSpec.makeMeasureSpec(px, MeasureSpec.AT_MOST);
    }

    @Test
    public void matchFlagsTakeSizesFromTheDrawable() {
        // Drawable 200 x 100 is a 2:1 ratio, so a width of 300 gives content height 150, and the
        // vertical padding adds 5 + 7 = 12 for 162.
        AspectRatioImageView width = inflate(200, 100, R.attr.aspectMatch, "width");
        width.setPadding(0, 5, 0, 7);
        width.measure(exactly(300), atMost(1000));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150 + 12, width.getMeasuredHeight());

        // With both flags and an exact 300 x 200 spec, the height still follows the width (300 / 2
        // = 150) instead of taking the exact 200.
        AspectRatioImageView both = inflate(100, 50, R.attr.aspectMatch, "width|height");
        both.measure(exactly(300), exactly(200));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void namedAncestorCapsTheContent() {
        // README: match width, capped at half the width of the ancestor @id/content.
        AspectRatioImageView view = inflate(200, 100, R.attr.aspectMatch, "width",
                R.attr.aspectRatioParent, "@id/content", R.attr.aspectRatioWidth, "0.5");
        // Horizontal padding of 10 + 10 = 20 is taken from the capped width before the height is
        // derived.
        view.setPadding(10, 0, 10, 0);
        inAncestor(view);
        view.measure(exactly(400), atMost(1000));
        // Content width 400 * 0.5 - 20 = 180, so the height is 90.
        assertEquals(90, view.getMeasuredHeight());

        AspectRatioImageView tall = inflate(200, 100, R.attr.aspectMatch, "height",
                R.attr.aspectRatioParent, "@id/content", R.attr.aspectRatioHeight, "0.5");
        inAncestor(tall);
        tall.measure(atMost(1000), exactly(200));
        // Content height 200 * 0.5 = 100, so the width is 200.
        assertEquals(200, tall.getMeasuredWidth());
    }

    /** Puts view in a LinearLayout inside a 400 x 200 FrameLayout whose id is R.id.content. */
    private void inAncestor(AspectRatioImageView view) {
        // The LinearLayout in between makes the named view an ancestor further up, not the direct
        // parent, so the lookup has to go past the parent.
        FrameLayout ancestor = new FrameLayout(context);
        // This is the id that the "@id/content" attribute value names.
        ancestor.setId(R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 200));
        LinearLayout parent = new LinearLayout(context);
        ancestor.addView(parent);
        parent.addView(view);
    }

    /**
     * The parent attributes are set without any aspectMatch flag, so they must have no effect on
     * measuring.
     */
    @Test
    public void withoutMatchFlagsItMeasuresAsAnImageView() {
        AspectRatioImageView view = inflate(200, 100,
                R.attr.aspectRatioParent, "@id/content", R.attr.aspectRatioWidth, "0.5");
        inAncestor(view);
        ImageView plain = new ImageView(context);
        plain.setImageDrawable(drawable(200, 100));
        view.measure(atMost(300), atMost(300));
        plain.measure(atMost(300), atMost(300));
        assertEquals(plain.getMeasuredWidth(), view.getMeasuredWidth());
        assertEquals(plain.getMeasuredHeight(), view.getMeasuredHeight());
        // 200 is the drawable's intrinsic width, which fits within the AT_MOST 300.
        assertEquals(200, view.getMeasuredWidth());
    }
}
