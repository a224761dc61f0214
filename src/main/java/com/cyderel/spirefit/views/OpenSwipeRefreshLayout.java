/*
 * Changes two decisions of SpireSwipeRefreshLayout. canChildScrollUp asks the view given to
 * setScrollTarget and defers to the base class while no target is set. onInterceptTouchEvent lets
 * the MotionEventListener force TRUE or FALSE and otherwise uses the base class's logic.
 */
package com.cyderel.spirefit.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.cyderel.spirefit.SpireSwipeRefreshLayout;
import com.cyderel.spirefit.components.utilities.MotionEventListener;

/**
 * Swipe refresh layout whose pull is decided by an explicit scroll target and whose touch
 * interception a MotionEventListener can override.
 */
public class OpenSwipeRefreshLayout extends SpireSwipeRefreshLayout implements MotionEventListener.MotionEventListenable {

    private View scrollTarget;
    private MotionEventListener motionEventListener;

    public OpenSwipeRefreshLayout(Context context) {
        super(context);
    }

    public void setScrollTarget(View target) {
        scrollTarget = target;
    }

    @Override
    public void setMotionEventListener(MotionEventListener listener) {
        motionEventListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        // canScrollVertically(-1) is true while the target is scrolled down from its top by any
        // amount.
        return scrollTarget != null ? scrollTarget.canScrollVertically(-1) : super.canChildScrollUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        MotionEventListener.Result result = motionEventListener == null ? MotionEventListener.Result.DEFAULT : motionEventListener.onIntercept(ev);
        if (result == MotionEventListener.Result.TRUE) return true;
        if (result == MotionEventListener.Result.FALSE) return false;
        return super.onInterceptTouchEvent(ev);
    }
}
