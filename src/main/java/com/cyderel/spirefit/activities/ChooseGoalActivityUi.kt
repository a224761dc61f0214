/*
 * Builds the step-goal screen with the Anko layout DSL in two separate parts. createView makes the
 * outer shell: a CoordinatorLayout with a gradient background, a full-size FrameLayout for
 * content, and a toolbar on top. createContentView builds the page body on its own: a title, a
 * recommendation label, a horizontally scrolling row of five goal cards, a description block, a
 * flexible spacer and a done button. Each card's views and texts are collected in a
 * CardLayoutViewHolder, which is also set as the tag of the card and of its edit field, so code
 * handed either view can get back to the holder. Every view field is lateinit, so the builder that
 * assigns it must run before the field is read.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.design.widget.CoordinatorLayout
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toolbar

import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.asLightCommonButton
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.cardImageView
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import com.cyderel.spirefit.views.CardImageView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.displayMetrics
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalScrollView
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toolbar
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.design.coordinatorLayout

/**
 * The view fields are only assigned inside createView or createContentView; reading one before its
 * builder has run throws UninitializedPropertyAccessException.
 */
class ChooseGoalActivityUi : AnkoComponent<Context> {
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var toolbar: Toolbar
    lateinit var contentLayout: FrameLayout

    /**
     * Plain holder for one card. tag stays -1 until addCard sets it to the card's step goal, or to
     * 0 for the custom card. The view references are nullable because they are filled in while the
     * card is being built.
     */
    class CardLayoutViewHolder {
        var tag = -1
        var descHeader: String = ""
        var descTop: String = ""
        var descBottom: String = ""
        var cardLayout: RelativeLayout? = null
        var cardImage: CardImageView? = null
        var stepsLabel: TextView? = null
        var selectedLabel: TextView? = null
        var customField: EditText? = null
        var customUnderline: ImageView? = null

        /**
         * Set to true only for the card added with isCustom, the one whose underline starts
         * visible.
         */
        var isCustom: Boolean = false
    }

    /**
     * Every card reuses these two ids. The ids repeat across the row, so a lookup must start from
     * a single card's layout to find that card's own label.
     */
    var CARD_STEPS_LABEL_ID = 10001
    var CARD_SELECTED_LABEL_ID = 10002

    lateinit var descHeaderLabel: TextView
    lateinit var descTopLabel: TextView
    lateinit var descBottomLabel: TextView
    lateinit var recommendationLabel: TextView
    lateinit var cardLayout: LinearLayout
    lateinit var cardScrollView: HorizontalScrollView
    lateinit var doneButton: View

    lateinit var card3000ViewHolder: CardLayoutViewHolder
    lateinit var card5000ViewHolder: CardLayoutViewHolder
    lateinit var card8000ViewHolder: CardLayoutViewHolder
    lateinit var card10000ViewHolder: CardLayoutViewHolder
    lateinit var cardCustomViewHolder: CardLayoutViewHolder

    /**
     * contentLayout is added before the toolbar, so in child order the toolbar comes after the
     * content and is drawn over it.
     */
    override fun createView(ui: AnkoContext<Context>): View = with(ui) {
        coordinatorLayout {
            coordinatorLayout = this

            backgroundDrawable = SpireGradientDrawable(ctx)

            contentLayout = frameLayout {
            }.lparams(matchParent, matchParent)

            toolbar = toolbar {
            }.lparams(wrapContent, wrapContent) {
                width = matchParent
                height = dip(55)
                // The status bar height is added to the margin, which pushes the toolbar below the
                // status bar area plus 15dp.
                topMargin = statusBarHeight + dip(15)
            }
        }
    }

    /**
     * Takes a plain Context rather than the AnkoContext, so the returned LinearLayout has no
     * parent. Its top padding adds statusBarHeight the same way the toolbar margin does.
     */
    fun createContentView(ui: Context): View = with(ui) {
        linearLayout {
            orientation = LinearLayout.VERTICAL
            topPadding = dip(20) + statusBarHeight
            gravity = Gravity.CENTER_HORIZONTAL

            textView {
                textColor = Core.theme.infoScreenHeaderPrimaryLabel
                includeFontPadding = false
                textSize = 24f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

                text = "Set Daily Goal"
            }.lparams(wrapContent, wrapContent) {
                width = wrapContent
                height = wrapContent
            }

            // Kept as a field so its text can be changed after the view is built; the text set
            // here is only the initial content.
            recommendationLabel = textView {
                textColor = Core.theme.infoScreenHeaderSecondaryLabel
                textSize = 14f
                includeFontPadding = false
                gravity = Gravity.CENTER_HORIZONTAL

                text = "Based off your step history,\nwe recommend 9999 steps"

            }.lparams(wrapContent, wrapContent) {
                width = wrapContent
                height = wrapContent
                topMargin = dip(2)
                leftMargin = dip(50)
                rightMargin = dip(50)
            }

            // The scroll bar is hidden. The card row inside it can be wider than the screen.
            cardScrollView = horizontalScrollView {
                isHorizontalScrollBarEnabled = false

                cardLayout = linearLayout {
                    orientation = LinearLayout.HORIZONTAL
                    // Side padding lets the first and last cards scroll to the middle of the screen
                    leftPadding = App.current.displayMetrics.widthPixels / 2 - dip(162) / 2
                    rightPadding = App.current.displayMetrics.widthPixels / 2 - dip(162) / 2

                    // Local builder for one card. Because relativeLayout is called in the scope of
                    // the row's LinearLayout, each call appends the card to the row, so the call
                    // order below sets the left-to-right card order. The holder is filled with the
                    // texts first and with the views as they are created.
                    fun addCard(tag: Int, graphicRes: Int, title: String, descColor: Int, descTop: String, descBottom: String, isCustom: Boolean = false): CardLayoutViewHolder {
                        val cardLayoutViewHolder = CardLayoutViewHolder()
                        cardLayoutViewHolder.tag = tag
                        cardLayoutViewHolder.descHeader = title
                        cardLayoutViewHolder.descTop = descTop
                        cardLayoutViewHolder.descBottom = descBottom

                        val r = relativeLayout {
                            // Inside this block, this.tag is the View's tag, not the holder's Int
                            // tag. It stores the whole holder on the card.
                            this.tag = cardLayoutViewHolder

                            leftPadding = dip(2)
                            rightPadding = dip(2)

                            // Card image
                            cardLayoutViewHolder.cardImage = cardImageView {
                                imageResource = graphicRes
                                scaleType = ImageView.ScaleType.FIT_CENTER
                            }.lparams(wrapContent, wrapContent) {
                                // 161x171dp is the card's visual size. The RelativeLayout's own
                                // height below is set to the same 171dp.
                                width = dip(161)
                                height = dip(171)
                            }

                            // Steps label
                            cardLayoutViewHolder.stepsLabel = textView {
                                id = CARD_STEPS_LABEL_ID
                                textColor = Core.theme.goalCardTopLabel
                                textSize = 11f
                                includeFontPadding = false

                                text = "STEPS"
                            }.lparams(wrapContent, wrapContent) {
                                width = wrapContent
                                height = wrapContent
                                topMargin = dip(15)
                                addRule(RelativeLayout.CENTER_HORIZONTAL)
                            }

                            // "Selected" label
                            cardLayoutViewHolder.selectedLabel = textView {
                                id = CARD_SELECTED_LABEL_ID
                                textColor = Core.theme.goalCardTopLabel
                                textSize = 11f
                                includeFontPadding = false
                                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                gravity = Gravity.CENTER
                                visibility = View.GONE

                                text = "SELECTED"
                            }.lparams(wrapContent, wrapContent) {
                                topMargin = dip(3f)
                                height = dip(23)
                                width = dip(161)
                            }

                            cardLayoutViewHolder.customUnderline = imageView {
                                imageResource = R.drawable.step_card_custom_underline
                                // INVISIBLE rather than GONE, so the non-custom cards still
                                // reserve the underline's space.
                                visibility = if (isCustom) View.VISIBLE else View.INVISIBLE
                                alpha = 0.4f
                            }.lparams {
                                width = wrapContent
                                height = wrapContent
                                addRule(RelativeLayout.CENTER_HORIZONTAL)
                                topMargin = dip(72)
                            }

                            // The "Main title"
                            textView {
                                textColor = descColor
                                textSize = 15f
                                includeFontPadding = false
                                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                text = title
                            }.lparams(wrapContent, wrapContent) {
                                // Anchored to the card's bottom edge 25dp up, so its position does
                                // not depend on the other labels.
                                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                addRule(RelativeLayout.CENTER_HORIZONTAL)
                                bottomMargin = dip(25)
                            }

                            // Editable field
                            cardLayoutViewHolder.customField = editText {
                                this.tag = cardLayoutViewHolder
                                textSize = 38f
                                textColor = Core.theme.goalCardEditText
                                includeFontPadding = false
                                // Filters run in array order, each one receiving the previous
                                // one's output. Example: pasting "1a2b3c4" into an empty field is
                                // first cut to "1a2b3" by the length limit, then reduced to "123"
                                // by the digit filter, so at most five digits (99999) can be
                                // typed.
                                setFilters(arrayOf(InputFilter.LengthFilter(5), object : InputFilter {

                                    // Rebuilds the incoming range from its digits only and returns
                                    // the result as the replacement. If the input has no digits,
                                    // it returns an empty string, which drops the insert. On a
                                    // deletion, start equals end, the loop does nothing, and the
                                    // delete goes through unchanged.
                                    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): String {
                                        val result = StringBuilder()

                                        for (i in IntRange(start, end - 1)) {
                                            val c = source[i]
                                            if (Character.isDigit(c)) {
                                                result.append(c)
                                            }
                                        }

                                        return result.toString()
                                    }
                                }))
                                // setRawInputType asks for the number keyboard without changing
                                // how the text is shown. The digit filter still enforces digits
                                // for pasted or hardware-keyboard input.
                                setRawInputType(InputType.TYPE_CLASS_NUMBER)
                                // Removing the background drops the platform's EditText underline;
                                // the card's own underline image takes its place.
                                background = null
                                visibility = View.INVISIBLE
                                singleLine = true
                                isEnabled = true
                                isFocusable = true
                            }.lparams {
                                addRule(RelativeLayout.CENTER_HORIZONTAL)
                                topMargin = dip(28)
                                width = wrapContent
                                height = wrapContent
                            }
                        }
                        // lparams is applied after the block returns so that it targets the card
                        // inside the row's LinearLayout.
                        r.lparams(wrapContent, wrapContent) {
                            height = dip(171)
                            width = wrapContent
                        }

                        // These two are assigned only after the card's children exist, so the
                        // holder is complete when addCard returns.
                        cardLayoutViewHolder.cardLayout = r
                        cardLayoutViewHolder.isCustom = isCustom
                        return cardLayoutViewHolder
                    }

                    // The first argument becomes holder.tag and matches the step goal the card
                    // stands for. The card image and colours differ per card.
                    card3000ViewHolder = addCard(3000, R.drawable.step_card_3000, "Here we go", Color.parseColor("#4FAFFF"), "Everybody starts somewhere. You got this!", "Ideal for anyone who's new to step-tracking.")
                    card5000ViewHolder = addCard(5000, R.drawable.step_card_5000, "It's time to move", Color.parseColor("#C16FDD"), "Onward and upward!", "Perfect for someone looking to kick that sedentary lifestyle")
                    card8000ViewHolder = addCard(8000, R.drawable.step_card_8000, "Oh, it's on now", Color.parseColor("#8FD761"), "We're not messin' around anymore.", "The sweet spot for anyone looking to get serious.")
                    card10000ViewHolder = addCard(10000, R.drawable.step_card_10000, "Let's do this", Color.parseColor("#FDBA34"), "Take it to 100.", "The true challenge: Living an active lifestyle!")

                    // The custom card uses tag 0 and is the only call that passes isCustom = true.
                    cardCustomViewHolder = addCard(0, R.drawable.step_card_custom, "I do what I want", Color.parseColor("#529FFF"), "Choose your own path, brave soul!", "For anyone who wants to take the road less traveled.", true)

                }.lparams(wrapContent, wrapContent) {
                    width = wrapContent
                    height = wrapContent
                }
            }.lparams(wrapContent, wrapContent) {
                width = matchParent
                height = wrapContent
                topMargin = dip(24)
            }

            // The three description labels start empty. They are fields so their text can be set
            // from a holder's descHeader, descTop and descBottom.
            linearLayout {
                orientation = LinearLayout.VERTICAL

                descHeaderLabel = textView {
                    textSize = 18f
                    textColor = Core.theme.infoScreenBodyText
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                }.lparams(wrapContent, wrapContent) {
                    leftMargin = dip(20)
                    topMargin = dip(20)
                }

                descTopLabel = textView {
                    textSize = 16f
                    textColor = Core.theme.infoScreenBodyText
                    includeFontPadding = false
                    typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(5)
                    leftMargin = dip(20)
                    rightMargin = dip(30)
                }

                // A 38x1dp divider between the top and bottom descriptions, coloured with the
                // header's secondary label colour.
                view {
                    backgroundColor = Core.theme.infoScreenHeaderSecondaryLabel
                }.lparams(wrapContent, wrapContent) {
                    width = dip(38)
                    height = dip(1)
                    topMargin = dip(18)
                    leftMargin = dip(21)
                    bottomMargin = dip(18)
                }


                descBottomLabel = textView {
                    textSize = 15f
                    textColor = Core.theme.infoScreenBodyText
                    includeFontPadding = false
                    typeface = Typeface.create("sans-serif-light", Typeface.ITALIC)
                }.lparams(wrapContent, wrapContent) {
                    leftMargin = dip(20)
                    rightMargin = dip(30)
                }
            }.lparams(matchParent, wrapContent) {}

            // With weight 1 and no fixed height, the space takes up the leftover vertical room,
            // which keeps the done button at the bottom 50dp above the edge.
            space().lparams(wrapContent, wrapContent) {
                weight = 1f
                width = matchParent
            }

            // Stored as a View because only its click behaviour and visibility need to be
            // reachable. asLightCommonButton runs first, and the text, typeface and gravity set
            // after it take effect on top of its styling.
            doneButton = textView {
                asLightCommonButton()
                text = "I'm Done"
                typeface = MEDIUM_TYPEFACE
                includeFontPadding = false
                gravity = Gravity.CENTER
            }.lparams {
                width = dip(160)
                height = dip(40)
                bottomMargin = dip(50)
            }
        }
    }
}
