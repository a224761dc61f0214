/*
 * Touch-direction helpers built around one static DragInterpreter shared by every caller. record
 * keeps the last four raw positions, newest first, and the queries compare the newest with the
 * oldest. A pause longer than 100 ms clears the history, so each burst of touches starts fresh.
 */
package com.cyderel.spirefit.components.utilities;

import android.content.Context;
import android.view.ViewConfiguration;

import java.util.Arrays;

public class TouchUtils {

    private static final float DRAG_PREFERENTIAL_MULTIPLIER = 2.0f;
    private static final int TOUCH_EXPIRATION_MS = 100;

    private static final DragInterpreter sDragInterpreter = new DragInterpreter(true);

    public static boolean isDraggingRight(float x1, float x2, Context context) {
        // True when x2 lies right of x1 by more than the scaled touch slop; for example, x1 = 150
        // and x2 = 200 with a slop of 24 gives true.
        return ((x2 > x1) && ((x2 - x1) > getTouchSlop(context)));
    }

    public static DragInterpreter getDragInterpreter() {
        return sDragInterpreter;
    }

    private static float getTouchSlop(Context context) {
        return ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static class DragInterpreter {
        private long mLastTouched = 0;
        private boolean mPreferHorizontal = true;
        private float[] xHistory = new float[4];
        private float[] yHistory = new float[4];

        public DragInterpreter(boolean preferHorizontal) {
            mPreferHorizontal = preferHorizontal;
        }

        /**
         * Within 100 ms of the previous record the arrays shift one slot right, dropping the
         * oldest entry; after a longer gap they are zeroed. Slot 0 then takes the new position.
         */
        public void record(float rawX, float rawY) {
            if (System.currentTimeMillis() > mLastTouched + TOUCH_EXPIRATION_MS) {
                Arrays.fill(xHistory, 0);
                Arrays.fill(yHistory, 0);
            } else {
                System.arraycopy(xHistory, 0, xHistory, 1, xHistory.length - 1);
                System.arraycopy(yHistory, 0, yHistory, 1, yHistory.length - 1);
            }

            xHistory[0] = rawX;
            yHistory[0] = rawY;
            mLastTouched = System.currentTimeMillis();
        }

        public boolean isScrollingHorizontally() {
            return isScrollingHorizontally(1);
        }

        public boolean isScrollingHorizontally(float dragPreferentialModifier) {
            // A zero in the oldest slot is treated as fewer than four samples since the last
            // reset, so the configured preference is returned instead.
            if (xHistory[xHistory.length - 1] == 0) {
                return mPreferHorizontal;
            }

            if (dragPreferentialModifier <= 1) {
                dragPreferentialModifier = DRAG_PREFERENTIAL_MULTIPLIER;
            }

            float xDiff;
            float yDiff;

            if (xHistory[xHistory.length - 1] > xHistory[0]) {
                xDiff = xHistory[xHistory.length - 1] - xHistory[0];
            } else {
                xDiff = xHistory[0] - xHistory[xHistory.length - 1];
            }

            if (yHistory[yHistory.length - 1] > yHistory[0]) {
                yDiff = yHistory[yHistory.length - 1] - yHistory[0];
            } else {
                yDiff = yHistory[0] - yHistory[yHistory.length - 1];
            }

            dragPreferentialModifier = mPreferHorizontal ? dragPreferentialModifier : 1;
            // Example: oldest (100, 100) and newest (130, 160) with modifier 2 gives 30 * 2 = 60,
            // which is not above 60, so the drag counts as vertical.
            return xDiff * dragPreferentialModifier > yDiff;
        }

        public boolean isDraggingLeft(float rawX, Context context) {
            // Compares the oldest recorded x with rawX; true when rawX lies left of it by more
            // than the touch slop.
            float xDiff = xHistory[3] - rawX;
            return xDiff > getTouchSlop(context);
        }
    }
}
