/*
 * A vertical RecyclerView that shows invitation cards, each with a sender line, a league name, a
 * member count and Accept and Decline buttons. The constructor installs the view's own adapter and
 * a vertical linear layout manager, then adds a scroll listener that reports summed vertical
 * scroll to an optional header listener. The adapter keeps its own copy of the invitation list,
 * builds every card in code, and on each bind writes the current invitation into the buttons'
 * ActionFlowContainer tags. A single shared click listener can then read a tapped button's tag to
 * learn both the action and the invitation.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.cyderel.spirefit.activities.ActionFlowContainer
import com.cyderel.spirefit.activities.ActionType
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Invitation
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.pluralize
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable

import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.internals.AnkoInternals

class InvitationsRecycleView : RecyclerView {
    interface OnHeaderOffsetChangedListener {
        /**
         * Receives the summed vertical scroll since construction; the scroll listener below always
         * passes true for isVisible.
         */
        fun onOffsetChanged(offset: Float, isVisible: Boolean)
    }
    /**
     * Property initializers run before the constructor body, so this adapter already exists when
     * the constructor assigns it as the view's adapter.
     */
    var invitationsAdapter: InvitationsRecyclerAdapter = InvitationsRecyclerAdapter(context)
    var headerOffsetChangedListener: OnHeaderOffsetChangedListener? = null

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        adapter = invitationsAdapter
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // A local captured by the scroll listener, so the running total lives only inside that
        // closure. For example, scrolling down 30 px and then up 10 px reports 30 and then 20.
        // Scrolls that happen while no header listener is set are not added to it.
        var scrollYTotal = 0f
        addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (headerOffsetChangedListener != null) {
                    scrollYTotal += dy
                    headerOffsetChangedListener?.onOffsetChanged(scrollYTotal, true)
                }
            }
        })
    }

    /**
     * Uses one view type; every row is an ItemHolder built by getItemViewHolder.
     */
    class InvitationsRecyclerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var context: Context = context
        var parentView: ViewGroup? = null
        var viewsExcludedFromAnimation: Set<View>? = null
        /**
         * Read only when a holder is created, so a listener assigned later reaches only holders
         * created after that point.
         */
        var actionClickListener: View.OnClickListener? = null
        private var invitationList = mutableListOf<Invitation>()
        var invitations: MutableList<Invitation>
            get() = invitationList
            set(value) {
                // Copies the incoming list first because a caller may pass back the list returned
                // by the getter. Clearing before copying would then empty the source before addAll
                // runs.
                val items = value.toList()
                invitationList.clear()
                invitationList.addAll(items)
                // Rebinds every row, since no finer change information is tracked.
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int {
            return invitations.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is InvitationsRecycleView.ItemHolder) {
                // getOrNull gives null for a position outside the list, and renderItem then leaves
                // the holder unchanged.
                var item = invitations.getOrNull(position)
                renderItem(holder, item)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // viewType is ignored because only one kind of row exists.
            return getItemViewHolder()
        }

        private fun getItemViewHolder(): ItemHolder {
            val mainLayout = _RelativeLayout(context)
            // Each card has a fixed height of 137 dp and a 15 dp bottom margin, which sets the gap
            // between cards.
            val linearParams = LinearLayout.LayoutParams(matchParent, mainLayout.context.dip(137))
            linearParams.bottomMargin = mainLayout.context.dip(15)
            mainLayout.backgroundDrawable = DrawableGenerator.getRoundedRect(
                    mainLayout.context, 2f, Core.theme.translucentCardBackground)
            mainLayout.layoutParams = linearParams
            mainLayout.topPadding = mainLayout.context.dip(10)
            mainLayout.leftPadding = mainLayout.context.dip(16)
            mainLayout.rightPadding = mainLayout.context.dip(16)
            mainLayout.bottomPadding = mainLayout.context.dip(16)

            val senderLabel = TextView(mainLayout.context)
            // The RelativeLayout rules below, such as below and rightOf, find their anchor views
            // by id, so every anchored view needs a generated id.
            senderLabel.id = genId()
            senderLabel.textColor = Core.theme.translucentCardTopLabel
            senderLabel.textSize = 12f
            senderLabel.typeface = Typeface.create("sans-serif", Typeface.ITALIC)
            senderLabel.includeFontPadding = false
            mainLayout.addView(senderLabel)
            senderLabel.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)

            val nameLabel = TextView(mainLayout.context)
            nameLabel.id = genId()
            nameLabel.textColor = Core.theme.translucentCardPrimaryLabel
            nameLabel.textSize = 18f
            nameLabel.typeface = MEDIUM_TYPEFACE
            nameLabel.includeFontPadding = false
            mainLayout.addView(nameLabel)
            val nameLabelParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            nameLabelParams.below(senderLabel)
            nameLabelParams.topMargin = mainLayout.context.dip(5)
            nameLabel.layoutParams = nameLabelParams

            val memberLabel = TextView(mainLayout.context)
            memberLabel.id = genId()
            memberLabel.textColor = Core.theme.translucentCardSecondaryLabel
            memberLabel.textSize = 14f
            memberLabel.includeFontPadding = false
            mainLayout.addView(memberLabel)
            val memberLabelParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            memberLabelParams.below(nameLabel)
            memberLabelParams.topMargin = mainLayout.context.dip(4)
            memberLabelParams.width = wrapContent
            memberLabelParams.height = wrapContent
            memberLabel.layoutParams = memberLabelParams

            // Aligned to the card's bottom-left corner; the decline button is placed to its right,
            // and both are 36 dp tall.
            val acceptButton = TextView(mainLayout.context)
            acceptButton.id = genId()
            acceptButton.leftPadding = acceptButton.context.dip(16)
            acceptButton.rightPadding = acceptButton.context.dip(16)
            acceptButton.textColor = Core.theme.translucentCardButtonLabel
            acceptButton.textSize = 14f
            acceptButton.typeface = MEDIUM_TYPEFACE
            acceptButton.includeFontPadding = false
            acceptButton.gravity = Gravity.CENTER
            // Each holder gets its own container, so setting data on one card's button does not
            // touch any other card. The data stays null until the first bind.
            acceptButton.tag = ActionFlowContainer(ActionType.INVITE_ACCEPT, null)
            acceptButton.background = OpaqueButtonDrawable.generateSettingsButton()
            acceptButton.text = "Accept"
            // Takes whatever listener is set at this moment; null leaves the button without a
            // click handler.
            acceptButton.setOnClickListener(actionClickListener)
            mainLayout.addView(acceptButton)
            val acceptLabelParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            acceptLabelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            acceptLabelParams.width = wrapContent
            acceptLabelParams.height = mainLayout.context.dip(36)
            acceptLabelParams.rightMargin = mainLayout.context.dip(8)
            acceptButton.layoutParams = acceptLabelParams

            val declineButton = TextView(mainLayout.context)
            declineButton.id = genId()
            declineButton.leftPadding = declineButton.context.dip(16)
            declineButton.rightPadding = declineButton.context.dip(16)
            declineButton.textColor = Core.theme.translucentCardButtonLabel
            declineButton.textSize = 14f
            declineButton.typeface = MEDIUM_TYPEFACE
            declineButton.includeFontPadding = false
            declineButton.gravity = Gravity.CENTER
            declineButton.tag = ActionFlowContainer(ActionType.INVITE_DECLINE, null)
            declineButton.background = OpaqueButtonDrawable.generateSettingsButton()
            declineButton.text = "Decline"
            declineButton.setOnClickListener(actionClickListener)
            mainLayout.addView(declineButton)
            val declineLabelParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            declineLabelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            // rightOf points at the accept button's generated id, so the accept button must keep
            // its id.
            declineLabelParams.rightOf(acceptButton)
            declineLabelParams.width = wrapContent
            declineLabelParams.height = mainLayout.context.dip(36)
            declineLabelParams.rightMargin = mainLayout.context.dip(8)
            declineButton.layoutParams = declineLabelParams

            AnkoInternals.addView(context, mainLayout)
            // The holder's label and button fields are filled after construction because
            // ItemHolder takes only the root view.
            var viewHolder = ItemHolder(mainLayout)
            viewHolder.senderLabel = senderLabel
            viewHolder.nameLabel = nameLabel
            viewHolder.memberLabel = memberLabel
            viewHolder.acceptButton = acceptButton
            viewHolder.declineButton = declineButton
            return viewHolder
        }

        private fun renderItem(holder: ItemHolder?, item: Invitation?) {
            if (holder != null && item != null) {
                // When the sender or its name is null, "Someone" is shown in place of the name.
                holder.senderLabel?.text = "${item!!.sender?.name ?: "Someone"} invited you to"
                holder.nameLabel?.text = item!!.league?.name
                // A missing league or member count is passed to pluralize as 0.
                holder.memberLabel?.text = "Member".pluralize(item!!.league?.member_count ?: 0)

                // Holders are recycled, so the tags are rewritten on every bind. Without this, a
                // reused card's buttons would carry the invitation it showed before. The instance
                // check leaves any tag of another type unchanged.
                if (holder.acceptButton?.tag is ActionFlowContainer)
                    ((holder.acceptButton?.tag) as? ActionFlowContainer)?.data = item!!
                if (holder.declineButton?.tag is ActionFlowContainer)
                    ((holder.declineButton?.tag) as? ActionFlowContainer)?.data = item!!
            }
        }
    }

    /**
     * Caches a card's child views so a bind sets their content without searching the view tree;
     * the fields stay null until getItemViewHolder assigns them.
     */
    class ItemHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var senderLabel: TextView? = null
        var nameLabel: TextView? = null
        var memberLabel: TextView? = null
        var acceptButton: TextView? = null
        var declineButton: TextView? = null
    }
}
