/*
 * Lets a caller switch off the refresh gesture: while acceptEvents is false, both touch hooks
 * return false without calling SwipeRefreshLayout, so the layout neither intercepts nor consumes
 * touches.
 */
package com.elnonex.view.widgets;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A SwipeRefreshLayout that ignores touches once setAcceptEvents(false) is called.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Starts true, so the layout acts as a plain SwipeRefreshLayout until told otherwise.
     */
    private boolean acceptEvents = true;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAcceptEvents(boolean acceptEvents) {
        this.acceptEvents = acceptEvents;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return acceptEvents && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return acceptEvents && super.onTouchEvent(ev);
    }
}
