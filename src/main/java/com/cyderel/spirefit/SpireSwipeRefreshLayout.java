/*
 * Extends the support pull-to-refresh layout so other views can follow the pull. The constructor
 * replaces the stock refresh callback with one that calls the listener set here and then emits on
 * the subject. The touch overrides turn finger movement into onDrag progress.
 * onInterceptTouchEvent must see the down event first, since onTouchEvent measures each move from
 * the downY it stores.
 */
package com.cyderel.spirefit;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * SwipeRefreshLayout that reports the pull to a SwipeEventListener, publishes its refreshes as an
 * Observable and can hide the stock spinner.
 */
public class SpireSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Every method has an empty default, so listeners override only what they need; this class
     * itself calls only onStartSwiping and onDrag.
     */
    public interface SwipeEventListener {
        default void onStartSwiping() {}
        default void onProgressAlpha(float alpha) {}
        default void onViewAlpha(float alpha) {}
        default void onViewScale(float scale) {}
        default void onProgressStart() {}
        default void onProgressRotation(float percent) {}
        default void onProgressEnd() {}
        default void onProgressScale(float scale) {}
        default void onDrag(float loadPercent, float distance, float originalDistance) {}
    }

    /**
     * A PublishSubject, so subscribers see only refreshes that happen after they subscribe; each
     * emission is this layout.
     */
    private final PublishSubject<Object> refreshSubject = PublishSubject.create();
    private final View spinnerView;
    private OnRefreshListener refreshListener;
    private SwipeEventListener swipeEventListener;
    private int distanceToTriggerSync;
    private float downY;
    private boolean swiping;

    public SpireSwipeRefreshLayout(Context context) {
        super(context);
        spinnerView = getChildAt(0);
        // 64 dp in pixels, for example 192 px at density 3; kept here so onDrag progress uses the
        // same threshold as the superclass.
        distanceToTriggerSync = Math.round(64 * getResources().getDisplayMetrics().density);
        super.setOnRefreshListener(() -> {
            if (refreshListener != null) refreshListener.onRefresh();
            refreshSubject.onNext(this);
        });
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setSwipeEventListener(SwipeEventListener listener) {
        swipeEventListener = listener;
    }

    public Observable<Object> refreshes() {
        return refreshSubject;
    }

    public void setUseDefaultSpinner(boolean useDefaultSpinner) {
        // Only the alpha changes; the spinner stays in the layout.
        if (spinnerView != null) spinnerView.setAlpha(useDefaultSpinner ? 1f : 0f);
    }

    public int getDistanceToTriggerSync() {
        return distanceToTriggerSync;
    }

    @Override
    public void setDistanceToTriggerSync(int distance) {
        distanceToTriggerSync = distance;
        super.setDistanceToTriggerSync(distance);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Stored here because the down event can be consumed by a child and never reach
        // onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (swipeEventListener == null) return handled;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!swiping) {
                    swiping = true;
                    swipeEventListener.onStartSwiping();
                }
                // Half the finger travel, never negative: 300 px down gives 150, and with a 192 px
                // threshold a load of about 0.78.
                float distance = Math.max(0f, (ev.getY() - downY) * 0.5f);
                swipeEventListener.onDrag(Math.min(1f, distance / distanceToTriggerSync), distance, 0f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resetting lets the next move call onStartSwiping again, and onDrag with zeros
                // tells the listener the pull is over.
                swiping = false;
                swipeEventListener.onDrag(0f, 0f, 0f);
                break;
        }
        return handled;
    }
}
