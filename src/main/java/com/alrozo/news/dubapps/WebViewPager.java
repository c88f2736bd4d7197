/*
 * A ViewPager that lets ExtendedWebView children handle horizontal drags they can still scroll,
 * and pages only when they can't.
 */
package com.alrozo.news.dubapps;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager
{

    public WebViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y)
    {
        // The pager's dx is opposite to the scroll direction, the same convention ViewPager uses
        // when it asks views canScrollHorizontally(-dx). Returning true keeps the pager from
        // paging.
        if ((v instanceof ExtendedWebView))
            return ((ExtendedWebView) v).canScrollHorizontal(-dx);

        return super.canScroll(v, checkV, dx, x, y);
    }
}
