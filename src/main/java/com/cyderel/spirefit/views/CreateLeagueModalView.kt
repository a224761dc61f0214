/*
 * Builds a bottom-sheet modal that creates a league or, when a league id is given, renames it, and
 * turns taps on its confirm button into a shared stream of saved leagues. The constructor first
 * builds the view tree and then wires the button: each throttled tap reads the name field,
 * disables the button, sends a create or update request on the IO scheduler, and re-enables the
 * button when a league or null comes back. Errors are shown on the name field and become null,
 * which is filtered out, so the published stream emits only saved leagues. One internal subscriber
 * closes the sheet on each of them, and show() displays the sheet, reusing the same layout on
 * every call.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Typeface
import android.text.Html
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.textChanges
import com.cyderel.spirefit.R
import com.cyderel.spirefit.RoveBottomSheetDialog
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.CreateLeagueBody
import com.cyderel.spirefit.components.League
import com.cyderel.spirefit.components.Theme
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.views.SpireMaterialEditText

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

import org.json.JSONObject

import retrofit2.adapter.rxjava.HttpException

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onErrorReturnNull
import rx.observables.ConnectableObservable
import rx.schedulers.Schedulers

import timber.log.Timber

class CreateLeagueModalView(
        context: Context,
        val roveTheme: Theme,
        val leagueId: Int? = null,
        var leagueName: String? = null) : LinearLayout(context) {
    /**
     * Null until the first show(), so cancel() before that does nothing; show() replaces it with a
     * new dialog on every call.
     */
    private var createLeagueBottomSheet: RoveBottomSheetDialog? = null
    private lateinit var createLeagueLayout: View
    /**
     * Published and connected in init, so a subscriber added later receives only leagues saved
     * after it subscribes.
     */
    lateinit var createLeagueObservable: ConnectableObservable<League?>
        private set
    private lateinit var createLeagueButton: View
    private lateinit var createLeagueNameField: SpireMaterialEditText

    /**
     * Fixed at construction: a non-null leagueId switches the title, texts, button label and
     * request to update mode.
     */
    private val isUpdate: Boolean = leagueId != null

    init {
        // Must run before the chain below, because it assigns createLeagueButton and
        // createLeagueNameField, which are lateinit and would throw if read first.
        initCreateLeagueDialogLayout()

        // throttleFirst keeps only the first tap in each 500 ms window, so taps at 0 ms and 300 ms
        // send one request and a tap at 600 ms sends another. Because throttleFirst emits off the
        // main thread, observeOn switches back before any view is touched.
        createLeagueObservable = createLeagueButton
                .clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    val leagueNameInput = createLeagueNameField.text.toString()

                    // The button is dimmed and disabled while the request runs, and the map step
                    // below restores it for every outcome.
                    createLeagueButton.alpha = 0.35f
                    createLeagueButton.isEnabled = false

                    // if field is blank/empty, don't make request and set error on field
                    if (leagueNameInput.trim().isEmpty()) {
                        createLeagueNameField.setError("League name is required")
                        // A null is emitted rather than an empty stream so that the map below
                        // still re-enables the button; the filter then drops the null.
                        return@flatMap Observable.just<League>(null)
                    }

                    if (isUpdate) {
                        // isUpdate is true only when leagueId is non-null, so the -1 fallback is
                        // not reached here. doOnError shows the error before onErrorReturnNull
                        // turns it into null, so a failed request does not terminate the outer
                        // stream and later taps still work.
                        return@flatMap Core.api.service
                                .updateLeague(leagueId ?: -1, CreateLeagueBody(leagueNameInput))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnError{this@CreateLeagueModalView.processLeagueCreationError(it) }
                                .map { x -> x?.league }
                                .onErrorReturnNull()
                    } else {
                        return@flatMap Core.api.service
                                .createLeague(CreateLeagueBody(leagueNameInput))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnError{this@CreateLeagueModalView.processLeagueCreationError(it) }
                                .map { x -> x?.league }
                                .onErrorReturnNull()
                    }
                }
                .map { x ->
                    createLeagueButton.alpha = 1.0f
                    // This runs for every value, including the null from a blank name or a failed
                    // request, so the button never stays disabled.
                    createLeagueButton.isEnabled = true

                    return@map x
                }
                .filter{x -> x != null}
                .publish()

        // Connecting before subscribing loses nothing, because values appear only after a tap.
        createLeagueObservable.connect()
        // The empty error handler keeps RxJava from treating an error as unhandled.
        createLeagueObservable.subscribe( {_ ->
            // league saved, close the dialog
            cancel()
        }, {})
    }

    fun show() {
        // The field is reset on every show: it is prefilled with leagueName in update mode and
        // cleared otherwise, and any earlier error is removed.
        createLeagueNameField.setText(if (isUpdate) this.leagueName else "")
        createLeagueNameField.setError(null)

        (createLeagueLayout.parent as? ViewGroup)?.removeAllViews()

        // A view can have only one parent, so the layout was detached from the previous dialog's
        // container above before it is given to this new dialog.
        createLeagueBottomSheet = RoveBottomSheetDialog(context, R.style.BottomSheetDialog)
        createLeagueBottomSheet?.window?.setWindowAnimations(R.style.BottomSheetAnimations)
        createLeagueBottomSheet?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        createLeagueBottomSheet?.setContentView(createLeagueLayout)
        createLeagueBottomSheet?.setCancelable(true)

        createLeagueBottomSheet?.show()
    }

    /**
     * Closes the current dialog; the dialog is cancelable, so the user can also dismiss it without
     * a tap.
     */
    fun cancel() {
        createLeagueBottomSheet?.cancel()
    }

    private fun initCreateLeagueDialogLayout() {
        // Built once in init, and the same view tree is moved into each new dialog.
        createLeagueLayout = context.linearLayout {
            orientation = LinearLayout.VERTICAL
            topPadding = dip(40)
            backgroundColor = roveTheme.modalBackground
            gravity = Gravity.CENTER_HORIZONTAL

            imageView {
                setImageDrawable(DrawableGenerator.getTintedDrawable(context, R.drawable.leagues_icon, roveTheme.modalIcon))
            }.lparams(wrapContent, wrapContent) {
                bottomMargin = dip(20)
            }

            textView {
                textColor = roveTheme.modalTitleLabel
                textSize = 24f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                includeFontPadding = false

                text = if (isUpdate) "Update League" else "Create League"
            }.lparams(wrapContent, wrapContent) {
                bottomMargin = dip(20)
            }

            textView {
                textColor = roveTheme.modalDescLabel
                textSize = 15f
                leftPadding = dip(40)
                rightPadding = dip(40)
                bottomPadding = dip(35)
                gravity = Gravity.CENTER_HORIZONTAL

                text = if (isUpdate) "Update the name of your league" else Html.fromHtml("Once you create your league, you can invite others to join and compete in step competitions.")
            }.lparams(matchParent, wrapContent)

            // The edit text is inflated from XML instead of being built in code, then configured
            // here and kept in createLeagueNameField for validation and error display.
            ankoView({ ctx -> LayoutInflater.from(ctx).inflate(R.layout.spire_material_edit_text, null) as SpireMaterialEditText }, theme = -1) {
                createLeagueNameField = this
                hint = "League Name"
                inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                textSize = 18f
                singleLine = true
                gravity = Gravity.CENTER
                setFloatingLabel(0)
                setMetHintTextColor(roveTheme.modalFieldHintText)
                setMetTextColor(roveTheme.modalFieldText)
                setBaseColor(roveTheme.modalFieldHintText)
                setPrimaryColor(roveTheme.modalFieldHintText)
                setErrorColor(roveTheme.modalFieldErrorLabel)
            }.lparams(matchParent, wrapContent) {
                leftMargin = dip(40)
                rightMargin = dip(40)
                topMargin = dip(16)
                bottomMargin = dip(60)
            }.apply {
                // Any edit clears a shown error, so a message from a failed request or a blank
                // name disappears once the user types.
                textChanges().subscribe({
                    // clear error on change
                    if (error != null) {
                        setError(null)
                    }
                })
            }

            linearLayout {
                backgroundColor = roveTheme.modalButtonBar
                orientation = LinearLayout.HORIZONTAL

                textView {
                    textColor = roveTheme.modalCancelButtonLabel
                    textSize = 15f
                    gravity = Gravity.CENTER
                    leftPadding = dip(40)
                    rightPadding = dip(5)
                    backgroundResource = R.drawable.background_dark_ripple

                    text = "NO THANKS"
                }.lparams(wrapContent, matchParent).clicks().subscribe {
                    createLeagueBottomSheet?.cancel()
                }

                // The weighted space takes the remaining width, which pushes the two buttons to
                // opposite edges of the bar.
                space().lparams(width = 0, height = matchParent) {
                    weight = 1f
                }

                // This is the view whose taps drive createLeagueObservable.
                createLeagueButton = textView {
                    textColor = roveTheme.modalAcceptButtonLabel
                    textSize = 15f
                    gravity = Gravity.CENTER
                    leftPadding = dip(5)
                    rightPadding = dip(40)
                    typeface = Typeface.DEFAULT_BOLD
                    backgroundResource = R.drawable.background_dark_ripple

                    text = if (isUpdate) "UPDATE" else "CREATE LEAGUE"
                }.lparams(wrapContent, matchParent)
            }.lparams(matchParent, dip(58))
        }
    }


    /**
     * Chooses the message for the name field from the failure. For an HTTP error whose body parses
     * as {"error":{"validation":{"league_name":["is taken"]}}}, the field shows "League name is
     * taken". A validation object takes precedence over error.message. For a body with neither
     * key, or one that fails to parse, the field gets no error, and a parse failure is only
     * logged.
     */
    internal fun processLeagueCreationError(e: Throwable) {
        if (e is HttpException) {
            val responseBody = e.response().errorBody()
            if (responseBody != null) {
                try {
                    // Only the first entry of the league_name array is used, with the prefix
                    // "League name" added.
                    val errorJson = responseBody.string()
                    val jsonObject = JSONObject(errorJson)
                    if (jsonObject.has("error")) {
                        val jsonError = jsonObject.getJSONObject("error")
                        if (jsonError.has("validation")) {
                            val jsonValidation = jsonError.getJSONObject("validation")
                            if (jsonValidation.has("league_name")) {
                                val errorString = "League name ${jsonValidation.getJSONArray("league_name")[0]}"
                                createLeagueNameField.error = errorString
                            }
                        } else if (jsonError.has("message")) {
                            createLeagueNameField.error = jsonError.getString("message")
                        }
                    }
                } catch (ex: Exception) {
                    Timber.w(ex, "Error parsing response body JSON: ${ex.message}")
                }
            }
        } else {
            // A failure that is not an HTTP error uses the exception's message, or a generic text
            // if the message is null.
            createLeagueNameField.error = e.message ?: "Unable to create league"
        }
    }
}
