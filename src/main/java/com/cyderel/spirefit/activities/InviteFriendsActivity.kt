/*
 * Runs the screen where a league member shares an open invite link or emails invitations, with a
 * toolbar header that fades as the page scrolls. onCreate builds the UI, subscribes the click
 * streams in initShareLink and initEmail once, and attaches the scroll listener. onResume then
 * fetches any open invitation and shows one of two button states: a create button alone, or the
 * link label with share and disable buttons. The openInvite field holds the current open
 * invitation. onResume, the create stream and the revoke stream all read or replace it, and every
 * network call runs on the io scheduler with results handled on the main thread.
 */
package com.cyderel.spirefit.activities

import android.animation.Animator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.jakewharton.rxbinding.internal.VoidToUnit
import com.jakewharton.rxbinding.view.RxView
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Invitation
import com.cyderel.spirefit.components.InvitationRequestBody
import com.cyderel.spirefit.components.InvitationResponse
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.parseResponseMessage
import com.cyderel.spirefit.components.tracking.EventResult
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.onEnter
import com.cyderel.spirefit.views.ConfirmModalView
import com.cyderel.spirefit.views.OpenScrollView

import java.util.regex.Pattern

import org.jetbrains.anko.dip
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.toast

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class InviteFriendsActivity : SpireFitActivity() {
    private lateinit var confirmModal: ConfirmModalView
    /**
     * Read from the launching intent, with -1 when the extra is absent. It is sent as the league
     * when listing, creating and emailing invitations.
     */
    private var leagueId: Int? = null
    private lateinit var mainUi: InviteFriendsActivityUi

    private var leagueName: String? = null
    /**
     * The open invitation currently on screen. A successful revoke clears it, and the revoke
     * request takes its league id and token from here.
     */
    private var openInvite: Invitation? = null
    /**
     * Screen y, in pixels, that the scroll reference view is compared with. It is the status bar
     * height plus 90dp, the same band scrollToViewInvited treats as the toolbar area.
     */
    private var referenceLayoutPosition = 0

    companion object {
        /**
         * Intent extra keys a caller uses to pass the league id (an Int) and the league name (a
         * String) to this screen.
         */
        val EXTRA_LEAGUE_ID = "leagueId"
        val EXTRA_LEAGUE_NAME = "leagueName"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScreenName(EventType.SCREEN_INVITE_FRIENDS)

        // load params
        leagueId = intent.getIntExtra(EXTRA_LEAGUE_ID, -1)
        leagueName = intent.getStringExtra(EXTRA_LEAGUE_NAME)

        // configure screen
        mainUi = InviteFriendsActivityUi()
        // The root view must be set before contentLayout, the toolbar or any other mainUi view is
        // used, so the steps below depend on this order.
        mainUi.setContentView(this)
        mainUi.contentLayout.addView(mainUi.createContentView(this))
        // Built once here and prompted from the disable stream in initShareLink, so its title and
        // text apply to every disable tap.
        confirmModal = ConfirmModalView(this).apply {
            title = "Disable Invite Link"
            description = "If you disable this link, it will prevent others from ever using it to join this league."
        }

        // configure toolbar
        setActionBar(mainUi.toolbar)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        mainUi.toolbar.navigationIcon.setTint(Core.theme.actionBarIcon)

        // share link functionality
        initShareLink()

        // invite via email functionality
        initEmail()

        // toolbar background alpha
        var layoutRect = Rect()
        var isAnimating = false
        // Worked example: with a 72px status bar at density 3, this is 72 + 270 = 342px.
        referenceLayoutPosition = statusBarHeight + dip(90)
        mainUi.mainScrollView.setScrollListener(object : OpenScrollView.OnScrollListener {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                val isVisible = mainUi.scrollReferenceView.getGlobalVisibleRect(layoutRect)
                // With the 342px reference, the threshold is -15px. A reference view whose top is
                // at 320 gives -22 and fades the header in, while a top at 340 gives -2 and falls
                // to the last branch, which fades it out.
                if (isVisible && layoutRect.top - referenceLayoutPosition < -dip(5)) {
                    // A new fade starts only if none is running and the header is not already at
                    // the target alpha. Without this check, every scroll event would restart the
                    // animation.
                    if (!isAnimating && mainUi.headerBackgroundView.alpha != 1f) {
                        isAnimating = true
                        val animator = mainUi.headerBackgroundView.animate()
                        // Any pending fade is cancelled first so that the new duration, target and
                        // listener apply. onAnimationEnd clears isAnimating so that a later scroll
                        // can start the next fade.
                        animator.cancel()
                        animator.duration = 300
                        animator.alpha(1f)
                        animator.setListener(
                                object : Animator.AnimatorListener {
                                    override fun onAnimationEnd(animation: Animator?) {
                                        isAnimating = false
                                    }

                                    override fun onAnimationRepeat(animation: Animator?) {}
                                    override fun onAnimationCancel(animation: Animator?) {}
                                    override fun onAnimationStart(animation: Animator?) {}
                                }
                        )
                        animator.start()
                    }
                } else if (!isVisible) {
                    if (!isAnimating && mainUi.headerBackgroundView.alpha != 1f) {
                        isAnimating = true
                        val animator = mainUi.headerBackgroundView.animate()
                        animator.cancel()
                        animator.duration = 300
                        animator.alpha(1f)
                        animator.setListener(
                                object : Animator.AnimatorListener {
                                    override fun onAnimationEnd(animation: Animator?) {
                                        isAnimating = false
                                    }

                                    override fun onAnimationRepeat(animation: Animator?) {}
                                    override fun onAnimationCancel(animation: Animator?) {}
                                    override fun onAnimationStart(animation: Animator?) {}
                                }
                        )
                        animator.start()
                    }
                } else {
                    if (!isAnimating && mainUi.headerBackgroundView.alpha != 0f) {
                        isAnimating = true
                        val animator = mainUi.headerBackgroundView.animate()
                        animator.cancel()
                        animator.duration = 300
                        animator.alpha(0f)
                        animator.setListener(
                                object : Animator.AnimatorListener {
                                    override fun onAnimationEnd(animation: Animator?) {
                                        isAnimating = false
                                    }

                                    override fun onAnimationRepeat(animation: Animator?) {}
                                    override fun onAnimationCancel(animation: Animator?) {}
                                    override fun onAnimationStart(animation: Animator?) {}
                                }
                        )
                        animator.start()
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // get extant open invitation (if any) and update UI
        Core.api.service.getInvitations("sent", "open", leagueId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({
                    // A null response, a null list and an empty list all count as no open invite
                    // and show the create-button state. Otherwise only the first invitation is
                    // used.
                    if ((it?.invitations?.size ?: 0) > 0) {
                        openInvite = it?.invitations?.get(0)
                        mainUi.createLinkButton.visibility = View.GONE
                        mainUi.shareLinkButton.visibility = View.VISIBLE
                        mainUi.disableLinkButton.visibility = View.VISIBLE
                        mainUi.linkLabel.visibility = View.VISIBLE
                        mainUi.linkLabel.text = openInvite?.share_url
                    } else {
                        openInvite = null
                        mainUi.createLinkButton.visibility = View.VISIBLE
                        mainUi.shareLinkButton.visibility = View.GONE
                        mainUi.disableLinkButton.visibility = View.GONE
                        mainUi.linkLabel.visibility = View.GONE
                    }
                }, {
                    // On failure the buttons keep whatever visibility they had, and only a message
                    // is shown.
                    Timber.w(it, "Unable to get a shareable link!")
                    mainUi.coordinatorLayout.showRoveMessage("Unable to get a shareable link!", true)
                }
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up item and the back button both close the screen with the same fade
        // transition.
        finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        return false
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun initShareLink() {
        // create open link
        RxView.clicks(mainUi.createLinkButton)
                .map(VoidToUnit)
                .map {
                    // This runs as a side effect for each click. It disables the button and dims
                    // it to 35% so that no further clicks are emitted while the request is in
                    // flight.
                    mainUi.createLinkButton.isEnabled = false
                    mainUi.createLinkButton.alpha = 0.35f
                }
                .flatMap {
                    // onErrorReturn turns a failed request into a response carrying responseError.
                    // The failure then reaches the branch below instead of the Rx error handler,
                    // which would end this click subscription.
                    Core.api.service.createLeagueInvitation(leagueId?:-1, InvitationRequestBody(null))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .onErrorReturn { InvitationResponse().apply { responseError = it?.parseResponseMessage("Unable to create invitation!") } }
                }
                .subscribe ({
                    // A response without responseError shows the new link and stores it in
                    // openInvite. A response with an error returns the screen to the create-only
                    // state.
                    if (it?.responseError == null) {
                        trackEvent(EventType.EVENT_CREATE_OPEN_INVITE, EventResult.SUCCESS)
                        mainUi.createLinkButton.visibility = View.GONE
                        mainUi.linkLabel.visibility = View.VISIBLE
                        mainUi.shareLinkButton.visibility = View.VISIBLE
                        mainUi.disableLinkButton.visibility = View.VISIBLE
                        mainUi.linkLabel.text = it?.invitation?.share_url
                        openInvite = it?.invitation
                    } else {
                        trackEvent(EventType.EVENT_CREATE_OPEN_INVITE, EventResult.FAILURE)
                        mainUi.coordinatorLayout.showRoveMessage("Unable to create invitation!", true)
                        Timber.w("Unable to create invitation: ${it?.responseError}")
                        openInvite = null
                        mainUi.createLinkButton.visibility = View.VISIBLE
                        mainUi.linkLabel.visibility = View.GONE
                        mainUi.shareLinkButton.visibility = View.GONE
                        mainUi.disableLinkButton.visibility = View.GONE
                    }
                    // The button is re-enabled in both branches, undoing the dimming done before
                    // the request.
                    mainUi.createLinkButton.isEnabled = true
                    mainUi.createLinkButton.alpha = 1f
                }, {
                    // Reached only for errors that onErrorReturn did not convert. It resets the
                    // screen to the create-only state.
                    mainUi.coordinatorLayout.showRoveMessage("Unable to create invitation!", true)
                    Timber.w(it, "Unable to create invitation")
                    openInvite = null
                    mainUi.createLinkButton.visibility = View.VISIBLE
                    mainUi.linkLabel.visibility = View.GONE
                    mainUi.shareLinkButton.visibility = View.GONE
                    mainUi.disableLinkButton.visibility = View.GONE
                    mainUi.createLinkButton.isEnabled = true
                    mainUi.createLinkButton.alpha = 1f
                })

        // disable open link
        RxView.clicks(mainUi.disableLinkButton)
                .map(VoidToUnit)
                .flatMap { confirmModal.prompt() }
                .map {
                    mainUi.disableLinkButton.isEnabled = false
                    mainUi.disableLinkButton.alpha = 0.35f
                }
                .flatMap {
                    // The league id and token come from openInvite, so this relies on onResume or
                    // the create stream having stored an invitation.
                    Core.api.service.revokeInvitation(openInvite?.league?.id, openInvite?.token)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .onErrorReturn { InvitationResponse().apply { responseError = it?.parseResponseMessage("Unable to revoke invitation!") } }
                }
                .subscribe ({
                    if (it?.responseError == null) {
                        trackEvent(EventType.EVENT_DISABLE_OPEN_INVITE, EventResult.SUCCESS)
                        mainUi.createLinkButton.visibility = View.VISIBLE
                        mainUi.linkLabel.visibility = View.GONE
                        mainUi.shareLinkButton.visibility = View.GONE
                        mainUi.disableLinkButton.visibility = View.GONE
                        mainUi.linkLabel.text = ""
                        openInvite = null
                    } else {
                        // When a revoke fails, the link, share and disable buttons stay visible
                        // because the invitation is still open.
                        trackEvent(EventType.EVENT_DISABLE_OPEN_INVITE, EventResult.FAILURE)
                        mainUi.coordinatorLayout.showRoveMessage("Unable to revoke invitation!", true)
                        Timber.w("Unable to revoke invitation: ${it?.responseError}")
                        mainUi.createLinkButton.visibility = View.GONE
                        mainUi.linkLabel.visibility = View.VISIBLE
                        mainUi.shareLinkButton.visibility = View.VISIBLE
                        mainUi.disableLinkButton.visibility = View.VISIBLE
                    }
                    mainUi.disableLinkButton.isEnabled = true
                    mainUi.disableLinkButton.alpha = 1f
                }, {
                    mainUi.coordinatorLayout.showRoveMessage("Unable to revoke invitation!", true)
                    Timber.w(it, "Unable to revoke invitation")
                    mainUi.createLinkButton.visibility = View.GONE
                    mainUi.linkLabel.visibility = View.VISIBLE
                    mainUi.shareLinkButton.visibility = View.VISIBLE
                    mainUi.disableLinkButton.visibility = View.VISIBLE
                    mainUi.disableLinkButton.isEnabled = true
                    mainUi.disableLinkButton.alpha = 1f
                })

        // share open link
        RxView.clicks(mainUi.shareLinkButton)
                .map(VoidToUnit)
                .subscribe {
                    toast("Sharing...")
                    trackEvent(EventType.EVENT_SHARE_OPEN_INVITE, EventResult.SUCCESS)

                    // share intent for android
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Join my league on Rove!")
                        // The league name and link are read when the button is tapped, so the text
                        // always carries the URL currently shown in linkLabel.
                        putExtra(Intent.EXTRA_TEXT, "Join my league called \"${leagueName}\" on Rove! Just download the app and click this link: ${mainUi.linkLabel.text}")
                    }

                    // The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
                    startActivity(Intent.createChooser(shareIntent, "Share League Invite Link"))
                }

        // copy link on tap
        RxView.clicks(mainUi.linkLabel)
                .map(VoidToUnit)
                .subscribe {
                    try {
                        // Tapping the label copies its text to the primary clip and confirms with
                        // a message. Any exception here is swallowed, so a failed copy shows
                        // nothing.
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("Rove Invite Link", mainUi.linkLabel.text)
                        clipboard.setPrimaryClip(clip)

                        mainUi.coordinatorLayout.showRoveMessage("Link copied to clipboard", false, true)
                    } catch (e: Exception) { }
                }
    }

    private val EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
    private val emailPattern = Pattern.compile(EMAIL_PATTERN)
    private fun initEmail() {
        // bind the "Done" button on the keyboard to do the submit
        mainUi.emailField.onEnter { mainUi.sendButton.performClick() }

        // bind autoscroll on clicks
        mainUi.emailField.setOnClickListener { scrollToViewInvited() }

        // bind submit on click
        RxView.clicks(mainUi.sendButton)
                .map(VoidToUnit)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The input is trimmed first. A blank entry does nothing at all, while a
                    // non-blank invalid one shows a message and leaves the text in the field.
                    val email = mainUi.emailField.text.toString().trim()
                    if (email.isNotEmpty()) {
                        // make sure the email is valid
                        if (!emailPattern.matcher(email).matches()) {
                            mainUi.coordinatorLayout.showRoveMessage("Entry is not a valid email address")
                        } else {
                            // The new row is added at index 0 so the newest invite appears on top.
                            // Clearing the field lets the next address be typed at once.
                            scrollToViewInvited()
                            val sentInviteLayout = mainUi.createSentInviteView(this, email)
                            mainUi.emailField.setText(null)
                            mainUi.sentInvitesLayout.addView(sentInviteLayout, 0)

                            // After 400ms, a fourth row, if there is one, is removed. The list
                            // then holds the three newest entries: adding a fourth pushes the
                            // oldest to index 3, where it is dropped.
                            mainUi.sentInvitesLayout.postDelayed({
                                if (mainUi.sentInvitesLayout.childCount > 3)
                                    mainUi.sentInvitesLayout.removeViewAt(3)
                            }, 400L)
                            mainUi.sentInvitesLayout.postDelayed({
                                // The request is sent 800ms after the row appears. The row is
                                // captured here, so the result icon is set on that row even if
                                // newer rows have been added above it.
                                Core.api.service.createLeagueInvitation(leagueId?:-1, InvitationRequestBody(email))
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe ({
                                            trackEvent(EventType.EVENT_INVITE_FRIEND, EventResult.SUCCESS)
                                            // The row's TextView with EMAIL_FIELD_ID gets a
                                            // success or failure icon on its right side.
                                            // invalidate forces a redraw with the new icon.
                                            val iconTextView = sentInviteLayout.findViewById(mainUi.EMAIL_FIELD_ID) as TextView
                                            iconTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.invite_success_icon, 0)
                                            iconTextView.invalidate()
                                        }, {
                                            trackEvent(EventType.EVENT_INVITE_FRIEND, EventResult.FAILURE)
                                            val iconTextView = sentInviteLayout.findViewById(mainUi.EMAIL_FIELD_ID) as TextView
                                            iconTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.invite_failure_icon, 0)
                                            iconTextView.invalidate()
                                            mainUi.coordinatorLayout.showRoveMessage("Failed to send invite: $email")
                                        })
                            }, 800L)
                        }
                    }
                }
    }

    /**
     * Scrolls so that the email header sits just below the toolbar area. It is called on send and
     * when the email field is tapped, so that recent invites are in view.
     */
    fun scrollToViewInvited() {
        var emailHeaderRect = Rect()
        mainUi.emailHeader.getGlobalVisibleRect(emailHeaderRect)
        // rest the email header 15dp below the toolbar area
        val offset = dip(15) + (statusBarHeight + dip(90))
        // No scroll is requested when the header's top already equals the offset.
        if (emailHeaderRect.top != offset)
            mainUi.mainScrollView.smoothScrollTo(0, mainUi.mainScrollView.scrollY + emailHeaderRect.top - offset)
    }
}
