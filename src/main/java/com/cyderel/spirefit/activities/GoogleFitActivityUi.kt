/*
 * Builds the Google Fit onboarding layout in code with Anko. The layout is a gradient-backed
 * coordinator layout holding one vertical, centred column with the icon, a message, the connect
 * button, a privacy policy link and a skip label. createView assigns the three lateinit fields as
 * it builds them. The activity then reads those fields to bind click streams and to show error
 * messages. Only the privacy link gets its click handler here; the connect and skip actions are
 * left to the activity.
 */
package com.cyderel.spirefit.activities

import android.content.Intent
import android.support.design.widget.CoordinatorLayout
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.asLightCommonButton
import com.cyderel.spirefit.setUnderlinedText
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.design.coordinatorLayout

class GoogleFitActivityUi : AnkoComponent<GoogleFitActivity> {

    /**
     * These are set only inside createView, so reading any of them before setContentView has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var connectButton: TextView
    lateinit var skipButton: TextView

    /**
     * Returns the coordinator layout as the root view, which setContentView installs as the
     * activity's content.
     */
    override fun createView(ui: AnkoContext<GoogleFitActivity>) = with(ui) {
        coordinatorLayout = coordinatorLayout() {
            backgroundDrawable = SpireGradientDrawable(ctx)

            linearLayout {
                orientation = LinearLayout.VERTICAL
                // dip converts density-independent values to pixels, so 80 becomes 160 px on a
                // screen with density 2.0.
                topPadding = dip(80)
                leftPadding = dip(30)
                rightPadding = dip(30)
                gravity = Gravity.CENTER_HORIZONTAL

                imageView {
                    imageResource = R.drawable.google_fit_icon
                }.lparams(wrapContent, wrapContent)

                val message = "Connect to Google Fit to allow us to automatically track your fitness data.\n\nUpon syncing, your fitness data can be used to participate in daily step tracking and step competitions."
                textView {
                    textColor = Core.theme.infoScreenBodyText
                    textSize = 15f
                    typeface = MEDIUM_TYPEFACE
                    includeFontPadding = false
                    gravity = Gravity.CENTER_HORIZONTAL
                    text = message
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(55)
                }

                // This is a TextView styled as a button, with a fixed size of 180 by 40 dip, and
                // the activity observes its clicks.
                connectButton = textView {
                    asLightCommonButton()
                    textSize = 16f
                    typeface = MEDIUM_TYPEFACE
                    includeFontPadding = false
                    text = "Connect to Google Fit"
                    gravity = Gravity.CENTER
                }.lparams(dip(180), dip(40)) {
                    topMargin = dip(80)
                }

                textView {
                    textColor = Core.theme.infoScreenHeaderSecondaryLabel
                    textSize = 12f
                    includeFontPadding = false
                    setUnderlinedText("Privacy Policy")
                    // Opens PrivacyPolicyActivity without finishing this one, so Back returns
                    // here.
                    setOnClickListener {
                        context.startActivity(Intent(context, PrivacyPolicyActivity::class.java))
                    }
                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(12)
                }

                // This is plain small text rather than a button style, placed 80 dip below the
                // privacy link.
                skipButton = textView {
                    textColor = Core.theme.infoScreenHeaderSecondaryLabel
                    textSize = 12f
                    typeface = MEDIUM_TYPEFACE
                    includeFontPadding = false
                    text = "Skip"
                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(80)
                }
            }.lparams(matchParent, matchParent)
        }
        // The view was already stored by the assignment above; this expression makes it the result
        // of with, and so of createView.
        coordinatorLayout
    }
}
