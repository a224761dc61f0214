/*
 * Coordinates touch interception between nested scrollable views. A layout's MotionEventListener
 * forwards each intercepted event to isScrollIntercepted. That method feeds the shared
 * DragInterpreter in TouchUtils and, on move events, asks the registered ScrollInterceptor
 * callbacks whether one of them claims the gesture. The coordinator keeps the last touch position
 * and time, so interceptors can read the previous position through getLastX/getLastY, and
 * getCurrentMotionEventType reports the latest action while it is fresh. configureTapPassthrough
 * installs a different listener, which claims an event once a gesture detector sees a scroll or
 * fling.
 */
package com.cyderel.spirefit.components.utilities;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ScrollCoordinator {
    private static final String TAG = ScrollCoordinator.class.getSimpleName();

    private static final int TOUCH_EXPIRATION_MS = 100;
    private static final int TOUCH_SHORT_EXPIRATION_MS = 30;

    /**
     * Returns a new coordinator on every call, so each caller gets its own interceptor list and
     * touch state, while all of them share the static DragInterpreter.
     */
    public static ScrollCoordinator getInstance() {
        return new ScrollCoordinator();
    }

    /**
     * Passed to DragInterpreter.isScrollingHorizontally, where values of 1 or below fall back to
     * that method's built-in multiplier of 2.
     */
    private float mDragPreferentialModifier = 1;

    private float mLastX = 0;
    private float mLastY = 0;
    /**
     * Uptime-clock time of the last setLastTouched call; both the 100 ms and the 30 ms expiration
     * checks measure against it.
     */
    private long mLastTouched = 0;
    private boolean mPreviouslyIntercepted = false;
    private int mCurrentMotionEventType = MotionEvent.ACTION_CANCEL;

    private List<ScrollInterceptor> mInterceptors = new ArrayList<>();

    private ScrollCoordinator() {}

    public float getLastX() {
        return mLastX;
    }

    public float getLastY() {
        return mLastY;
    }

    public void setLastTouched(float x, float y) {
        mLastX = x;
        mLastY = y;
        mLastTouched = SystemClock.uptimeMillis();
    }

    public boolean isScrollIntercepted(MotionEvent ev) {
        boolean isIntercepted = false;
        if (mInterceptors == null) {
            return isIntercepted;
        }

        // If more than 100 ms have passed since the last touch, the stored position is stale and
        // restarts at this event; otherwise it still holds the previous event's position.
        if (SystemClock.uptimeMillis() > mLastTouched + TOUCH_EXPIRATION_MS) {
            mLastX = ev.getRawX();
            mLastY = ev.getRawY();
        }

        // Every action is recorded, not only moves, so the direction history is current when a
        // move arrives.
        TouchUtils.getDragInterpreter().record(ev.getRawX(), ev.getRawY());
        mCurrentMotionEventType = ev.getAction();

        // Interceptors are consulted only for moves, in registration order; the first to return
        // true wins and the rest are skipped.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            boolean isHorizontalScroll = TouchUtils.getDragInterpreter().isScrollingHorizontally(mDragPreferentialModifier);
            for (ScrollInterceptor interceptor : mInterceptors) {
                if (interceptor.isIntercepting(ev, ev.getRawX(), ev.getRawY(), isHorizontalScroll)) {
                    mPreviouslyIntercepted = true;
                    isIntercepted = true;
                    break;
                }
            }
        }

        return isIntercepted;
    }

    public void addScrollInterceptor(ScrollInterceptor interceptor) {
        mInterceptors.add(interceptor);
    }

    public void removeScrollInterceptor(ScrollInterceptor interceptor) {
        mInterceptors.remove(interceptor);
    }

    /**
     * Helper for ScrollInterceptor implementations: it claims the gesture when the point,
     * truncated to ints, lies inside the view's on-screen visible rectangle and the drag reads as
     * horizontal. A null view never intercepts.
     */
    public boolean isHorizontalViewIntercepting(View view, float x, float y, boolean isHorizontalScroll){
        boolean isIntercepted = false;
        if(view != null) {
            Rect scrollRect = new Rect();
            view.getGlobalVisibleRect(scrollRect);

            if (scrollRect.contains((int) x, (int) y) && isHorizontalScroll) {
                isIntercepted = true;
            }
        }

        return isIntercepted;
    }

    public boolean isDraggingLeft(float currentX, Context context) {
        return TouchUtils.getDragInterpreter().isDraggingLeft(currentX, context);
    }

    public void configureIntercepts(final MotionEventListener.MotionEventListenable layout) {
        if(layout != null) {
            layout.setMotionEventListener(new MotionEventListener() {
                @Override
                public Result onIntercept(MotionEvent ev) {
                    Result result = Result.DEFAULT;
                    // An intercepted scroll answers FALSE, otherwise DEFAULT. setLastTouched runs
                    // after the check, so interceptors still see the previous event's position
                    // through getLastX/getLastY.
                    if (isScrollIntercepted(ev)) {
                        result = Result.FALSE;
                    }

                    setLastTouched(ev.getRawX(), ev.getRawY());
                    return result;
                }
            });
        }
    }

    public void configureTapPassthrough(final MotionEventListener.MotionEventListenable layout, final Context context) {
        if(layout != null) {
            // Down and single-tap return false while scroll and fling return true, so onTouchEvent
            // reports true only once movement is recognized; taps fall through as DEFAULT.
            final GestureDetectorCompat detector = new GestureDetectorCompat(context, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent motionEvent) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent motionEvent) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distanceX, float distanceY) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) {

                }

                @Override
                public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                    return true;
                }
            });

            layout.setMotionEventListener(new MotionEventListener() {
                @Override
                public Result onIntercept(MotionEvent ev) {
                    boolean handleEvent = detector.onTouchEvent(ev);
                    if (handleEvent) {
                        return Result.TRUE;
                    } else {
                        return Result.DEFAULT;
                    }
                }
            });
        }
    }

    public void setDragPreferentialModifier(float modifier) {
        mDragPreferentialModifier = modifier;
    }

    public int getCurrentMotionEventType() {
        // Returns -1 when more than 30 ms have passed since the last touch, so callers only see an
        // action recorded moments ago.
        if (SystemClock.uptimeMillis() > mLastTouched + TOUCH_SHORT_EXPIRATION_MS) {
            return -1;
        }
        return mCurrentMotionEventType;
    }

    public interface ScrollInterceptor {
        boolean isIntercepting(MotionEvent ev, float x, float y, boolean isHorizontalScroll);
    }
}
