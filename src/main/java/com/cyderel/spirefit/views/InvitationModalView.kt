/*
 * Shows a league invitation in a bottom sheet and turns the user's accept or decline tap into a
 * server call. The constructor builds the layout with Anko, then merges both buttons into one hot
 * stream that closes the sheet, sends the chosen response through Core.api and publishes each
 * result to subscribers. Setting invitation refreshes the three labels, so the views must exist
 * before it is assigned, which init ensures. show() puts the same layout into a new dialog each
 * time, and cancel() dismisses whichever dialog is current.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Typeface
import android.support.design.widget.BottomSheetDialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.jakewharton.rxbinding.view.clicks
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Invitation
import com.cyderel.spirefit.components.InvitationResponse
import com.cyderel.spirefit.components.parseResponseMessage
import com.cyderel.spirefit.components.pluralize
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import org.jetbrains.anko.*
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.observables.ConnectableObservable
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class InvitationModalView(context: Context) : LinearLayout(context) {

    /**
     * Replaced on every show(); it stays null until the first show, so cancel() before then does
     * nothing.
     */
    private var invitationBottomSheet: BottomSheetDialog? = null
    private lateinit var invitationLayout : View

    private lateinit var leagueLabel : TextView
    private lateinit var membersLabel : TextView
    private lateinit var senderLabel : TextView
    private lateinit var acceptButton : View
    private lateinit var declineButton : View

    /**
     * Published and connected in init, so taps are handled even with no outside subscriber; a
     * later subscriber only sees results emitted after it subscribes.
     */
    var updateInvitationObservable : ConnectableObservable<InvitationResponse>
        private set

    /**
     * The setter rewrites the labels. If value or its league is null, the member count falls back
     * to 0 before it is pluralized.
     */
    var invitation : Invitation? = null
        set(value) {
            field = value
            senderLabel.text = "${value?.sender?.name} invited you to join"
            val members = value?.league?.member_count ?: 0
            membersLabel.text = "Member".pluralize(members)
            leagueLabel.text = value?.league?.name
        }

    init {
        // Has to run before anything else, because the click streams below and the invitation
        // setter read these lateinit views.
        initInvitationDialogLayout()

        // Each tap becomes its response word. throttleFirst keeps only the first tap in each 500
        // ms window, so a double tap, or accept then decline within 500 ms, sends a single
        // request.
        updateInvitationObservable = Observable.merge(
                        acceptButton.clicks().map { "accept" },
                        declineButton.clicks().map { "decline" })
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .flatMap { response ->
                    invitationBottomSheet?.cancel()
                    // The sheet is closed before the request goes out. The call runs on the io
                    // scheduler and delivers on the main thread. onErrorReturn turns a failure
                    // into an InvitationResponse carrying responseError, so the merged stream
                    // never errors out and later taps still work.
                    Core.api.service.updateInvitation(
                                    invitation?.league?.id,
                                    invitation?.token,
                                    response)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .onErrorReturn { e -> InvitationResponse().apply { responseError = e?.parseResponseMessage() }}
                }
                .publish()

        // Connecting starts listening to the buttons; the subscribe below then cancels the sheet
        // again for every result, and its empty error handler is never reached because errors are
        // already mapped.
        updateInvitationObservable.connect()
        updateInvitationObservable.subscribe({ cancel() }, { })
    }

    fun show() {
        (invitationLayout.parent as ViewGroup?)?.removeAllViews()

        invitationBottomSheet = BottomSheetDialog(context, R.style.BottomSheetDialog)
        invitationBottomSheet?.window?.setWindowAnimations(R.style.BottomSheetAnimations)
        invitationBottomSheet?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        invitationBottomSheet?.setContentView(invitationLayout)
        invitationBottomSheet?.setCancelable(true)
        invitationBottomSheet?.show()
    }

    fun cancel() {
        invitationBottomSheet?.cancel()
    }

    /**
     * Built once from the constructor while invitation is still null, so these initial texts are
     * placeholders until the setter runs.
     */
    private fun initInvitationDialogLayout() {
        with(context) {
            invitationLayout = linearLayout {

                orientation = VERTICAL
                topPadding = dip(40)
                backgroundColor = Core.theme.modalBackground
                gravity = Gravity.CENTER_HORIZONTAL

                imageView {
                    setImageDrawable(DrawableGenerator.getTintedDrawable(context, R.drawable.invite_envelope_icon, Core.theme.modalIcon))
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    bottomMargin = dip(20)
                }

                senderLabel = textView {
                    textColor = Core.theme.modalTitleLabel
                    textSize = 15f
                    includeFontPadding = false
                    text = "${invitation?.sender?.name} invited you to join"

                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    bottomMargin = dip(64)
                }

                leagueLabel = textView {
                    textColor = Core.theme.modalTitleLabel
                    textSize = 24f
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    includeFontPadding = false
                    text = invitation?.league?.name
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    bottomMargin = dip(11)
                }

                membersLabel = textView {
                    textSize = 15f
                    textColor = Core.theme.modalSecondaryLabel
                    leftPadding = dip(40)
                    rightPadding = dip(40)
                    bottomPadding = dip(80)
                    gravity = Gravity.CENTER_HORIZONTAL
                    text = "Member".pluralize(invitation?.league?.member_count ?: 0)
                }.lparams {
                    width = matchParent
                    height = wrapContent
                }

                linearLayout {
                    backgroundColor = Core.theme.modalButtonBar
                    orientation = HORIZONTAL

                    // Decline sits at the left edge, and the weighted space after it pushes accept
                    // to the right edge of the bar.
                    declineButton = textView {
                        textColor = Core.theme.modalCancelButtonLabel
                        textSize = 15f
                        gravity = Gravity.CENTER
                        leftPadding = dip(40)
                        rightPadding = dip(5)
                        backgroundResource = R.drawable.background_dark_ripple
                        text = "DECLINE"
                    }.lparams {
                        width = wrapContent
                        height = matchParent
                    }
                    space().lparams {
                        width = 0
                        height = matchParent
                        weight = 1.0f
                    }
                    acceptButton = textView {
                        textColor = Core.theme.modalAcceptButtonLabel
                        textSize = 15f
                        gravity = Gravity.CENTER
                        leftPadding = dip(5)
                        rightPadding = dip(40)
                        typeface = Typeface.DEFAULT_BOLD
                        backgroundResource = R.drawable.background_dark_ripple
                        text = "ACCEPT"
                    }.lparams {
                        width = wrapContent
                        height = matchParent
                    }
                }.lparams {
                    width = matchParent
                    // The bar's height is fixed, and both buttons fill it because their height is
                    // matchParent.
                    height = dip(58)
                }

            }
        }
    }
}
