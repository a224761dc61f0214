/*
 * Builds a bottom-sheet modal where the current user sets a password, and sends it to the
 * profile-update endpoint. The init block first builds the view tree with Anko, which fills the
 * lateinit fields. It then turns taps on the set button into one request per accepted tap. Each
 * result either closes the sheet or shows its message as an error on one of the two fields. show()
 * hosts the same prebuilt layout in a new RoveBottomSheetDialog on every call, so the click
 * pipeline is wired once and reused across showings.
 */
package com.cyderel.spirefit.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxTextView
import com.rengwuxian.materialedittext.MaterialEditText
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.RoveBottomSheetDialog
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.components.UserBody
import com.cyderel.spirefit.components.UserResponse
import com.cyderel.spirefit.components.genId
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
import org.json.JSONException
import org.json.JSONObject
import retrofit2.adapter.rxjava.HttpException
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * The view has only a Context constructor, so it cannot be inflated from XML, and the lint warning
 * about that is suppressed.
 */
@SuppressLint("ViewConstructor")
class SetPasswordModalView constructor(context: Context) : LinearLayout(context) {

    /**
     * Null until show() first runs, then replaced on each show(), so the cancel paths always act
     * on the most recent sheet.
     */
    private var setPasswordBottomSheet: RoveBottomSheetDialog? = null

    /**
     * Assigned inside the Anko builders during initCreateLeagueDialogLayout, so reading any of
     * these earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var newPasswordField: SpireMaterialEditText
    private lateinit var confirmPasswordField: SpireMaterialEditText
    private lateinit var setPasswordButton: View

    /**
     * Root of the Anko-built tree; it is not a child of this LinearLayout but becomes the content
     * of each dialog.
     */
    private lateinit var mainLayout: View

    init {
        // Must run before the click wiring below, because setPasswordButton is only assigned while
        // the layout is built.
        initCreateLeagueDialogLayout()
        RxView.clicks(setPasswordButton)
                .map { Unit }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .flatMap {
                    // The button stays disabled and dimmed until the subscriber below handles the
                    // response.
                    this.setPasswordButton.isEnabled = false
                    this.setPasswordButton.alpha = 0.3f

                    val newPass: String = newPasswordField.text.toString()
                    val confirmPass: String = confirmPasswordField.text.toString()

                    // Both fields need non-whitespace text, but the passwords are sent untrimmed.
                    if (!newPass.trim().isEmpty() && !confirmPass.trim().isEmpty()) {
                        val user: User? = App.user
                        // Keeps only the current user's id, null when App.user is null, plus the
                        // two password values.
                        val updatedPassUser = User(user?.id, password = newPass, password_confirmation = confirmPass)

                        // The request runs on the IO scheduler and its result is delivered on the
                        // main thread, where the subscriber touches views.
                        Core.api.service
                                .updateProfile(UserBody(updatedPassUser))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .onErrorReturn {
                                    val failedResponse = UserResponse()
                                    // getSetPasswordError falls back to a default message when
                                    // the error body is not JSON, so the sheet stays open.
                                    failedResponse.responseError = getSetPasswordError(it)
                                    failedResponse
                                }
                    } else Observable.just(UserResponse().apply {
                        responseError = "Password and Password Confirmation are both required"
                    })
                }.publish().apply {
                    subscribe {
                        this@SetPasswordModalView.setPasswordButton.isEnabled = true
                        this@SetPasswordModalView.setPasswordButton.alpha = 1f

                        // A non-null responseError means failure. A message containing "prompt" in
                        // any letter case goes to the confirm field, and any other message goes to
                        // the new-password field. A null error closes the sheet.
                        if (it?.responseError != null) {
                            if (it!!.responseError?.contains("prompt", true) == true) {
                                confirmPasswordField.error = it.responseError
                            } else newPasswordField.error = it.responseError
                        } else setPasswordBottomSheet?.cancel()
                    }
                    connect()
                }
    }

    /**
     * Clears the new-password text and error, then presents mainLayout in a freshly created
     * dialog.
     */
    fun show() {
        newPasswordField.setText("")
        newPasswordField.error = null

        (mainLayout.parent as ViewGroup?)?.removeAllViews()
        setPasswordBottomSheet = RoveBottomSheetDialog(context, R.style.BottomSheetDialog).apply {
            window?.setWindowAnimations(R.style.BottomSheetAnimations)
            window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            setContentView(mainLayout)
            setCancelable(true)
            show()
        }
    }

    /**
     * Does nothing if show() has never been called.
     */
    fun cancel() {
        setPasswordBottomSheet?.cancel()
    }

    /**
     * Returns the built LinearLayout. Its side effect of assigning the lateinit fields is what
     * init relies on.
     */
    private fun initCreateLeagueDialogLayout() = context.linearLayout {
        orientation = LinearLayout.VERTICAL

        topPadding = dip(40)
        backgroundColor = Core.theme.modalBackground
        gravity = Gravity.CENTER_HORIZONTAL

        imageView {
            // The password icon is tinted with the theme's modal icon color.
            val pwdIconDrawable: Drawable? = DrawableGenerator.getTintedDrawable(context, R.drawable.password_icon,
                    Core.theme.modalIcon)
            setImageDrawable(pwdIconDrawable)
        }.lparams(width = wrapContent, height = wrapContent) {
            bottomMargin = context.dip(20)
        }

        textView {
            textColor = Core.theme.modalTitleLabel
            textSize = 24f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            includeFontPadding = false
            text = "Set Password"
        }.lparams(width = wrapContent, height = wrapContent) {
            bottomMargin = context.dip(20)
        }

        textView {
            textColor = Core.theme.modalDescLabel
            textSize = 15f
            leftPadding = dip(40)
            rightPadding = dip(40)
            bottomPadding = dip(18)
            gravity = Gravity.CENTER_HORIZONTAL
            text = Html.fromHtml("If you don’t want to wait for an email to sign in, you can set a password that allows you to login directly to Spire FIT.")
        }.lparams(width = matchParent, height = wrapContent)

        // Each field is inflated from the spire_material_edit_text layout, cast to
        // SpireMaterialEditText, and added to the enclosing linear layout.
        ankoView({ ctx -> LayoutInflater.from(ctx).inflate(R.layout.spire_material_edit_text, null) as SpireMaterialEditText }, theme = -1) {
            id = genId()
            newPasswordField = this
            hint = "New Password"
            // The transformationMethod below is what masks the characters.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            textSize = 18f
            singleLine = true
            setFloatingLabel(MaterialEditText.FLOATING_LABEL_NONE)
            setMetHintTextColor(Core.theme.modalFieldHintText)
            setMetTextColor(Core.theme.modalFieldText)
            setBaseColor(Core.theme.modalFieldHintText)
            setPrimaryColor(Core.theme.modalFieldHintText)
            transformationMethod = PasswordTransformationMethod.getInstance()
            setErrorColor(Core.theme.modalFieldErrorLabel)

            // Any edit clears a shown error, so a server message disappears on the next keystroke.
            // The setText("") in show() also triggers this.
            RxTextView.textChanges(this).subscribe {
                if (error != null) {
                    error = null
                }
            }
        }.lparams(width = matchParent, height = wrapContent) {
            leftMargin = context.dip(40)
            rightMargin = context.dip(40)
            topMargin = context.dip(16)
            bottomMargin = context.dip(14)
        }


        // Same setup as the new-password field, and it receives errors whose text contains
        // "prompt".
        ankoView({ ctx -> LayoutInflater.from(ctx).inflate(R.layout.spire_material_edit_text, null) as SpireMaterialEditText }, theme = -1) {
            id = genId()
            confirmPasswordField = this
            hint = "Re-Type New Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            textSize = 18f
            singleLine = true
            setFloatingLabel(MaterialEditText.FLOATING_LABEL_NONE)
            setMetHintTextColor(Core.theme.modalFieldHintText)
            setMetTextColor(Core.theme.modalFieldText)
            setBaseColor(Core.theme.modalFieldHintText)
            setPrimaryColor(Core.theme.modalFieldHintText)
            transformationMethod = PasswordTransformationMethod.getInstance()
            setErrorColor(Core.theme.modalFieldErrorLabel)

            RxTextView.textChanges(this).subscribe {
                if (error != null) {
                    error = null
                }
            }
        }.lparams(width = matchParent, height = wrapContent) {
            leftMargin = context.dip(40)
            rightMargin = context.dip(40)
            bottomMargin = context.dip(50)
        }

        linearLayout {
            backgroundColor = Core.theme.modalButtonBar
            orientation = LinearLayout.HORIZONTAL

            textView {
                textColor = Core.theme.modalCancelButtonLabel
                textSize = 15f
                gravity = Gravity.CENTER

                leftPadding = dip(40)
                rightPadding = dip(5)
                backgroundResource = R.drawable.background_dark_ripple

                text = "NO THANKS"
            }.lparams(width = wrapContent, height = matchParent)
                    .let {
                        RxView.clicks(it)
                                .map { Unit }
                                .subscribe {
                                    setPasswordBottomSheet?.cancel()
                                }
                    }

            // The weighted space takes up the leftover width, pushing the cancel label to the left
            // and the set button to the right.
            space {}.lparams(width = 0, height = matchParent, weight = 1f)

            textView {
                // Captured here so init can subscribe to its clicks and toggle its enabled state
                // and alpha.
                setPasswordButton = this

                textColor = Core.theme.modalAcceptButtonLabel
                textSize = 15f
                gravity = Gravity.CENTER

                leftPadding = dip(5)
                rightPadding = dip(40)
                typeface = Typeface.DEFAULT_BOLD
                backgroundResource = R.drawable.background_dark_ripple

                text = "SET PASSWORD"
            }.lparams(width = wrapContent, height = matchParent)
        }.lparams(width = matchParent, height = dip(58)) {

        }

        // Records the Anko root so show() can put it into the dialog.
        mainLayout = this
    }

    /**
     * Returns a default message for non-HTTP errors or HTTP errors without a usable message, and
     * the server's error.message when present.
     */
    internal fun getSetPasswordError(e: Throwable): String? {
        // Stays the result unless an HTTP error body carries a message.
        var message: String? = "Error while setting password"

        if (e is HttpException) {
            val responseBody = e.response().errorBody()
            if (responseBody != null) {
                try {
                    // The body is expected to look like {"error":{"message":"Password too
                    // short"}}, which yields "Password too short". A missing error or message key
                    // keeps the default.
                    val jsonObject = JSONObject(responseBody.string())
                    if (jsonObject.has("error")) {
                        // If "error" is present but is not an object, getJSONObject throws
                        // JSONException, which the catch below handles.
                        val errorObject = jsonObject.getJSONObject("error")

                        if (errorObject.has("message")) {
                            message = errorObject.getString("message")
                        }
                    }
                } catch (e1: JSONException) {
                    // Logs the parse failure as a warning before returning the default.
                    Timber.w("Error parsing response body JSON: ${e1.message}")
                    // The default message is kept so the caller still sees an error.
                    return message
                }
            }
        }
        return message
    }

}
