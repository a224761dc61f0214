/*
 * A horizontal tab strip whose tabs are text views in a horizontal linear layout, with a highlight
 * view that slides and stretches behind the selected tab. A tab click reads the view's tag as a
 * slug and passes it to the selection listener. That listener is only installed when the published
 * observable is connected in the second init block, so selectTab does nothing before then.
 * Selection animates the highlight and text colour through setActiveButton, then emits the slug on
 * that observable, optionally after a delay. renderTabs rebuilds every child view whenever the tab
 * list or the action button text changes.
 */
package com.cyderel.spirefit.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import com.cyderel.spirefit.components.wrapContextIfNeeded

import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.space
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

import kotlin.properties.Delegates.observable

import rx.Observable
import rx.Subscription
import rx.observables.ConnectableObservable

/**
 * Tabs are identified by slug, which is stored as each tab view's tag and compared with == when a
 * selection is made.
 */
class SlidingTabLayout(context: Context) : FrameLayout(context) {

    var actionButtonClickListener: OnClickListener? = null

    /**
     * Setting this rebuilds the strip; when non-null, the action button is appended after the
     * tabs.
     */
    var actionButtonText: String? by observable<String?>(null) { prop, old, new ->
        renderTabs()
    }

    /**
     * When true, the slug is emitted 350 ms after the highlight animation begins instead of on the
     * next message-loop pass.
     */
    var delayChangeResponse = false

    internal var isAnimating = false

    /**
     * Assigning a scroll view lets the container take its content width, so the tabs can be wider
     * than the viewport and scroll.
     */
    var parentScrollView: HorizontalScrollView? by observable<HorizontalScrollView?>(null) { prop, old, new ->
        if (new != null) {
            (containerView.layoutParams as LayoutParams).width = wrapContent
        }
    }

    internal var selectedTab: OpenTextView? = null
    internal var selectedTabSlug: String? = null

    var spaceEvenly = false

    internal var tabSelectListener: OnTabSelectListener? = null
    var textAnimator: ValueAnimator? = null

    data class Tab(var title: String?, var slug: String?)

    interface OnTabSelectListener {
        fun tabSelect(slug: String?)
    }

    /**
     * Reads the slug from the clicked view's tag; nothing happens until the listener has been
     * installed by connecting the observable.
     */
    private val tabClickListener = OnClickListener { view -> tabSelectListener?.tabSelect(view?.tag as String?) }

    /**
     * The observer only fires when the whole list is reassigned; addTab and removeTab change the
     * list in place, so they call renderTabs themselves.
     */
    var tabs: MutableList<Tab> by observable(mutableListOf<Tab>()) { prop, old, new ->
        renderTabs()
    }

    var buttonBackground: Drawable by observable<Drawable>(OpaqueButtonDrawable.generateStatefulDrawable(Core.theme.dashTabButton, 0, 0)) { prop, old, new ->
        backgroundView?.background = new
    }

    var buttonElevation = 5f
        set(value) {
            field = value
            backgroundView?.elevation = value
        }

    var backgroundView: View? = null

    private lateinit var containerView: RelativeLayout

    private lateinit var buttonLayout: ViewGroup

    /**
     * Both this view and the container disable clipping so the highlight's elevation shadow and
     * overshoot are not cut off at the edges.
     */
    init {
        isHorizontalScrollBarEnabled = false
        clipToPadding = false
        clipChildren = false

        containerView = relativeLayout {
            clipToPadding = false
            clipChildren = false

            topPadding = dip(5)
            bottomPadding = dip(5)

            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)

            // Highlight that slides behind the selected tab
            backgroundView = view {
                background = buttonBackground

                // Gives the highlight a rounded outline with 2dp corners at its measured size, so
                // its elevation casts a matching shadow.
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View?, outline: Outline?) {
                        val cornerRadius = context.dip(2).toFloat()
                        val width = view?.measuredWidth ?: 0
                        val height = view?.measuredHeight ?: 0
                        outline?.setRoundRect(0, 0, width, height, cornerRadius)
                    }
                }

                elevation = buttonElevation
            }.lparams {
                // Starts with zero width; it is sized to the selected tab after that tab is
                // measured.
                width = 0
                height = matchParent
            }

            buttonLayout = linearLayout {
                orientation = LinearLayout.HORIZONTAL
                elevation = buttonElevation
            }.lparams {
                width = matchParent
                height = matchParent
            }

        }
    }

    var selectedTextColor: Int = Core.theme.dashTabSelectedLabel
    var unselectedTextColor: Int = Core.theme.dashTabUnselectedLabel

    /**
     * Creating the observable runs nothing, and publish makes it shared. The subscribe body, which
     * installs tabSelectListener, runs only on connect, and late subscribers see only slugs
     * emitted after they subscribe.
     */
    private var tabSelectObservable: ConnectableObservable<String>? = Observable.create<String>({ subscriber ->

        tabSelectListener = object: OnTabSelectListener {
            override fun tabSelect(slug: String?) {
                // Every child whose tag equals the slug is activated and emitted, so duplicate
                // slugs produce one emission each, and an unknown slug does nothing.
                for (index in 0 until buttonLayout.childCount) {
                    val button = buttonLayout.getChildAt(index)
                    if (button.tag == slug && button is OpenTextView) {
                        setActiveButton(button, backgroundView)

                        backgroundView?.postDelayed({
                            if (!subscriber.isUnsubscribed) {
                                subscriber.onNext(slug)
                            } }, if (delayChangeResponse) 350L else 0L)
                    }
                }
            }
        }

    }).publish()

    init {
        tabSelectObservable?.connect()
    }

    fun addTab(title: String, slug: String) {
        tabs.add(Tab(title, slug))
        renderTabs()
    }

    fun removeTab(slug: String) {
        tabs.firstOrNull { it.slug == slug }?.let { tabs.remove(it) }
        renderTabs()
    }

    /**
     * The non-null assertion holds because the shown code never sets the field to null.
     */
    fun tabSelects(): Observable<String> = tabSelectObservable!!

    fun selectTab(slug: String?) {
        tabSelectListener?.apply { tabSelect(slug) }
    }

    private fun renderTabs() {
        // With no tabs the old child views are left as they are and no action button is built.
        if (tabs.size == 0) {
            return
        }

        // The first render selects the first tab by default.
        if (selectedTabSlug == null && tabs.size > 0) {
            selectedTabSlug = tabs[0].slug
        }

        buttonLayout.apply {
            removeAllViews()

            tabs.forEachIndexed { index, tab ->
                val title = tab.title
                val slug = tab.slug

                // The tab is built through Anko's internals so it gets the wrapped context, then
                // added explicitly further down.
                val tabView = AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), OpenTextView::class.java)
                tabView.apply {
                    leftPadding = dip(15)
                    rightPadding = dip(15)

                    includeFontPadding = false

                    textSize = 12f
                    setTextColor(if (slug == selectedTabSlug) selectedTextColor else unselectedTextColor)

                    typeface = MEDIUM_TYPEFACE

                    gravity = Gravity.CENTER

                    layoutParams = LinearLayout.LayoutParams(wrapContent, matchParent, 0f)

                    setOnClickListener(tabClickListener)

                    tag = slug

                    text = title

                    // Only the tab matching selectedTabSlug positions the highlight and records
                    // itself as selectedTab.
                    if (slug == selectedTabSlug) {
                        selectedTab = this
                        var sub: Subscription? = null
                        // Size the highlight to the selected tab once it has been measured
                        sub = selectedTab?.measures()?.subscribe({
                            (backgroundView?.layoutParams as RelativeLayout.LayoutParams).leftMargin =
                                    selectedTab?.x?.toInt() ?: 0
                            backgroundView?.translationX = 0f
                            backgroundView?.layoutParams?.width = selectedTab?.measuredWidth ?: 0

                            // The highlight keeps resizing on each emission until a non-zero width
                            // is seen. Only then does the subscription end, because earlier
                            // emissions can report zero before layout.
                            if ((selectedTab?.measuredWidth ?: 0) > 0) {
                                backgroundView?.requestLayout()
                                sub?.unsubscribe()
                            }
                        })

                    }
                }
                AnkoInternals.addView(this, tabView)

                // Puts a weight-1 space between tabs but not after the last one, so three tabs get
                // two spaces sharing the leftover width.
                if (spaceEvenly && index < tabs.size - 1) {
                    space {
                        layoutParams = LinearLayout.LayoutParams(1, matchParent, 1f)
                    }
                }
            }

            if (actionButtonText != null) {
                textView {
                    leftPadding = dip(15)
                    rightPadding = dip(15)

                    includeFontPadding = false

                    textSize = 12f
                    setTextColor(Color.WHITE)

                    typeface = MEDIUM_TYPEFACE

                    gravity = Gravity.CENTER

                    // Weight 1 lets the action button fill whatever width the tabs leave.
                    val lp = LinearLayout.LayoutParams(wrapContent, matchParent, 1f)

                    if (tabs.size > 0) {
                        lp.leftMargin = context.dip(15)
                    }

                    layoutParams = lp

                    background = OpaqueButtonDrawable.generateStatefulDrawable(0, Color.WHITE, 1, 2, Color.parseColor("#88FFFFFF"))

                    setOnClickListener {
                        actionButtonClickListener?.onClick(it)
                    }

                    text = actionButtonText
                }
            }
        }

        // If the remembered slug no longer names any tab, for example after removeTab, the first
        // tab is selected instead.
        if (tabs.size > 0 && tabs.firstOrNull { it.slug == selectedTabSlug } == null) {
            selectTab(tabs[0].slug)
        }
    }

    internal fun setActiveButton(button: OpenTextView?, bgView: View?) {
        if (button == null) return
        if (bgView == null) return

        textAnimator?.cancel()

        // The previous tab is reset immediately, while the new one fades in through textAnimator.
        selectedTab?.setTextColor(unselectedTextColor)

        isAnimating = true

        val rect = Rect()
        button.getGlobalVisibleRect(rect)

        // If the button is partly clipped, meaning its visible width is less than its measured
        // width, the parent scroll view is scrolled to bring the button's left edge into view.
        if (rect.width() < button.measuredWidth) {
            parentScrollView?.smoothScrollTo(Math.round(button.x), 0)
        }

        // Posting defers the animation until pending layout has run, so the button and highlight
        // positions and widths are current.
        button.post {
            val bgAnimator = bgView.animate()
            bgAnimator?.duration = 250
            bgAnimator?.interpolator = OvershootInterpolator(1.2f)
            // scaleX grows about the view's centre, so x is offset by half the width difference.
            // For example, with button x=100 and width 80 and highlight width 40, the highlight
            // moves to x=120 and scale 2 makes it span 100 to 180.
            bgAnimator?.x(button.x + (button.measuredWidth.toFloat() - bgView.measuredWidth.toFloat()) / 2)
            bgAnimator?.scaleX(button.measuredWidth.toFloat() / bgView.measuredWidth.toFloat())
            bgAnimator?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    // Replaces the scale with a real width, so later animations start from scale 1
                    // at the button's exact size.
                    bgView.scaleX = 1.0f
                    bgView.x = button.x
                    (bgView.layoutParams as RelativeLayout.LayoutParams).width = button.measuredWidth
                    bgView.requestLayout()

                    isAnimating = false
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                    // Selection state is committed when the animation starts, not when the method
                    // is called.
                    selectedTab = button
                    selectedTabSlug = button.tag as String?
                }
            })

            // ofArgb interpolates the colour channels, driving the view's textColor property over
            // 150 ms.
            textAnimator = ObjectAnimator.ofArgb(button, "textColor",
                    unselectedTextColor, selectedTextColor)
            textAnimator?.duration = 150
            textAnimator?.start()

            bgAnimator?.start()
        }
    }
}
