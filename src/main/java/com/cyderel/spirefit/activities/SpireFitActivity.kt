package com.cyderel.spirefit.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.graphics.ColorUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.cyderel.spirefit.PurchaseManager
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.tracking.EventType
import com.trello.rxlifecycle.components.support.RxFragmentActivity
import org.jetbrains.anko.backgroundColor
import rx.subjects.PublishSubject
import timber.log.Timber

/**
 * Base for the app's activities: applies theme colours to the window, optionally owns a
 * PurchaseManager, and forwards activity results to an Rx subject.
 */
open class SpireFitActivity : RxFragmentActivity() {

    /**
     * Fields are nullable and mutable so one type carries any result, including a null data
     * Intent.
     */
    data class ActivityResult(var requestCode: Int?, var resultCode: Int?, var data: Intent?)

    protected var activityResultSubject = PublishSubject.create<ActivityResult>()!!
    @JvmField protected var screenName = EventType.SCREEN_NONE;

    protected var purchaseManager: PurchaseManager? = null
    protected var isBillingScreen = false;

    override fun onCreate(savedInstanceState: Bundle?) {

        // Enable content transitions on create.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)

        // Lay the content out behind the system bars.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // It we're on Android M+, then if our bg color is bright, we can change the status bar to dark
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Luminance runs 0 to 1; above 0.5 the background counts as bright, so the status bar
            // icons switch to dark to stay visible.
            if (ColorUtils.calculateLuminance(Core.theme.backgroundGradientStart) > 0.5) {
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility.or(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }
        }

        // Set the color of the navigation bar.
        window.navigationBarColor = Core.theme.navBarColor

        // Adjust the layout as a keyboard opens/closes.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Make the activity respect the background gradient from the theme.
        window.decorView.backgroundColor = Core.theme.backgroundGradientStart

        // Initialize the purchaseManager if this activity needs purchases
        if (this.isBillingScreen) {
            // Subclasses must call enableBilling before super.onCreate, since isBillingScreen is
            // read here only once.
            purchaseManager = PurchaseManager(this)
        }


        // Every window setting above is applied before super.onCreate; requestFeature in
        // particular must come before any content is added.
        Core.analytics.initActivity(this)
        super.onCreate(savedInstanceState)
        Timber.i("Creating ${this.javaClass.simpleName}")
    }

    override fun onResume() {
        super.onResume()

        // Set the analytics screen name.
        if (screenName != EventType.SCREEN_NONE)
            // Screens left at SCREEN_NONE report no screen view.
            Core.analytics.setScreenView(this, screenName)

        Timber.i("Resuming ${this.javaClass.simpleName}")
    }

    override fun onPause() {
        super.onPause()
        Timber.i("Pausing ${this.javaClass.simpleName}")
    }

    override fun onStart() {
        super.onStart()
        Timber.i("Starting ${this.javaClass.simpleName}")
    }

    override fun onStop() {
        super.onStop()
        Timber.i("Stopping ${this.javaClass.simpleName}")
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.i("Destroying ${this.javaClass.simpleName}")
        // Only billing screens have a manager, so the safe call skips unbinding for the rest.
        purchaseManager?.unbindToBillingService()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A PublishSubject keeps nothing, so a result that arrives with no subscriber is dropped.
        if (activityResultSubject.hasObservers()) {
            // There is a listener for the activity result. Send the result on.
            activityResultSubject.onNext(ActivityResult(requestCode, resultCode, data))
        }
    }

    /**
     * Value defaults to 0 for events that carry no number.
     */
    fun trackEvent(event: EventType, value: Long = 0) =
        Core.analytics.trackEvent(event, value)

    fun setScreenName(screenName: EventType) {
        this.screenName = screenName
    }

    fun enableBilling() {
        isBillingScreen = true
    }
}
