package com.cyderel.spirefit.views

import android.view.MotionEvent
import android.view.View
import rx.Observable
import rx.Subscriber

/**
 * Each subscription installs a new touch listener on the profile sheet, so only the newest
 * subscriber receives reactions. A reaction shrinks while pressed and is emitted on release.
 */
internal class ReactionObserver(private val modal: ProfileModalView) : Observable.OnSubscribe<View> {
    override fun call(subscriber: Subscriber<in View>) {
        modal.reactionTouchListener = View.OnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Round emoji buttons shrink more than the wide message buttons.
                    val scale = if (view.measuredWidth == view.measuredHeight) 0.8f else 0.9f
                    modal.activeDownAnimation = view.animate().scaleX(scale).scaleY(scale).setDuration(80L).setStartDelay(70L)
                            .setInterpolator(modal.reactionInterpolator).withEndAction { modal.activeDownAnimation = null }
                    modal.activeDownAnimation?.start()
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (!subscriber.isUnsubscribed) subscriber.onNext(view)
                    val rise = Runnable {
                        modal.activeDownAnimation = null
                        view.animate().scaleX(1f).scaleY(1f).setDuration(80L).setStartDelay(0L).setInterpolator(modal.reactionInterpolator).start()
                    }
                    // A press animation still running gets its 80 ms to finish before the rise.
                    if (modal.activeDownAnimation != null) view.postDelayed(rise, 80L) else rise.run()
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    modal.activeDownAnimation?.cancel()
                    modal.activeDownAnimation = null
                    view.animate().scaleX(1f).scaleY(1f).setDuration(100L).setStartDelay(0L).setInterpolator(modal.reactionInterpolator).start()
                    true
                }
                else -> false
            }
        }
    }
}
