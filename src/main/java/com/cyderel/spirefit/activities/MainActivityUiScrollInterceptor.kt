/*
 * Implements the scroll interceptor for the main screen by passing each touch query to the UI's
 * scroll coordinator. The coordinator decides whether the hex view collection keeps the gesture at
 * the given coordinates.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.view.MotionEvent

import com.cyderel.spirefit.components.utilities.ScrollCoordinator
import com.cyderel.spirefit.views.OpenSwipeRefreshLayout

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.support.v4._DrawerLayout

// Lets the hex view collection claim horizontal scrolls before the refresh layout does.
internal class MainActivityUiScrollInterceptor(
        private val layout: OpenSwipeRefreshLayout,
        private val drawer: _DrawerLayout,
        private val context: AnkoContext<Context>,
        private val ui: MainActivityUi
) : ScrollCoordinator.ScrollInterceptor {

    override fun isIntercepting(motionEvent: MotionEvent, x: Float, y: Float, isHorizontalScroll: Boolean): Boolean {
        // The motion event is ignored; only the coordinates and the horizontal flag are forwarded,
        // so the answer rests entirely on the coordinator's view of hexViewCollection.
        return ui.scrollCoordinator.isHorizontalViewIntercepting(ui.hexViewCollection, x, y, isHorizontalScroll)
    }

}
