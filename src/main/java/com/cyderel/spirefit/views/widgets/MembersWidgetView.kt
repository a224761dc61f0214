/*
 * Shows a league's members as a card with a row of overlapping circular avatars, a "+N" bubble
 * when not all of them fit, and an "Invite Friends" link for members allowed to invite. The init
 * block builds the card once. Each emission of the trigger observable passed to initialize loads
 * the members from the API on an IO thread and delivers a MemberFlowContainer on the main thread.
 * A successful load redraws the row through renderMembers and stores latestMembersResponse, which
 * the click listeners read when they open the member list or invite screens. A failed load only
 * shows a message.
 */
package com.cyderel.spirefit.views.widgets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.RequestOptions
import com.cyderel.spirefit.R
import com.cyderel.spirefit.WidgetViewFactory
import com.cyderel.spirefit.activities.InviteFriendsActivity
import com.cyderel.spirefit.activities.MemberListActivity
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.LeagueMembersResponse
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.components.Widget
import com.cyderel.spirefit.components.circleImageView
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.withUriIncludes
import com.trello.rxlifecycle.kotlin.bindToLifecycle

import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

// <editor-fold desc="MembersWidgetView Class">
class MembersWidgetView(context: Context) : WidgetViewFactory.WidgetView(context) {

    // <editor-fold desc="Properties">
    class MemberFlowContainer(var membersResponse: LeagueMembersResponse? = null,
                              var errorMessage: String? = null)
    /**
     * The avatar row and the click target that opens the member list; renderMembers empties and
     * refills it on each successful load.
     */
    private lateinit var membersLayout: ViewGroup
    private lateinit var cardLayout: ViewGroup
    private lateinit var inviteLinkButton: TextView
    /**
     * Replaced on every successful load and read only when a click happens, so each launched
     * screen gets the newest league data.
     */
    private var latestMembersResponse: LeagueMembersResponse? = null

    /**
     * Each avatar after the first starts avatarSize - overlapLength pixels after the one before
     * it, so neighbours overlap by overlapLength; at density 1 this gives a 40px step for 55px
     * circles.
     */
    private val avatarSize = context.dip(55)
    private val overlapLength = context.dip(15)
    // </editor-fold>

    // <editor-fold desc="Lifecycle">

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }
    // </editor-fold>

    // <editor-fold desc="Construction">
    init {
        // These params assume the parent is a LinearLayout; the side margins inset the card from
        // the screen edges.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dip(5)
            bottomMargin = context.dip(6)
            leftMargin = context.dip(16)
            rightMargin = context.dip(16)
        }
        bottomPadding = context.dip(5)

        // The card fills this widget and carries the theme background, a 3-unit corner radius and
        // a 5f elevation shadow.
        cardLayout = relativeLayout {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            leftPadding = context.dip(15)
            rightPadding = context.dip(15)
            topPadding = context.dip(15)
            bottomPadding = context.dip(25)
            background = DrawableGenerator.getRoundedRect(context, 3f, Core.theme.cardBackground)
            elevation = 5f

            // Gets a generated id so membersLayout can be placed below it.
            val titleLabel = textView {
                id = genId()
                textSize = 12f
                textColor = Core.theme.cardPrimaryLabel
                typeface = MEDIUM_TYPEFACE
                includeFontPadding = false
                text = "LEAGUE MEMBERS"
            }.lparams(wrapContent, wrapContent) {
                bottomMargin = context.dip(15)
            }

            // Starts hidden; it becomes visible only in the subscribe block, when the loaded
            // membership allows invites.
            inviteLinkButton = textView {
                textSize = 12f
                textColor = Core.theme.cardTab
                typeface = MEDIUM_TYPEFACE
                includeFontPadding = false
                text = "Invite Friends"
                visibility = View.GONE
            }.lparams(wrapContent, wrapContent) {
                alignParentRight()
            }

            // The row's height is fixed to one avatar; renderMembers places its children only
            // through left margins.
            membersLayout = relativeLayout {
            }.lparams(matchParent, avatarSize) {
                below(titleLabel)
            }

        }
    }


    override val widgetType get() = "members"
    // </editor-fold>

    override fun initialize(widget: Widget, sharedState: WidgetViewFactory.SharedState, triggerObservable: Observable<WidgetViewFactory.TriggerType>) {
        // Every trigger starts a new load with a new container; bindToLifecycle ends the
        // subscription with this view's lifecycle.
        triggerObservable.bindToLifecycle(this@MembersWidgetView).map {
            MemberFlowContainer()

        }.flatMap { container ->
            Core.api.service.loadLeagueMembers(widget.api_uri?.withUriIncludes())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn {
                        // Turns a network failure into a response carrying responseError, so the
                        // outer stream does not terminate and later triggers can still reload.
                        LeagueMembersResponse().apply {
                            responseError = it?.message ?: it.toString()
                        }
                    }.map {
                        // Copying responseError into errorMessage is what makes the subscriber
                        // skip rendering and show the error message instead.
                        container.apply {
                            membersResponse = it
                            if (it?.responseError != null) {
                                errorMessage = it?.responseError
                            }
                        }
                    }

        }.subscribe({ container ->
            if (container.errorMessage == null && container.membersResponse != null) {
                val members = container.membersResponse?.members
                // A missing league count becomes 0, so renderMembers computes no avatar slots.
                val totalMembers = container.membersResponse?.league?.member_count ?: 0
                renderMembers(members, totalMembers)
                latestMembersResponse = container.membersResponse

                // The listener is attached only once. It reads the most recent successful load, so
                // the intent extras reflect later reloads.
                if (!membersLayout.hasOnClickListeners()) {
                    membersLayout.setOnClickListener {
                        val membersIntent = Intent(context, MemberListActivity::class.java).apply {
                            // -1 is passed when the count or id is unknown.
                            putExtra("memberCount", latestMembersResponse?.league?.member_count
                                    ?: -1)
                            putExtra("name", latestMembersResponse?.league?.name)
                            putExtra("leagueId", latestMembersResponse?.league?.id ?: -1)
                        }

                        // With a context that is not an Activity, the click does nothing.
                        if (context is Activity) {
                            (context as Activity).apply {
                                startActivity(membersIntent)
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_partial_left)
                            }
                        }
                    }
                }

                // This code only ever sets visibility to VISIBLE, so once the button is shown it
                // stays shown across reloads.
                if (container.membersResponse?.league?.my_membership?.permissions?.invite == true) {
                    if (!inviteLinkButton.hasOnClickListeners()) {
                        inviteLinkButton.visibility = View.VISIBLE
                        inviteLinkButton.setOnClickListener {
                            val inviteIntent = Intent(context, InviteFriendsActivity::class.java).apply {
                                putExtra(InviteFriendsActivity.EXTRA_LEAGUE_NAME, latestMembersResponse?.league?.name)
                                putExtra(InviteFriendsActivity.EXTRA_LEAGUE_ID, latestMembersResponse?.league?.id ?: -1)
                            }

                            if (context is Activity) {
                                (context as Activity).apply {
                                    startActivity(inviteIntent)
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_partial_left)
                                }
                            }
                        }
                    }
                }
            }

            // An error here is a load failure folded in by onErrorReturn; errors reaching the
            // second subscribe callback are only logged.
            if (container.errorMessage != null) {
                this@MembersWidgetView.showRoveMessage("Unable to load members!")
            }
        },
                { t: Throwable ->
                    Timber.d("There has been an error: ${t.message}")
                })
    }

    // <editor-fold desc="Internal">

    internal fun renderMembers(members: List<User>?, totalMembers: Int) {
        // Children are removed from the highest index down, so the indexes still to be removed
        // stay valid as the list shrinks.
        val pendingRemovalIndexes = arrayListOf<Int>()

        // Clear every child view
        for (x in 0 until membersLayout.childCount) {
            pendingRemovalIndexes.add(x)
        }

        for (y in (pendingRemovalIndexes.count() - 1) downTo 0) {
            membersLayout.removeViewAt(pendingRemovalIndexes[y])
        }

        // Available width is the measured row width minus 15dp on each side. Example at density 1:
        // a 330px row gives 300, 300 / 40 floors to 7 slots, and with 10 members 7 slots are used
        // and the more count is shown.
        val totalSpace = (membersLayout.measuredWidth - 2 * context.dip(15)).toDouble()
        val maxAdditionalAvatars = Math.floor(totalSpace / (avatarSize - overlapLength)).toInt()
        val totalAvatarsToShow = Math.min(totalMembers, maxAdditionalAvatars)
        val shouldShowMoreCount = totalAvatarsToShow < totalMembers
        // If Glide.with throws, glide stays null and the avatar views are still added, just
        // without images.
        var glide: RequestManager? = null

        try {
            glide = Glide.with(context)

        } catch(ex: Exception) {

        }



        // A null or empty member list leaves the row empty even when the league count is positive.
        if (members != null && !members.isEmpty()) {
            if (shouldShowMoreCount) {
                membersLayout.textView {
                    id = genId()
                    background = ShapeDrawable(OvalShape()).apply {
                        paint.color = Core.theme.currentPalette.bodyContrastColorValue
                    }
                    layoutParams = RelativeLayout.LayoutParams(avatarSize, avatarSize).apply {
                        // The bubble takes the last visible slot: with 7 slots its left margin is
                        // 6 * 40 = 240.
                        leftMargin = (totalAvatarsToShow - 1) * (avatarSize - overlapLength)
                    }

                    includeFontPadding = false

                    textSize = 13f
                    typeface = Typeface.DEFAULT_BOLD
                    textColor = Core.theme.cardBackground
                    gravity = Gravity.CENTER
                    // Counts every member without an avatar; for 10 members in 7 slots, 6 avatars
                    // are drawn and the bubble reads "+4".
                    text = "+" + (totalMembers - (totalAvatarsToShow - 1))
                }
            }

            // Add avatars from the last shown down to the first, leaving the last slot for the more count when it is shown
            for (x in (totalAvatarsToShow - (if (shouldShowMoreCount) 2 else 1)) downTo 0) {
                // The RelativeLayout draws later-added children on top. Because the bubble is
                // added first and the avatars are added in descending slot order, each avatar
                // covers the left edge of its right-hand neighbour.
                val avatarImage = membersLayout.circleImageView {
                    id = genId()
                    layoutParams = RelativeLayout.LayoutParams(avatarSize, avatarSize).apply {
                        // Slot x starts at x steps from the left; with a 40px step, slot 5 starts
                        // at 200.
                        leftMargin = (avatarSize - overlapLength) * x
                    }

                    scaleType = ImageView.ScaleType.CENTER_CROP
                    borderColor = Core.theme.cardBackground
                    borderWidth = context.dip(2)
                }

                // If the list is shorter than member_count, slots past its end show the missing
                // avatar.
                val member = members.getOrNull(x)

                // A remote image is requested only for a member with a non-empty avatar_uri that
                // does not contain "missing". Otherwise the slot gets the placeholder.
                if (member != null && !member.avatar_uri.isNullOrEmpty() && (member.avatar_uri == null || !member.avatar_uri!!.contains("missing"))) {
                    // Load the member's avatar
                    val glideUrl = GlideUrl(Core.api.getImageUrl(member.avatar_url, 300, 300))

                    glide?.let {
                        // Sets the placeholder as the error fallback on this RequestManager, so a
                        // failed 300x300 download still shows an image.
                        it.setDefaultRequestOptions(RequestOptions.errorOf(R.drawable.missing_avatar))
                                ?.load(glideUrl)
                                ?.transition(GenericTransitionOptions.with(R.anim.fade_in))
                                ?.into(avatarImage)
                    }

                } else {
                    // We are missing the avatar
                    glide?.let {
                        // The bundled placeholder, with the same fade-in as the remote images.
                        it.load(R.drawable.missing_avatar)
                                ?.transition(GenericTransitionOptions.with(R.anim.fade_in))
                                ?.into(avatarImage)
                    }
                }
            }
        }
    }
    // </editor-fold>

}
// </editor-fold>
