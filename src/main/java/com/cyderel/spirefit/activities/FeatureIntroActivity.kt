/*
 * Shows a one-time "What's new" screen as a white, vertically scrolling list built in code with
 * the Anko layout DSL rather than from XML. A title sits above three highlight rows, and each row
 * is produced by one local helper that lays out an icon, a bold title, an optional PRO badge and a
 * message inside a RelativeLayout. A Continue button closes the activity after a short delay and
 * swaps in fade animations.
 */
package com.cyderel.spirefit.activities

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.graphics.ColorUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import org.jetbrains.anko.*

class FeatureIntroActivity : SpireFitActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Black with alpha 80 out of 255, so the status bar is tinted about 31% opaque black.
        window.statusBarColor = ColorUtils.setAlphaComponent(Color.BLACK, 80)
        super.onCreate(savedInstanceState)
        setScreenName(EventType.SCREEN_NEW_FEATURES)

        // Anko's top-level scrollView inside an Activity becomes the content view, so this tree
        // replaces any layout the base class might set.
        scrollView {
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
            backgroundColor = Color.WHITE

            linearLayout {
                orientation = LinearLayout.VERTICAL
                leftPadding = context.dip(40)
                rightPadding = context.dip(40)
                bottomPadding = context.dip(80)

                textView {
                    textColor = Color.parseColor("#3E3E3E")
                    textSize = 24f
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false
                    gravity = Gravity.CENTER_HORIZONTAL
                    text = "What's new with Rove"
                }.lparams(matchParent, wrapContent) {
                    // The title sits 80dp plus the status bar's height below the top of the scroll
                    // content.
                    topMargin = context.dip(80) + statusBarHeight
                    bottomMargin = context.dip(75)
                }

                // This is a local function, so the relativeLayout it creates attaches to the
                // enclosing vertical linearLayout. Each call therefore appends one row below the
                // previous ones, in call order.
                fun createHighlight(iconRes: Int, title: String, message: String, isPro: Boolean = false) {
                    relativeLayout {
                        minimumHeight = context.dip(76)
                        val iconImage = imageView {
                            // RelativeLayout rules such as rightOf and below refer to the anchor
                            // view by id, so every anchored or anchoring view gets a generated id.
                            id = genId()
                            setImageResource(iconRes)
                            scaleType = ImageView.ScaleType.CENTER
                        }.lparams(context.dip(50), context.dip(60))

                        val titleLabel = textView {
                            id = genId()
                            textColor = Color.parseColor("#3E3E3E")
                            textSize = 15f
                            typeface = Typeface.DEFAULT_BOLD
                            includeFontPadding = false
                            text = title
                        }.lparams(wrapContent, wrapContent) {
                            // The title starts 24dp to the right of the 50dp-wide icon column.
                            rightOf(iconImage)
                            leftMargin = context.dip(24)
                        }

                        // Of the calls below, only the Themes row passes true, so it is the only
                        // row with a badge.
                        if (isPro) {
                            // Add PRO badge
                            textView {
                                id = genId()
                                textSize = 9f
                                textColor = Core.theme.proBadgeLabel
                                includeFontPadding = false
                                typeface = Typeface.DEFAULT_BOLD
                                background = DrawableGenerator.getRoundedRect(context, 2f, Core.theme.proBadgeIcon)
                                gravity = Gravity.CENTER
                                text = "PRO"
                            }.lparams(wrapContent, wrapContent) {
                                topMargin = context.dip(3)
                                leftMargin = context.dip(8)
                                // These fixed sizes replace the wrapContent values passed to
                                // lparams, giving a 28 by 12dp badge.
                                width = context.dip(28)
                                height = context.dip(12)
                                rightOf(titleLabel)
                            }
                        }

                        textView {
                            id = genId()
                            textColor = Color.parseColor("#3E3E3E")
                            textSize = 15f
                            includeFontPadding = false
                            rightPadding = context.dip(10)
                            text = message
                        }.lparams(wrapContent, wrapContent) {
                            rightOf(iconImage)
                            // The message is anchored below the title and not below the badge. A
                            // badge row therefore gets no extra height from the badge.
                            below(titleLabel)
                            leftMargin = context.dip(24)
                            topMargin = context.dip(6)
                        }
                    }.lparams(matchParent, wrapContent) {
                        // Leaves 16dp between rows. Each row is also at least 76dp tall because of
                        // minimumHeight.
                        bottomMargin = context.dip(16)
                    }
                }

                createHighlight(R.drawable.reactions_intro_smile, "Reactions",
                        "Tap on a friend's name to quickly send a reaction")
                createHighlight(R.drawable.reactions_intro_message_bubble, "Messages",
                        "Tap on a person's name to reveal their stats, or send them a message!")
                createHighlight(R.drawable.reactions_intro_themes, "Themes",
                        "Head to settings to give Rove a whole new look.", true)

                textView {
                    textSize = 15f
                    textColor = Color.WHITE
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false
                    gravity = Gravity.CENTER
                    text = "Continue"
                    // The same color is passed twice to the stateful drawable.
                    Color.parseColor("#65CAF0").let {
                        background = OpaqueButtonDrawable.generateStatefulDrawable(it, it, 0)
                    }
                    setOnClickListener {
                        // Closing waits 300 ms after the tap. overridePendingTransition is called
                        // right after finish so the fade animations replace the default exit
                        // transition.
                        postDelayed({
                            finish()
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        }, 300)
                    }
                }.lparams(matchParent, context.dip(46)) {
                    topMargin = context.dip(60)
                    leftMargin = context.dip(10)
                    rightMargin = context.dip(10)
                }
            }.lparams(matchParent, wrapContent)
        }
    }
}
