/*
 * Sends each launch to its first screen, both when the activity is created and when it receives a
 * new intent, since onCreate and onNewIntent both call processIntent. processIntent loads the
 * theme, then saves any invite deep link of the form i/<number>/<token> into
 * App.pendingInviteLeagueId and App.pendingInviteToken. A logged-in user with no link data, an
 * action starting with "rove_", or a valid invite then passes a Google Fit check and goes to
 * MainActivity, or to GoogleFitActivity if the check fails. Every other launch goes to
 * WelcomeActivity, and each route first sends ACTION_KILL_SESSION as a local broadcast.
 */
package com.cyderel.spirefit.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Gfit
import rx.Subscriber
import timber.log.Timber

class StarterActivity() : Activity() {

    companion object {
        /**
         * Local broadcast action sent on every route, before the next screen starts.
         */
        val ACTION_KILL_SESSION = "com.cyderel.spirefit.kill_session"
        /**
         * Starts with "rove_", so a launch with this action takes the logged-in route.
         */
        val ACTION_SHOW_MET_GOAL = "rove_met_goal"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.navigationBarColor = Core.theme.navBarColor

        // Paints the window with a solid fill in the theme's gradient start colour before
        // super.onCreate runs.
        window.setBackgroundDrawable(ShapeDrawable(RectShape()).apply {
            paint.style = Paint.Style.FILL
            paint.color = Core.theme.backgroundGradientStart
        })
        super.onCreate(savedInstanceState)
        processIntent()
    }

    /**
     * Runs the routing again when a running instance receives a new launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        processIntent()
    }

    override fun onStart() {
        super.onStart()
        Timber.i("Starting StarterActivity")
    }

    override fun onStop() {
        super.onStop()
        Timber.i("Stopping StarterActivity")
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.i("Destroying StarterActivity")
    }

    private fun processIntent() {
        Core.theme.initializeCurrentPalette(App.current)
        Core.theme.loadTheme()

        val mainIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val googleAuthIntent = Intent(this, GoogleFitActivity::class.java)
        val loginIntent = Intent(this, WelcomeActivity::class.java)

        Timber.i("Starting StarterActivity")

        // Intercept invitation deep links.
        var inviteIntent = false
        // Example: the path /i/42/abc gives the segments ["i","42","abc"], so league 42 and token
        // "abc" are stored and inviteIntent becomes true.
        if (intent.data != null && intent.data.pathSegments != null) {
            val segments = intent.data.pathSegments

            if (segments.size == 3 && segments[0] == "i") {
                var leagueId = -1
                try {
                    // A non-numeric id throws, the exception is swallowed, and leagueId stays -1,
                    // so the link is ignored.
                    leagueId = Integer.parseInt(segments[1])
                } catch (e: Exception) { }
                val token = segments[2]

                // A negative id such as /i/-5/abc parses but fails this check, so nothing is
                // stored.
                if (leagueId >= 0 && token != null && token.length > 0) {
                    App.pendingInviteLeagueId.value = leagueId
                    App.pendingInviteToken.value = token

                    inviteIntent = true
                }

            }

        }

        // Check to see if we have a logged in user.
        Timber.d("Current User: ${App.user}")
        // With no user, routing goes straight to the welcome path below.
        if (App.user != null) {

            // If an intent was provided, determine if we should route based on the intent.
            if (intent.data == null || intent.action != null && intent.action.startsWith("rove_") || inviteIntent) {
                // Because && binds tighter than ||, an action only counts when it is non-null and
                // starts with "rove_". A non-invite link with no action therefore goes to
                // WelcomeActivity even when a user is logged in.
                Timber.d("STARTING THIS ")
                // Kill any other sessions that are running.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ACTION_KILL_SESSION))

                // Verify we have permission to GoogleFit.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                // Only the Gfit subscriber's terminal event picks the route: completion opens
                // MainActivity with a fade, and an error opens GoogleFitActivity. Values sent to
                // onNext are ignored.
                Gfit(this, false, object : Subscriber<Int>() {
                    override fun onCompleted() {
                        this@StarterActivity.startActivity(mainIntent)
                        // Must follow startActivity so that the fade applies to this transition.
                        this@StarterActivity.overridePendingTransition(
                            R.anim.fade_in,
                            R.anim.stationary
                        )
                        this@StarterActivity.finishAfterTransition()
                    }

                    override fun onError(e: Throwable) {
                        // We don't have permission to GoogleFit, send the user to GoogleFitActivity
                        // so they can grant permission again.
                        this@StarterActivity.startActivity(googleAuthIntent)
                        this@StarterActivity.finishAfterTransition()
                    }

                    override fun onNext(integer: Int?) {}
                })

                // Prevents the welcome path below from also running after the Google Fit check is
                // started.
                return
            }
        }

        // Otherwise route through the WelcomeActivity. Kill any other sessions that are running.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(StarterActivity.ACTION_KILL_SESSION))

        // Inject the data with the intent the WelcomeActivity will need.
        if (!inviteIntent) {
            // Invite data is already held in App, so the link is passed on to WelcomeActivity only
            // for non-invite launches.
            loginIntent.data = intent.data
        }
        loginIntent.putExtra(WelcomeActivity.EXTRA_LOGGING_IN, true)

        // Send the user to the welcome screen.
        this@StarterActivity.startActivity(loginIntent)
        this@StarterActivity.finish()
        // Zero animations make the hand-off to the welcome screen appear instant.
        this@StarterActivity.overridePendingTransition(0, 0)
    }

}
