/*
 * Gives Anko DSL builders for the app's own and library views, so layout code can nest them like
 * built-in widgets. Each builder makes the view from the parent's context, adds it to the
 * ViewManager and runs init on it. It also gives top-level shortcuts that hand off to extension
 * functions and properties defined elsewhere in this package.
 */
package com.cyderel.spirefit.components

import android.graphics.Point
import android.support.text.emoji.widget.EmojiTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.RelativeLayout

import com.cyderel.spirefit.components.views.RoveBar
import com.cyderel.spirefit.components.views.ThumbChart
import com.cyderel.spirefit.views.ActivityView
import com.cyderel.spirefit.views.CardImageView
import com.cyderel.spirefit.views.CompositeBitmapBiew
import com.cyderel.spirefit.views.DataRainView
import com.cyderel.spirefit.views.FullCompetitionSummaryView
import com.cyderel.spirefit.views.GradientView
import com.cyderel.spirefit.views.LeaderboardRecycleView
import com.cyderel.spirefit.views.ProBadgeView
import com.cyderel.spirefit.views.ReactiveRelativeLayout
import com.cyderel.spirefit.views.SparkleView
import com.cyderel.spirefit.views.ThemeColorView
import com.cyderel.spirefit.views.TimedProgressView

import de.hdodenhof.circleimageview.CircleImageView
import me.grantland.widget.AutofitTextView

import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.custom.customView
import org.jetbrains.anko.wrapContent

/**
 * theme = 0 makes ankoView use the parent context as it is, with no theme wrapper. The same holds
 * for every builder here.
 */
inline fun ViewManager.circleImageView(init: CircleImageView.() -> Unit = {}) = ankoView({ CircleImageView(it) }, theme = 0, init = init)
/**
 * Short alias with the same result as circleImageView.
 */
inline fun ViewManager.civ(init: CircleImageView.() -> Unit = {}) = circleImageView(init)
inline fun ViewManager.emojiTextView(init: EmojiTextView.() -> Unit = {}) = ankoView({ EmojiTextView(it) }, theme = 0, init = init)
inline fun ViewManager.autofitTextView(init: AutofitTextView.() -> Unit = {}) = ankoView({ AutofitTextView(it) }, theme = 0, init = init)
inline fun ViewManager.recyclerView(init: RecyclerView.() -> Unit = {}) = ankoView({ RecyclerView(it) }, theme = 0, init = init)
inline fun ViewManager.gradientView(init: GradientView.() -> Unit = {}) = ankoView({ GradientView(it) }, theme = 0, init = init)
inline fun ViewManager.sparkleView(init: SparkleView.() -> Unit = {}) = ankoView({ SparkleView(it) }, theme = 0, init = init)
inline fun ViewManager.proBadgeView(init: ProBadgeView.() -> Unit = {}) = ankoView({ ProBadgeView(it) }, theme = 0, init = init)
/**
 * The null argument is the AttributeSet, because no XML attributes exist when a view is built in
 * code. timedProgressView and reactiveRelativeLayout pass null the same way.
 */
inline fun ViewManager.themeColorView(init: ThemeColorView.() -> Unit = {}) = ankoView({ ThemeColorView(it, null) }, theme = 0, init = init)
inline fun ViewManager.compositeBitmapView(init: CompositeBitmapBiew.() -> Unit = {}) = ankoView({ CompositeBitmapBiew(it) }, theme = 0, init = init)
inline fun ViewManager.cardImageView(init: CardImageView.() -> Unit = {}) = ankoView({ CardImageView(it) }, theme = 0, init = init)
inline fun ViewManager.dataRainView(init: DataRainView.() -> Unit = {}) = ankoView({ DataRainView(it) }, theme = 0, init = init)
inline fun ViewManager.activityView(init: ActivityView.() -> Unit = {}) = ankoView({ ActivityView(it) }, theme = 0, init = init)
inline fun ViewManager.leaderboardRecycler(init: LeaderboardRecycleView.() -> Unit = {}) = ankoView({ LeaderboardRecycleView(it) }, theme = 0, init = init)
inline fun ViewManager.fullCompetitionSummary(init: FullCompetitionSummaryView.() -> Unit = {}) = ankoView({ FullCompetitionSummaryView(it) }, theme = 0, init = init)
inline fun ViewManager.thumbChart(init: ThumbChart.() -> Unit = {}) = ankoView({ ThumbChart(it) }, theme = 0, init = init)
inline fun ViewManager.timedProgressView(init: TimedProgressView.() -> Unit = {}) = ankoView({ TimedProgressView(it, null) }, theme = 0, init = init)
inline fun ViewManager.reactiveRelativeLayout(init: ReactiveRelativeLayout.() -> Unit = {}) = ankoView({ ReactiveRelativeLayout(it, null) }, theme = 0, init = init)
/**
 * Reified T lets customView make any View subclass that Anko can build by reflection from a
 * context, with no builder written for it.
 */
inline fun <reified T : View> ViewManager.initiateView(init: T.() -> Unit = {}): T = customView(0, init)

/**
 * Sets RelativeLayout params on a view, whatever layout DSL scope it was built in
 */
fun <T : View> T.lparamsRelative(init: RelativeLayout.LayoutParams.() -> Unit = {}): T {
    // Replaces any layout params the view already had with fresh wrap_content RelativeLayout
    // params. Width, height or margins set earlier are lost, and the rules only take effect when
    // the parent is a RelativeLayout.
    layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply(init)
    return this
}

/**
 * Hands off to the ViewGroup extension of the same name. With no arguments given, both sadEmoji
 * and isShort are false.
 */
fun showRoveMessage(view: ViewGroup, message: String, sadEmoji: Boolean = false, isShort: Boolean = false): RoveBar =
        view.showRoveMessage(message, sadEmoji, isShort)

/**
 * Function form of the String extension, for callers that have no receiver.
 */
fun pluralize(word: String, count: Int): String = word.pluralize(count)

/**
 * Reads statusBarHeight on each call and keeps no value of its own.
 */
fun getStatusBarHeight(): Int = statusBarHeight

/**
 * Has no backing field, so every read calls getAppUsableScreenSize and gets a new Point.
 */
val appUsableScreenSize: Point
    get() = getAppUsableScreenSize()
