/*
 * Runs the screen shown before a session exists: a splash view, a six-page tutorial pager with
 * sign-in buttons, and a form for email, password or signup. renderUiState switches between three
 * layouts that are built once and wrapped in Scenes. Clicks and text edits arrive as RxBinding
 * streams. uiState is the shared state: the form's back and proceed subscriptions end once it
 * moves on. Sign-in runs four ways: email through signIn, Google through googleApiClient then
 * onActivityResult and handleGoogleSignInResult, Facebook through callbackManager, and a uid/token
 * link redeemed in processIntent. setAllEnabled and setLoading lock the controls while a request
 * is pending.
 */
package com.cyderel.spirefit.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.transition.Fade
import android.transition.Scene
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.facebook.CallbackManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.textChanges
import com.rengwuxian.materialedittext.MaterialEditText
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.hideKeyboard
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Gfit
import com.cyderel.spirefit.components.SignInBody
import com.cyderel.spirefit.components.SignInGoogleBody
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.components.appCurrentTimezone
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.tracking.EventResult
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.views.DoubleHexView
import com.cyderel.spirefit.utilities.FitTransitionSet
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.kotlin.bindUntilEvent

import java.util.concurrent.TimeUnit

import okhttp3.ResponseBody

import org.jetbrains.anko.dip
import org.jetbrains.anko.setContentView
import org.json.JSONException
import org.json.JSONObject

import retrofit2.adapter.rxjava.HttpException

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * The splash, welcome and form layouts are created once in onCreate and reused on every state
 * change, so field text, errors and listeners carry over between states unless renderUiState
 * clears them.
 */
class WelcomeActivity : SpireFitActivity() {

    /**
     * The two EXTRA keys are read as boolean extras in processIntent, and GOOGLE_REQUEST_CODE ties
     * startActivityForResult to the branch in onActivityResult.
     */
    companion object {
        val EXTRA_LOGGING_IN = "loggingIn"
        val EXTRA_LOGGING_OUT = "loggingOut"
        /**
         * Built from a string resource through App.current when the companion is first touched, so
         * App.current must exist by then; port 4001 matches the one signIn uses for an "l:" host
         * typed into the email field.
         */
        val DEFAULT_LOCAL_HOST = "http://"+App.current.resources.getString(R.string.localServerIp)+":4001"
        val GOOGLE_REQUEST_CODE = 9913
    }

    /**
     * NONE is only the starting value, so the first renderUiState call always differs from it and
     * runs. LOGIN_EMAIL shows the email field alone, LOGIN_EMAIL_PASSWORD adds the password field,
     * and SIGNUP shows email plus full name.
     */
    enum class UiState {
        SPLASH,
        WELCOME,
        LOGIN_EMAIL,
        LOGIN_EMAIL_PASSWORD,
        SIGNUP,
        NONE
    }

    /**
     * Assigned first thing in onCreate; every other member reaches its views through this object,
     * so none of them may run before it is set.
     */
    lateinit var ui: WelcomeActivityUi

    lateinit var formLayout: ViewGroup
    lateinit private var splashScene: Scene
    lateinit private var welcomeScene: Scene
    lateinit private var formScene: Scene
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; the Google buttons go on
     * to the sign-in intent only while isConnected is true.
     */
    var googleApiClient : GoogleApiClient? = null
    var googleSignInOptions: GoogleSignInOptions? = null

    private var isAllEnabled: Boolean = true

    /**
     * Read by the filters on the form's back and proceed clicks, so taps made while a sign-in
     * request is pending are dropped.
     */
    private var isLoading: Boolean = false
    /**
     * Only the three form states animate loginHex and toggle the controls; in WELCOME or SPLASH
     * just the flag changes, and the Google and session paths drive their own hex instead.
     */
    internal fun setLoading(value: Boolean) {
        isLoading = value
        if (uiState == UiState.LOGIN_EMAIL || uiState == UiState.LOGIN_EMAIL_PASSWORD || uiState == UiState.SIGNUP) {
            if (value) {
                ui.loginHex.startAnimation()
                setAllEnabled(false)
            } else {
                ui.loginHex.stopAnimation()
                setAllEnabled(true)
            }
        }
    }

    lateinit private var splashLayout: ViewGroup
    lateinit private var welcomeLayout: ViewGroup

    /**
     * Set before any transition is built in renderUiState, so the takeWhile checks of the previous
     * state's subscriptions already see the new value.
     */
    var uiState: UiState = UiState.NONE
    /**
     * onActivityResult passes every result here, which is how the Facebook login flow gets its
     * answer back.
     */
    var callbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * Registered on the local broadcast manager in onCreate and removed in onDestroy; an
     * ACTION_KILL_SESSION broadcast closes this activity whatever state it is in.
     */
    private val killReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, broadcastIntent: Intent?) {
            finish()
        }
    }

    /**
     * The order is required: ui and its layouts first, then Scenes, listeners and the pager, and
     * processIntent last, because it may call renderUiState, which needs the scenes and views to
     * exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        screenName = EventType.SCREEN_NONE

        Core.analytics.initActivity(this)

        ui = WelcomeActivityUi(Core.theme)
        ui.setContentView(this)

        // Local broadcasts stay inside this app, and the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver((killReceiver), IntentFilter(StarterActivity.ACTION_KILL_SESSION))

        // Configure sign-in to request the user's ID token and email address.
        // ID and basic profile are included in DEFAULT_SIGN_IN.
        googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by googleSignInOptions.
        googleApiClient = GoogleApiClient.Builder(this)
                .enableAutoManage(this, object : GoogleApiClient.OnConnectionFailedListener {
                    // Only reports the failure; the client stays unconnected, so a later tap on a
                    // Google button shows the "unable to log in" message.
                    override fun onConnectionFailed(it: ConnectionResult) {
                        ui.coordinatorLayout.showRoveMessage("Unable to sign in with Google")
                        Timber.d("Unable to sign in with Google: "+it.errorMessage)
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions!!)
                .build()

        window.statusBarColor = Core.theme.backgroundGradientStart

        // Each Scene wraps an existing layout in contentContainer, so TransitionManager.go swaps
        // in the same view instances instead of inflating new ones.
        splashLayout = ui.createSplashLayout(this)
        welcomeLayout = ui.createWelcomeLayout(this)
        formLayout = ui.createFormLayout(this)

        splashScene = Scene(ui.contentContainer, splashLayout)
        welcomeScene = Scene(ui.contentContainer, welcomeLayout)
        formScene = Scene(ui.contentContainer, formLayout)

        // HANDLE INTERACTION STREAMS
        Observable.merge(
                ui.signInButton.clicks().map(SignupStateMapper),
                ui.emailLoginButton.clicks().map(LoginEmailStateMapper)
        ).delay(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe( {
            renderUiState(ui, it)
        }, {
            ui.coordinatorLayout.showRoveMessage("Error! Whoops, sorry about that!")
            Timber.d(it.message)
        })

        // RxBinding's textChanges emits the current text as soon as it is subscribed and then on
        // every edit, so each handler also sees the initial empty value.
        ui.emailField.textChanges().subscribe(EmailTextChangedAction(this))
        ui.passwordField.textChanges().subscribe(PasswordTextChangedAction(this))
        ui.fullNameField.textChanges().subscribe(FullNameTextChangedAction(this))
        ui.emailPassOptionButton.clicks().subscribe(EmailPassOptionAction(this))

        // In dev mode the radio group mirrors the current ROOT_URL: a value containing "staging"
        // checks the staging button, and anything else, null included, checks prod.
        if (App.current.mode == App.Modes.DEV) {
            if (Core.api.ROOT_URL.value?.contains("staging") ?: false) {
                ui.stagingRadioButton.isChecked = true
            } else {
                ui.prodRadioButton.isChecked = true
            }
            ui.envRadioGroup.postDelayed(EnvRadioGroupSetup(this), 100)
        }

        // Both Facebook buttons, one on the welcome layout and one on the form, share the same
        // handler.
        Observable.merge(
            ui.facebookLoginButton.clicks(),
            ui.facebookOptionButton.clicks()
        ).subscribe(FacebookLoginClick(this))

        // Tapping a Google button starts a spinner and locks the controls. welcomeHex spins in
        // WELCOME and loginHex in every other state, the same choice handleGoogleSignInResult
        // makes when it stops it.
        Observable.merge(
                ui.googleLoginButton.clicks(),
                ui.googleOptionButton.clicks()
        ).subscribe {
            val loadingHex = if (uiState == UiState.WELCOME) ui.welcomeHex else ui.loginHex
            loadingHex.startAnimation()
            setAllEnabled(false)
            if (googleApiClient?.isConnected == true) {
                try {
                    // Signs the client out before building the sign-in intent; the result comes
                    // back through onActivityResult tagged with GOOGLE_REQUEST_CODE.
                    Auth.GoogleSignInApi.signOut(googleApiClient)
                    val signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient)
                    startActivityForResult(signInIntent, GOOGLE_REQUEST_CODE)
                } catch (e: Exception) {
                    Timber.w(e, "Unable to sign in with Google")
                    loadingHex.stopAnimation()
                    setAllEnabled(true)
                    ui.coordinatorLayout.showRoveMessage("Oops! Unable to log in with Google. Please try again soon!", true)
                }
            } else {
                loadingHex.stopAnimation()
                setAllEnabled(true)
                ui.coordinatorLayout.showRoveMessage("Oops! Unable to log in with Google. Please try again soon!", true)
            }
        }

        // With six pages, a limit of 6 keeps every page attached at once, so the adapter's empty
        // destroyItem never has to remove a view.
        ui.welcomePager.adapter = getViewPagerAdapter()
        ui.welcomePager.offscreenPageLimit = 6

        ui.welcomePager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            // position is the page on the left of the drag and positionOffsetPixels is how far it
            // has moved toward the next page. On page 0, fadePct goes from 1 to 0 over the first
            // half of the width. For a width of 1000 and an offset of 250, fadePct is
            // 1-250/500=0.5: hex and logo at alpha 0.5, dots at 0.5, header and buttons scaled to
            // 0.95.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                if (position == 0) {
                    val fadePct = 1f - Math.min(1f, Math.abs(positionOffsetPixels) / (ui.welcomePager.measuredWidth/2f))
                    if (Math.abs(positionOffsetPixels) > 0) {
                        ui.welcomeHex.visibility = View.VISIBLE
                        ui.logoNameImage.visibility = View.VISIBLE
                        ui.buttonLayout.visibility = View.VISIBLE
                        ui.dotLayout.visibility = View.VISIBLE
                        ui.welcomeHex.alpha = fadePct
                        ui.logoNameImage.alpha = fadePct
                        ui.dotLayout.alpha = 1f - fadePct

                        ui.welcomeHeader.scaleX = 1f - (1-fadePct)*0.1f
                        ui.welcomeHeader.scaleY = 1f - (1-fadePct)*0.1f
                        ui.buttonLayout.alpha = fadePct
                        ui.buttonLayout.scaleX = 1f - (1-fadePct)*0.1f
                        ui.buttonLayout.scaleY = 1f - (1-fadePct)*0.1f
                    } else {
                        ui.welcomeHex.visibility = View.VISIBLE
                        ui.logoNameImage.visibility = View.VISIBLE
                        ui.buttonLayout.visibility = View.VISIBLE
                        ui.dotLayout.visibility = View.INVISIBLE
                        ui.welcomeHeader.apply { scaleX = 1f; scaleY = 1f }
                        ui.buttonLayout.apply { alpha = 1f; scaleX = 1f; scaleY = 1f }
                        ui.welcomeHex.alpha = 1f
                        ui.logoNameImage.alpha = 1f
                    }
                } else if (position == 4 && Math.abs(positionOffsetPixels) > 0) {
                    val fadePct = 1f - Math.min(1f, (ui.welcomePager.measuredWidth - Math.abs(positionOffsetPixels)) / (ui.welcomePager.measuredWidth/2f))
                    ui.welcomeHex.visibility = View.VISIBLE
                    ui.welcomeHex.alpha = fadePct
                    ui.welcomeHex.scaleX = 1f - (1-fadePct)*0.10f
                    ui.welcomeHex.scaleY = 1f - (1-fadePct)*0.10f

                    ui.buttonLayout.visibility = View.VISIBLE
                    ui.buttonLayout.alpha = fadePct
                    ui.buttonLayout.scaleX = 1f - (1-fadePct)*0.10f
                    ui.buttonLayout.scaleY = 1f - (1-fadePct)*0.10f

                    ui.dotLayout.visibility = View.VISIBLE
                    ui.dotLayout.alpha = 1f - fadePct
                } else if (position == 5) {
                    val fadePct = 1f - Math.min(1f, Math.abs(positionOffsetPixels) / (ui.welcomePager.measuredWidth/1.5f))
                    if (Math.abs(positionOffsetPixels) > 0) {
                        ui.welcomeHex.visibility = View.VISIBLE
                        ui.dotLayout.visibility = View.VISIBLE
                        ui.buttonLayout.visibility = View.VISIBLE
                        ui.welcomeHex.alpha = fadePct
                        ui.dotLayout.alpha = 1f - fadePct

                        ui.welcomeHex.scaleX = 1f - (1-fadePct)*0.1f
                        ui.welcomeHex.scaleY = 1f - (1-fadePct)*0.1f
                        ui.buttonLayout.alpha = fadePct
                        ui.buttonLayout.scaleX = 1f - (1-fadePct)*0.1f
                        ui.buttonLayout.scaleY = 1f - (1-fadePct)*0.1f
                    } else {
                        ui.dotLayout.visibility = View.INVISIBLE
                        ui.welcomeHex.visibility = View.VISIBLE
                        ui.buttonLayout.visibility = View.VISIBLE
                        ui.welcomeHex.alpha = 1f
                        ui.dotLayout.alpha = 1f
                        ui.welcomeHex.scaleX = 1f
                        ui.welcomeHex.scaleY = 1f
                    }
                } else {
                    ui.welcomeHex.visibility = View.GONE
                    ui.logoNameImage.visibility = View.GONE
                    ui.buttonLayout.visibility = View.GONE
                    ui.dotLayout.visibility = View.VISIBLE
                }
            }

            // Pages 1 to 4 each mark one of the four dots active. Page 0 hides the dots, and page
            // 5 has no branch, so it keeps what onPageScrolled set.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        ui.welcomeHex.visibility = View.VISIBLE
                        ui.logoNameImage.visibility = View.VISIBLE
                        ui.buttonLayout.visibility = View.VISIBLE
                        ui.dotLayout.visibility = View.INVISIBLE
                    }
                    1 -> {
                        ui.welcomeHex.visibility = View.GONE
                        ui.logoNameImage.visibility = View.GONE
                        ui.buttonLayout.visibility = View.GONE
                        ui.dotLayout.alpha = 1f
                        ui.dot1.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, true))
                        ui.dot2.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, false))
                        ui.dot3.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, false))
                        ui.dot4.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, false))
                    }
                    2 -> {
                        ui.welcomeHex.visibility = View.GONE
                        ui.logoNameImage.visibility = View.GONE
                        ui.buttonLayout.visibility = View.GONE
                        ui.dotLayout.alpha = 1f
                        ui.dot1.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, false))
                        ui.dot2.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, true))
                        ui.dot3.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, false))
                        ui.dot4.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, false))
                    }
                    3 -> {
                        ui.welcomeHex.visibility = View.GONE
                        ui.logoNameImage.visibility = View.GONE
                        ui.buttonLayout.visibility = View.GONE
                        ui.dotLayout.alpha = 1f
                        ui.dot1.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, false))
                        ui.dot2.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, false))
                        ui.dot3.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, true))
                        ui.dot4.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, false))
                    }
                    // Unlike pages 1 to 3, page 4 leaves the hex and button visibility alone,
                    // because onPageScrolled fades them in as the drag nears page 5.
                    4 -> {
                        ui.dotLayout.alpha = 1f
                        ui.dot1.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, false))
                        ui.dot2.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, false))
                        ui.dot3.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, false))
                        ui.dot4.setBackgroundDrawable(DrawableGenerator.getPagerDot(this@WelcomeActivity, true))
                    }
                }
            }
        })

        // The enter action runs each time formScene is entered through TransitionManager.go. It
        // does not run when the form is already attached and animated with beginDelayedTransition.
        formScene.setEnterAction(ShowEmailFocusRunnable(this))

        // Called last so that a link or extra can move straight to SPLASH over the fully built UI.
        processIntent(intent)
    }

    /**
     * Clearing the error removes the message MaterialEditText draws under the field; WELCOME calls
     * this on all three fields.
     */
    fun reset(view: MaterialEditText) {
        view.error = null
    }

    private fun setErrorState(view: MaterialEditText, errorText: String){
        view.error = errorText
    }

    /**
     * Connects the client each time the activity becomes visible, so the Google click check can
     * pass.
     */
    override fun onStart() {
        super.onStart()
        googleApiClient?.connect()
    }

    /**
     * Checks isConnected first, so a client that never connected is left alone.
     */
    override fun onStop() {
        super.onStop()
        if (googleApiClient?.isConnected == true) {
            googleApiClient?.disconnect()
        }
    }

    /**
     * Pairs with the registration in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver((killReceiver))
    }

    /**
     * From any state except SPLASH and WELCOME, NONE included, Back renders WELCOME instead of
     * leaving. LOGIN_EMAIL_PASSWORD's own back button goes to LOGIN_EMAIL instead.
     */
    override fun onBackPressed() {
        if (uiState == UiState.SPLASH) {
            super.onBackPressed()
        } else if (uiState != UiState.WELCOME) {
            renderUiState(ui, UiState.WELCOME)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Every result goes to callbackManager first so Facebook can match its own request codes.
     * Google results are handled only for GOOGLE_REQUEST_CODE, and a null parsed result shows a
     * message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)

        if (requestCode == GOOGLE_REQUEST_CODE) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            if (result != null) {
                handleGoogleSignInResult(result)
            } else {
                val loadingHex = if (uiState == UiState.WELCOME) ui.welcomeHex else ui.loginHex
                loadingHex.stopAnimation()
                setAllEnabled(true)
                ui.coordinatorLayout.showRoveMessage("Unable to log in with Google!", true)
            }
        }
    }

    /**
     * On success, sends the account's ID token and the device time zone id to signInGoogle. A
     * response carrying auth.user.email stores auth and starts a session; a missing email or a
     * request error stops the hex and unlocks the controls. A failed or cancelled sign-in only
     * restores the controls.
     */
    private fun handleGoogleSignInResult(result: GoogleSignInResult) {
        Timber.d("handleGoogleSignInResult: "+result.isSuccess)
        val loadingHex = if (uiState == UiState.WELCOME) ui.welcomeHex else ui.loginHex
        if (result.isSuccess) {
            // Signed in with Google; exchange the ID token for a session.
            val acct = result.signInAccount
            val idToken = acct?.idToken

            Core.api.service.signInGoogle(SignInGoogleBody(idToken, User(
                    timezone = appCurrentTimezone().id
                )))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it?.auth?.user?.email != null) {
                            // authCache is written before startNewSession, which subscribes to
                            // authCache.getValueAsync.
                            App.authCache.value = it?.auth
                            startNewSession(loadingHex)
                        } else {
                            loadingHex.stopAnimation()
                            setAllEnabled(true)
                            ui.coordinatorLayout.showRoveMessage("You must have a verified Google email address to sign in")
                        }
                    }, {
                        loadingHex.stopAnimation()
                        setAllEnabled(true)
                        ui.coordinatorLayout.showRoveMessage("Error while signing in with Google")
                        Timber.d(it, "Google: Fit login error")
                    })

        } else {
            // Google sign-in failed or was cancelled.
            Timber.d("GOOGLE STATUS: "+result.status.getStatusMessage())
            loadingHex.stopAnimation()
            setAllEnabled(true)
        }
    }

    /**
     * Expects a body shaped like
     * {"error":{"validation":{"email":[...],"name":[...],"password":[...]}}} and puts the first
     * message of each key under its field, with a prefix. For example,
     * {"error":{"validation":{"email":["is invalid"]}}} sets "Email is invalid" on emailField.
     * Returns true whenever a validation object exists, even with none of the three keys, and
     * false for other bodies.
     */
    fun processValidationError(body: Any?): Boolean {
        if (body != null && body is ResponseBody) {
            try {
                // OkHttp's ResponseBody.string() reads and closes the body, so each error body can
                // be parsed only once.
                val responseObject = JSONObject(body.string())
                if (responseObject.has("error")) {
                    val errorObject = responseObject.getJSONObject("error")
                    if (errorObject.has("validation")) {
                        val validationObject = errorObject.getJSONObject("validation")
                        if (validationObject.has("email")) {
                            setErrorState(ui.emailField, "Email "+validationObject.getJSONArray("email").get(0).toString())
                        }
                        if (validationObject.has("name")) {
                            setErrorState(ui.fullNameField, "Full Name "+validationObject.getJSONArray("name").get(0).toString())
                        }
                        if (validationObject.has("password")) {
                            setErrorState(ui.passwordField, "Password "+validationObject.getJSONArray("password").get(0).toString())
                        }
                        return true
                    }
                }
            } catch (e: JSONException) {
                // This also catches an empty message array, since get(0) then throws
                // JSONException. The method then returns false, and callers show their generic
                // message.
                Timber.w("Error parsing response body JSON: "+e.message)
            }
        }
        return false
    }

    /**
     * Covers the controls of both the welcome and form layouts, visible or not, so no path can
     * start a second sign-in while one is running.
     */
    internal fun setAllEnabled(value: Boolean){
        ui.facebookLoginButton.setEnabled(value)
        ui.googleLoginButton.setEnabled(value)
        ui.emailLoginButton.setEnabled(value)
        ui.emailPassOptionButton.setEnabled(value)
        ui.backButton.setEnabled(value)
        ui.proceedButton.setEnabled(value)
        ui.facebookOptionButton.setEnabled(value)
        ui.googleOptionButton.setEnabled(value)
        ui.emailField.setEnabled(value)
        ui.passwordField.setEnabled(value)
        ui.fullNameField.setEnabled(value)

        isAllEnabled = value
    }

    /**
     * Does nothing when the new state equals the current one. Otherwise it builds a
     * FitTransitionSet whose delay values stagger each view's entrance in milliseconds. It
     * either swaps in the target scene or animates the already attached layout, then sets
     * visibilities and subscribes that state's back and proceed handlers.
     */
    internal fun renderUiState(ui: WelcomeActivityUi, newUiState: WelcomeActivity.UiState) {
        if (this.uiState != newUiState) {
            val currUiState = this.uiState
            this.uiState = newUiState

            var transSet = FitTransitionSet(defaultDistance = dip(10))

            when (uiState) {
                WelcomeActivity.UiState.SPLASH -> {
                    // invalidate is called on splashLayout both before and after the scene swap.
                    splashLayout.invalidate()
                    TransitionManager.go(splashScene)
                    splashLayout.invalidate()
                }
                // Clears all three fields and their errors, so coming back from the form always
                // starts blank.
                WelcomeActivity.UiState.WELCOME -> {
                    Core.analytics.setScreenView(this, EventType.SCREEN_WELCOME)
                    reset(ui.emailField)
                    reset(ui.passwordField)
                    reset(ui.fullNameField)
                    ui.emailField.text!!.clear()
                    ui.passwordField.text!!.clear()
                    ui.fullNameField.text!!.clear()

                    // The fade targets both the form and splash layouts, so whichever one is
                    // leaving fades out over 400 ms.
                    var fade = Fade()
                    fade.duration = 400
                    fade.addTarget(formLayout)
                    fade.addTarget(splashLayout)
                    transSet.addTransition(fade)

                    transSet.addMovingViewTransition(targetName = ui.HEX_NAME,
                            delay = 0, duration = 400)
                    // The logo enters at 400 ms, the four sign-in buttons at 600 to 750 ms in 50
                    // ms steps, and the pager and hex entrance at 2000 ms.
                    transSet.addSlideFadeTransition(ui.logoNameImage,
                            delay = 400,
                            duration = 700,
                            slideEdge = 3, distance = dip(20))
                    transSet.addSlideFadeTransition(ui.facebookLoginButton,
                            delay = 600, duration = 500)
                    transSet.addSlideFadeTransition(ui.googleLoginButton,
                            delay = 650, duration = 500)
                    transSet.addSlideFadeTransition(ui.emailLoginButton,
                            delay = 700, duration = 500)

                    transSet.addSlideFadeTransition(ui.signInButton,
                            delay = 750, duration = 500)

                    if (App.current.mode == App.Modes.DEV) {
                        transSet.addSlideFadeTransition(ui.envRadioGroup as View,
                                delay = 750, duration = 500)
                    }

                    transSet.addSlideFadeTransition(targetName = ui.HEX_NAME,
                            delay = 2000, duration = 500)
                    transSet.addSlideFadeTransition(ui.welcomePager,
                            delay = 2000, duration = 500,
                            slideEdge = 5, distance = dip(20))

                    // A layout with no parent is not in contentContainer yet, so go() swaps the
                    // scene in. Otherwise it is already showing and beginDelayedTransition
                    // animates the changes made next. The form states follow the same rule.
                    if (welcomeLayout.parent == null) {
                        TransitionManager.go(welcomeScene, transSet)
                    } else {
                        TransitionManager.beginDelayedTransition(welcomeLayout, transSet)
                    }

                    splashLayout.invalidate()
                    formLayout.invalidate()
                    welcomeLayout.invalidate()

                    // A pending invite sends the user on to the email form: 400 ms later the
                    // button's click passes through the merged stream, with its own 100 ms delay,
                    // and renders LOGIN_EMAIL.
                    if (App.pendingInviteToken.value != null) {
                        welcomeLayout.postDelayed( { ui.emailLoginButton.performClick() }, 400)
                        welcomeLayout.postDelayed(ShowSignInHintRunnable(ui), 400)
                    }
                }
                WelcomeActivity.UiState.LOGIN_EMAIL -> {
                    Core.analytics.setScreenView(this, EventType.SCREEN_LOGIN_EMAIL)

                    var fade = Fade()
                    fade.duration = 300
                    fade.addTarget(welcomeLayout)
                    transSet.addTransition(fade)

                    transSet.addMovingViewTransition(targetName = ui.HEX_NAME,
                            delay = 0, duration = 350)

                    transSet.addSlideFadeTransition(ui.emailField,
                            delay = 300,
                            duration = 400)
                    transSet.addSlideFadeTransition(ui.emailLoginDescLabel,
                            delay = 300,
                            duration = 400)

                    transSet.addSlideFadeTransition(ui.emailPassOptionButton,
                            delay = 400, duration = 300)
                    transSet.addSlideFadeTransition(ui.facebookOptionButton,
                            delay = 400, duration = 300)
                    transSet.addSlideFadeTransition(ui.googleOptionButton,
                            delay = 400, duration = 300)

                    transSet.addMovingViewTransition(ui.emailLoginDescLabel,
                            delay = 400, duration = 300)
                    transSet.addMovingViewTransition(ui.emailPassOptionButton,
                            delay = 400, duration = 400)
                    transSet.addMovingViewTransition(ui.facebookOptionButton,
                            delay = 400, duration = 400)
                    transSet.addMovingViewTransition(ui.googleOptionButton,
                            delay = 400, duration = 400)

                    transSet.addSlideFadeTransition(ui.backButton,
                            delay = 300, duration = 300,
                            slideEdge = 5, distance = dip(15))
                    transSet.addSlideFadeTransition(ui.proceedButton,
                            delay = 150, duration = 300,
                            slideEdge = 5, distance = dip(15))

                    if (formLayout.parent == null) {
                        TransitionManager.go(formScene, transSet)
                    } else {
                        TransitionManager.beginDelayedTransition(formLayout, transSet)
                    }
                    formLayout.invalidate()

                    // These visibility changes come after the transition has started, so
                    // beginDelayedTransition animates them on the next frame.
                    ui.fullNameField.visibility = View.GONE
                    ui.passwordField.visibility = View.GONE
                    ui.emailField.visibility = View.VISIBLE
                    ui.emailLoginDescLabel.visibility = View.VISIBLE
                    ui.emailPassOptionButton.visibility = View.VISIBLE
                    ui.facebookOptionButton.visibility = View.VISIBLE
                    ui.googleOptionButton.visibility = View.VISIBLE

                    ui.proceedButton.text = "Let's Go"

                    // A fresh subscription is made on each entry. takeWhile ends it at the first
                    // click after uiState has changed, and that click is not delivered to this
                    // handler.
                    ui.backButton.clicks().takeWhile { uiState == WelcomeActivity.UiState.LOGIN_EMAIL }.subscribe {
                        if (!isLoading) {
                            hideKeyboard(ui.backButton, 0)
                            renderUiState(ui, UiState.WELCOME)
                        }
                    }

                    // The proceed subscription ends the same way, and the isLoading filter drops
                    // taps while signIn's request is pending.
                    ui.proceedButton.clicks()
                        .takeWhile { uiState == WelcomeActivity.UiState.LOGIN_EMAIL }
                        .filter { !isLoading }
                        .subscribe { signIn() }
                }
                // Keeps the email field and adds the password field, and hides the description
                // label.
                WelcomeActivity.UiState.LOGIN_EMAIL_PASSWORD -> {
                    Core.analytics.setScreenView(this, EventType.SCREEN_LOGIN_PASSWORD)

                    var fade = Fade()
                    fade.duration = 300
                    fade.addTarget(welcomeLayout)
                    transSet.addTransition(fade)

                    transSet.addMovingViewTransition(targetName = ui.HEX_NAME,
                            delay = 0, duration = 350)

                    transSet.addSlideFadeTransition(ui.emailField,
                            delay = 300,
                            duration = 500)
                    transSet.addSlideFadeTransition(ui.passwordField,
                            delay = 300,
                            duration = 500)
                    transSet.addSlideFadeTransition(ui.emailLoginDescLabel,
                            delay = 150, duration = 300)

                    transSet.addMovingViewTransition(ui.emailPassOptionButton,
                            delay = 150, duration = 400)
                    transSet.addMovingViewTransition(ui.facebookOptionButton,
                            delay = 150, duration = 400)
                    transSet.addMovingViewTransition(ui.googleOptionButton,
                            delay = 150, duration = 400)

                    transSet.addSlideFadeTransition(ui.backButton,
                            delay = 300, duration = 300,
                            slideEdge = 5, distance = dip(15))
                    transSet.addSlideFadeTransition(ui.proceedButton,
                            delay = 150, duration = 300,
                            slideEdge = 5, distance = dip(15))

                    if (formLayout.parent == null) {
                        TransitionManager.go(formScene, transSet)
                    } else {
                        TransitionManager.beginDelayedTransition(formLayout, transSet)
                    }

                    formLayout.invalidate()

                    ui.fullNameField.visibility = View.GONE
                    ui.passwordField.visibility = View.GONE
                    ui.emailPassOptionButton.visibility = View.VISIBLE
                    ui.facebookOptionButton.visibility = View.VISIBLE
                    ui.googleOptionButton.visibility = View.VISIBLE
                    ui.emailField.visibility = View.VISIBLE
                    ui.passwordField.visibility = View.VISIBLE
                    ui.emailLoginDescLabel.visibility = View.GONE
                    ui.proceedButton.text = "Let's Go"

                    // Back from the password step returns to the email-only step, not to WELCOME.
                    ui.backButton.clicks().takeWhile { uiState == UiState.LOGIN_EMAIL_PASSWORD }.subscribe {
                        if (!isLoading) {
                            hideKeyboard(ui.backButton, 0)
                            renderUiState(ui, UiState.LOGIN_EMAIL)
                        }
                    }

                    ui.proceedButton.clicks().takeWhile { uiState == UiState.LOGIN_EMAIL_PASSWORD }.filter{ !isLoading }.subscribe {
                        signIn()
                    }
                }
                // The fade targets only the two fields, because the rest of the form is hidden in
                // this state.
                WelcomeActivity.UiState.SIGNUP -> {
                    Core.analytics.setScreenView(this, EventType.SCREEN_SIGNUP)

                    var fade = Fade()
                    fade.duration = 500
                    fade.addTarget(ui.emailField)
                    fade.addTarget(ui.fullNameField)
                    transSet.addTransition(fade)

                    transSet.addMovingViewTransition(targetName = ui.HEX_NAME,
                            delay = 0, duration = 300)

                    transSet.addSlideFadeTransition(ui.backButton,
                            delay = 300, duration = 300,
                            slideEdge = 5, distance = dip(15))
                    transSet.addSlideFadeTransition(ui.proceedButton,
                            delay = 150, duration = 300,
                            slideEdge = 5, distance = dip(15))

                    if (formLayout.parent == null) {
                        TransitionManager.go(formScene, transSet)
                    } else {
                        TransitionManager.beginDelayedTransition(formLayout, transSet)
                    }
                    formLayout.invalidate()

                    // Focus moves to the name field 300 ms later, once the transition has moved
                    // the views into place.
                    ui.contentContainer.postDelayed({ ui.fullNameField.requestFocus() }, 300)

                    ui.emailField.visibility = View.VISIBLE
                    ui.fullNameField.visibility = View.VISIBLE
                    ui.emailLoginDescLabel.visibility = View.GONE
                    ui.emailPassOptionButton.visibility = View.GONE
                    ui.facebookOptionButton.visibility = View.GONE
                    ui.googleOptionButton.visibility = View.GONE
                    ui.passwordField.visibility = View.GONE

                    ui.backButton.clicks().takeWhile { uiState == UiState.SIGNUP }.subscribe {
                        hideKeyboard(ui.backButton, 0)
                        renderUiState(ui, UiState.WELCOME)
                    }

                    ui.proceedButton.text = "Let's Go"
                    // A click passes only when both email and full name are filled in;
                    // ValidateFieldsFunc marks each empty field.
                    ui.proceedButton.clicks().takeWhile { uiState == UiState.SIGNUP }.filter{ !isLoading }
                        .map(ValidateFieldsFunc(ui)).filter{ it }.subscribe(SubmitSignUpAction(this, ui))
                }
                WelcomeActivity.UiState.NONE -> {}
            }
        }
    }

    /**
     * A link whose path is /a/<uid>/<token> logs in directly; for /a/42/xyz, uid is "42" and token
     * is "xyz". Otherwise, a link cut short included, the EXTRA_LOGGING_IN or EXTRA_LOGGING_OUT
     * extras decide what happens.
     */
    private fun processIntent(intent: Intent) {
        if (intent.getData() != null && intent.data.pathSegments != null && intent.data.pathSegments.size >= 3) {
            var segments = intent.getData().pathSegments
            if (segments[0] == "a") {
                var uid = segments[1]
                var token = segments[2]

                renderUiState(ui, UiState.SPLASH)
                ui.splashHex.startAnimation()

                // Unsubscribe this device first if a registration token is still cached
                val unSubObs = when (App.regToken.value != null) {
                    true -> Core.api.service.unsubscribeDevice(App.regToken.value as String).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).onErrorReturnNull()
                    false -> Observable.just(null)
                }

                // The first flatMap discards the unsubscribe result, so only the order of the two
                // calls matters.
                unSubObs
                .flatMap { Observable.just(true) }

                .flatMap(RedeemTokenFunc(uid, token))
                .map(SaveAuthFunc)
                .limit(1)
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribe(SyncAuthAction, {
                    // When an HTTP error carries validation messages, they are shown on the fields
                    // and the splash stays. Any other error shows a toast and returns to
                    // WELCOME.
                    if (it is HttpException) {
                        val isValidationError = processValidationError(it.response()?.errorBody())
                        if (!isValidationError) {
                            Toast.makeText(this, "Error logging in! Please try again.", Toast.LENGTH_LONG).show()
                            Timber.w(it, "Error while redeeming token (logging in via link)")
                            renderUiState(ui, UiState.WELCOME)
                        }
                    } else {
                        Toast.makeText(this, "Error logging in! Please try again.", Toast.LENGTH_LONG).show()
                        Timber.w(it, "Error while redeeming token (logging in via link)")
                        renderUiState(ui, UiState.WELCOME)
                    }
                    // The splash animation stops on every error path.
                    ui.splashHex.stopAnimation()
                }, {
                    // Runs when the redeem completes without error.
                    processIntentDone(this)
                })
            }
        } else if (intent.getBooleanExtra(WelcomeActivity.Companion.EXTRA_LOGGING_IN, false)) {
            // Logging in..
            if (uiState == UiState.SPLASH || uiState == UiState.NONE) {
                renderUiState(ui, UiState.SPLASH)
                ui.splashHex.startAnimation()
                startNewSession(ui.splashHex)
            }
        } else if (intent.getBooleanExtra(EXTRA_LOGGING_OUT, false)) {
            // Just logging out
            renderUiState(ui, UiState.SPLASH)
            ui.splashHex.startAnimation()
            // processLogoutDone is tied to completion of the hex's loadingObservable and bound to
            // DESTROY. stopAnimation is called right after subscribing.
            ui.splashHex.loadingObservable?.bindUntilEvent(this, ActivityEvent.DESTROY)?.subscribe({

            }, {

            }, {
                processLogoutDone(this)
            })
            ui.splashHex.stopAnimation()

            // The reset only happens when auth is cached: sync markers go back to -1 and stored
            // invite tokens are cleared before the session is reset.
            if (App.authCache.value != null) {
                Timber.i("Logging out of Acme")
                trackEvent(EventType.EVENT_SIGNOUT)

                Gfit.lastSynced.value = -1
                App.lastStepCount.value = -1
                App.lastStepSyncEpoch.value = -1
                App.readInviteTokens.value = null
                App.skippedGoogle = false

                val resetSession = ResetSessionAction(this)

                if (App.regToken.value != null) {
                    // The 5-second timeout bounds the unsubscribe call. Success and error both
                    // call resetSession, so logout goes ahead even if the server does not answer.
                    Core.api.service.unsubscribeDevice(App.regToken.value as String)
                            .timeout(5, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(ResetSessionOnResultAction(resetSession), ResetSessionOnErrorAction(resetSession))
                } else {
                    resetSession()
                }
            }
        }
    }

    // Adapter for the six tutorial pages of the welcome pager.
    private fun getViewPagerAdapter(): PagerAdapter {
        // Position 0, and any position without its own case, builds tutorial page 1. Each view is
        // added to the container and returned as its own key, which isViewFromObject compares
        // against.
        return object: PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                var view = when(position) {
                    1 -> ui.createTutorialPage2(baseContext)
                    2 -> ui.createTutorialPage3(baseContext)
                    3 -> ui.createTutorialPage4(baseContext)
                    4 -> ui.createTutorialPage5(baseContext)
                    5 -> ui.createTutorialPage6(baseContext)
                    else -> ui.createTutorialPage1(baseContext)
                }
                container.addView(view)
                return view
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view == obj
            }

            /**
             * Six pages, which matches offscreenPageLimit and position 5 in the scroll handler.
             */
            override fun getCount(): Int {
                return 6
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            }
        }
    }

    /**
     * Starts the given hex and locks all controls, then subscribes on the main thread to
     * authCache's async value, bound to DESTROY.
     */
    internal fun startNewSession(loadingHex: DoubleHexView, fadeIn: Boolean = false) {
        loadingHex.startAnimation()
        setAllEnabled(false)

        App.authCache.valueAsync.observeOn(AndroidSchedulers.mainThread()).bindUntilEvent(this, ActivityEvent.DESTROY)
            .subscribe(StartNewSessionAuthCallback(this, loadingHex, fadeIn), StartNewSessionErrorLogger)
    }

    /**
     * An empty email is always an error, and an empty password is an error only in
     * LOGIN_EMAIL_PASSWORD. In LOGIN_EMAIL an empty password is sent as null.
     */
    private fun signIn() {
        var containsErrors = false
        if (ui.emailField.text!!.length == 0) {
            setErrorState(ui.emailField, "Email is required")
            containsErrors = true
        }
        if (uiState == UiState.LOGIN_EMAIL_PASSWORD) {
            if (ui.passwordField.text!!.length == 0) {
                setErrorState(ui.passwordField, "Password is required")
                containsErrors = true
            }
        }
        if (!containsErrors) {
            setLoading(true)

            // In dev mode, an "env:" prefix on the email switches the API environment
            val emailSegments = ui.emailField.text.toString().split(":")
            if (emailSegments.size > 1 && App.current.mode == App.Modes.DEV) {
                if (Core.api.VALID_ENVIRONMENTS.contains(emailSegments.first())) {
                    if (emailSegments.first() == "l") {
                        if (emailSegments.size == 3) {
                            Core.api.ROOT_URL.value = "http://"+emailSegments.get(1)+":4001"
                        } else {
                            Core.api.ROOT_URL.value = DEFAULT_LOCAL_HOST
                        }
                    } else {
                        Core.api.ROOT_URL.value = "https://api."+emailSegments.first()+".fitapp.example"
                    }

                    Core.api.rebuildService()
                }
            }

            // The last colon-separated part is always the email sent; with no colon it is the
            // whole text.
            var signInEmail = emailSegments.last()

            val password = if (ui.passwordField.text!!.length > 0) ui.passwordField.text.toString() else null

            // Half alpha marks the pending request; the error handler brings it back to 1.
            ui.proceedButton.alpha = 0.5f
            // Errors record a failed sign-in event. When validation messages come back they are
            // shown on the fields under a short banner. Otherwise the banner reads "Account does
            // not exist", and " or password is incorrect" is added when a password was sent.
            // setLoading(false) then unlocks the form.
            Core.api.service.signIn(SignInBody(signInEmail, password)).bindUntilEvent(this, ActivityEvent.DESTROY).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(SignInAction(this, password, signInEmail), {
                    trackEvent(EventType.EVENT_SIGNIN, EventResult.FAILURE)
                    ui.proceedButton.alpha = 1f
                    var isValidationError = false
                    if (it is HttpException) {
                        isValidationError = processValidationError(it.response()?.errorBody())
                    }
                    if (isValidationError) {
                        ui.coordinatorLayout.showRoveMessage("Unable to log in!", true)
                    } else {
                        var errorMsg = "Account does not exist"
                        if (password != null) errorMsg += " or password is incorrect"
                        ui.coordinatorLayout.showRoveMessage(errorMsg)
                        Timber.w(it, "Error while signing in")
                    }
                    setLoading(false)
                })
        }
    }

}

/**
 * A redeemed sign-in link has stored the session: once the splash hex settles, route onwards.
 */
internal fun processIntentDone(activity: WelcomeActivity) = LoadingAnimationAction(activity).call()

/**
 * The splash hex has settled after a logout: show the welcome state.
 */
internal fun processLogoutDone(activity: WelcomeActivity) = PostDelayedWelcomeAction(activity).call()
