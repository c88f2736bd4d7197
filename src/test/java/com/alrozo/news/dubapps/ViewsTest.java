/*
 * Tests the app's custom views, built in code from attribute sets. AspectRatioImageView gets a 2:1
 * drawable and is measured with chosen specs. Its derived side and any cap from a named ancestor
 * are then checked. SlidingPanel is checked at the end of its hide animation, and WebViewPager is
 * checked on whether it yields a swipe to a page that can scroll.
 */
package com.alrozo.news.dubapps;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's views, built from their attributes as a layout builds them. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Every image gets a 200 by 100 drawable, so a derived height is half the width and a derived
     * width is twice the height.
     */
    private static AspectRatioImageView image(AttributeSet attributes) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void anImageTakesOneSideFromTheOtherByItsDrawablesRatio() {
        AspectRatioImageView height = image(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectDerive, "heightFromWidth").build());
        // The height is left UNSPECIFIED so it comes only from the ratio: a width of 300 gives a
        // height of 150.
        height.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, height.getMeasuredHeight());

        AspectRatioImageView width = image(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectDerive, "widthFromHeight").build());
        // A height of 60 gives a width of 120 at 2:1.
        width.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), exactly(60));
        assertEquals(120, width.getMeasuredWidth());

        // With both flags and both sides exact at 300, the width is kept and the height becomes
        // 150.
        AspectRatioImageView fit = image(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectDerive, "heightFromWidth|widthFromHeight").build());
        fit.measure(exactly(300), exactly(300));
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());
    }

    /**
     * An image that derives its height and names an ancestor id with a width ratio of 0.5.
     */
    private static AspectRatioImageView halfOf(String ancestor) {
        return image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectDerive, "heightFromWidth")
                .addAttribute(R.attr.aspectParent, ancestor)
                .addAttribute(R.attr.aspectWidthRatio, "0.5").build());
    }

    @Test
    public void anAncestorCapsTheImageByItsRatio() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.root_container);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView capped = halfOf("@id/root_container");
        ancestor.addView(capped);
        capped.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With a 400 by 400 ancestor the height is 100, not 150. That is what half of 400, 200,
        // gives at 2:1.
        assertEquals(100, capped.getMeasuredHeight());

        // No ancestor in the window has the id: the image is not capped.
        AspectRatioImageView uncapped = halfOf("@id/root_container");
        // Placed in a plain activity, the image has no ancestor with that id, so no cap applies.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(uncapped);
        uncapped.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, uncapped.getMeasuredHeight());
    }

    @Test
    public void aSlidingPanelHidesWhenItsSlideEnds() {
        SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "500").build());
        // Calls the end callback directly with no animation object, which is enough to set the
        // panel GONE.
        panel.hideAnimationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void thePagerLeavesTheSwipeToAWebViewThatCanScrollThatWay() {
        WebViewPager pager = new WebViewPager(RuntimeEnvironment.getApplication(), null);
        ExtendedWebView page = new ExtendedWebView(RuntimeEnvironment.getApplication(), null) {
            @Override
            public boolean canScrollHorizontal(int direction) {
                // The page reports that it can scroll only for negative directions.
                return direction < 0;
            }
        };
        // A dx of 10 is yielded to the page and a dx of -10 is not, so a positive dx lines up with
        // the page's negative direction.
        assertTrue(pager.canScroll(page, false, 10, 0, 0));
        assertFalse(pager.canScroll(page, false, -10, 0, 0));
    }
}
