/*
 * Shows a transient bottom message bar with a themed, rounded bubble. The companion show builds a
 * padded RelativeLayout holding an EmojiTextView, attaches it under the nearest CoordinatorLayout
 * or the topmost ViewGroup, makes the bar's own background transparent and shows it.
 * ContentViewCallback fades the same content view between half and full opacity as the bar enters
 * and leaves.
 */
package com.cyderel.spirefit.components.views

import android.graphics.Color
import android.support.design.widget.BaseTransientBottomBar
import android.support.design.widget.CoordinatorLayout
import android.support.text.emoji.widget.EmojiTextView
import android.text.SpannableString
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

class RoveBar(parent: ViewGroup, content: View, contentViewCallback: RoveBar.ContentViewCallback): BaseTransientBottomBar<RoveBar>(parent, content, contentViewCallback) {

    class ContentViewCallback(val view: View?): BaseTransientBottomBar.ContentViewCallback {

        /**
         * Fades only to half opacity, not to zero, after the given delay and over the given
         * duration.
         */
        override fun animateContentOut(delay: Int, duration: Int) {
            view?.animate()?.apply {
                setDuration(duration.toLong())
                alpha(0.5f)
                setStartDelay(delay.toLong())
                start()
            }
        }

        override fun animateContentIn(delay: Int, duration: Int) {
            // Starts from 0.5 so the fade-in mirrors the fade-out.
            view?.alpha = 0.5f
            view?.animate()?.apply {
                setDuration(duration.toLong())
                setInterpolator(DecelerateInterpolator())
                alpha(1.0f)
                setStartDelay(delay.toLong())
                start()
            }
        }
    }

    companion object {
        /**
         * Wraps the plain string so both overloads share one layout path.
         */
        fun show(parent: ViewGroup, message: String, duration: Int = 0, isError: Boolean = false): RoveBar {
            return show(parent, SpannableString(message), duration, isError)
        }

        /**
         * The default duration of 0 matches BaseTransientBottomBar.LENGTH_LONG. Only the bubble
         * colour depends on isError: messageBubbleBorder for errors, messageBubbleBackground
         * otherwise.
         */
        fun show(parent: ViewGroup, message: SpannableString, duration: Int = 0, isError: Boolean = false): RoveBar {
            val borderColor = if (isError) Core.theme.messageBubbleBorder else Core.theme.messageBubbleBackground
            val content = parent.context.relativeLayout {
                layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
                leftPadding = dip(20)
                rightPadding = dip(20)
                bottomPadding = dip(32)
                // The bottom padding and minimum height keep the bubble clear of the screen edge.
                minimumHeight = dip(60)

                customView<EmojiTextView> {
                    textSize = 14f
                    textColor = Core.theme.hexPrimaryLabel
                    includeFontPadding = false
                    leftPadding = dip(30)
                    rightPadding = dip(30)
                    topPadding = dip(15)
                    bottomPadding = dip(15)
                    gravity = Gravity.CENTER
                    backgroundDrawable = DrawableGenerator.getRoundedRect(context, 2.0f, borderColor)
                    text = message
                }.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                    height = wrapContent
                    width = matchParent
                }
            }

            // The callback gets the same content view that is passed in, so the fades act on the
            // bubble layout.
            return RoveBar(parent.findBestParent(), content, RoveBar.ContentViewCallback(content)).apply {
                // Clears the bar's default background so only the rounded bubble is visible.
                view.backgroundColor = Color.TRANSPARENT
                view.layoutParams = view.layoutParams.apply {
                    height = wrapContent
                }
                setDuration(duration)
                show()
            }
        }

        // Climbs to the nearest CoordinatorLayout, or to the topmost ViewGroup if there is none
        private fun ViewGroup.findBestParent(): ViewGroup {
            var layout = this
            // If the starting group is already a CoordinatorLayout, it is returned unchanged.
            while (layout !is CoordinatorLayout && layout.parent is ViewGroup) {
                val parent = layout.parent
                layout = parent as ViewGroup
            }
            return layout
        }
    }
}
