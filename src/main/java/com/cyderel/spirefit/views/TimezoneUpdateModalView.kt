/*
 * Shows a bottom sheet that asks the user to switch to the device's current timezone, and sends
 * that timezone to the profile API when they confirm. The init block builds the sheet layout
 * first. It then turns clicks on the update button into a published stream and subscribes to it
 * here. Each accepted click sends one profile update. The response either updates the cached auth
 * user and closes the sheet, or shows an error inside the sheet. Callers must call show() to
 * display it; each call creates a new dialog around the same layout.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Typeface
import android.support.design.widget.BottomSheetDialog
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jakewharton.rxbinding.view.clicks
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.components.UserBody
import com.cyderel.spirefit.components.UserResponse
import com.cyderel.spirefit.components.appCurrentTimezone
import com.cyderel.spirefit.components.parseResponseMessage
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import rx.android.schedulers.AndroidSchedulers
import rx.observables.ConnectableObservable
import rx.schedulers.Schedulers

/**
 * The sheet content is a separate layout held in sheetLayout and is never added to this
 * LinearLayout itself.
 */
class TimezoneUpdateModalView(context: Context) : LinearLayout(context) {

    private lateinit var descLabel: TextView
    private lateinit var updateButton: View

    private lateinit var sheetLayout: View

    /**
     * Stays null until the first show(), so cancel() and the cancel button do nothing before then;
     * each show() replaces it.
     */
    private var bottomSheet: BottomSheetDialog? = null

    /**
     * A connectable stream lets any outside subscribers share the one click-driven request
     * pipeline instead of each starting its own.
     */
    var updateTimezoneObservable: ConnectableObservable<UserResponse>
        private set

    init {

        // Must run before the next statement, because updateButton is lateinit and is read there.
        initLayout()

        // throttleFirst passes a click and then drops clicks for 500 ms: clicks at 0, 200 and 600
        // ms send requests at 0 and 600 ms only.
        updateTimezoneObservable = updateButton.clicks().throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    // Read at click time, so it can differ from the name shown in descLabel if the
                    // timezone changed after show().
                    val newTimezone = appCurrentTimezone()
                    val user = User(timezone = newTimezone.id)
                    return@flatMap Core
                            .api
                            .service
                            .updateProfile(UserBody(user))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .onErrorReturn {
                                val response = UserResponse()
                                response.responseError = it?.let{
                                    return@let it.parseResponseMessage("Unable to update your timezone!")
                                }
                                return@onErrorReturn response
                            }
                }.filter { it != null }
                .publish()

        // Connecting at once starts listening for clicks even if no outside code ever subscribes.
        updateTimezoneObservable.connect()
        updateTimezoneObservable.subscribe({
            // On the error path the response has no user, so the cached user is kept and the sheet
            // stays open with the error.
            val updatedUser = it?.user
            // A request counts as successful only when the response holds a user.
            if (updatedUser != null) {
                App.authCache.value?.user = updatedUser
                App.authCache.sync()
                cancel()
            } else {
                (sheetLayout as ViewGroup).showRoveMessage(it?.responseError ?: "Unable to update your timezone!", true)
            }
        }, {
            /* errors are ignored */
        })

    }

    fun show() {
        /* Remove previous sheetLayout parent since it must only be attached to a single BottomSheetDialog at-a-time */
        (sheetLayout.parent as ViewGroup?)?.removeAllViews()

        descLabel.text = Html.fromHtml("Update your timezone to that of your current location: <b>${appCurrentTimezone().displayName}</b>")

        // A fresh dialog each time; the earlier one lost sheetLayout when the line above detached
        // it.
        bottomSheet = BottomSheetDialog(context)
        bottomSheet?.window?.setWindowAnimations(R.style.BottomSheetAnimations)
        bottomSheet?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        bottomSheet?.setContentView(sheetLayout)
        bottomSheet?.setCancelable(true)
        bottomSheet?.show()
    }

    fun cancel() {
        bottomSheet?.cancel()
    }

    private fun initLayout() {

        // Built through Anko's Context extension, so the layout is not attached anywhere until
        // show() puts it into a dialog.
        context.linearLayout {
            orientation = LinearLayout.VERTICAL
            topPadding = dip(40)
            gravity = Gravity.CENTER_HORIZONTAL
            backgroundColor = Core.theme.modalBackground

            /* header icon */
            imageView {
                scaleType = ImageView.ScaleType.CENTER
                setImageDrawable(DrawableGenerator.getTintedDrawable(context, R.drawable.timezone_icon, Core.theme.modalIcon))
            }.lparams {
                width = dip(30)
                height = dip(30)
                bottomMargin = dip(40)
            }

            /* desc label */
            descLabel = textView {
                textColor = Core.theme.modalDescLabel
                textSize = 15F
                leftPadding = dip(40)
                rightPadding = dip(40)
                bottomPadding = dip(80)
                gravity = Gravity.CENTER_HORIZONTAL
                text = ""
            }.lparams(matchParent, wrapContent)

            /* buttons */
            linearLayout {
                backgroundColor = Core.theme.modalButtonBar
                orientation = LinearLayout.HORIZONTAL
                /* cancel button */
                val cancelButton = textView {
                    textColor = Core.theme.modalCancelButtonLabel
                    textSize = 15F
                    gravity = Gravity.CENTER
                    leftPadding = dip(40)
                    rightPadding = dip(5)
                    backgroundResource = R.drawable.background_dark_ripple
                    text = "NEVERMIND"
                }.lparams(wrapContent, matchParent)
                // Cancelling only hides the dialog; this subscription and the layout stay in place
                // for the next show().
                cancelButton.clicks()
                        .subscribe {
                            bottomSheet?.cancel()
                        }
                // A zero-width space with weight 1 takes up the leftover width, pushing the two
                // buttons to opposite ends of the bar.
                space().lparams(weight = 1F, width = 0, height = matchParent)
                /* confirm button */
                updateButton = textView {
                    textColor = Core.theme.modalAcceptButtonLabel
                    textSize = 15F
                    gravity = Gravity.CENTER
                    leftPadding = dip(5)
                    rightPadding = dip(40)
                    typeface = Typeface.DEFAULT_BOLD
                    backgroundResource = R.drawable.background_dark_ripple
                    text = "UPDATE"
                }.lparams(wrapContent, matchParent)
            }.lparams(matchParent, dip(58))
        }.let {
            sheetLayout = it
        }
    }

}
