/*
 * Hook letting a MotionEventListenable layout ask a listener how to treat each intercepted touch;
 * the base listener always answers DEFAULT.
 */
package com.cyderel.spirefit.components.utilities;

import android.view.MotionEvent;

public class MotionEventListener{
    public Result onIntercept(MotionEvent ev) {
        return Result.DEFAULT;
    }

    public interface MotionEventListenable {
        void setMotionEventListener(MotionEventListener listener);
    }

    public enum Result {
        TRUE,
        FALSE,
        DEFAULT
    }
}
