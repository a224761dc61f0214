/*
 * Builds the row's view tree once in init with Anko builders and keeps references to its labels
 * and avatar. render refills those references for each activity, so one view can be bound again
 * and again through ActivityViewHolder. A null activity gives empty body and detail labels.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Activity
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.circleImageView
import com.cyderel.spirefit.components.emojiTextView

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * One feed row: an optional section header, then the sender's avatar beside the emoji and body and
 * a "league • time ago" line. The row carries its activity as tag for the click listener.
 */
class ActivityView(context: Context) : _LinearLayout(context) {
    private lateinit var headerLabel: TextView
    private lateinit var rowLayout: LinearLayout
    private lateinit var avatarImage: CircleImageView
    private lateinit var bodyLabel: TextView
    private lateinit var detailLabel: TextView

    init {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)

        headerLabel = textView {
            textSize = 12f
            textColor = Core.theme.cardSecondaryLabel
            typeface = MEDIUM_TYPEFACE
            includeFontPadding = false
            leftPadding = dip(15)
            // Hidden until render receives a header text.
            visibility = View.GONE
        }.lparams(matchParent, wrapContent) {
            bottomMargin = dip(10)
        }

        rowLayout = linearLayout {
            gravity = Gravity.CENTER_VERTICAL
            leftPadding = dip(15)
            rightPadding = dip(15)

            avatarImage = circleImageView {
                scaleType = ImageView.ScaleType.CENTER_CROP
                borderColor = Core.theme.cardBackground
                borderWidth = dip(2)
            }.lparams(dip(40), dip(40))

            verticalLayout {
                bodyLabel = emojiTextView {
                    textSize = 15f
                    textColor = Core.theme.cardPrimaryLabel
                    includeFontPadding = false
                }.lparams(matchParent, wrapContent)

                detailLabel = textView {
                    textSize = 12f
                    textColor = Core.theme.cardSecondaryLabel
                    includeFontPadding = false
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(4)
                }
            }.lparams(0, wrapContent) {
                weight = 1f
                leftMargin = dip(12)
            }
        }.lparams(matchParent, wrapContent)
    }

    /**
     * options is the section header to show above the row, or null for none.
     */
    fun render(activity: Activity?, options: String?, clickListener: View.OnClickListener) {
        headerLabel.text = options
        // Both text and visibility are set on every call, so a reused row that once had a header
        // loses it when options is null.
        headerLabel.visibility = if (options == null) View.GONE else View.VISIBLE

        // Emoji and body are joined by a space with nulls dropped: emoji E with body B gives "E
        // B", only a body gives just B, and neither gives an empty label.
        bodyLabel.text = listOfNotNull(activity?.emoji, activity?.body).joinToString(" ")
        // League name and relative time are joined by a bullet, and a missing part is dropped, so
        // with only a league the label shows just its name.
        detailLabel.text = listOfNotNull(activity?.league?.name,
                activity?.createdAt?.let { DateUtils.getRelativeTimeSpanString(it.millis).toString() }).joinToString(" \u2022 ")

        // Any exception while starting the load is swallowed, so the tag and click listener below
        // are still set.
        try {
            // The missing_avatar drawable is used when getImageUrl returns null and again as the
            // error image if the load fails.
            Glide.with(context).load(Core.api.getImageUrl(activity?.sender?.avatar_url, 200, 200) ?: R.drawable.missing_avatar)
                    .apply(RequestOptions.errorOf(R.drawable.missing_avatar)).into(avatarImage)
        } catch (e: Exception) { }

        // The listener goes on rowLayout and not on the whole view, so taps on the header label do
        // not fire it.
        rowLayout.tag = activity
        rowLayout.setOnClickListener(clickListener)
    }

    /**
     * Keeps the typed ActivityView so callers can reach render without a cast.
     */
    class ActivityViewHolder(val activityView: ActivityView) : RecyclerView.ViewHolder(activityView)
}
