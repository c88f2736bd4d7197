package com.alrozo.news.dubapps;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A web view that tells a pager whether its page can still scroll sideways.
 */
public class ExtendedWebView extends WebView {

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** direction: negative for left, positive for right. */
    public boolean canScrollHorizontal(int direction) {
        return canScrollHorizontally(direction);
    }
}
