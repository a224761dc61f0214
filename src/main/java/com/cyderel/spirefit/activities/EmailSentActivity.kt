/*
 * Shows the address a mail was sent to and animates two views into place. Arriving sessions are
 * closed remotely through a local broadcast, which is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.cyderel.spirefit.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.tracking.EventType
import org.jetbrains.anko.dip
import org.jetbrains.anko.setContentView

class EmailSentActivity : SpireFitActivity() {
    companion object {
        val EXTRA_EMAIL_ADDRESS = "emailAddress"
    }

    /**
     * Closes this screen whenever StarterActivity broadcasts ACTION_KILL_SESSION.
     */
    private val killReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, broadcastIntent: Intent?) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the UI is built so a kill broadcast finishes this screen from the
        // start.
        LocalBroadcastManager.getInstance(this).registerReceiver(killReceiver, IntentFilter(StarterActivity.ACTION_KILL_SESSION))

        setScreenName(EventType.SCREEN_EMAIL_SENT)

        val ui = EmailSentActivityUi()
        ui.setContentView(this)

        // A missing extra shows the literal "<missing>" text rather than failing.
        val address = intent.getStringExtra(EXTRA_EMAIL_ADDRESS) ?: "<missing>"

        ui.emailLabel.text = address

        ui.urlLabel.visibility = View.GONE
        ui.urlDescLabel.visibility = View.GONE

        // After 800 ms, both views slide 15 dp right and gain full alpha over 600 ms, slowing as
        // they finish.
        ui.waveImage.postDelayed({
            ui.waveImage.animate().translationXBy(dip(15).toFloat())

            ui.waveImage.animate().alphaBy(1f)
            ui.waveImage.animate().duration = 600
            ui.waveImage.animate().interpolator = DecelerateInterpolator()
            ui.waveImage.animate().start()

            ui.hexView.animate().translationXBy(dip(15).toFloat())
            ui.hexView.animate().alphaBy(1f)
            ui.hexView.animate().duration = 600
            ui.hexView.animate().interpolator = DecelerateInterpolator()
            ui.hexView.animate().start()
        }, 800)
    }

    /**
     * Finishes with a custom slide instead of the default back transition.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_in_partial_left, R.anim.slide_out_right_faster)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs the registration in onCreate so the broadcast manager drops its reference to this
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver)
    }
}
