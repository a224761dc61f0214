/*
 * Runs the welcome and sign-in flows end to end under Robolectric with native drawing, against the
 * API server that TestHost.connect selects before each test. Each test builds real activities,
 * clicks their views and polls with waitFor. Each poll runs the main looper for 50 ms and then
 * sleeps briefly, so replies from network threads can arrive. Hand-offs between screens are
 * checked through started, which consumes started intents until one names the expected class. The
 * tests share App.authCache, App.current.mode and Core.api.ROOT_URL, and several of them set these
 * directly.
 */
package com.cyderel.spirefit.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyderel.spirefit.App
import com.cyderel.spirefit.TestHost
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.TokenBody
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.components.UserBody
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** One test per welcome job (J01-J08), run against the local server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WelcomeJobsTest {
    /**
     * A getter, so TestHost.server is read again on every access.
     */
    private val server get() = TestHost.server

    /**
     * Runs before every test, so each one starts pointed at the test server even if a previous
     * test changed the connection.
     */
    @Before fun pointAtServer() = TestHost.connect()

    /**
     * One polling step. It advances the main looper clock by 50 ms, running anything due, then
     * sleeps 15 ms of real time so work on other threads can progress before the next check.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(15)
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // Checks at most 600 times, which is 30 s of looper time plus at least 9 s of real sleep,
        // and fails the test if the condition never holds.
        repeat(600) { if (cond()) return; idle() }
        fail("timed out waiting for $what")
    }

    /**
     * Walks the tree depth first and keeps the text of every TextView leaf. Hidden views count
     * too, and any other leaf adds nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Matches a substring anywhere in the window, whether or not the view is shown.
     */
    private fun shows(a: Activity, text: String) = texts(a.window.decorView).any { it.contains(text) }

    /**
     * Never returns null in practice, because waitFor fails the test first. Intents of other
     * classes are consumed and lost along the way.
     */
    private fun started(a: Activity, cls: Class<*>): Intent? {
        var intent: Intent? = null
        waitFor("start of ${cls.simpleName}") {
            // An intent that does not match is dropped. Once a match is held, later non-matching
            // intents keep it in place through the elvis.
            intent = shadowOf(a).nextStartedActivity?.takeIf { it.component?.className == cls.name } ?: intent
            intent != null
        }
        return intent
    }

    /**
     * The default intent carries EXTRA_LOGGING_IN true, the same extra StarterActivity sets for a
     * signed-out launch in j01. The method returns only after uiState reaches WELCOME.
     */
    private fun welcome(intent: Intent = Intent().putExtra(WelcomeActivity.EXTRA_LOGGING_IN, true)): WelcomeActivity {
        val a = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()
        waitFor("welcome state") { a.uiState == WelcomeActivity.UiState.WELCOME }
        return a
    }

    /**
     * Idles first so pending layout and animation frames run. It then draws the decor view at its
     * current size and writes a lossless PNG to the screensDir property or target/screens.
     */
    private fun png(a: Activity, name: String) {
        idle()
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        val dir = File(System.getProperty("screensDir", "target/screens")).apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Creates an account on the server, with a password when one is given. */
    private fun account(name: String, email: String, password: String? = null) {
        Core.api.service.createMe(User(name = name, email = email)).toBlocking().first()
        if (password == null) return
        // The last mail sent to the address holds the sign-in link, and its path segments 1 and 2
        // become the TokenBody.
        val link = Uri.parse(server.lastMailTo(email).link())
        // Redeeming the link signs the account in, which lets the next call set the password on
        // the account's own profile.
        App.authCache.value = Core.api.service.redeemToken(TokenBody(link.pathSegments[1], link.pathSegments[2])).toBlocking().first().auth
        Core.api.service.updateProfile(UserBody(User(password = password, password_confirmation = password))).toBlocking().first()
        // Cleared so the test that called this starts signed out.
        App.authCache.value = null
    }

    /**
     * With no auth cached, launch goes to Welcome with EXTRA_LOGGING_IN set.
     */
    @Test fun j01_launchRoutesByUser() {
        val starter = Robolectric.buildActivity(StarterActivity::class.java).setup().get()
        assertTrue(started(starter, WelcomeActivity::class.java)!!.getBooleanExtra(WelcomeActivity.EXTRA_LOGGING_IN, false))

        // Once a user and token are cached, a fresh StarterActivity routes to MainActivity
        // instead.
        App.authCache.value = com.cyderel.spirefit.components.Auth(User(name = "Cy"), "jwt")
        val again = Robolectric.buildActivity(StarterActivity::class.java).setup().get()
        started(again, MainActivity::class.java)
    }

    @Test fun j02_welcomeAndTutorial() {
        val a = welcome()
        png(a, "welcome-2-welcome")
        // Jumps to page 2 without animation. The tutorial page hides the login buttons and shows
        // the page dots, and page 0 restores them.
        a.ui.welcomePager.setCurrentItem(2, false)
        waitFor("tutorial page") { a.ui.buttonLayout.visibility == View.GONE && a.ui.dotLayout.visibility == View.VISIBLE }
        png(a, "welcome-3-tutorial")
        a.ui.welcomePager.setCurrentItem(0, false)
        waitFor("first page") { a.ui.buttonLayout.visibility == View.VISIBLE && a.ui.logoNameImage.visibility == View.VISIBLE }
        a.ui.emailLoginButton.performClick()
        waitFor("email form") { a.uiState == WelcomeActivity.UiState.LOGIN_EMAIL }
        png(a, "welcome-4-form")
    }

    @Test fun j03_signUp() {
        val a = welcome()
        a.ui.signInButton.performClick()
        waitFor("sign-up form") { a.uiState == WelcomeActivity.UiState.SIGNUP }
        // Submitting the empty form sets both field errors and keeps uiState at SIGNUP.
        a.ui.proceedButton.performClick()
        waitFor("field errors") { a.ui.fullNameField.error?.toString() == "Full name is required" && a.ui.emailField.error?.toString() == "Email is required" }
        a.ui.fullNameField.setText("Ann Lee")
        a.ui.emailField.setText("ann@x.example")
        a.ui.proceedButton.performClick()
        assertEquals("ann@x.example", started(a, EmailSentActivity::class.java)!!.getStringExtra(EmailSentActivity.EXTRA_EMAIL_ADDRESS))
        // The server has recorded a mail to the new address, so the sign-up request reached it.
        assertTrue(server.lastMailTo("ann@x.example") != null)
    }

    @Test fun j04_signInByEmail() {
        // Creates the account with a password, so the same user can test both the emailed link and
        // the password path.
        account("Bo", "bo@x.example", "secret1")
        val a = welcome()
        a.ui.emailLoginButton.performClick()
        waitFor("email form") { a.uiState == WelcomeActivity.UiState.LOGIN_EMAIL }
        a.ui.proceedButton.performClick()
        waitFor("empty email message") { a.ui.emailField.error?.toString() == "Email is required" }
        a.ui.emailField.setText("bo@x.example")
        a.ui.proceedButton.performClick()
        assertEquals("bo@x.example", started(a, EmailSentActivity::class.java)!!.getStringExtra(EmailSentActivity.EXTRA_EMAIL_ADDRESS))

        // The welcome activity stays usable after EmailSentActivity was started, so the test
        // switches it to the password option.
        a.ui.emailPassOptionButton.performClick()
        waitFor("password form") { a.uiState == WelcomeActivity.UiState.LOGIN_EMAIL_PASSWORD }
        a.ui.passwordField.setText("wrong!")
        a.ui.proceedButton.performClick()
        // A wrong password shows as visible text, not as a field error.
        waitFor("wrong password message") { shows(a, "Account does not exist or password is incorrect") }
        a.ui.passwordField.setText("secret1")
        a.ui.proceedButton.performClick()
        started(a, MainActivity::class.java)
        // App.user holds the signed-in profile once Main is started.
        assertEquals("Bo", App.user?.name)
    }

    @Test fun j05_magicLink() {
        account("Di", "di@x.example")
        // Reuses the link from the account's sign-up mail as a view intent.
        val link = Uri.parse(server.lastMailTo("di@x.example").link())
        val starter = Robolectric.buildActivity(StarterActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        val next = started(starter, WelcomeActivity::class.java)!!
        // Robolectric does not launch started activities itself, so the forwarded intent is built
        // by hand.
        val a = Robolectric.buildActivity(WelcomeActivity::class.java, next).setup().get()
        // Opened from a link, Welcome starts in SPLASH rather than WELCOME and then moves on to
        // Main by itself.
        assertEquals(WelcomeActivity.UiState.SPLASH, a.uiState)
        png(a, "welcome-1-splash")
        started(a, MainActivity::class.java)
        assertEquals("Di", App.user?.name)
        // A link cut short opens the welcome screen instead of crashing it
        App.authCache.value = null
        val cut = Robolectric.buildActivity(StarterActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("http://api.fitapp.example/a/42"))).setup().get()
        // The malformed link still reaches WELCOME state through welcome().
        welcome(started(cut, WelcomeActivity::class.java)!!)
    }

    @Test fun j06_facebook() {
        // The test expects the resulting user to carry this email after the Facebook result
        // returns.
        LoginManager.signInEmail = "fay@x.example"
        val a = welcome()
        a.ui.facebookLoginButton.performClick()
        val login = shadowOf(a).nextStartedActivity
        assertEquals(LoginManager.ACTION_LOGIN, login.action)
        // Answers the login request with RESULT_OK, as if the Facebook screen had finished.
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, Intent())
        started(a, MainActivity::class.java)
        assertEquals("fay@x.example", App.user?.email)
    }

    @Test fun j07_google() {
        GoogleSignInApi.signInEmail = "gil@x.example"
        val a = welcome()
        a.ui.googleLoginButton.performClick()
        val signIn = shadowOf(a).nextStartedActivity
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.action)
        // Same pattern as j06 for the Google sign-in request.
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, Intent())
        started(a, MainActivity::class.java)
        assertEquals("gil@x.example", App.user?.email)
    }

    @Test fun j08_devEnvironment() {
        account("Ed", "ed@x.example")
        // In DEV mode the welcome screen shows environment radio buttons, with production checked
        // at first.
        App.current.mode = App.Modes.DEV
        val a = welcome()
        assertTrue(a.ui.prodRadioButton.isChecked)
        idle(); idle(); idle()
        // Checking a radio button changes ROOT_URL at once; the assertions follow without idling.
        a.ui.stagingRadioButton.isChecked = true
        assertEquals("https://api.staging.fitapp.example", Core.api.ROOT_URL.value)
        a.ui.prodRadioButton.isChecked = true
        assertEquals("https://api.fitapp.example", Core.api.ROOT_URL.value)

        a.ui.emailLoginButton.performClick()
        waitFor("email form") { a.uiState == WelcomeActivity.UiState.LOGIN_EMAIL }
        // In DEV mode this prefixed entry repoints ROOT_URL, as the last assertion checks. The
        // mail goes to the address after the final colon.
        a.ui.emailField.setText("l:api.fitapp.example:ed@x.example")
        a.ui.proceedButton.performClick()
        assertEquals("ed@x.example", started(a, EmailSentActivity::class.java)!!.getStringExtra(EmailSentActivity.EXTRA_EMAIL_ADDRESS))
        assertEquals("http://api.fitapp.example:4001", Core.api.ROOT_URL.value)
    }
}
