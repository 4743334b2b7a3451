/*
 * A WebView that enables its linked SwipeRefreshLayout only while the page's vertical scroll
 * offset is zero. Until setSwipeLayout is called, scrolling changes nothing.
 */
package com.dalvera.jsfy.mobilehospital.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 只在页面滚动到顶部时允许下拉刷新的WebView
 */
public class MyWebView extends WebView {

    private SwipeRefreshLayout mSwipeLayout;

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLayout(SwipeRefreshLayout swipeLayout) {
        mSwipeLayout = swipeLayout;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mSwipeLayout != null) {
            // For example, scrolling to 300 disables pulling and scrolling back to 0 enables it
            // again.
            mSwipeLayout.setEnabled(t == 0);
        }
    }
}
