/*
 * Shows a card of milestone rows that reloads whenever the trigger observable emits. initialize
 * turns each trigger into an API load, which runs on the io scheduler and is delivered on the main
 * thread. It grows a bitmap pool shared by every instance, then renderMilestones rebuilds the rows
 * below the fixed title and empty label. Each row shows a gradient icon, a primary label, an
 * optional secondary label and a value. Rows that carry an api_uri open the profile modal when
 * tapped.
 */
package com.cyderel.spirefit.views.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.FILL_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.cyderel.spirefit.R
import com.cyderel.spirefit.WidgetViewFactory
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.ITALIC_TYPEFACE
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.Milestone
import com.cyderel.spirefit.components.Widget
import com.cyderel.spirefit.components.emojiTextView
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.gradientView
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.views.ProfileModalView
import com.trello.rxlifecycle.kotlin.bindToLifecycle

import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textView

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * The view itself is only the outer container with margins; all visible content lives in
 * milestoneLayout, built once in init.
 */
class MilestonesWidgetView(context: Context) : WidgetViewFactory.WidgetView(context) {

    /**
     * Built once per widget and reused by every row's click listener, which repopulates it before
     * each show.
     */
    private val profileModal = ProfileModalView(context, this)

    /**
     * Its first two children must stay the title and emptyLabel, in that order, because
     * renderMilestones deletes every child from index 2 onward.
     */
    private lateinit var milestoneLayout: ViewGroup
    private lateinit var emptyLabel: View

    init {

        layoutParams = LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT).apply {

            topMargin = context.dip(5)
            bottomMargin = context.dip(6)
            leftMargin = context.dip(16)
            rightMargin = context.dip(16)
        }

        // Children added here come before any milestone rows, so their positions 0 and 1 are
        // fixed.
        milestoneLayout = linearLayout {

            layoutParams = FrameLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT)

            minimumHeight = dip(140)
            leftPadding = dip(15)
            rightPadding = dip(15)
            topPadding = dip(15)
            bottomPadding = dip(10)

            background = DrawableGenerator.getRoundedRect(context, 3f, Core.theme.cardBackground)

            elevation = 5f
            orientation = LinearLayout.VERTICAL

            textView {

                textSize = 12f
                textColor = Core.theme.cardPrimaryLabel
                typeface = MEDIUM_TYPEFACE
                includeFontPadding = false

                text = "MILESTONES"

            }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT) {

                bottomMargin = dip(8)
            }

            emptyLabel = textView {

                textSize = 12f
                textColor = Core.theme.cardSecondaryLabel
                typeface = ITALIC_TYPEFACE
                includeFontPadding = false
                gravity = Gravity.CENTER_HORIZONTAL

                text = "Nothing yet. Get in some steps and set a record!"

                // Hidden until a load delivers no milestones or a null list.
                visibility = View.GONE

            }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT) {

                // Overrides the WRAP_CONTENT passed to lparams so that CENTER_HORIZONTAL centres
                // the text across the whole card width.
                width = FILL_PARENT
                topMargin = dip(26)
            }
        }
    }

    override fun onAttachedToWindow() {

        super.onAttachedToWindow()
    }

    override fun initialize(widget: Widget, sharedState: WidgetViewFactory.SharedState, triggerObservable: Observable<WidgetViewFactory.TriggerType>) {

        // bindToLifecycle ends the subscription with this view's lifecycle. Without it, later
        // triggers would keep loading into a detached view.
        triggerObservable
                .bindToLifecycle(this)
                .flatMap {

                    // flatMap starts a new load for every trigger without cancelling earlier ones,
                    // so overlapping loads render in the order they finish. An empty fallback lets
                    // a failed load complete without emitting.
                    Core.api.service.loadMilestones(widget.api_uri)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError { Timber.d("There has been an error: ${it.message}") }
                            .onErrorResumeNext(Observable.empty())
                }
                .subscribe({

                    // One shared backing bitmap per milestone icon
                    while (bitmapPool.size < it?.milestones?.count() ?: 0) {

                        // Each bitmap is 26dp square, matching the icon size. The pool only grows:
                        // a load of 3 then 5 adds 2 more, and a later load of 2 reuses the first
                        // two.
                        bitmapPool.add(Bitmap.createBitmap(context.dip(26), context.dip(26), Bitmap.Config.ARGB_8888))
                    }

                    // A null response or null milestone list reaches renderMilestones as null and
                    // shows the empty label.
                    renderMilestones(it?.milestones)

                }, {

                    // Errors are only logged and the current rows stay as they are; a failed load
                    // is dropped above, so later triggers still load.
                    Timber.d("There has been an error: ${it.message}")
                })
    }

    private fun renderMilestones(milestones: List<Milestone>?) {

        // Null counts as zero, so both null and empty lists take the empty-label branch.
        val milestoneCount = milestones?.size ?: 0

        // Remove previous rows, keeping the title and the empty label
        for (i in milestoneLayout.childCount - 1 downTo 2) {

            // Removing from the end keeps the lower indices valid. With childCount 5 this removes
            // 4, 3, then 2.
            milestoneLayout.removeViewAt(i)
        }

        if (milestoneCount == 0) {

            emptyLabel.visibility = View.VISIBLE
        }
        else {

            emptyLabel.visibility = View.GONE

            // A safe-call iterator keeps the loop null-tolerant, though the else branch is only
            // reached with a non-empty list.
            val milestoneIterator = milestones?.iterator()
            var milestoneIndex = 0

            while (milestoneIterator?.hasNext() ?: false) {

                val milestone = milestoneIterator?.next()!!

                // Any other type, including null, falls back to the longest icon.
                val milestoneIcon = when (milestone.type) {

                    "best_over_time" -> R.drawable.milestone_best_icon
                    "win_loss" -> R.drawable.milestone_winloss_icon
                    "avg" -> R.drawable.milestone_avg_icon

                    else -> R.drawable.milestone_longest_icon
                }

                // Null and empty strings both count as having no secondary label, and this choice
                // drives the primary label's placement below.
                val hasSecondaryLabel = !milestone.secondary_label.isNullOrEmpty()

                milestoneLayout.relativeLayout {

                    // Each row has a fixed 50dp height, and the labels are placed against its
                    // centre or bottom.
                    layoutParams = FrameLayout.LayoutParams(FILL_PARENT, dip(50))

                    // Rows without an api_uri get no click listener and are not tappable.
                    if (milestone.api_uri != null) {

                        setOnClickListener {

                            // The secondary label is handed to the modal as its first argument,
                            // with null for the second.
                            profileModal.populate(milestone.secondary_label, null, milestone.api_uri)
                            profileModal.show()
                        }
                    }

                    var iconImage = gradientView {

                        // A generated id is needed so the labels can use rightOf to position
                        // themselves against the icon.
                        id = genId()

                        bitmapResourceId = milestoneIcon
                        // The pool was grown to at least the milestone count before rendering, so
                        // the row at position i gets bitmap i. getOrNull returns null instead of
                        // throwing if the pool is short.
                        setPresetBackingBitmap(bitmapPool.getOrNull(milestoneIndex))

                        startColor = Core.theme.cardIconGradientStart
                        endColor = Core.theme.cardIconGradientEnd

                        invalidate()

                    }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT) {

                        addRule(RelativeLayout.CENTER_VERTICAL)
                        width = dip(26)
                        height = dip(26)
                    }

                    textView {

                        textSize = 12f
                        textColor = Core.theme.cardSecondaryLabel
                        includeFontPadding = false
                        typeface = MEDIUM_TYPEFACE

                        text = milestone.primary_label

                    }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT) {

                        rightOf(iconImage)
                        leftMargin = dip(15)

                        // With a secondary label, the primary one sits 26dp above the row bottom
                        // and the secondary one 11dp above it, which stacks them. Otherwise the
                        // primary label is centred vertically on its own.
                        if (hasSecondaryLabel) {

                            bottomMargin = dip(26)
                            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        }
                        else {

                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }
                    }

                    if (hasSecondaryLabel) {

                        emojiTextView {

                            textSize = 12f
                            textColor = Core.theme.cardPrimaryLabel
                            includeFontPadding = false
                            typeface = Typeface.DEFAULT_BOLD

                            text = milestone.secondary_label

                        }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT) {

                            rightOf(iconImage)
                            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

                            leftMargin = dip(15)
                            bottomMargin = dip(11)
                        }
                    }

                    // The value is pinned to the row's right edge and centred vertically,
                    // independent of the labels.
                    textView {

                        textSize = 18f
                        textColor = Core.theme.cardStatValueLabel
                        includeFontPadding = false
                        typeface = MEDIUM_TYPEFACE
                        gravity = Gravity.RIGHT

                        text = milestone.value

                    }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT) {

                        addRule(RelativeLayout.CENTER_VERTICAL)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                }

                // Tracks the row position so that each row picks its own pool bitmap.
                milestoneIndex++
            }
        }
    }

    /**
     * Fixed type key for this widget.
     */
    override val widgetType: String get() {

        return "milestones"
    }

    companion object {

        /**
         * Lives in the companion object, so all MilestonesWidgetView instances in the process
         * share one pool. Rows at the same position in different widgets get the same bitmap.
         */
        private val bitmapPool = mutableListOf<Bitmap>()
    }
}
