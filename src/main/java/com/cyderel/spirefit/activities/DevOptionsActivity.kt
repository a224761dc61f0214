/*
 * Builds a developer tools screen with a step-source spinner, a column of button-styled text views
 * and a last-sync label, all declared with Anko builders inside the overridden contentCreator
 * lambda. Each button reacts through an RxBinding click stream. The 60-day sync chains a step
 * fetch, a step upload and a stats request; the token buttons call Firebase instance-id; the
 * app-mode button opens a picker. The screen reads and writes shared state in Gfit.stepSource,
 * App.current.mode and App.lastSynced.
 */
package com.cyderel.spirefit.activities

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.iid.FirebaseInstanceId
import com.jakewharton.rxbinding.view.clicks
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Gfit
import com.cyderel.spirefit.components.StatsUnitType
import com.cyderel.spirefit.components.TimeFrameType
import com.cyderel.spirefit.components.asLightCommonButton
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.views.PickerModalView
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.spinner
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class DevOptionsActivity : ScrollingSpireFitActivity() {

    /**
     * Assigned only when contentCreator builds the app-mode button, so reading it before then
     * throws UninitializedPropertyAccessException. It is a field because that button's own picker
     * callback must reach back to the view to rewrite its label.
     */
    lateinit var appModeButton : TextView

    override val primaryHeaderText = "Developer Tools"

    override val secondaryHeaderText = "Miscellaneous tools for testing"

    /**
     * A receiver lambda on Anko's _LinearLayout, so padding, dip and every child builder below
     * apply to that container. Children are stacked in the order they are declared.
     */
    override val contentCreator: _LinearLayout.() -> Unit = {
        padding = dip(15)
        topPadding = dip(110)

        linearLayout {
            lparams {
                width = matchParent
                height = wrapContent
                topMargin = dip(20)
            }

            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL

            textView {
                lparams {
                     width = wrapContent
                     height = wrapContent
                }

                text = "Step Data Source: "
                includeFontPadding = false
                textSize = 13f
                textColor = Core.theme.infoScreenHeaderPrimaryLabel
                // Derives a bold face from the view's current typeface, so the font family is kept
                // and only the style changes.
                typeface = Typeface.create(typeface, Typeface.BOLD)
            }

            spinner {
                lparams {
                    width = wrapContent
                    height = wrapContent
                    leftMargin = dip(6)
                }

                val adapter = ArrayAdapter.createFromResource(this@DevOptionsActivity, R.array.step_sources, R.layout.spinner_item)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                // The setSelection call below maps estimated_steps to 0, merge_step_deltas to 1
                // and any other value, including null, to 2. The order of R.array.step_sources
                // therefore has to match these indexes, because the listener stores the chosen
                // item's text back as the value.
                this.adapter = adapter

                // set the selection
                setSelection(when (Gfit.stepSource.value) { "merge_step_deltas" -> 1; "estimated_steps" -> 0; else -> 2 })
                // Registration is posted to the view's message queue, so it runs after the
                // setSelection call above instead of during this builder.
                post {
                    setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                            // change the value
                            Gfit.stepSource.value = parent?.getItemAtPosition(pos) as String
                            // A Gfit is constructed with this activity right after the value
                            // changes and is then discarded, so any effect of this line comes from
                            // its constructor.
                            Gfit(this@DevOptionsActivity)

                            // Anchors the message on the enclosing row through the labelled
                            // receiver rather than on the spinner.
                            this@linearLayout.showRoveMessage("Selected step source: " + Gfit.stepSource.value)
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    })
                }
            }
        }

        textView {
            lparams {
                width = dip(200)
                height = dip(30)
                topMargin = dip(15)
            }
            asLightCommonButton()
            textSize = 14f
            includeFontPadding = false
            gravity = Gravity.CENTER
            text = "Sync 60 Days"
            // Every tap starts an independent sync chain, so tapping again while one is running
            // starts another alongside it.
            clicks().subscribe {
                val gfit = Gfit(this@DevOptionsActivity, false)
                // The returned bar is kept so that both the success path and the error path can
                // dismiss it.
                val bar = showRoveMessage("Syncing 60 days of steps...")
                // Fetches 60 days of steps using the user's parsed timezone, which is null when
                // App.user is null. The result goes to syncSteps, and each emission from the sync
                // then triggers a stats request.
                gfit.getStepsForDays(60, App.user?.parsedTimezone).flatMap { steps ->
                    gfit.syncSteps(steps, App.user?.parsedTimezone)
                }.flatMap {
                    // The stats request passes null as its first argument, with a DAY unit and a
                    // YEAR time frame. Only this stage sets schedulers: the request is subscribed
                    // on io and its emissions are delivered on the main thread.
                    Core.api.service.getStats(null, StatsUnitType.DAY.value, TimeFrameType.YEAR.value)
                          .subscribeOn(Schedulers.io())
                          .observeOn(AndroidSchedulers.mainThread())
                }.subscribe({
                    bar.dismiss()
                    showRoveMessage("Steps synced!", false, true)
                }, {
                    bar.dismiss()
                    showRoveMessage("Error syncing steps!", true, true)
                    Timber.w(it, "Error syncing steps")
                    it.printStackTrace()
                })
            }
        }

        textView {
            lparams {
                width = dip(200)
                height = dip(30)
                topMargin = dip(15)
            }
            asLightCommonButton()
            textSize = 14f
            includeFontPadding = false
            gravity = Gravity.CENTER
            text = "Request Registration Token"
            clicks().subscribe {
                // Reads the token synchronously. It is null while Firebase has not yet produced
                // one, and the else branch reports that case.
                val fetchedToken = FirebaseInstanceId.getInstance().token
                if (fetchedToken != null) {
                    Toast.makeText(this@DevOptionsActivity, "Token: $fetchedToken", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@DevOptionsActivity, "No token.... Maybe getting it.", Toast.LENGTH_LONG).show()
                }
            }
        }

        textView {
            lparams {
                width = dip(200)
                height = dip(30)
                topMargin = dip(15)
            }
            asLightCommonButton()
            textSize = 14f
            includeFontPadding = false
            gravity = Gravity.CENTER
            text = "Reset Registration Token"
            clicks().subscribe {
                // Acts only when a token currently exists; otherwise the tap has no visible
                // effect.
                if (FirebaseInstanceId.getInstance().token != null) {
                    // deleteInstanceId blocks, so it is wrapped in an Observable subscribed on the
                    // io scheduler. Any exception it throws reaches the error callback instead of
                    // the click stream.
                    Observable.create<Unit> {
                        FirebaseInstanceId.getInstance().deleteInstanceId()
                        it.onNext(Unit)
                        it.onCompleted()
                    }.subscribeOn(Schedulers.io())
                     .observeOn(AndroidSchedulers.mainThread())
                     .subscribe({
                        Toast.makeText(this@DevOptionsActivity, "Token reset!", Toast.LENGTH_SHORT).show()
                    }, {
                        Toast.makeText(this@DevOptionsActivity, "Couldn't reset token. Error: ${it.message}", Toast.LENGTH_SHORT).show()
                        Timber.d(it, "Couldn't reset token")
                    })
                }
            }
        }

        textView {
            lparams {
                width = dip(200)
                height = dip(30)
                topMargin = dip(15)
            }
            asLightCommonButton()
            textSize = 14f
            includeFontPadding = false
            gravity = Gravity.CENTER
            text = "Test Error Reporting"
            clicks().subscribe {
                // Logs a newly created exception at error level. Where it ends up depends on which
                // Timber trees are planted.
                Timber.e(IllegalArgumentException(), "This is an error reporting test")
            }
        }

        textView {
            lparams {
                width = dip(200)
                height = dip(30)
                topMargin = dip(15)
            }
            asLightCommonButton()
            textSize = 14f
            includeFontPadding = false
            gravity = Gravity.CENTER
            text = "Show Google Fit Prompt"
            clicks().subscribe {
                startActivity(Intent(context, GoogleFitActivity::class.java))
            }
        }

        textView {
            lparams {
                width = dip(200)
                height = dip(30)
                topMargin = dip(15)
            }
            asLightCommonButton()
            textSize = 14f
            includeFontPadding = false
            gravity = Gravity.CENTER
            text = "Show Theme Picker"
            clicks().subscribe {
                startActivity(Intent(context, ThemePickerActivity::class.java))
            }
        }

        textView {
            lparams {
                width = dip(200)
                height = dip(30)
                topMargin = dip(15)
            }
            asLightCommonButton()
            textSize = 14f
            includeFontPadding = false
            gravity = Gravity.CENTER
            text = "Show 'Email Sent' Screen"
            clicks().subscribe {
                // Passes a fixed sample address as the extra so the screen can be shown without a
                // real sign-up.
                startActivity(Intent(context, EmailSentActivity::class.java).putExtra(EmailSentActivity.EXTRA_EMAIL_ADDRESS, "user@mail.example"))
            }
        }

        appModeButton = textView {
            lparams {
                width = dip(200)
                height = dip(30)
                topMargin = dip(15)
            }
            textColor = Core.theme.infoScreenHeaderPrimaryLabel
            asLightCommonButton()
            textSize = 14f
            includeFontPadding = false
            gravity = Gravity.CENTER
            text = "App Mode: ${App.current.mode}"
            clicks().subscribe {
                // Offers exactly two choices, PROD and DEV, and passes the current mode's string
                // as the final argument.
                PickerModalView(context,
                        "App Mode",
                        "Warning: changing this could destroy your app experience or make it too amazing.",
                        mutableListOf("PROD", "DEV"),
                        App.current.mode.toString()).prompt().subscribe({
                    // A null response leaves the mode and the label untouched.
                    if (it.response != null) {
                        // valueOf needs an exact constant name: "DEV" gives Modes.DEV, while "dev"
                        // or any unknown string throws and falls back to PROD.
                        App.current.mode = try {
                            App.Modes.valueOf(it.response ?: App.Modes.PROD.toString())
                        } catch (e: Exception) {
                            App.Modes.PROD
                        }
                        // Rewrites the label through the field so it reflects the mode that was
                        // actually stored, including the PROD fallback.
                        appModeButton.text = "App Mode: ${App.current.mode}"
                    }
                }, {
                    Timber.w(it, "Error while picking app mode")
                })
            }
        }

        textView {
            lparams {
                width = wrapContent
                height = wrapContent
                topMargin = dip(30)
            }

            textSize = 14f
            includeFontPadding = false
            textColor = Core.theme.infoScreenHeaderPrimaryLabel
            // Read once while the layout is built, so a background sync that finishes while the
            // screen is open is not shown. A null value displays "never".
            text = "Last Background Sync at: " + (App.lastSynced.value ?: "never")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the screen name is already in place while the base class's
        // onCreate runs.
        setScreenName(EventType.SCREEN_DEV_OPTIONS)
        super.onCreate(savedInstanceState)
    }

    /**
     * Finishes directly and replaces the default exit animation with a stationary/fade-out pair.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.stationary, R.anim.fade_out)
    }

}
