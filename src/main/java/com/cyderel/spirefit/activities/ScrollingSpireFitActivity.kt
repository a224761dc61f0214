/*
 * Provides a base activity whose subclasses supply two header strings and a content builder.
 * onCreate builds the shared layout, inserts the built content into its content layout, fills the
 * header labels and wires the toolbar in as the action bar. A scroll listener then fades the
 * header background in or out depending on where a reference view sits relative to a fixed offset
 * below the status bar. Every options item and the back button finish the activity with a fade
 * transition.
 */
package com.cyderel.spirefit.activities

import android.animation.Animator
import android.graphics.Rect
import android.os.Bundle
import android.view.MenuItem
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.views.OpenScrollView
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.setContentView

abstract class ScrollingSpireFitActivity : SpireFitActivity() {
    /**
     * Set in onCreate; because it is lateinit, reading it before then throws.
     */
    protected lateinit var mainUi: ScrollingSpireFitActivityUi
    /**
     * Screen y coordinate, in pixels, that the reference view's top is compared against on every
     * scroll event.
     */
    private var referenceLayoutPosition = 0
    protected abstract val primaryHeaderText: String?
    protected abstract val secondaryHeaderText: String?
    protected abstract val contentCreator: _LinearLayout.() -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set as the content view before its content layout, labels and toolbar
        // are used below.
        mainUi = ScrollingSpireFitActivityUi().also { it.setContentView(this) }
        mainUi.contentLayout.addView(mainUi.createContentView(this, contentCreator))

        mainUi.headerPrimaryLabel.text = primaryHeaderText
        mainUi.headerSecondaryLabel.text = secondaryHeaderText

        // setActionBar must come first so that actionBar in the following calls refers to this
        // toolbar.
        setActionBar(mainUi.toolbar)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        mainUi.toolbar.navigationIcon.setTint(Core.theme.actionBarIcon)

        // Shared by all scroll events: while a fade runs, later events start nothing, so a change
        // of direction mid-fade is only acted on by a scroll event after it ends.
        var isAnimating = false
        // Reused on each scroll event rather than allocated per event.
        val layoutRect = Rect()
        referenceLayoutPosition = statusBarHeight + dip(90)
        // Fade the header background in once the reference view has scrolled under the header, out otherwise
        mainUi.mainScrollView.setScrollListener(object : OpenScrollView.OnScrollListener {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                val isViewVisible = mainUi.scrollReferenceView.getGlobalVisibleRect(layoutRect)
                // Example at a density of 2 with a 48 px status bar: the reference is 48 + 180 =
                // 228 and dip(5) is 10, so a top of 210 gives -18 and fades in, while a top of 220
                // gives -8 and falls to the last branch.
                if (isViewVisible && layoutRect.top - referenceLayoutPosition < -dip(5)) {
                    // The alpha check skips starting a fade when the background already has the
                    // target value.
                    if (!isAnimating && mainUi.headerBackgroundView.alpha != 1f) {
                        isAnimating = true
                        val viewAnimator = mainUi.headerBackgroundView.animate()
                        // The view's animator is shared, so any pending animation on it is
                        // cancelled before the new duration, target and listener are set.
                        viewAnimator.cancel()
                        viewAnimator.duration = 300
                        viewAnimator.alpha(1f)
                        viewAnimator.setListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                            }

                            override fun onAnimationStart(animation: Animator?) {
                            }

                            // Clearing the flag here is what lets a later scroll event start
                            // another fade.
                            override fun onAnimationEnd(animation: Animator?) {
                                isAnimating = false
                            }
                        })
                        viewAnimator.start()
                    }
                } else if (!isViewVisible) {
                    if (!isAnimating && mainUi.headerBackgroundView.alpha != 1f) {
                        isAnimating = true
                        val viewAnimator = mainUi.headerBackgroundView.animate()
                        viewAnimator.cancel()
                        viewAnimator.duration = 300
                        viewAnimator.alpha(1f)
                        viewAnimator.setListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                            }

                            override fun onAnimationStart(animation: Animator?) {
                            }

                            override fun onAnimationEnd(animation: Animator?) {
                                isAnimating = false
                            }
                        })
                        viewAnimator.start()
                    }
                } else {
                    if (!isAnimating && mainUi.headerBackgroundView.alpha != 0f) {
                        isAnimating = true
                        val viewAnimator = mainUi.headerBackgroundView.animate()
                        viewAnimator.cancel()
                        viewAnimator.duration = 300
                        viewAnimator.alpha(0f)
                        viewAnimator.setListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                            }

                            override fun onAnimationStart(animation: Animator?) {
                            }

                            override fun onAnimationEnd(animation: Animator?) {
                                isAnimating = false
                            }
                        })
                        viewAnimator.start()
                    }
                }
            }
        })
    }

    /**
     * Any options item, including the up arrow enabled in onCreate, finishes the activity through
     * onBackPressed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        return false
    }

    /**
     * Finishes without calling super, then replaces the default window transition with a fade in
     * and fade out.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
