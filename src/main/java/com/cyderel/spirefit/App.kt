/*
 * Sets up process-wide services when the app starts and exposes persisted app state through
 * companion fields. The init block stores the instance in current and wraps the uncaught exception
 * handler. onCreate then starts Joda time, the downloadable emoji font, FitApi, Analytics and
 * Theme (handed to Core), Gfit, app-open tracking, the device ID, the log tree and the Backed*
 * wrappers, which are bound to preference keys. Those lateinit wrappers are assigned only at the
 * end of onCreate, so reading them earlier throws.
 */
package com.cyderel.spirefit

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.text.emoji.EmojiCompat
import android.support.text.emoji.FontRequestEmojiCompatConfig
import android.support.v4.provider.FontRequest
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Gfit
import com.cyderel.spirefit.components.Theme
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.components.api.Analytics
import com.cyderel.spirefit.components.api.FitApi
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.components.utilities.BackedAuth
import com.cyderel.spirefit.components.utilities.BackedBoolean
import com.cyderel.spirefit.components.utilities.BackedInt
import com.cyderel.spirefit.components.utilities.BackedLong
import com.cyderel.spirefit.components.utilities.BackedString
import com.cyderel.spirefit.components.utilities.BackedStringSet
import net.danlew.android.joda.JodaTimeAndroid
import rx.Observable
import rx.schedulers.Schedulers
import timber.log.Timber

class App : Application() {

	/**
	 * Stays null until onCreate assigns it, so before then mode reads PROD and setting it persists
	 * nothing.
	 */
	private var backedMode: BackedString? = null
	var mode = Modes.PROD
		get() {
			// A stored name with no matching Modes constant falls back to PROD: "DEV" gives DEV,
			// "staging" gives PROD.
			val storedMode = backedMode?.value ?: Modes.PROD.toString()
			val modes = try {
				Modes.valueOf(storedMode)
			}
			catch (e : Exception) {
				Modes.PROD
			}

			return modes
		}
		set(value) {
			backedMode?.value = value.toString()
			field = value
		}

	companion object {
		val CURENT_FEATURE_SET = 0
		val DEFAULT_STEP_GOAL  = 5000
		internal val DEVICE_ID_KEY = "deviceId"
		private val AUTH_TOKEN_KEY = "authToken"
		private val AUTH_CACHE_KEY = "cachedAuth"
		private val REG_TOKEN_KEY = "registrationToken"
		private val GFIT_DISABLED_KEY = "gfitDisabled"
		private val PENDING_INVITE_TOKEN_KEY = "pendingInviteToken"
		private val PENDING_INVITE_LEAGUE_ID_KEY = "pendingInviteLeagueId"
		private val LAST_BACKGROUND_SYNCED_KEY = "lastBgSynced"
		private val LAST_STEP_COUNT_KEY = "lastMobileStepCount"
		private val LAST_STEP_SYNC_EPOCH_KEY = "lastMobileStepSyncEpoch"
		private val FEATURE_SET_SEEN_KEY = "newFeatureKey"
		private val READ_INVITE_TOKENS_KEY = "readInviteTokens"
		private val UNIQUE_SHARE_CODE_KEY = "uniqueShareCode"
		/**
		 * The value -1 means no ID has been loaded or generated yet.
		 */
		var deviceId : Long = -1L
		/**
		 * The user and token getters read authCache on every access, so they throw if used before
		 * onCreate assigns authCache.
		 */
		var user : User? = null
			get() = authCache?.value?.user
		var token : String? = null
			get() = authCache?.value?.jwt
		/**
		 * This flag is shared by the Analytics callback, which sets it, and the lifecycle
		 * runnable, which clears it.
		 */
		var appOpenTracked = false
		var skippedGoogle = false
		lateinit var current : App
		lateinit var fitLogTree : FitLogTree
		lateinit var authCache : BackedAuth
			private set
		lateinit var regToken : BackedString
			private set
		lateinit var gfitDisabled : BackedBoolean
			private set
		lateinit var pendingInviteToken : BackedString
			private set
		lateinit var pendingInviteLeagueId : BackedInt
			private set
		lateinit var lastSynced : BackedString
			private set
		lateinit var lastStepCount : BackedInt
			private set
		lateinit var lastStepSyncEpoch : BackedLong
			private set
		lateinit var featureSetSeen : BackedInt
			private set
		lateinit var readInviteTokens : BackedStringSet
			private set
		lateinit var uniqueShareCode : BackedString
			private set
	}

	enum class Modes {
		TEST,
		DEV,
		PROD,
	}

	init {
		// Because current is assigned here, it is already usable inside onCreate, as the analytics
		// call below relies on.
		current = this
		// Uncaught exceptions are logged, then passed on to the previous default handler, which
		// ends the process.
		val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
		Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
			Timber.e(throwable, throwable.message)
			defaultHandler?.uncaughtException(thread, throwable)
		}
	}

	override fun onCreate() {
		super.onCreate()
		JodaTimeAndroid.init(this)

		val fontRequest = FontRequest(
				"com.google.android.gms.fonts",
				"com.google.android.gms",
				"Noto Color Emoji Compat",
				R.array.com_google_android_gms_fonts_certs);
		// With setReplaceAll(true), EmojiCompat draws every emoji with the downloaded font, not
		// only the ones the system lacks; the callbacks only log the result.
		val emojiFontConfig : EmojiCompat.Config = FontRequestEmojiCompatConfig(this, fontRequest)
				.setReplaceAll(true)
				.registerInitCallback(object : EmojiCompat.InitCallback() {
					override fun onInitialized() {
						super.onInitialized()
						Timber.d("EmojiCompat Initialized")
					}

					override fun onFailed(throwable: Throwable?) {
						super.onFailed(throwable)
						Timber.w(throwable, "EmojiCompat initialization has failed")
					}
				})
		EmojiCompat.init(emojiFontConfig)

		// The lambda reads token each time it runs, so FitApi always sees the JWT currently stored
		// in authCache.
		val fitApi = FitApi(this, { token })
		// If the tracker cannot be created, Analytics gets null instead of failing startup.
		val tracker = try {
			GoogleAnalytics.getInstance(current).newTracker(R.xml.global_tracker)?.apply {
				this.enableAdvertisingIdCollection(true)
			}
		}
		catch (e : Exception) {
			Timber.w(e, "Unable to instantiate Google Analytics tracker in App")
			null
		}
		// Whenever Analytics invokes this callback while appOpenTracked is false, it records
		// EVENT_APP_OPEN once and sets the flag, so only one open event is sent until the flag is
		// cleared.
		val analytics = Analytics(fitApi, tracker, {
			analytics: Analytics, _: EventType ->
			if (!appOpenTracked) {
				analytics.trackEvent(EventType.EVENT_APP_OPEN)
				appOpenTracked = true
			}
		})
		val theme = Theme()
		Gfit.init(this)
		Core.init(fitApi, analytics, theme, this)
		Core.theme.initializeCurrentPalette(this)
		Core.theme.loadTheme()
		// Assigned after Core.init, so mode reads PROD during that call.
		backedMode = BackedString("AppMode", this)

		// Once no activity has resumed for a while after a pause, the next one counts as a new app open
		val closedHandler = Handler(mainLooper)
		val closedRunnable = Runnable { App.appOpenTracked = false }
		registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
			override fun onActivityPaused(activity: Activity?) {
				// A pause schedules the flag reset 5000 ms later, and a resume cancels it.
				// Switching activities resumes the next one within milliseconds, so the flag stays
				// set; staying away for more than 5 s clears it.
				closedHandler.postDelayed(closedRunnable, 5000)
			}

			override fun onActivityResumed(activity: Activity?) {
				closedHandler.removeCallbacks(closedRunnable)
			}

			override fun onActivityStarted(activity: Activity?) {}
			override fun onActivityDestroyed(activity: Activity?) {}
			override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}
			override fun onActivityStopped(activity: Activity?) {}
			override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {}
		})

		try {
			val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
			App.deviceId = sharedPrefs.getLong(App.DEVICE_ID_KEY, -1L)

			if (App.deviceId == -1L) {
				// The new ID is rounded from a random value in 0 to 1,000,000,000 and used at
				// once. The save runs on the IO scheduler, so if it fails the next launch makes a
				// new ID.
				App.deviceId = Math.round(Math.random() * 1000000000);

				Observable.fromCallable {
					sharedPrefs.edit().putLong(
							App.DEVICE_ID_KEY,
							App.deviceId).commit()
				}.subscribeOn(Schedulers.io()).subscribe({},{ Timber.w(it, "Error saving device ID")})
			}
		}
		catch (e : Exception) {
			Timber.w(e, "Error loading shared prefs and/or creating device ID")
		}

		// A reference to the planted tree is kept in fitLogTree.
		Timber.plant(FitLogTree().apply {
			App.fitLogTree = this
		})

		authCache = BackedAuth(AUTH_CACHE_KEY, this)

		regToken = BackedString(REG_TOKEN_KEY, this)
		// A registration token is fetched only when none is stored. If Firebase has not generated
		// one yet, it comes back null and the next launch tries again.
		if (regToken.value == null) {
			regToken.value = FirebaseInstanceId.getInstance().token
		}

		gfitDisabled = BackedBoolean(GFIT_DISABLED_KEY, this)
		pendingInviteToken = BackedString(PENDING_INVITE_TOKEN_KEY, this)
		pendingInviteLeagueId = BackedInt(PENDING_INVITE_LEAGUE_ID_KEY, this)
		lastSynced = BackedString(LAST_BACKGROUND_SYNCED_KEY, this)
		lastStepCount = BackedInt(LAST_STEP_COUNT_KEY, this)
		lastStepSyncEpoch = BackedLong(LAST_STEP_SYNC_EPOCH_KEY, this)
		featureSetSeen = BackedInt(FEATURE_SET_SEEN_KEY, this)
		readInviteTokens = BackedStringSet(READ_INVITE_TOKENS_KEY, this)
		uniqueShareCode = BackedString(UNIQUE_SHARE_CODE_KEY, this)
	}


}
