/*
 * Adds two hooks to Anko's scroll view. onScrollChanged passes each change on to the optional
 * OnScrollListener after the base class has handled it. onInterceptTouchEvent asks the optional
 * MotionEventListener first: a TRUE or FALSE result is returned as it is and ends the decision,
 * while DEFAULT falls back to the normal ScrollView interception.
 */
package com.cyderel.spirefit.views;

import android.content.Context;
import android.view.MotionEvent;
import org.jetbrains.anko._ScrollView;

import com.cyderel.spirefit.components.utilities.MotionEventListener;

/**
 * ScrollView (Anko's _ScrollView, so children take its lparams) that reports its scroll changes to a listener and lets a MotionEventListener decide
 * whether it intercepts a touch.
 */
public class OpenScrollView extends _ScrollView implements MotionEventListener.MotionEventListenable {

    public interface OnScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private OnScrollListener scrollListener;
    private MotionEventListener motionEventListener;

    public OpenScrollView(Context context) {
        super(context);
    }

    public OnScrollListener getScrollListener() {
        return scrollListener;
    }

    public void setScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public void setMotionEventListener(MotionEventListener listener) {
        motionEventListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) scrollListener.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no listener set, every event takes the DEFAULT path.
        MotionEventListener.Result result = motionEventListener == null ? MotionEventListener.Result.DEFAULT : motionEventListener.onIntercept(ev);
        // TRUE takes the gesture away from the children; FALSE leaves the event to the children
        // even where a scroll would otherwise start.
        if (result == MotionEventListener.Result.TRUE) return true;
        if (result == MotionEventListener.Result.FALSE) return false;
        return super.onInterceptTouchEvent(ev);
    }
}
