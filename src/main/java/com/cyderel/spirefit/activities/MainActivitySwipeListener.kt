/*
 * Reacts to pull-to-refresh drags on the main screen; only onDrag does work, and every other
 * callback is left empty. Each drag update starts or stops the data rain view around the sync
 * trigger point. It also shifts the hex gradient upward with the pull and animates it back once
 * the pull is undone.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.SpireSwipeRefreshLayout

class MainActivitySwipeListener(val ui: MainActivityUi) : SpireSwipeRefreshLayout.SwipeEventListener {

    override fun onProgressAlpha(alpha: Float) {}
    override fun onViewAlpha(alpha: Float) {}
    override fun onViewScale(scale: Float) {}
    override fun onProgressStart() {}

    override fun onProgressRotation(percent: Float) {}

    override fun onProgressEnd() {}

    override fun onProgressScale(scale: Float) {}

    override fun onDrag(loadPercent: Float, distance: Float, originalDistance: Float) {
        // Rain starts once the pull reaches the sync trigger and stops when pulled back below it
        if (!ui.dataRainView.isRaining && !ui.swipeRefreshLayout.isRefreshing()) {
            // The pull ratio is capped at 1, so equality with 1 means the pull has reached or
            // passed distanceToTriggerSync; for example, a trigger of 200 and a pull of 250 gives
            // min(1.25, 1) = 1.
            if (!ui.swipeRefreshLayout.isRefreshing()
                    && Math.min(
                    (distance - originalDistance) / ui.swipeRefreshLayout.distanceToTriggerSync.toFloat(), 1.0f)
                    == 1.0f) {
                // Rain never starts or stops while a refresh is already running.
                ui.dataRainView.startRaining()
            }
        } else if (ui.dataRainView.isRaining && !ui.swipeRefreshLayout.isRefreshing()
                && Math.min(
                (distance - originalDistance) / ui.swipeRefreshLayout.distanceToTriggerSync.toFloat(), 1.0f)
                < 1.0f) {
            ui.dataRainView.stopRaining()
        }
        if (distance > originalDistance) {
            // The gradient moves 1.2 times the pull distance upward; a 100 px pull gives an offset
            // of -120.
            ui.hexGradientView.setGradientVerticalOffset((-(distance - originalDistance) * 1.2F))
        } else {
            // Animates back only when it is not already at zero, so drags at rest don't restart
            // the animation.
            if (ui.hexGradientView.offset != 0F) {
                ui.hexGradientView.animateToOrigin()
            }
        }
    }
}
