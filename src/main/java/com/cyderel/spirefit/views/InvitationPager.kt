/*
 * Shows a swipeable strip of invitation cards and keeps an optional page-dot indicator in step
 * with it. Assigning invitations hands the list to the nested adapter and resizes the indicator to
 * the adapter's page count. The adapter then rebuilds every page, because getItemPosition reports
 * POSITION_NONE. Page swipes move the selected dot to the same index. The adapter builds each page
 * in code with Anko: up to MAX_COUNT cards with Accept and Decline buttons, plus one extra page
 * that opens the full invitation list once there are more invitations than MAX_COUNT.
 */
package com.cyderel.spirefit.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.cyderel.spirefit.PageIndicator
import com.cyderel.spirefit.R
import com.cyderel.spirefit.activities.ActionFlowContainer
import com.cyderel.spirefit.activities.ActionType
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Invitation
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.pluralize
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import com.cyderel.spirefit.activities.InvitationsListActivity

import org.jetbrains.anko.*

class InvitationPager(context: Context): ViewPager(context) {
    companion object {
        /**
         * Number of invitation cards shown; one page beyond it is reserved for the view-all card,
         * so at most MAX_COUNT+1 pages exist.
         */
        private var MAX_COUNT = 5
    }

    // Created once and kept for the pager's lifetime; the invitations and the click listener are
    // forwarded to it.
    private val inviteAdapter = InvitationsAdapter()
    // Assigning refreshes both the adapter and the indicator; the dot count is only set by this
    // setter, so pageIndicator must be assigned before the invitations.
    var invitations: List<Invitation>? = null
        set(value) {
            field = value
            inviteAdapter.invitations = value
            // Dot count mirrors the adapter's getCount: 9 invitations give min(9, 6) = 6 dots, 3
            // give 3, and a null list gives 0.
            pageIndicator?.setDotCount(Math.min(value?.size?:0, MAX_COUNT+1))

            // Despite its name this holds the selected dot index, or -1 when there is no
            // indicator.
            val count = pageIndicator?.selectedDotPosition?:-1
            // The size falls back to 0, so a null list always resets the selection; a selected dot
            // 4 after the list shrinks to 2 items also fails 4 < 2 and is reset to 0.
            if(count < 0 || count >= value?.size?:0){
                pageIndicator?.selectDot(0)
            }
        }
    // Optional external dot view, ignored while null; it is updated by the invitations setter and
    // by the page change listener below.
    var pageIndicator:PageIndicator? = null

    init {
        setAdapter(inviteAdapter)
        this.addOnPageChangeListener(object:ViewPager.SimpleOnPageChangeListener(){
            // Each selected page moves the dot to the same index, so dots and pages share
            // positions 0 to getCount()-1.
            override fun onPageSelected(position: Int) {
                pageIndicator?.selectDot(position)
            }

        })
    }
    // The listener is only read while pages are built, so a new one reaches existing pages when
    // they are rebuilt after the next invitations assignment.
    fun setActionClickListener(clickListener: View.OnClickListener?) {
        inviteAdapter.actionClickListener = clickListener
    }

    class InvitationsAdapter: PagerAdapter(){
        /**
         * Setting a new list calls notifyDataSetChanged, which together with POSITION_NONE from
         * getItemPosition makes the pager drop and rebuild every page.
         */
        var invitations: List<Invitation>? = mutableListOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }
        /**
         * Shared by every Accept and Decline button; it can tell them apart through the
         * ActionFlowContainer stored in the clicked view's tag.
         */
        var actionClickListener:View.OnClickListener? = null

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            // Elvis binds tighter than the comparison, so this reads (size ?: 0) <= position: a
            // missing context, a missing list or an out-of-range position yields Unit instead of a
            // page.
            if(collection.context == null || invitations == null || invitations?.size?:0 <= position){
                return Unit
            }

            var invitationView:View? = null
            // Positions 0 to MAX_COUNT-1 are invitation cards; getCount caps pages at MAX_COUNT+1,
            // so the else branch only builds position MAX_COUNT, the view-all card.
            if(position < MAX_COUNT) {
//                Handle a view item
                val viewHolder = InvitationViewHolder(invitations?.get(position))
                with(collection){
                    val relative = relativeLayout(){
                        // The card is 137dp tall with a 16dp left margin, and the padding below
                        // keeps the text and buttons off its rounded edge.
                        layoutParams = LinearLayout.LayoutParams(matchParent, dip(137)).apply {
                            leftMargin = dip(16)
                        }
                        viewHolder.invitationLayout = this
                        backgroundDrawable = DrawableGenerator.getRoundedRect(context, 2f, Core.theme.translucentCardBackground)
                        topPadding = dip(10)
                        leftPadding = dip(16)
                        rightPadding = dip(16)
                        bottomPadding = dip(16)

                        val from = textView(){
                            viewHolder.senderLabel = this
                            // Each referenced child needs an id, because the RelativeLayout rules
                            // below and rightOf point at views by id.
                            id = genId()
                            textColor = Core.theme.translucentCardTopLabel
                            textSize = 12f
                            typeface = Typeface.create("sans-serif", Typeface.ITALIC)
                            includeFontPadding = false
                            text = "${viewHolder.invitation?.sender?.name} invited you to"
                            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {   }
                        }

                        val title = textView(){
                            viewHolder.nameLabel = this
                            id = genId()
                            textColor = Core.theme.translucentCardPrimaryLabel
                            textSize = 18f
                            typeface = MEDIUM_TYPEFACE
                            includeFontPadding = false
                            text = viewHolder.invitation?.league?.name
                            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                                below(from)
                                topMargin = dip(4)
                            }
                        }

                        val members = textView(){
                            viewHolder.memberLabel = this
                            id = genId()
                            textColor = Core.theme.translucentCardSecondaryLabel
                            textSize = 14f
                            includeFontPadding = false
                            // The member count falls back to 0 when the league or its count is
                            // missing, before it is pluralized.
                            text = pluralize("Member", viewHolder.invitation?.league?.member_count?:0)
                            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                                below(title)
                                topMargin = dip(6)
                            }

                        }

                        val accept = textView(){
                            viewHolder.acceptButton = this
                            id = genId()
                            leftPadding = dip(16)
                            rightPadding = dip(16)
                            textColor = Core.theme.translucentCardButtonLabel
                            textSize = 14f
                            typeface = MEDIUM_TYPEFACE
                            includeFontPadding = false
                            gravity = Gravity.CENTER
                            // The tag pairs the action type with this card's invitation, so the
                            // one shared listener knows both what to do and which invitation it
                            // applies to.
                            tag = ActionFlowContainer(ActionType.INVITE_ACCEPT, viewHolder.invitation)
                            background = OpaqueButtonDrawable.generateSettingsButton()
                            text = "Accept"
                            // The listener is captured when the page is built, so a later change
                            // to actionClickListener does not reach this button.
                            setOnClickListener(actionClickListener)
                            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                                // Both buttons sit on the bottom edge at 36dp tall, and Decline is
                                // placed to the right of Accept through Accept's id.
                                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                width = wrapContent
                                height = dip(36)
                                rightMargin = dip(8)
                            }
                        }

                        val decline = textView(){
                            viewHolder.declineButton = this
                            id = genId()
                            leftPadding = dip(16)
                            rightPadding = dip(16)
                            textColor = Core.theme.translucentCardButtonLabel
                            textSize = 14f
                            typeface = MEDIUM_TYPEFACE
                            includeFontPadding = false
                            gravity = Gravity.CENTER
                            tag = ActionFlowContainer(ActionType.INVITE_DECLINE, viewHolder.invitation)
                            background = OpaqueButtonDrawable.generateSettingsButton()
                            text = "Decline"
                            setOnClickListener(actionClickListener)
                            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply{
                                rightOf(accept)
                                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                width = wrapContent
                                height = dip(36)
                                rightMargin = dip(8)
                            }
                        }
                    }
                    invitationView = relative
                }

            }else{
//                Handle the view all item
                with(collection){
                    val relative = relativeLayout(){
                        // Same height as the invitation cards, but without their left margin.
                        layoutParams = LinearLayout.LayoutParams(matchParent, dip(137))
                        backgroundDrawable = DrawableGenerator.getRoundedRect(context, 2f, Core.theme.translucentCardBackground)

                        imageView {
                            id = genId()
                            setImageDrawable(DrawableGenerator.getTintedDrawable(context, R.drawable.invite_envelope_icon, Core.theme.translucentCardPrimaryLabel))
                            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                                addRule(RelativeLayout.CENTER_HORIZONTAL)
                                topMargin =  dip(47)
                                width = wrapContent
                                height = wrapContent
                            }
                        }

                        textView() {
                            textColor = Core.theme.translucentCardPrimaryLabel
                            textSize = 16f
                            includeFontPadding = false
                            text = "View All Invitations"
                            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                                addRule(RelativeLayout.CENTER_HORIZONTAL)
                                // The label sits 75dp from the top, under the icon placed at 47dp;
                                // both are centered horizontally.
                                topMargin =  dip(75)
                                width = wrapContent
                                height = wrapContent
                            }
                        }

                        // Added last, so this full-size ripple view lies over the icon and label
                        // and receives every tap on the card.
                        view {
                            setBackgroundResource(R.drawable.background_ripple)
                            setOnClickListener {
                                // Delay lets the ripple show before the list opens
                                this@view.postDelayed({
                                    // The context is checked again inside the delayed block, since
                                    // the block runs 200 ms after the tap.
                                    if(collection?.context != null)
                                        collection?.context?.startActivity(Intent(collection?.context, InvitationsListActivity::class.java))
                                    // overridePendingTransition exists only on an Activity and
                                    // takes effect after startActivity, so other contexts open the
                                    // list with the default animation.
                                    if(collection?.context is Activity)
                                        (collection?.context as Activity)?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_partial_left)
                                }, 200)
                            }
                            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                                width = matchParent
                                height = matchParent
                            }
                        }
                    }
                    invitationView = relative
                }

            }
            (invitationView?.parent as ViewGroup)?.removeView(invitationView)
            // ViewGroup.addView throws if the child still has a parent, and the Anko builder
            // called on collection may already have attached the view, so it is detached first.
            collection.addView(invitationView)
            // This same view is the page key that the pager later passes back to isViewFromObject
            // and destroyItem.
            return invitationView as View
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Pages are keyed by the view object itself, so an identity comparison matches each
            // view to its key.
            return view === obj
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            // Removes the page view that instantiateItem returned, once the pager discards that
            // page.
            collection.removeView(view as View)
        }

        override fun getCount(): Int {
            // Example: 3 invitations give 3 card pages; 9 give 6 pages, which are five cards plus
            // the view-all card at index 5.
            return Math.min(invitations?.size?:0, MAX_COUNT+1)
        }

        override fun getItemPosition(obj: Any): Int {
            // Reporting every page as gone forces a full rebuild on each notifyDataSetChanged, so
            // pages never keep old invitations, positions or listeners.
            return PagerAdapter.POSITION_NONE
        }
    }
}
