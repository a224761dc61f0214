/*
 * Provides Anko builder functions that create a HexViewCollection, run its init block, and add it
 * to the parent. It also turns an OverScroller's motion into an Observable stream of x positions.
 */
package com.cyderel.spirefit.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.OverScroller

import com.cyderel.spirefit.App
import com.cyderel.spirefit.components.Aggregate
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.utilities.CheckmarkRenderer
import com.cyderel.spirefit.components.views.HexView
import com.cyderel.spirefit.components.views.SharedObjectCache

import org.jetbrains.anko.internals.AnkoInternals
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

inline fun ViewManager.hexViewCollection() = hexViewCollection {}

inline fun ViewManager.hexViewCollection(init: HexViewCollection.() -> Unit): HexViewCollection {
  val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), -1)
  val view = HexViewCollection(ctx)
  view.init()
  AnkoInternals.addView(this, view)
  return view
}

fun OverScroller.scrolls(): Observable<Int> {
  return Observable.create<Int> { subscriber ->
    while (!isFinished && !subscriber.isUnsubscribed) {
      computeScrollOffset()
      subscriber.onNext(currX)
      Thread.sleep(18L)
    }
    if (!subscriber.isUnsubscribed) {
      subscriber.onCompleted()
    }
  }
}

/**
 * Horizontal timeline of day hexes, newest (index 0) in the centre at rest and older days to the
 * left. The centred hex is drawn full size and its neighbours smaller; a drag or fling moves the
 * timeline and it settles on a whole day. The overlay state fades the hexes out and shows the
 * centred day's hourly steps in an HourBarChart.
 */
class HexViewCollection(context: Context) : FrameLayout(context) {
  val hexViews = mutableListOf<HexView>()
  var isInOverlayState = false
    private set

  private val sharedObjectCache = SharedObjectCache().apply { checkmarkRenderer = CheckmarkRenderer(context, Core.theme) }
  private val touchBoxes = mutableListOf<TouchBox>()
  private val hourBarChart = HourBarChart(context)
  private var centerHexListener: OnCenterHexListener? = null
  private var offset = 0f
  private var overlayProgress = 0f
  private var bottomInnerPadding = 0
  private var dragging = false
  private var offsetAnimator: ValueAnimator? = null
  private var overlayAnimator: ValueAnimator? = null
  private val spacing get() = Math.max(1f, width * 0.34f)

  private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean = true

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
      // Only a mostly horizontal drag moves the timeline; a vertical one is left to the parents.
      if (!dragging && (isInOverlayState || e1 == null || Math.abs(e2.x - e1.x) < Math.abs(e2.y - e1.y))) return false
      dragging = true
      parent?.requestDisallowInterceptTouchEvent(true)
      setOffset(offset - distanceX / spacing)
      return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
      if (!dragging) return false
      snapTo(Math.round(offset + velocityX / spacing * 0.2f))
      return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
      if (isInOverlayState) stopOverlayState()
      else touchBoxes.firstOrNull { it.rect.contains(e.x, e.y) }?.hexView?.let { snapTo(hexViews.indexOf(it)) }
      return true
    }
  })

  init {
    setWillNotDraw(false)
    hourBarChart.animateBars = true
    addView(hourBarChart, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  fun setCenterHexListener(listener: OnCenterHexListener?) {
    centerHexListener = listener
    notifyCenterHex()
  }

  fun setBottomInnerPadding(padding: Int) {
    bottomInnerPadding = padding
    (hourBarChart.layoutParams as LayoutParams).bottomMargin = padding
    requestLayout()
  }

  fun getSelectedHex(): HexView? = hexViews.getOrNull(Math.round(offset))

  fun isInOverlayTransition(): Boolean = overlayAnimator?.isRunning == true

  /**
   * Shows today's hex before any history arrives, or updates it when one exists.
   */
  fun createFirstHex(steps: Long, goal: Int, percentage: Float) {
    val hex = hexViews.firstOrNull() ?: newHex().also { hexViews.add(it) }
    bindHex(hex, steps, goal, DateTime.now(App.user?.parsedTimezone ?: DateTimeZone.getDefault()))
    hex.updatePercentage(percentage)
    notifyCenterHex()
    invalidate()
  }

  /**
   * One hex per daily aggregate, newest first; a null or empty list keeps the current hexes.
   */
  fun setData(aggregates: MutableList<Aggregate>?) {
    if (aggregates.isNullOrEmpty()) return
    val zone = App.user?.parsedTimezone ?: DateTimeZone.getDefault()
    val sorted = aggregates.sortedByDescending { it.getStartTime().millis }
    while (hexViews.size > sorted.size) hexViews.removeAt(hexViews.size - 1)
    sorted.forEachIndexed { index, aggregate ->
      val hex = hexViews.getOrNull(index) ?: newHex().also { hexViews.add(it) }
      bindHex(hex, (aggregate.value ?: 0).toLong(), aggregate.step_goal ?: App.user?.step_goal ?: App.DEFAULT_STEP_GOAL, aggregate.getStartTime().withZone(zone))
    }
    setOffset(offset)
  }

  /**
   * Applies the user's current goal to today's hex and fills every hex again from empty.
   */
  fun animateHexProgress() {
    hexViews.firstOrNull()?.let { it.goal = App.user?.step_goal ?: it.goal }
    val targets = hexViews.map { if (it.goal > 0) it.value.toFloat() / it.goal else 0f }
    ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 600
      interpolator = DecelerateInterpolator()
      addUpdateListener { animator ->
        hexViews.forEachIndexed { index, hex -> hex.updatePercentage(targets.getOrElse(index) { 0f } * (animator.animatedValue as Float)) }
        invalidate()
      }
    }.start()
  }

  fun scrollToFront() = snapTo(0)

  fun startOverlayState() {
    val hex = getSelectedHex()
    if (isInOverlayState || hex == null) return
    isInOverlayState = true
    animateOverlay(1f)
    hourBarChart.showBars(width / 2f, (height - bottomInnerPadding) / 2f).subscribe({}, { Timber.w(it, "Error while showing hour bars") })
    val date = hex.tag_2 ?: return
    Core.api.service.getStats(date.toString("YYYY-MM-dd"))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ response ->
          val hours = response?.stats?.time_frames?.firstOrNull { it.frame_type == "day" }?.aggregates
          if (isInOverlayState) hourBarChart.loadHours(hours?.toMutableList() ?: mutableListOf(), hex.goal)
        }, { Timber.w(it, "Error while loading hourly steps") })
  }

  fun stopOverlayState() {
    if (!isInOverlayState) return
    isInOverlayState = false
    hourBarChart.hideBars().subscribe({}, { Timber.w(it, "Error while hiding hour bars") })
    animateOverlay(0f)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
      dragging = false
      offsetAnimator?.cancel()
    }
    val handled = gestureDetector.onTouchEvent(event)
    if ((event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) && dragging && offsetAnimator?.isRunning != true) {
      snapTo(Math.round(offset))
    }
    return handled || super.onTouchEvent(event)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    hexViews.forEach { measureHex(it) }
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    touchBoxes.clear()
    val size = height - bottomInnerPadding
    if (size <= 0) return
    val centerY = size / 2f
    if (overlayProgress > 0f) canvas.saveLayerAlpha(0f, 0f, width.toFloat(), height.toFloat(), Math.round((1f - overlayProgress) * 255))
    // Farthest hexes first so the centred one is drawn on top of its neighbours.
    hexViews.indices.filter { Math.abs(it - offset) < 2.5f }.sortedByDescending { Math.abs(it - offset) }.forEach { index ->
      val hex = hexViews[index]
      val distance = index - offset
      val x = width / 2f - distance * spacing
      hex.updateScaleFactor(Math.max(0.4f, 1f - 0.45f * Math.abs(distance)))
      hex.drawHex(canvas, x, centerY)
      touchBoxes.add(0, TouchBox().apply {
        rect.set(x - hex.hexSize / 2, centerY - hex.hexSize / 2, x + hex.hexSize / 2, centerY + hex.hexSize / 2)
        hexView = hex
      })
    }
    if (overlayProgress > 0f) canvas.restore()
  }

  private fun newHex(): HexView = HexView(context, null, Core.theme, sharedObjectCache).also { measureHex(it) }

  private fun measureHex(hex: HexView) {
    val size = height - bottomInnerPadding
    if (size > 0) hex.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY))
  }

  private fun bindHex(hex: HexView, steps: Long, goal: Int, date: DateTime) {
    hex.value = steps
    hex.goal = goal
    hex.tag_2 = date
    hex.primaryText = String.format("%,d", steps)
    hex.secondaryText = if (date.toLocalDate() == DateTime.now(date.zone).toLocalDate()) "TODAY" else date.toString("EEE").uppercase()
    hex.updatePercentage(if (goal > 0) steps.toFloat() / goal else 0f)
  }

  private fun setOffset(value: Float) {
    offset = Math.max(0f, Math.min(value, (hexViews.size - 1).toFloat()))
    notifyCenterHex()
    invalidate()
  }

  private fun notifyCenterHex() {
    val index = Math.round(offset)
    val hex = hexViews.getOrNull(index) ?: return
    centerHexListener?.onCenterHex(hex.sideCount, hex.percentage, index)
  }

  private fun snapTo(index: Int) {
    offsetAnimator?.cancel()
    val target = Math.max(0, Math.min(index, hexViews.size - 1)).toFloat()
    offsetAnimator = ValueAnimator.ofFloat(offset, target).apply {
      duration = 250
      interpolator = DecelerateInterpolator()
      addUpdateListener { setOffset(it.animatedValue as Float) }
      start()
    }
  }

  private fun animateOverlay(target: Float) {
    overlayAnimator?.cancel()
    overlayAnimator = ValueAnimator.ofFloat(overlayProgress, target).apply {
      duration = 250
      addUpdateListener {
        overlayProgress = it.animatedValue as Float
        invalidate()
      }
      start()
    }
  }
}
