/*
 * Robolectric tests for the settings screen: notification and privacy switches, Google Fit,
 * timezone, password, email change, sign out, account cancellation, the legal pages, and Home's
 * share and review actions. Each test signs in a new user, opens Settings directly or through
 * Home's drawer, reaches its private mainUi by reflection, taps views and then polls the server
 * through me(). Bottom-sheet actions go through sheetButton, which waits for the button to show
 * before clicking it. Tests that go offline reconnect in a finally block, and the default time
 * zone is put back after every test.
 */
package com.cyderel.spirefit.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.cyderel.spirefit.App
import com.cyderel.spirefit.TestHost
import com.cyderel.spirefit.TestHost.find
import com.cyderel.spirefit.TestHost.idleFor
import com.cyderel.spirefit.TestHost.idleUntil
import com.cyderel.spirefit.TestHost.sheet
import com.cyderel.spirefit.TestHost.views
import com.cyderel.spirefit.activities.FeatureIntroActivity
import com.cyderel.spirefit.activities.MainActivity
import com.cyderel.spirefit.activities.PrivacyPolicyActivity
import com.cyderel.spirefit.activities.SettingsActivity
import com.cyderel.spirefit.activities.SettingsActivity.SettingsSwitchType
import com.cyderel.spirefit.activities.SettingsActivityUi
import com.cyderel.spirefit.activities.StarterActivity
import com.cyderel.spirefit.activities.TosActivity
import com.cyderel.spirefit.activities.WelcomeActivity
import com.cyderel.spirefit.components.Constants
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.SignInBody
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import retrofit2.adapter.rxjava.HttpException
import java.util.TimeZone

/** The settings jobs J27-J33, J37 and J38, against the local server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsJobsTest {
    /**
     * JUnit builds a new instance for each test, so this captures the zone as it was before that
     * test.
     */
    private val zone = TimeZone.getDefault()
    /**
     * Puts the zone back, so j29's Europe/Berlin cannot leak into later tests in the same JVM.
     */
    @After fun restoreZone() = TimeZone.setDefault(zone)

    private fun me() = Core.api.service.getMe().toBlocking().first().user!!
    private fun email(name: String) = "${name.lowercase()}.${System.nanoTime()}@mail.example"
    /**
     * Returns the email, so tests can compare it with the server's or sign in with it again.
     */
    private fun signIn(name: String) = email(name).also { TestHost.signIn(name, it) }
    /**
     * Reads the private mainUi field by reflection; the cast fails if the field holds another
     * type.
     */
    private fun ui(a: SettingsActivity) = SettingsActivity::class.java.getDeclaredField("mainUi").apply { isAccessible = true }.get(a) as SettingsActivityUi
    /**
     * The 700 ms idle lets the screen's first load land before the caller asserts.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idleFor(700) }
    /**
     * nextStartedActivity removes the feature intro intent from the queue, so later started() and
     * follow() calls see the next launch instead.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().also { h ->
        assertTrue(idleUntil { shadowOf(h.get()).nextStartedActivity?.component?.className == FeatureIntroActivity::class.java.name })
    }

    /** Home's drawer entry opens Settings; Home then goes to the background as it would on a phone. */
    private fun settingsFromHome(): SettingsActivity {
        val home = home()
        home.get().mainUi.settingsLayout.performClick()
        // Pausing and stopping Home puts it through the lifecycle of a screen left behind
        // Settings.
        home.pause().stop()
        return TestHost.follow(home.get(), SettingsActivity::class.java).also { idleFor(700) }
    }
    /**
     * The click runs after the wait whatever its result; a button that never shows ends the test
     * at the !!.
     */
    private fun sheetButton(text: String) = idleUntil { find(sheet(), text)?.isShown == true }.also { find(sheet(), text)!!.performClick() }
    /**
     * Peeking waits without consuming the intent; nextStartedActivity then removes and returns it.
     */
    private fun started(a: Activity): Intent = assertTrue(idleUntil { shadowOf(a).peekNextStartedActivity() != null }).let { shadowOf(a).nextStartedActivity }

    @Test fun j27_notificationAndPrivacySwitchesKeptAfterReopening() {
        signIn("Ann")
        val s = settingsFromHome()
        TestHost.screenshot(s, "Settings")
        // This switch is stored on the server as allow_interactions.
        ui(s).optionSwitches[SettingsSwitchType.ALLOW_REACTIONS]!!.performClick()
        // Each switch sends the whole user at once, so a second tap before the first reply can land first and be overwritten.
        assertTrue(idleUntil { me().allow_interactions == false })
        ui(s).optionSwitches[SettingsSwitchType.PUSH_MAGIC]!!.performClick()
        assertTrue(idleUntil { me().allow_interactions == false && me().push_magic == false })
        // The switch left alone must stay true, so each tap changes only its own field.
        assertEquals(true, me().push_met_goal)

        // A newly built SettingsActivity shows what was saved, not the state of the switches just
        // tapped.
        val again = ui(settings()).optionSwitches
        assertFalse(again[SettingsSwitchType.ALLOW_REACTIONS]!!.isChecked || again[SettingsSwitchType.PUSH_MAGIC]!!.isChecked)
        assertTrue(again[SettingsSwitchType.PUSH_MET_GOAL]!!.isChecked)
    }

    @Test fun j28_googleFitOffThenOn() {
        signIn("Ben")
        // Google Fit starts switched on for a new user.
        val fit = ui(settings()).optionSwitches[SettingsSwitchType.GOOGLE_FIT]!!
        assertTrue(fit.isChecked)
        fit.performClick()
        // The flag lives in App.gfitDisabled; it is polled because the change lands
        // asynchronously.
        assertTrue(idleUntil { App.gfitDisabled.value == true })
        val reopened = ui(settings()).optionSwitches[SettingsSwitchType.GOOGLE_FIT]!!
        assertFalse(reopened.isChecked)
        reopened.performClick()
        // Both the app flag and the switch itself must return to on.
        assertTrue(idleUntil { App.gfitDisabled.value == false && reopened.isChecked })
        assertTrue(ui(settings()).optionSwitches[SettingsSwitchType.GOOGLE_FIT]!!.isChecked)
    }

    @Test fun j29_updateTimezone() {
        signIn("Cy")
        // Set before Settings opens, so the screen sees Berlin as the device zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        val s = settings()
        ui(s).timezoneButton.performClick()
        sheetButton("UPDATE")
        assertTrue(idleUntil { me().timezone == "Europe/Berlin" })
        // The label shows the zone's display name, which follows the JVM's default locale.
        assertTrue(idleUntil { ui(s).timezoneLabel.text == TimeZone.getTimeZone("Europe/Berlin").displayName })
        // A failed update keeps the cached user and leaves the sheet open with the error
        TestHost.offline()
        try {
            Thread.sleep(600)
            ui(s).timezoneButton.performClick()
            sheetButton("UPDATE")
            // A failure leaves nothing to poll for, so a fixed second of idling is given instead.
            idleFor(1000)
            // The cached user, here its name, survives the failed request.
            assertEquals("Cy", App.user?.name)
            assertTrue(sheet()!!.isShown)
        } finally { TestHost.connect() }
    }

    @Test fun j30_setPasswordAndMismatchMessage() {
        val email = signIn("Dee")
        val s = settings()
        ui(s).setPasswordButton.performClick()
        assertTrue(idleUntil { find(sheet(), "SET PASSWORD")?.isShown == true })
        // The sheet's first two EditTexts, in view order, are taken as password and confirmation.
        val (password, confirmation) = views(sheet()!!).filterIsInstance<EditText>()
        password.setText("abc12345")
        sheetButton("SET PASSWORD")
        // With only the password filled in, the sheet reports both fields as required.
        assertTrue(idleUntil { password.error == "Password and Password Confirmation are both required" })
        password.setText("abc12345")
        confirmation.setText("abc99999")
        Thread.sleep(600)
        sheetButton("SET PASSWORD")
        assertTrue(idleUntil { password.error == "Password doesn't match the confirmation" })
        password.setText("abc12345")
        confirmation.setText("abc12345")
        Thread.sleep(600)
        sheetButton("SET PASSWORD")
        // A closed sheet marks success.
        assertTrue(idleUntil { !sheet()!!.isShown })
        // Signing in with the new password and getting an auth back proves the server stored it.
        assertNotNull(Core.api.service.signIn(SignInBody(email, "abc12345")).toBlocking().first().auth)
    }

    @Test fun j31_changeEmailStaysPendingUntilConfirmed() {
        val email = signIn("Eve")
        val s = settings()
        ui(s).emailButton.performClick()
        sheetButton("VERIFY")
        val field = views(sheet()!!).filterIsInstance<EditText>().single()
        // Tapping VERIFY with the field empty gives the required-field error.
        assertTrue(idleUntil { field.error == "Email address is required" })
        val next = email("Eve")
        field.setText(next)
        Thread.sleep(600)
        sheetButton("VERIFY")
        assertTrue(idleUntil { !sheet()!!.isShown })
        // The new address waits as pending_email while email keeps the old one, and the server has
        // mailed the new address.
        assertEquals(next, me().pending_email)
        assertEquals(email, me().email)
        assertNotNull(TestHost.server.lastMailTo(next))
    }

    @Test fun j32_signOutUnregistersTheDeviceAndReturnsToWelcome() {
        val email = signIn("Fay")
        val s = settingsFromHome()
        // The device is registered after Settings opens, so this waits until the server lists
        // exactly this Firebase token for the user.
        assertTrue(idleUntil { TestHost.server.devices(email) == setOf(FirebaseInstanceId.getInstance().token) })
        ui(s).signOutLabel.performClick()
        val welcome = TestHost.follow(s, WelcomeActivity::class.java)
        // Sign out clears the cached auth and leaves Welcome in its WELCOME state.
        assertTrue(idleUntil { App.authCache.value == null && welcome.uiState == WelcomeActivity.UiState.WELCOME })
        // An empty set shows the device was unregistered on the server.
        assertEquals(setOf<String>(), TestHost.server.devices(email))
        // A fresh launch with no auth goes straight to Welcome.
        val launch = Robolectric.buildActivity(StarterActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        assertEquals(WelcomeActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
    }

    @Test fun j33_cancelAccount() {
        val email = signIn("Gus")
        val s = settings()
        ui(s).cancelLabel.performClick()
        // The text, curly apostrophe included, must match exactly for find to succeed.
        assertTrue(idleUntil { find(sheet(), "We’ll remove you from your leagues and remove all synced information.") != null })
        sheetButton("CANCEL ACCOUNT")
        val next = started(s)
        assertEquals(WelcomeActivity::class.java.name, next.component!!.className)
        // Cancelling reaches Welcome flagged as logging out, with the cached auth cleared.
        assertTrue(next.getBooleanExtra(WelcomeActivity.EXTRA_LOGGING_OUT, false))
        assertNull(App.authCache.value)
        // materialize turns the error into a notification, so its HttpException can be read
        // instead of thrown; 404 means the account no longer exists.
        val refused = Core.api.service.signIn(SignInBody(email, null)).materialize().toBlocking().first().throwable as HttpException
        assertEquals(404, refused.code())
    }

    @Test fun j37_termsOfServiceAndPrivacyPolicy() {
        signIn("Hal")
        val s = settings()
        // Each Triple holds the settings label, the screen it opens and the URL that screen must
        // load.
        for ((label, screen, url) in listOf(Triple("Terms of Service", TosActivity::class.java, Constants.TERMS_URL),
                Triple("Privacy Policy", PrivacyPolicyActivity::class.java, Constants.PRIVACY_URL))) {
            find(s.window.decorView, label)!!.performClick()
            val page = TestHost.follow(s, screen)
            assertTrue(find(page.window.decorView, label)!!.isShown)
            // The WebView's shadow records the last URL it was asked to load.
            assertEquals(url, shadowOf(views(page.window.decorView).filterIsInstance<WebView>().single()).lastLoadedUrl)
        }
    }

    @Test fun j38_shareAppLeaveReviewAndProfileCode() {
        signIn("Ivy")
        val home = home().get()
        home.mainUi.shareAppButton.performClick()
        // The share is wrapped in a chooser; EXTRA_INTENT holds the inner ACTION_SEND.
        val share = started(home).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("You should check out Rove!"))
        home.mainUi.leaveReviewButton.performClick()
        // Review opens the market page for the app's package.
        assertEquals(Uri.parse("market://details?id=com.cyderel.spirefit"), started(home).data)
        // The first press keeps the server's code, the next one shares it.
        home.mainUi.shareLayout.performLongClick()
        home.mainUi.shareLayout.performLongClick()
        // Read from the intent started by the second long press.
        val code = started(home).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals("Hey, let's Rove together. My profile code: " + App.user!!.uniqueShareCode, code)
    }
}
