/*
 * Builds a scrolling screen with Anko: a gradient-backed coordinator layout wraps a relative
 * layout whose children overlap at the top, drawn in order as scroll view, header background,
 * header labels and toolbar. The createView builder stores each named view in a lateinit field as
 * it is built, so the activity can reach them afterwards. Reading a field before its builder has
 * run throws, and scrollReferenceView is set only by createContentView. That method builds a
 * separate, unattached vertical layout that starts with a thin reference view and then holds the
 * caller's content.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.graphics.Typeface
import android.support.design.widget.CoordinatorLayout
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toolbar

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.getStatusBarHeight
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import com.cyderel.spirefit.views.OpenScrollView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.toolbar
import org.jetbrains.anko.view
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.design.coordinatorLayout

class ScrollingSpireFitActivityUi : AnkoComponent<ScrollingSpireFitActivity> {

  lateinit var coordinatorLayout: CoordinatorLayout
  lateinit var mainScrollView: OpenScrollView
  lateinit var contentLayout: FrameLayout
  /**
   * Assigned only inside createContentView, not createView.
   */
  lateinit var scrollReferenceView: View
  lateinit var headerBackgroundView: View
  lateinit var headerPrimaryLabel: TextView
  lateinit var headerSecondaryLabel: TextView
  lateinit var headerActionBarLine: View
  lateinit var toolbar: Toolbar

  /**
   * The with(ui) block exposes ctx and the Anko builders, and the outer coordinator layout becomes
   * the returned root.
   */
  override fun createView(ui: AnkoContext<ScrollingSpireFitActivity>): View = with(ui) {
    coordinatorLayout {
      coordinatorLayout = this
      backgroundDrawable = SpireGradientDrawable(ctx)

      // None of these children set relative rules, so all sit at the top-left and overlap, and
      // each later child draws over the earlier ones.
      relativeLayout {
        ankoView({ OpenScrollView(it) }, theme = -1) {
          mainScrollView = this
          isVerticalScrollBarEnabled = false
          // Clipping is off here and on the inner frame, so content may draw beyond the bounds and
          // into the padding.
          clipChildren = false
          clipToPadding = false

          frameLayout {
            contentLayout = this
            clipChildren = false
            clipToPadding = false
          }.lparams {
            width = matchParent
            height = wrapContent
          }
        }.lparams {
          width = matchParent
          height = matchParent
        }

        linearLayout {
          headerBackgroundView = this
          orientation = LinearLayout.VERTICAL
          gravity = Gravity.BOTTOM
          backgroundColor = Core.theme.actionBarBackground

          // Starts fully transparent, so the header bar stays hidden until code elsewhere raises
          // its alpha.
          alpha = 0f

          view {
            headerActionBarLine = this
            backgroundColor = Core.theme.actionBarBackgroundLine
          }.lparams {
            width = matchParent
            height = dip(1.5f)
          }
        }.lparams {
          width = matchParent
          // Height is the status bar height plus 82dp, and the bottom gravity pins the 1.5dp line
          // to the lower edge.
          height = getStatusBarHeight() + dip(82)
        }

        linearLayout {
          orientation = LinearLayout.VERTICAL
          gravity = Gravity.CENTER_HORIZONTAL
          topPadding = getStatusBarHeight() + dip(20)

          textView {
            headerPrimaryLabel = this
            textColor = Core.theme.infoScreenHeaderPrimaryLabel
            textSize = 24f
            includeFontPadding = false
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
          }.lparams {
            width = wrapContent
            height = wrapContent
          }

          textView {
            headerSecondaryLabel = this
            textColor = Core.theme.infoScreenHeaderSecondaryLabel
            textSize = 14f
            includeFontPadding = false
          }.lparams {
            height = wrapContent
            width = wrapContent
            topMargin = dip(2)
          }

        }.lparams {
          width = matchParent
          height = wrapContent
        }

        // Added last, so the toolbar draws above the labels and the scroll view.
        toolbar = toolbar().lparams {
          height = dip(55)
          width = matchParent
          topMargin = getStatusBarHeight() + dip(15)
        }

      }.lparams {
        width = matchParent
        height = matchParent
      }
    }
  }

  /**
   * The layout is built from a plain Context, so the returned view has no parent until the caller
   * adds it somewhere.
   */
  fun createContentView(ui: Context, contentCreator: _LinearLayout.() -> Unit): View = with(ui) {
    linearLayout {
      orientation = LinearLayout.VERTICAL
      topPadding = getStatusBarHeight() + dip(20)
      leftPadding = dip(13)
      rightPadding = dip(13)
      // This assignment runs after the one above and overrides it, so the effective top padding is
      // the status bar height plus 90dp.
      topPadding = getStatusBarHeight() + dip(90)

      view { scrollReferenceView = this }.lparams {
        // The height is one raw pixel, not dip.
        height = 1
        width = matchParent
      }

      // The caller's builder runs inside this LinearLayout, so every view it creates follows the
      // reference view.
      contentCreator()
    }
  }
}
