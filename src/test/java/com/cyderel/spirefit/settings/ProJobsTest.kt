/*
 * Covers Pro purchase state, theme palette choice and developer options reached from Settings,
 * against the TestHost server. The purchase state the app sees is set through
 * BillingServiceStandIn.setPaidForTest, and server.markPurchaseValid makes the server accept a
 * token. The results are read back with blocking API calls through me and subscription. After each
 * test, reset clears the paid state and recorded steps. Bottom sheets are searched through
 * TestHost.sheet, and activities that are started are built by hand from their intents.
 */
package com.cyderel.spirefit.settings

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.android.vending.billing.BillingServiceStandIn
import com.cyderel.spirefit.App
import com.cyderel.spirefit.TestHost
import com.cyderel.spirefit.TestHost.find
import com.cyderel.spirefit.TestHost.idleFor
import com.cyderel.spirefit.TestHost.idleUntil
import com.cyderel.spirefit.TestHost.sheet
import com.cyderel.spirefit.TestHost.views
import com.cyderel.spirefit.activities.DevOptionsActivity
import com.cyderel.spirefit.activities.SettingsActivity
import com.cyderel.spirefit.activities.SubscriptionsActivity
import com.cyderel.spirefit.activities.ThemePickerActivity
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Gfit
import com.cyderel.spirefit.components.Subscription
import com.cyderel.spirefit.components.Theme
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.utilities.InAppProducts
import com.google.android.gms.fitness.FitnessStore
import com.google.firebase.iid.FirebaseInstanceId
import com.squareup.moshi.Moshi
import io.sentry.Sentry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Pro subscription (J34), theme picker (J35) and developer options (J36). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProJobsTest {
    @After fun reset() {
        BillingServiceStandIn.setPaidForTest(null, null)
        FitnessStore.clearSteps()
    }

    /**
     * Reads the current user from the server, not from the app's cache.
     */
    private fun me() = Core.api.service.getMe().toBlocking().first().user!!
    /**
     * Null when the server has no subscription for the user.
     */
    private fun subscription() = Core.api.service.getSubscription(false).toBlocking().first().subscription
    private fun signIn(name: String) = TestHost.signIn(name, "${name.lowercase()}.${System.nanoTime()}@mail.example")
    /**
     * Idles 700 ms after setup so Settings can load before the test searches its views.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idleFor(700) }
    /**
     * False when no view carries the text.
     */
    private fun shown(a: Activity, text: String) = find(a.window.decorView, text)?.isShown == true

    @Test fun j34_freeUserSeesTheOfferAndStaysFreeUntilTheStoreReportsPaid() {
        val user = signIn("Ann")
        val s = settings()
        find(s.window.decorView, "UPGRADE")!!.performClick()
        assertTrue(idleUntil { find(sheet(), "Upgrade to Pro!") != null })
        find(sheet(), "UPGRADE")!!.performClick()
        assertTrue(idleUntil { shadowOf(s).peekNextStartedActivity() != null })
        val intent = shadowOf(s).nextStartedActivity
        assertEquals(SubscriptionsActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(SubscriptionsActivity::class.java, intent).setup()
        val sub = screen.get()
        // All three labels must be visible: the offer and both prices.
        assertTrue(idleUntil { shown(sub, "Upgrade to Rove Pro") && shown(sub, "$29.99 per year") && shown(sub, "$2.99 per month") })
        TestHost.screenshot(sub, "Subscriptions")

        (find(sub.window.decorView, "$29.99 per year")!!.parent as View).performClick()
        // With no paid state set, the purchase cannot start and only a toast appears.
        assertEquals("Unable to initiate purchase! Check that the latest version of Google Play is installed.", ShadowToast.getTextOfLatestToast())
        // Pausing and resuming makes the screen check again; it stays on the offer, and the server
        // still reports no subscription and pro false.
        screen.pause().resume()
        idleFor(1000)
        assertTrue(shown(sub, "Upgrade to Rove Pro"))
        assertNull(subscription())
        assertEquals(false, me().pro)

        // Marks the annual product as paid, with a payload naming this user's id in JSON.
        BillingServiceStandIn.setPaidForTest(InAppProducts.PREMIUM_ANNUAL_ID, Moshi.Builder().build().adapter(User::class.java).toJson(User(id = user.id)))
        // The server accepts the token formed from the annual product id, which the test expects
        // the purchase to carry.
        TestHost.server.markPurchaseValid("test-token-" + InAppProducts.PREMIUM_ANNUAL_ID)
        screen.pause().resume()
        assertTrue(idleUntil { shown(sub, "Thanks for being a Rove Pro!") && shown(sub, "Rove Pro Annual") && shown(sub, "Manage Subscription") })
        TestHost.screenshot(sub, "Subscriptions-pro")
        assertEquals("active", subscription()!!.billing!!.state)
        assertEquals(true, me().pro)
    }

    @Test fun j35_chosenPaletteRecoloursAndIsKeptAfterRestart() {
        signIn("Ben")
        val token = "play-${System.nanoTime()}"
        TestHost.server.markPurchaseValid(token)
        // Records an active Play subscription straight on the server. The cached user is then
        // refreshed so the app treats the account as pro.
        Core.api.service.updateSubscription(Subscription(null, "google_play", "active", InAppProducts.PREMIUM_MONTHLY_ID, token)).toBlocking().first()
        App.authCache.value = App.authCache.value!!.copy(user = me())

        val s = settings()
        find(s.window.decorView, "CHANGE")!!.performClick()
        // The picker is started for a result under REQUEST_THEME.
        val request = shadowOf(s).nextStartedActivityForResult
        assertEquals(SettingsActivity.REQUEST_THEME, request.requestCode)
        val picker = Robolectric.buildActivity(ThemePickerActivity::class.java, request.intent).setup().get()
        idleFor(300)
        TestHost.screenshot(picker, "ThemePicker")
        (find(picker.window.decorView, "Dracula")!!.parent as View).performClick()
        assertTrue(picker.isFinishing)
        // Hands the picker's result code and intent back to Settings.
        shadowOf(s).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        // After the result, Settings starts a new SettingsActivity, which shows the chosen palette
        // and its colours.
        val redrawn = TestHost.follow(s, SettingsActivity::class.java)
        assertTrue(shown(redrawn, "Dracula"))
        assertEquals(Color.parseColor("#282a36"), Core.theme.backgroundGradientStart)
        // A new Theme instance reads the stored palette, which shows the choice outlives the
        // activity.
        assertEquals("Dracula", Theme().initializeCurrentPalette(RuntimeEnvironment.getApplication()).currentPalette.name)
    }

    @Test fun j36_developerOptionsFromTheVersionLongPress() {
        signIn("Cy")
        val now = System.currentTimeMillis()
        // Records 4321 steps over one minute, three days back (3 × 86400000 ms).
        FitnessStore.recordSteps(now - 3 * 86400000L, now - 3 * 86400000L + 60000, 4321)
        val s = settings()
        // A long press on the version label opens the developer options.
        find(s.window.decorView, "Version 2.2.1 - 10020")!!.performLongClick()
        val dev = TestHost.follow(s, DevOptionsActivity::class.java)
        val root = dev.window.decorView
        idleFor(300)
        TestHost.screenshot(dev, "DevOptions")

        val source = views(root).filterIsInstance<Spinner>().single()
        // Picks position 2 when 1 is selected and 1 otherwise, so the step source always changes.
        val other = if (source.selectedItemPosition == 1) 2 else 1
        source.setSelection(other)
        assertTrue(idleUntil { Gfit.stepSource.value == source.getItemAtPosition(other) })

        find(root, "Request Registration Token")!!.performClick()
        assertEquals("Token: " + FirebaseInstanceId.getInstance().token, ShadowToast.getTextOfLatestToast())

        val reported = mutableListOf<String>()
        // The callback records each message and returns false, so the test error is captured but
        // never sent.
        Sentry.getStoredClient().addShouldSendEventCallback { reported += it.message; false }
        find(root, "Test Error Reporting")!!.performClick()
        assertTrue(reported.any { it.contains("This is an error reporting test") })

        find(root, "Sync 60 Days")!!.performClick()
        // Waits up to 20 s for the 60-day sync to report success.
        assertTrue(idleUntil(20000) { views(root).any { it is TextView && it.text.startsWith("Steps synced!") } })
        // The steps from three days back fall within the server's 7-day history.
        assertTrue(Core.api.service.getDailyHistory(7).toBlocking().first().history!!.aggregates!!.any { it.value == 4321 })

        find(root, "App Mode: PROD")!!.performClick()
        assertTrue(idleUntil { find(sheet(), "DEV") != null })
        find(sheet(), "DEV")!!.performClick()
        find(sheet(), "OKAY")!!.performClick()
        // Choosing DEV and confirming updates both the label and App.current.mode.
        assertTrue(idleUntil { shown(dev, "App Mode: DEV") })
        assertEquals(App.Modes.DEV, App.current.mode)
    }
}
