/*
 * Builds one competition card each time it is invoked and appends it to the given LinearLayout,
 * returning a CompCardViewHolder that holds the card's views. The card is a rounded RelativeLayout
 * whose children stack in the order they are added: a loading placeholder, the image, a bottom
 * colour strip, the "MY TEAM" badge, the team name, the score, a confetti view and finally a
 * transparent tap overlay. Every size depends on summaryView.isMini. The card is created hidden,
 * so the caller must fill the holder's views and then make cardLayout visible. Taps are forwarded
 * to summaryView.openCompetitionClickListener.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.jakewharton.rxbinding.view.clicks
import com.cyderel.spirefit.activities.CompCardViewHolder
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.cardImageView
import com.cyderel.spirefit.components.dataRainView
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * Implementing (Int) -> CompCardViewHolder lets an instance be called like a function. Each call
 * adds one more child to layout, so two calls produce two cards.
 */
@Suppress("KDocMissingDocumentation")
internal class CompCardFactory(private val layout: _LinearLayout,
                      private val summaryView: CompetitionSummaryView, private val context: Context):
    (Int) -> CompCardViewHolder {

    /**
     * The colour argument is used only as the score label's text colour.
     */
    override fun invoke(color: Int): CompCardViewHolder {
        val compCardViewHolder = CompCardViewHolder()

        // with(layout) runs the Anko builder in the parent's scope, which is what attaches the new
        // RelativeLayout to layout as a child.
        val cardLayout = with(layout) { relativeLayout {
            background = DrawableGenerator.getRoundedRect(this@CompCardFactory.context, 3f,
                    Core.theme.compCardEmptyBackground)
            elevation = 5f
            // Clipping to the outline makes the image and overlays follow the 3f rounded corners
            // of the background.
            clipToOutline = true
            visibility = View.GONE
            view {
                backgroundColor = Core.theme.compCardLoadingImageBackground
            }.lparams {
                width = matchParent
                // In normal mode the image area is 115dp tall on a 171dp card. The 60dp bottom
                // strip therefore spans 111–171dp and overlaps the image's last 4dp. In mini mode
                // the image, strip and card are all 80dp tall, so the strip covers the whole card.
                height = dip(if (summaryView.isMini) 80 else 115)
            }
            val image = cardImageView {
                scaleType = ImageView.ScaleType.CENTER_CROP
                shadedPaint.color = Core.theme.compCardImageShader
            }.lparams {
                width = matchParent
                height = dip(if (summaryView.isMini) 80 else 115)
            }
            compCardViewHolder.image = image
            view {
                // Mini mode uses its own strip colour because that strip lies over the entire
                // image.
                backgroundColor = if (summaryView.isMini) Core.theme.compCardMiniBackground
                    else Core.theme.compCardBackground
            }.lparams() {
                height = dip(if (summaryView.isMini) 80 else 60)
                width = matchParent
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            val myTeamLabel = textView {
                leftPadding = dip(4)
                rightPadding = dip(4)
                topPadding = dip(1)
                bottomPadding = dip(1)
                textColor = Core.theme.compCardMyTeamLabel
                textSize = 11f
                includeFontPadding = false
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                text = "MY TEAM"
                gravity = Gravity.CENTER
                backgroundDrawable = DrawableGenerator.getRoundedRect(this@CompCardFactory.context, 2f,
                        Core.theme.compCardMyTeamBackground)
                // The badge starts hidden and is reached only through
                // compCardViewHolder.myTeamLabel.
                visibility = View.GONE
            }.lparams() {
                topMargin = dip(4)
                leftMargin = dip(4)
                width = wrapContent
                height = wrapContent
            }
            compCardViewHolder.myTeamLabel = myTeamLabel
            val teamNameLabel = textView {
                textSize = 12f
                textColor = Core.theme.compCardTitleLabel
                singleLine = true
                ellipsize = TextUtils.TruncateAt.END
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                includeFontPadding = false
            }.lparams() {
                width = wrapContent
                height = wrapContent
                // The name and score are both bottom-aligned and centred, and their margins
                // separate them vertically. In normal mode the name sits 39dp above the bottom and
                // the score 8dp; in mini mode the values are 45dp and 14dp.
                bottomMargin = dip( if (summaryView.isMini) 45 else 39)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            compCardViewHolder.teamNameLabel = teamNameLabel
            val scoreLabel = textView {
                textSize = 24f
                textColor = color
                singleLine = true
                ellipsize = TextUtils.TruncateAt.END
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false
            }.lparams() {
                width = wrapContent
                height = wrapContent
                bottomMargin = dip( if (summaryView.isMini) 14 else 8)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            compCardViewHolder.scoreLabel = scoreLabel
            // The confetti view fills the card and is drawn above the text.
            val confettiView = dataRainView {
                useConfetti = true
            }.lparams() {
                width = matchParent
                height = matchParent
            }
            compCardViewHolder.confettiView = confettiView
            // The overlay is added last, so it lies on top of every other child and receives the
            // taps.
            val clickView = view {
                background = OpaqueButtonDrawable.generateStatefulDrawable(
                        Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, 3,
                        Core.theme.compCardTapOverlay)
                isClickable = true
            }.lparams() {
                width = matchParent
                height = matchParent
            }
            // Disable the card briefly after a tap so it can't be opened twice
            clickView.clicks().subscribe(
                    {
                        summaryView.openCompetitionClickListener.onClick(clickView)
                        // The click listener waits 200ms before opening the competition. Disabling
                        // the overlay for 500ms covers that delay, so repeated taps are ignored.
                        clickView.isEnabled = false
                        clickView.postDelayed({clickView.isEnabled = true}, (500).toLong())
                    }
            )
        }.lparams() {
            // A width of 0 with a weight of 1 makes the parent LinearLayout share its free space
            // by weight, giving sibling cards equal shares.
            width = 0
            height = dip(if (summaryView.isMini) 80 else 171)
            weight = 1f
        } }
        // The holder's fields are all set inside invoke, so they are complete only once it
        // returns.
        compCardViewHolder.cardLayout = cardLayout
        return compCardViewHolder
    }
}
