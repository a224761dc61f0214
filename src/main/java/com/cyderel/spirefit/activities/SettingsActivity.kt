/*
 * Runs the settings screen: it builds the themed layout and wires its buttons to modals, other
 * activities, sign-out and account cancellation. The notification switches start from App.user,
 * and later user changes are written back to App.user and sent to the server through updateMe. The
 * Google Fit switch is driven by Gfit connection results, not only by taps, so the shared
 * suppressListeners flag on the enum constant tells programmatic changes apart from user ones.
 * Switch listeners are attached 200 ms after the initial values are set, and they skip the first
 * emission, so loading the screen never triggers a profile update. A scroll listener fades the
 * header background in and out.
 */
package com.cyderel.spirefit.activities

import android.animation.Animator
import android.app.ActivityOptions
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.text.Html
import android.view.Gravity
import android.view.MenuItem
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast

import com.bumptech.glide.Glide
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.checkedChanges
import com.patloew.rxfit.RxFit
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.RoveBottomSheetDialog
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Gfit
import com.cyderel.spirefit.components.UserBody
import com.cyderel.spirefit.components.parseResponseMessage
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.services.SyncReceiver
import com.cyderel.spirefit.views.OpenScrollView
import com.cyderel.spirefit.views.ProErrorModalView
import com.cyderel.spirefit.views.SetPasswordModalView
import com.cyderel.spirefit.views.TimezoneUpdateModalView
import com.cyderel.spirefit.views.UpdateEmailModalView

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class SettingsActivity : SpireFitActivity() {
    /**
     * Built from Core.theme once in onCreate, so a theme change only shows after the activity is
     * recreated, which onActivityResult does.
     */
    lateinit private var mainUi: SettingsActivityUi

    /**
     * The three modal views are created once in onCreate and reused on every tap, so their state
     * lasts for the life of the activity.
     */
    var emailModalView: UpdateEmailModalView? = null
    var passwordModalView: SetPasswordModalView? = null
    var timezoneModalView: TimezoneUpdateModalView? = null

    /**
     * A new dialog is assigned on each tap of the cancel label, and the GO BACK and CANCEL ACCOUNT
     * actions close whichever one is current.
     */
    var cancelBottomSheet: RoveBottomSheetDialog? = null
    /**
     * Screen y coordinate the scroll reference view's top is compared against; the scroll listener
     * needs it, so it is set in onCreate.
     */
    private var referenceLayoutPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Default result for the caller, replaced by RESULT_OK below when this instance was
        // relaunched after a theme pick.
        setResult(RESULT_CANCELED)
        screenName = EventType.SCREEN_SETTINGS

        mainUi = SettingsActivityUi(Core.theme)
        mainUi.setContentView(this)
        mainUi.contentLayout.addView(mainUi.createContentView(this))

        // Status bar height plus 82 dp in pixels; for example, a 48 px status bar at density 2
        // gives 48 + 164 = 212.
        referenceLayoutPosition = statusBarHeight + dip(82)

        setActionBar(mainUi.toolbar)
        actionBar!!.setDisplayShowTitleEnabled(false)
        actionBar!!.setDisplayShowHomeEnabled(true)
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        mainUi.toolbar.navigationIcon!!.setTint(Core.theme.actionBarIcon)

        // onActivityResult relaunches this screen with the extra set, so the caller of the
        // relaunched screen receives RESULT_OK.
        if (intent.getBooleanExtra(EXTRA_THEME_SELECTED, false)) {
            setResult(RESULT_OK)
        }

        mainUi.editProfileButton.clicks()
                .subscribe {
                    startActivity(Intent(this@SettingsActivity, EditProfileActivity::class.java))
                }

        timezoneModalView = TimezoneUpdateModalView(this)
        // On success the label shows the display name of the user's parsed timezone, or null when
        // there is no user; an error shows a snackbar-style message instead.
        timezoneModalView?.updateTimezoneObservable?.subscribe({
            mainUi.timezoneLabel.text = App.user
                ?.parsedTimezone
                ?.toTimeZone()
                ?.displayName
        }, {
            mainUi.coordinatorLayout.showRoveMessage("Unable to update timezone!", true)
        })
        mainUi.timezoneButton.clicks()
                .subscribe {
                    timezoneModalView?.show()
                }

        mainUi.changeThemeButton.clicks()
                .subscribe {
                    // A missing user counts as not pro, so the restricted-themes prompt is shown
                    // instead of the picker.
                    if (App.user?.pro ?: false) {
                        startActivityForResult(Intent(this, ThemePickerActivity::class.java), REQUEST_THEME)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    } else {
                        ProErrorModalView(this, ProErrorModalView.MessageType.RESTRICTED_THEMES).prompt()
                    }
                }

        passwordModalView = SetPasswordModalView(this)
        // throttleFirst drops taps within 300 ms of an accepted one, so a quick double tap cannot
        // call show twice.
        mainUi.setPasswordButton.clicks()
                .throttleFirst(300, TimeUnit.MILLISECONDS)
                .subscribe {
                    passwordModalView?.show()
                }

        emailModalView = UpdateEmailModalView(this)
        mainUi.emailButton.clicks()
                .throttleFirst(300, TimeUnit.MILLISECONDS)
                .subscribe {
                    emailModalView?.show()
                }

        // Keeps Google Fit switch events ignored until setGoogleFitChecked's delayed reset runs
        // after the connection check, so a tap made before the check finishes is not acted on.
        SettingsSwitchType.GOOGLE_FIT.suppressListeners = true
        // With no user, every notification switch starts checked because of the true defaults.
        mainUi.optionSwitches[SettingsSwitchType.PUSH_MET_GOAL]?.isChecked = App.user?.push_met_goal ?: true
        mainUi.optionSwitches[SettingsSwitchType.PUSH_COMPETITIONS]?.isChecked = App.user?.push_competition ?: true
        mainUi.optionSwitches[SettingsSwitchType.PUSH_REACTIONS]?.isChecked = App.user?.push_interactions ?: true
        mainUi.optionSwitches[SettingsSwitchType.PUSH_MAGIC]?.isChecked = App.user?.push_magic ?: true
        mainUi.optionSwitches[SettingsSwitchType.ALLOW_REACTIONS]?.isChecked = App.user?.allow_interactions ?: true

        // Sets the Google Fit switch without reacting to it, listeners resume after a short delay
        val setGoogleFitChecked: (Boolean) -> Unit = {
            SettingsSwitchType.GOOGLE_FIT.suppressListeners = true
            mainUi.optionSwitches[SettingsSwitchType.GOOGLE_FIT]?.isChecked = it
            mainUi.optionSwitches[SettingsSwitchType.GOOGLE_FIT]?.postDelayed({
                SettingsSwitchType.GOOGLE_FIT.suppressListeners = false
            }, 500)
        }
        // Runs 200 ms after onCreate and does two things: it checks the Google Fit connection and
        // attaches the switch listeners. All switch values above are already set by then.
        mainUi.coordinatorLayout.postDelayed({
            // Called with false, unlike the switch handler's true. Completion means a connection
            // is available and sets the switch on; any error sets it off. Both go through
            // setGoogleFitChecked, so neither path counts as a user toggle.
            Gfit(this, false, object : Subscriber<Int>() {
                override fun onNext(t: Int?) {}

                override fun onCompleted() {
                    Timber.d("GFIT CHECK: CONNECTION IS AVAILABLE")

                    setGoogleFitChecked(true)
                }

                override fun onError(e: Throwable) {
                    Timber.d("GFIT CHECK: CONNECTION IS NOT AVAILABLE")

                    setGoogleFitChecked(false)
                }
            })

            // The initial thumb colour matches the current checked state; the track filter is the
            // same in both branches.
            mainUi.optionSwitches.forEach { entry ->
                if (entry.value.isChecked) {
                    entry.value.thumbDrawable.setColorFilter(Core.theme.settingSliderThumbIconOn, PorterDuff.Mode.MULTIPLY)
                    entry.value.trackDrawable.setColorFilter(Core.theme.settingSliderTrack, PorterDuff.Mode.MULTIPLY)
                } else {
                    entry.value.thumbDrawable.setColorFilter(Core.theme.settingSliderThumbIconOff, PorterDuff.Mode.MULTIPLY)
                    entry.value.trackDrawable.setColorFilter(Core.theme.settingSliderTrack, PorterDuff.Mode.MULTIPLY)
                }

                // RxBinding's checkedChanges emits the current state on subscribe; skip(1) drops
                // it, so only later changes update colours and preferences.
                entry.value.checkedChanges().skip(1).subscribe { switched ->
                    if (switched) {
                        entry.value.thumbDrawable.setColorFilter(Core.theme.settingSliderThumbIconOn, PorterDuff.Mode.MULTIPLY)
                        entry.value.trackDrawable.setColorFilter(Core.theme.settingSliderTrack, PorterDuff.Mode.MULTIPLY)
                    } else {
                        entry.value.thumbDrawable.setColorFilter(Core.theme.settingSliderThumbIconOff, PorterDuff.Mode.MULTIPLY)
                        entry.value.trackDrawable.setColorFilter(Core.theme.settingSliderTrack, PorterDuff.Mode.MULTIPLY)
                    }

                    // For notification switches the new value is written straight into App.user;
                    // updateMe below then sends the whole user.
                    when (entry.key) {
                        SettingsSwitchType.PUSH_MET_GOAL -> {
                            App.user?.push_met_goal = switched
                        }
                        SettingsSwitchType.PUSH_COMPETITIONS -> {
                            App.user?.push_competition = switched
                        }
                        SettingsSwitchType.PUSH_REACTIONS -> {
                            App.user?.push_interactions = switched
                        }
                        SettingsSwitchType.PUSH_MAGIC -> {
                            App.user?.push_magic = switched
                        }
                        SettingsSwitchType.ALLOW_REACTIONS -> {
                            App.user?.allow_interactions = switched
                        }
                        SettingsSwitchType.GOOGLE_FIT -> {
                            // Events caused by setGoogleFitChecked arrive with the flag true and
                            // are ignored here, which stops a result from the code below from
                            // starting another connect or disable.
                            if (!SettingsSwitchType.GOOGLE_FIT.suppressListeners) {
                                Timber.d("GFIT RESPONSE: PROCESSING A SWITCH EVENT. SWITCHED: $switched")

                                if (switched) {
                                    // Turning on requests a connection with true. Success keeps
                                    // the switch on and failure turns it back off; both outcomes
                                    // clear gfitDisabled and skippedGoogle.
                                    Gfit(this, true, object : Subscriber<Int>() {
                                        override fun onNext(t: Int?) {}

                                        override fun onCompleted() {
                                            Timber.d("GFIT RESPONSE: SUCCESS IN PROCESSING AN ON-SWITCH EVENT")

                                            setGoogleFitChecked(true)

                                            App.gfitDisabled.value = false
                                            App.skippedGoogle = false
                                        }

                                        override fun onError(e: Throwable) {
                                            Timber.d("GFIT RESPONSE: ERROR IN PROCESSING AN ON-SWITCH EVENT")

                                            e.printStackTrace()
                                            setGoogleFitChecked(false)

                                            App.gfitDisabled.value = false
                                            App.skippedGoogle = false
                                        }
                                    })
                                } else {
                                    // Turning off disables Fit through RxFit. Success marks
                                    // gfitDisabled true; failure turns the switch back on, shows a
                                    // message and leaves gfitDisabled false.
                                    RxFit.Config.disableFit()
                                            .subscribe ({
                                                Timber.d("GFIT RESPONSE: SUCCESS IN PROCESSING AN OFF-SWITCH EVENT")

                                                setGoogleFitChecked(false)

                                                App.gfitDisabled.value = true
                                                App.skippedGoogle = false
                                            }, {
                                                Timber.d("GFIT RESPONSE: ERROR IN PROCESSING AN OFF-SWITCH EVENT")

                                                it.printStackTrace()
                                                setGoogleFitChecked(true)

                                                mainUi.coordinatorLayout
                                                        .showRoveMessage("Unable to disable Google Fit", true)

                                                Timber.w(it, "Unable to disable Google Fit")

                                                App.gfitDisabled.value = false
                                                App.skippedGoogle = false
                                            })
                                }
                            }
                        }
                    }

                    // Google Fit changes are never sent with the profile. In this file the
                    // suppression flag is only ever written for GOOGLE_FIT, so notification
                    // switches always reach updateMe.
                    if (entry.key != SettingsSwitchType.GOOGLE_FIT && !entry.key.suppressListeners) {
                        updateMe()
                    }
                }
            }
        }, 200)

        mainUi.signOutLabel.clicks()
                .throttleFirst(2, TimeUnit.SECONDS)
                .subscribe {
                    // The session-kill broadcast goes out first, then background sync is set up,
                    // then WelcomeActivity opens with the logging-out extra and a scene transition
                    // while this activity finishes.
                    LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(Intent(StarterActivity.ACTION_KILL_SESSION))

                    Gfit(this).configureBackgroundSync(true, Intent(this, SyncReceiver::class.java))

                    val bundle = ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                    val welcomeIntent = Intent(this, WelcomeActivity::class.java)
                    welcomeIntent.putExtra(WelcomeActivity.EXTRA_LOGGING_OUT, true)
                    welcomeIntent.putExtras(bundle)
                    startActivity(welcomeIntent)
                    finishAfterTransition()
                }


        // Holds the confirmation layout built once below. The layout is not attached to anything
        // until a cancel tap puts it into a bottom sheet.
        var cancelOptionLayout: LinearLayout? = null
        // Anko builds the view tree on baseContext outside the activity's layout; `this` inside
        // the block is the outer LinearLayout.
        baseContext.linearLayout {
            cancelOptionLayout = this

            orientation = LinearLayout.VERTICAL
            topPadding = context.dip(40)
            backgroundColor = Core.theme.backgroundGradientEnd
            gravity = Gravity.CENTER_HORIZONTAL

            textView {
                textColor = Core.theme.modalTitleLabel
                textSize = 24f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                includeFontPadding = false
                text = "Are you sure?"
            }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                width = wrapContent
                height = wrapContent
                bottomMargin = context.dip(20)
            }

            textView {
                textColor = Core.theme.modalDescLabel
                textSize = 15f
                leftPadding = context.dip(40)
                rightPadding = context.dip(40)
                bottomPadding = context.dip(35)
                gravity = Gravity.CENTER_HORIZONTAL
                // The text has no markup, so fromHtml returns it unchanged apart from entity
                // handling.
                text = Html.fromHtml("""We’ll remove you from your leagues and remove all synced information.""")
            }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                width = matchParent
                height = wrapContent
            }

            linearLayout {
                backgroundColor = Core.theme.modalButtonBar
                orientation = LinearLayout.HORIZONTAL

                val cancel = textView {
                    textColor = Core.theme.modalCancelButtonLabel
                    textSize = 15f
                    gravity = Gravity.CENTER
                    leftPadding = context.dip(40)
                    rightPadding = context.dip(5)
                    backgroundResource = R.drawable.background_dark_ripple

                    text = "GO BACK"
                }.lparams (width = wrapContent, height = matchParent)

                cancel.clicks()
                        .subscribe {
                            cancelBottomSheet?.cancel()
                        }

                // A zero-width space with weight 1 takes the leftover width, pushing GO BACK to
                // the left edge and CANCEL ACCOUNT to the right.
                space {
                }.lparams(width = 0, height = matchParent) {
                    weight = 1f
                }

                val deleteAccount = textView {
                    textColor = Core.theme.modalAcceptButtonLabel
                    textSize = 15f
                    gravity = Gravity.CENTER
                    leftPadding = context.dip(5)
                    rightPadding = context.dip(40)

                    typeface = Typeface.DEFAULT_BOLD
                    backgroundResource = R.drawable.background_dark_ripple

                    text = "CANCEL ACCOUNT"
                }.lparams (width = wrapContent, height = matchParent)

                // The sheet closes first, and the request starts 400 ms later, after the dismiss
                // animation has had time to play.
                deleteAccount.clicks()
                        .subscribe {
                            cancelBottomSheet?.cancel()

                            mainUi.coordinatorLayout.postDelayed({
                                Toast.makeText(this@SettingsActivity, "Canceling account...", Toast.LENGTH_LONG).show()

                                // The request runs on the io scheduler and its result is handled
                                // on the main thread, because the callbacks touch views and start
                                // activities.
                                Core.api.service.cancelAccount()
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({
                                            Timber.i("Cancelling account")
                                            trackEvent(EventType.EVENT_CANCEL_ACCOUNT)

                                            Gfit(this@SettingsActivity).configureBackgroundSync(true, Intent(context, SyncReceiver::class.java))

                                            // The last-sync value is reset to -1 before the
                                            // session is torn down.
                                            Gfit.lastSynced.value = -1

                                            // After 100 ms the session-kill broadcast goes out,
                                            // then the auth cache is cleared. WelcomeActivity
                                            // opens only after the clear succeeds; if clearing
                                            // fails, the error is logged and the screen stays.
                                            mainUi.coordinatorLayout.postDelayed({
                                                LocalBroadcastManager
                                                        .getInstance(this@SettingsActivity)
                                                        .sendBroadcast(Intent(StarterActivity.ACTION_KILL_SESSION))

                                                App.authCache.clearAsync()
                                                        .subscribe({
                                                            val bundle = ActivityOptions.makeSceneTransitionAnimation(this@SettingsActivity).toBundle()
                                                            val welcomeIntent = Intent(this@SettingsActivity, WelcomeActivity::class.java)
                                                            welcomeIntent.putExtra(WelcomeActivity.EXTRA_LOGGING_OUT, true)
                                                            welcomeIntent.putExtras(bundle)
                                                            startActivity(welcomeIntent)
                                                            finishAfterTransition()
                                                        }, {
                                                            Timber.w(it, "Error while clearing auth cache")
                                                        })
                                            }, 100)
                                        }, {
                                            // Uses the server's message when parseResponseMessage
                                            // finds one; otherwise it falls back to the generic
                                            // text.
                                            val message = it?.parseResponseMessage("Error while cancelling account") ?: "Error while cancelling account"
                                            mainUi.coordinatorLayout.showRoveMessage(message)
                                        })
                            }, 400)
                        }
            }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                width = matchParent
                height = context.dip(58)
            }
        }

        // Each tap waits 200 ms, then builds a fresh dialog around the same confirmation layout.
        mainUi.cancelLabel.clicks()
                .subscribe {
                    mainUi.cancelLabel.postDelayed({
                        (cancelOptionLayout?.parent as ViewGroup?)?.removeAllViews()

                        cancelBottomSheet = RoveBottomSheetDialog(this, R.style.BottomSheetDialog).apply {
                            window?.setWindowAnimations(R.style.BottomSheetAnimations)
                            window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                        }

                        cancelBottomSheet?.setContentView(cancelOptionLayout)

                        cancelBottomSheet?.setCancelable(true)
                        cancelBottomSheet?.show()
                    }, 200)
                }

        // One Rect is reused for every scroll event; getGlobalVisibleRect overwrites it each time.
        val layoutRect = Rect()
        // Shared by all three branches: while a fade runs, further scroll events start no new
        // animation. Only onAnimationEnd clears it.
        var isAnimating = false
        mainUi.mainScrollView.setScrollListener(object : OpenScrollView.OnScrollListener {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                // Returns false when the reference view has no visible part on screen; otherwise
                // it fills the rect in screen coordinates.
                val isVisible = mainUi.scrollReferenceView.getGlobalVisibleRect(layoutRect)

                // Fades the header in once the reference top has scrolled more than 5 dp above
                // referenceLayoutPosition. With a reference of 212 and 5 dp = 10 px, a top of 200
                // gives -12 < -10 and fades in, while a top of 205 gives -7 and falls to the
                // fade-out branch.
                if (isVisible && layoutRect.top - referenceLayoutPosition < -dip(5)) {
                    if (!isAnimating && mainUi.headerBackgroundView.alpha != 1f) {
                        isAnimating = true

                        val animator = mainUi.headerBackgroundView.animate()
                        // Any running fade on the view is stopped before the new duration, target
                        // and listener are applied.
                        animator.cancel()
                        animator.setDuration(300)
                        animator.alpha(1f)
                        animator.setListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator?) {
                                isAnimating = false
                            }

                            override fun onAnimationRepeat(animation: Animator?) {}

                            override fun onAnimationCancel(animation: Animator?) {}

                            override fun onAnimationStart(animation: Animator?) {}
                        })
                        animator.start()
                    }
                } else if (!isVisible) {
                    if (!isAnimating && mainUi.headerBackgroundView.alpha != 1f) {
                        isAnimating = true

                        val animator = mainUi.headerBackgroundView.animate()
                        animator.cancel()
                        animator.setDuration(300)
                        animator.alpha(1f)
                        animator.setListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator?) {
                                isAnimating = false
                            }

                            override fun onAnimationRepeat(animation: Animator?) {}

                            override fun onAnimationCancel(animation: Animator?) {}

                            override fun onAnimationStart(animation: Animator?) {}
                        })
                        animator.start()
                    }
                } else {
                    // The reference view is visible and not far enough above the mark, so the
                    // header fades out to transparent.
                    if (!isAnimating && mainUi.headerBackgroundView.alpha != 0f) {
                        isAnimating = true

                        val animator = mainUi.headerBackgroundView.animate()
                        animator.cancel()
                        animator.setDuration(300)
                        animator.alpha(0f)
                        animator.setListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator?) {
                                isAnimating = false
                            }

                            override fun onAnimationRepeat(animation: Animator?) {}

                            override fun onAnimationCancel(animation: Animator?) {}

                            override fun onAnimationStart(animation: Animator?) {}
                        })
                        animator.start()
                    }
                }
            }
        })
    }

    /**
     * Any result for the theme request, even a cancel, relaunches this screen with the theme extra
     * and finishes this instance, so the UI is rebuilt from Core.theme.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_THEME) {
            val intent = Intent(this, SettingsActivity::class.java)
            intent.putExtra(EXTRA_THEME_SELECTED, true)

            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            finishAfterTransition()
        }
    }

    /**
     * Name, avatar and theme button label are refreshed on every resume rather than once in
     * onCreate, so values changed while another screen was on top show on return.
     */
    override fun onResume() {
        super.onResume()

        if (App.user?.pro ?: false) {
            mainUi.changeThemeButton.text = "CHANGE"
        } else {
            mainUi.changeThemeButton.text = "UPGRADE"
        }

        mainUi.profileNameLabel.text = App.user?.name

        // The avatar URL is requested at 200 by 200, and Glide loads it into the image view.
        Glide.with(this)
                .load(Core.api.getImageUrl(App.user?.avatar_url, 200, 200))
                .into(mainUi.avatarImage)
    }

    /**
     * Every menu item, including the up arrow set in onCreate, just closes the screen with the
     * fade transition.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        return false
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Sends the whole current App.user, not only the changed field. On success authCache.sync
     * runs; on failure the error is logged and nothing else happens.
     */
    fun updateMe() {
        Core.api.service.updateProfile(UserBody(App.user))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    App.authCache.sync()

                    Timber.d("Updated push notification preference")
                }, {
                    Timber.w(it, "Error updating push notification preference")
                })
    }

    /**
     * Identifies each switch in mainUi.optionSwitches and selects the preference the change
     * handler writes.
     */
    enum class SettingsSwitchType {
        PUSH_MET_GOAL,
        PUSH_COMPETITIONS,
        PUSH_REACTIONS,
        PUSH_MAGIC,
        ALLOW_REACTIONS,
        GOOGLE_FIT;

        /**
         * Enum constants are singletons, so this flag is shared across all activity instances and
         * survives between them.
         */
        var suppressListeners = false
    }

    /**
     * REQUEST_THEME is the request code onActivityResult matches. EXTRA_THEME_SELECTED marks a
     * relaunch made after a theme pick.
     */
    companion object {
        val EXTRA_THEME_SELECTED = "themeSelected"
        val REQUEST_THEME = 4000
    }
}
