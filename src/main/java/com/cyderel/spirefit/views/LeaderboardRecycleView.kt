/*
 * A RecyclerView whose adapter holds all display state and flattens it into an optional header row
 * (view type 0) followed by member rows (view type 1). While no members are loaded, blank
 * placeholder rows follow the header instead. setLeaderboards stores the boards and shows the
 * selected period's members. A tab tap changes selectedSlug, emits the slug on
 * tabSelectsObservable and rebinds from the stored boards, while taps on the arrows and the
 * secondary label go to secondaryLabelClickListener. An item decoration paints one rounded card
 * behind the laid-out rows, and a scroll listener reports where the first row sits.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.LeaderboardMember
import com.cyderel.spirefit.components.Leaderboards
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.circleImageView
import com.cyderel.spirefit.components.emojiTextView
import com.cyderel.spirefit.components.paint
import com.cyderel.spirefit.components.utilities.DrawableGenerator

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

import org.joda.time.LocalDate

import java.lang.ref.WeakReference

import rx.Observable
import rx.subjects.PublishSubject

/**
 * A card listing members with their steps. Given leaderboards, its header shows day/week/month/year
 * tabs and arrows to page through periods; given plain items, an optional title and link. Tapping a
 * member opens their profile sheet.
 */
class LeaderboardRecycleView(context: Context) : RecyclerView(context) {
    companion object {
        /**
         * Given to the left date arrow, so that the one secondaryLabelClickListener shared by both
         * arrows and the secondary label can tell it apart; the right arrow gets no id.
         */
        val DATE_LEFT_ARROW_ID = View.generateViewId()
    }

    /**
     * offset is the header row's top within the list; isVisible is false once it scrolled away.
     */
    interface OnHeaderOffsetChangedListener {
        fun onOffsetChanged(offset: Float, isVisible: Boolean)
    }

    /**
     * Built with this list, so holders use its context and the profile sheet can fall back to it
     * as its parent.
     */
    val leaderboardAdapter = LeaderboardAdapter(this)
    private var headerOffsetChangedListener: OnHeaderOffsetChangedListener? = null
    private val cardPaint = paint { color = Core.theme.cardBackground }

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = leaderboardAdapter
        leftPadding = dip(16)
        rightPadding = dip(16)
        // The card is drawn behind the rows, from the first shown row to the last.
        addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                // With no children there is no first or last row to bound the card.
                if (parent.childCount == 0) return
                val radius = dip(3).toFloat()
                // The card spans the padded width but only the laid-out children vertically, so it
                // follows scrolling and the number of rows, with 3dp corners.
                c.drawRoundRect(paddingLeft.toFloat(), parent.getChildAt(0).top.toFloat(), (width - paddingRight).toFloat(),
                        parent.getChildAt(parent.childCount - 1).bottom.toFloat(), radius, radius, cardPaint)
            }
        })
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Position 0 is the header when there is one, otherwise the first member or
                // placeholder; it is null once recycled off screen, which is reported as offset 0
                // and not visible.
                val first = layoutManager?.findViewByPosition(0)
                headerOffsetChangedListener?.onOffsetChanged(first?.top?.toFloat() ?: 0f, first != null)
            }
        })
    }

    fun setHeaderOffsetChangedListener(listener: OnHeaderOffsetChangedListener) {
        headerOffsetChangedListener = listener
    }

    /**
     * Lets the list grow to its full height inside a scrolling parent instead of scrolling itself.
     */
    fun enableContentWrapping() {
        // Turning nested scrolling off leaves scroll gestures to the enclosing parent, and no
        // over-scroll glow is drawn on this list.
        isNestedScrollingEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    class LeaderboardAdapter(private val list: LeaderboardRecycleView) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Root of the delayed transition in animateChange and parent of the profile sheet; while
         * it is null no transition runs, and the sheet falls back to the list.
         */
        var parentView: ViewGroup? = null
        /**
         * Held weakly so this set keeps no view alive; cleared references are skipped, and each
         * live view is left out of the transition together with its children.
         */
        var viewsExcludedFromAnimation: MutableSet<WeakReference<View>>? = null
        /**
         * Shared by the secondary label and both date arrows, which are told apart by the view
         * passed to onClick.
         */
        var secondaryLabelClickListener: View.OnClickListener? = null

        /**
         * A PublishSubject does not replay, so only subscribers present at the time of a tap see
         * its slug.
         */
        private val tabSubject = PublishSubject.create<String>()
        val tabSelectsObservable: Observable<String> = tabSubject.asObservable()

        /**
         * Order must match the four tab TextViews built in HeaderHolder, because bindHeader pairs
         * them by index.
         */
        private val tabSlugs = listOf("day", "week", "month", "year")
        /**
         * Day is the period picked from every new Leaderboards until a tab is tapped.
         */
        private var selectedSlug = "day"
        private var leaderboards: Leaderboards? = null
        private val items = mutableListOf<LeaderboardMember>()
        private var showRank = false
        /**
         * Rows drawn only while items is empty; setLeaderboardItems sets it back to 0.
         */
        private var placeholderCount = 0
        private var primaryText: String? = null
        private var secondaryText: String? = null
        private var showTabs = true
        private var showArrows = true
        private var primaryTextColor = Core.theme.cardPrimaryLabel
        private var secondaryTextColor = Core.theme.cardSecondaryLabel
        private var scoreTextColor = Core.theme.cardHighlightLabel

        /**
         * Built on the first member tap, so parentView must be set before then to be used; later
         * changes to parentView do not reach the sheet.
         */
        private val profileModal by lazy { ProfileModalView(list.context, parentView ?: list) }

        fun setSecondaryLabelClickListener(listener: (View) -> Unit) {
            secondaryLabelClickListener = View.OnClickListener(listener)
        }

        /**
         * Each setter redraws every row through notifyDataSetChanged, without the change
         * transition.
         */
        fun setPrimaryText(text: String) { primaryText = text; notifyDataSetChanged() }
        fun setSecondaryText(text: String) { secondaryText = text; notifyDataSetChanged() }
        fun setShowTabs(show: Boolean) { showTabs = show; notifyDataSetChanged() }
        fun setShowArrows(show: Boolean) { showArrows = show; notifyDataSetChanged() }
        fun setPrimaryTextColor(color: Int) { primaryTextColor = color; notifyDataSetChanged() }
        fun setSecondaryTextColor(color: Int) { secondaryTextColor = color; notifyDataSetChanged() }
        fun setScoreTextColor(color: Int) { scoreTextColor = color; notifyDataSetChanged() }
        fun setPlaceholderCount(count: Int) { placeholderCount = count; notifyDataSetChanged() }

        /**
         * additive appends a further page to the members already shown.
         */
        fun setLeaderboardItems(members: List<LeaderboardMember>, showRank: Boolean, additive: Boolean = false) {
            // Without additive the old members are cleared first; with it, for example, 20 shown
            // members plus a page of 20 give 40 member rows.
            if (!additive) items.clear()
            items.addAll(members)
            this.showRank = showRank
            placeholderCount = 0
            // The delayed transition must begin before notifyDataSetChanged so that it records the
            // layout from before the change and can animate to the new one.
            animateChange()
            notifyDataSetChanged()
        }

        /**
         * Shows the selected period's board of these leaderboards; a null keeps what is shown.
         */
        fun setLeaderboards(leaderboards: Leaderboards?) {
            if (leaderboards == null) return
            this.leaderboards = leaderboards
            // A period missing from the boards shows an empty member list with the rank column on.
            setLeaderboardItems(leaderboards.getLeaderboard(selectedSlug)?.members ?: listOf(), true)
        }

        private fun animateChange() {
            val parent = parentView ?: return
            TransitionManager.beginDelayedTransition(parent, AutoTransition().apply {
                duration = 200
                viewsExcludedFromAnimation?.mapNotNull { it.get() }?.forEach { excludeTarget(it, true); excludeChildren(it, true) }
            })
        }

        /**
         * A header shows when there is a title, boards or placeholders, so a card still loading
         * has its header before data arrives.
         */
        private val hasHeader get() = primaryText != null || leaderboards != null || placeholderCount > 0

        /**
         * Example: header plus 3 placeholders and no items gives 4 rows; once 10 members arrive it
         * gives 11, and the placeholders no longer count.
         */
        override fun getItemCount() = (if (hasHeader) 1 else 0) + (if (items.isEmpty()) placeholderCount else items.size)

        override fun getItemViewType(position: Int) = if (hasHeader && position == 0) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                if (viewType == 0) HeaderHolder(list.context, this) else MemberHolder(list.context)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderHolder) bindHeader(holder)
            // Shifts the position past the header; getOrNull gives null for placeholder rows,
            // which bindMember draws blank.
            if (holder is MemberHolder) bindMember(holder, items.getOrNull(position - if (hasHeader) 1 else 0))
        }

        private fun bindHeader(holder: HeaderHolder) {
            val board = leaderboards?.getLeaderboard(selectedSlug)
            holder.primaryLabel.text = primaryText ?: "LEADERBOARD"
            holder.primaryLabel.textColor = primaryTextColor
            holder.secondaryLabel.text = secondaryText
            holder.secondaryLabel.textColor = secondaryTextColor
            holder.secondaryLabel.visibility = if (secondaryText != null) View.VISIBLE else View.GONE
            holder.secondaryLabel.setOnClickListener { secondaryLabelClickListener?.onClick(it) }

            holder.arrowLayout.visibility = if (showArrows && leaderboards != null) View.VISIBLE else View.GONE
            // Start and end dates with nulls dropped and equal values merged, so a board whose
            // start and end are the same shows one date. Each date is formatted with the pattern
            // MMM d when it parses as a LocalDate and is kept as is otherwise, then the dates are
            // joined with " - ".
            holder.dateLabel.text = listOfNotNull(board?.start_date, board?.end_date).distinct()
                    .map { try { LocalDate.parse(it).toString("MMM d") } catch (e: Exception) { it } }.joinToString(" - ")
            holder.dateLabel.textColor = secondaryTextColor
            // Arrows without a page in their direction are dimmed and disabled.
            for ((arrow, uri) in listOf(holder.leftArrow to board?.previous_uri, holder.rightArrow to board?.next_uri)) {
                // An arrow is enabled only when the board has a non-empty previous_uri for the
                // left arrow or next_uri for the right arrow; with no boards, both are disabled.
                arrow.isEnabled = !uri.isNullOrEmpty()
                arrow.alpha = if (arrow.isEnabled) 1f else 0.45f
                arrow.setOnClickListener { secondaryLabelClickListener?.onClick(it) }
            }

            holder.tabLayout.visibility = if (showTabs && leaderboards != null) View.VISIBLE else View.GONE
            // getChildAt(i) relies on tabLayout holding exactly the four tab labels, in the order
            // of tabSlugs.
            tabSlugs.forEachIndexed { i, slug ->
                val tab = holder.tabLayout.getChildAt(i) as TextView
                val selected = slug == selectedSlug
                tab.textColor = if (selected) Core.theme.cardTabSelectedLabel else Core.theme.cardTabUnselectedLabel
                tab.background = if (selected) DrawableGenerator.getRoundedRect(tab.context, 2f, Core.theme.cardTab) else null
                // A tap selects the slug, emits it, then reruns setLeaderboards on the stored
                // boards to swap the members with a transition; if no boards are stored, only the
                // selection and the emit happen.
                tab.setOnClickListener {
                    selectedSlug = slug
                    tabSubject.onNext(slug)
                    setLeaderboards(leaderboards)
                }
            }
        }

        private fun bindMember(holder: MemberHolder, member: LeaderboardMember?) {
            // When ranks are off the rank column is gone entirely, so avatars move to the left
            // edge.
            holder.rankLabel.visibility = if (showRank) View.VISIBLE else View.GONE
            holder.rankLabel.text = member?.rank?.toString() ?: ""
            holder.rankLabel.textColor = secondaryTextColor
            holder.nameLabel.text = member?.name ?: ""
            holder.nameLabel.textColor = primaryTextColor
            // Steps are grouped with the default locale's separator, for example 12345 as 12,345
            // in an English locale; placeholder rows get an empty label.
            holder.scoreLabel.text = member?.steps?.let { String.format("%,d", it) } ?: ""
            holder.scoreLabel.textColor = scoreTextColor
            // Placeholder rows ignore taps; a member tap fills the shared profile sheet and shows
            // it.
            holder.itemView.setOnClickListener { member?.let { profileModal.populate(it).show() } }

            if (member == null) {
                // Placeholders show a flat colour block instead of an avatar.
                holder.avatarImage.setImageDrawable(ColorDrawable(Core.theme.cardStatTitlePlaceholder))
            } else try {
                Glide.with(list.context).load(Core.api.getImageUrl(member.avatar_url, 200, 200) ?: R.drawable.missing_avatar)
                        .apply(RequestOptions.errorOf(R.drawable.missing_avatar)).into(holder.avatarImage)
            } catch (e: Exception) { }
        }
    }

    /**
     * The header row is a 40dp bar, with the title taking the spare width, then the secondary
     * label and the arrows around the date label; the tab strip sits beneath it.
     */
    internal class HeaderHolder(context: Context, adapter: LeaderboardAdapter) : RecyclerView.ViewHolder(_LinearLayout(context)) {
        lateinit var primaryLabel: TextView
        lateinit var secondaryLabel: TextView
        lateinit var arrowLayout: View
        lateinit var leftArrow: ImageView
        lateinit var rightArrow: ImageView
        lateinit var dateLabel: TextView
        lateinit var tabLayout: LinearLayout

        init {
            (itemView as _LinearLayout).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = RecyclerView.LayoutParams(matchParent, wrapContent)
                leftPadding = dip(15)
                rightPadding = dip(15)
                topPadding = dip(5)
                linearLayout {
                    gravity = Gravity.CENTER_VERTICAL
                    primaryLabel = textView {
                        textSize = 12f
                        typeface = MEDIUM_TYPEFACE
                        includeFontPadding = false
                        singleLine = true
                        ellipsize = TextUtils.TruncateAt.END
                    }.lparams(0, wrapContent) { weight = 1f }
                    secondaryLabel = textView {
                        textSize = 12f
                        typeface = MEDIUM_TYPEFACE
                        includeFontPadding = false
                        topPadding = dip(10)
                        bottomPadding = dip(10)
                    }.lparams(wrapContent, wrapContent)
                    arrowLayout = linearLayout {
                        gravity = Gravity.CENTER_VERTICAL
                        leftArrow = imageView(R.drawable.date_arrow_left) {
                            id = DATE_LEFT_ARROW_ID
                            setColorFilter(Core.theme.cardTimeArrowIcon)
                        }.lparams(dip(36), dip(36))
                        dateLabel = textView {
                            textSize = 12f
                            includeFontPadding = false
                        }.lparams(wrapContent, wrapContent)
                        // The right arrow reuses the left-arrow drawable, rotated 180 degrees.
                        rightArrow = imageView(R.drawable.date_arrow_left) {
                            rotation = 180f
                            setColorFilter(Core.theme.cardTimeArrowIcon)
                        }.lparams(dip(36), dip(36))
                    }.lparams(wrapContent, wrapContent)
                }.lparams(matchParent, dip(40))
                tabLayout = linearLayout {
                    // These titles must stay in the same order as tabSlugs in the adapter.
                    for (title in listOf("DAY", "WEEK", "MONTH", "YEAR")) {
                        textView(title) {
                            textSize = 12f
                            typeface = MEDIUM_TYPEFACE
                            gravity = Gravity.CENTER
                        }.lparams(0, dip(28)) { weight = 1f }
                    }
                }.lparams(matchParent, wrapContent) { bottomMargin = dip(5) }
            }
        }
    }

    internal class MemberHolder(context: Context) : RecyclerView.ViewHolder(_LinearLayout(context)) {
        lateinit var rankLabel: TextView
        lateinit var avatarImage: CircleImageView
        lateinit var nameLabel: TextView
        lateinit var scoreLabel: TextView

        init {
            (itemView as _LinearLayout).apply {
                // Member rows are a fixed 56dp tall.
                layoutParams = RecyclerView.LayoutParams(matchParent, dip(56))
                gravity = Gravity.CENTER_VERTICAL
                leftPadding = dip(15)
                rightPadding = dip(15)
                // A fixed-width rank column keeps avatars and names lined up from row to row.
                rankLabel = textView {
                    textSize = 14f
                    typeface = MEDIUM_TYPEFACE
                }.lparams(dip(28), wrapContent)
                avatarImage = circleImageView {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }.lparams(dip(36), dip(36))
                nameLabel = emojiTextView {
                    textSize = 15f
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                }.lparams(0, wrapContent) {
                    weight = 1f
                    leftMargin = dip(12)
                }
                scoreLabel = textView {
                    textSize = 15f
                    typeface = MEDIUM_TYPEFACE
                }.lparams(wrapContent, wrapContent)
            }
        }
    }
}
