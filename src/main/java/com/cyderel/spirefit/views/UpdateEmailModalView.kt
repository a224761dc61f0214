/*
 * Shows a bottom sheet where the user types a new email address and taps VERIFY to send it to the
 * API as a pending email. The layout is built once, when the view is constructed. Each show()
 * wraps that same layout in a new dialog. Clicks on the button go through a published,
 * already-connected observable that disables the button, checks the input, calls the API,
 * re-enables the button and emits only non-null users, which closes the sheet. processUpdateError
 * turns server errors into messages on the email field.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Typeface
import android.support.design.widget.BottomSheetDialog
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
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.components.UserBody
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.views.SpireMaterialEditText
import org.jetbrains.anko.backgroundColor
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
import java.util.concurrent.TimeUnit

class UpdateEmailModalView(context: Context) : LinearLayout(context) {
	/**
	 * Stays null until show() runs, so cancel() and NEVERMIND do nothing before the first show.
	 */
	private var bottomSheet: BottomSheetDialog? = null
	private lateinit var sheetLayout: View
	/**
	 * Emits the updated User after each successful request, never null. It is connected in init,
	 * so a subscriber only sees updates that happen after it subscribes.
	 */
	lateinit var updateUserObservable: ConnectableObservable<User?>
		private set

	private lateinit var updateButton: View
	private lateinit var emailField: SpireMaterialEditText

	init {
		// This must come before the chain below, because updateButton and emailField are lateinit
		// and are only assigned while the layout is built.
		this.initDialogLayout()

		updateUserObservable = updateButton
				.clicks()
				.throttleFirst(500, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap {
					// The button stays dimmed and disabled while the request runs. The map below
					// turns it back on for every outcome, because both empty input and a failed
					// request become a null emission, not a terminal error.
					updateButton.setAlpha(0.35f)
					updateButton.setEnabled(false)

					val pendingEmail = emailField.text.toString()

					// Input that is only whitespace counts as empty: "   " trims to length 0 and
					// emits null. Other input is sent untrimmed.
					if (pendingEmail.trim().length == 0) {
						emailField.setError("Email address is required")
						Observable.just<User?>(null)
					} else {
						val updateChanges = User(pending_email = pendingEmail)

						val body = UserBody(updateChanges)
						Core.api.service.updateProfile(body)
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.doOnError{
									// This shows the error on the field before onErrorReturnNull
									// swallows it and keeps the click stream alive.
									this@UpdateEmailModalView.processUpdateError(it)
								}
								.map { it?.user }
								.onErrorReturnNull()
					}
				}
				.map{
					// Runs for every inner emission, including the nulls from empty input or a
					// failed request, so the button cannot stay disabled.
					updateButton.setAlpha(1.0f)
					updateButton.setEnabled(true)
					it
				}
				.filter { it != null }
				.publish()

		// Connecting here starts listening for clicks right away, with or without outside
		// subscribers.
		updateUserObservable.connect()

		// The error callback is still needed, because in RxJava 1 a subscription without one
		// throws OnErrorNotImplementedException.
		updateUserObservable.subscribe({
			this@UpdateEmailModalView.cancel()
		}, {
			// Errors are already reported on the email field
		})

	}

	fun show() {
		// Clears the text and error left over from the last time the sheet was open.
		emailField.setText("")
		emailField.setError(null)

		(sheetLayout.parent as ViewGroup?)?.apply {
			// A view can have only one parent, so the layout is detached from the old dialog's
			// container before setContentView gives it to the new one.
			this.removeAllViews()
		}

		bottomSheet = BottomSheetDialog(this@UpdateEmailModalView.context)
		bottomSheet?.window?.setWindowAnimations(R.style.BottomSheetAnimations)
		bottomSheet?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
		bottomSheet?.setContentView(sheetLayout)
		bottomSheet?.setCancelable(true)
		bottomSheet?.show()
	}

	fun cancel() {
		bottomSheet?.cancel()
	}

	private fun initDialogLayout() {
		sheetLayout = with(this@UpdateEmailModalView.context) {
			linearLayout {
				orientation = LinearLayout.VERTICAL
				topPadding = dip(40)
				backgroundColor = Core.theme.modalBackground
				gravity = Gravity.CENTER_HORIZONTAL

				imageView {
					setImageDrawable(DrawableGenerator.getTintedDrawable(context, R.drawable.invite_envelope_icon, Core.theme.modalIcon))
				}.lparams {
					width = wrapContent
					height = wrapContent
					bottomMargin = dip(40)
				}

				textView {
					this@textView.textColor = Core.theme.modalTitleLabel
					textSize = 15f
					leftPadding = dip(40)
					rightPadding = dip(40)
					bottomPadding = dip(35)
					gravity = Gravity.CENTER_HORIZONTAL

					text = "Enter your new email address, and we'll " +
							"send you an email to verify that it's yours."
				}.lparams {
					width = matchParent
					height = wrapContent
				}

				emailField = ankoView({ ctx -> LayoutInflater.from(ctx).inflate(R.layout.spire_material_edit_text, null) as SpireMaterialEditText }, -1) {
					this@ankoView.hint = "email address"
					inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					textSize = 18f
					singleLine = true
					gravity = Gravity.CENTER

					// No floating label
					setFloatingLabel(0)
					setMetHintTextColor(Core.theme.modalFieldHintText)
					setMetTextColor(Core.theme.modalFieldText)
					setBaseColor(Core.theme.modalFieldHintText)
					setPrimaryColor(Core.theme.modalFieldHintText)
					setErrorColor(Core.theme.modalFieldErrorLabel)
				}.lparams {
					width = matchParent
					height = wrapContent
					leftMargin = dip(40)
					rightMargin = dip(40)
					topMargin = dip(16)
					bottomMargin = dip(60)
				}

				// Typing clears a shown error right away.
				emailField.textChanges().subscribe {
					if (emailField.error != null) {
						emailField.setError(null)
					}
				}

				linearLayout {
					backgroundColor = Core.theme.modalButtonBar
					orientation = LinearLayout.HORIZONTAL

					textView {
						setTextColor(Core.theme.modalCancelButtonLabel)
						textSize = 15f
						gravity = Gravity.CENTER
						leftPadding = dip(40)
						rightPadding = dip(5)
						setBackgroundResource(R.drawable.background_dark_ripple)
						text = "NEVERMIND"
					}.lparams {
						width = wrapContent
						height = matchParent
					}.also {
						it.clicks()
								.subscribe {
									bottomSheet?.cancel()
								}
					}

					// The weighted space pushes NEVERMIND to the left edge and VERIFY to the
					// right.
					space{

					}.lparams {
						width = 0
						height = matchParent
						weight = 1f
					}

					updateButton = textView {
						setTextColor(Core.theme.modalAcceptButtonLabel)
						textSize = 15f
						gravity = Gravity.CENTER
						leftPadding = dip(5)
						rightPadding = dip(40)
						typeface = Typeface.DEFAULT_BOLD
						setBackgroundResource(R.drawable.background_dark_ripple)
						text = "VERIFY"
					}.lparams {
						width = wrapContent
						height = matchParent
					}

				}.lparams {
					width = matchParent
					height = dip(58)
				}

				
			}
		}
	}

	
	/**
	 * Returns true once a message is set on the field. For example,
	 * {"error":{"validation":{"pending_email":["is invalid"]}}} shows "Email is invalid", and
	 * {"error":{"message":"X"}} shows "X". It returns false, leaving the field unchanged, for an
	 * HTTP error with no body, JSON without the expected keys, or a body that fails to parse.
	 */
	internal fun processUpdateError(e: Throwable):Boolean {

		if (e is HttpException) {
			val responseBody = e.response().errorBody()
			try {
				if (responseBody != null) {
					// Reading the body with string() consumes it, so it is read only once here.
					val jsonObject = JSONObject(responseBody.string())
					if (jsonObject.has("error")) {

						val errorJson = jsonObject.getJSONObject("error")

						// The validation branch takes precedence: if validation is present but has
						// no pending_email entry, message is not checked.
						if (errorJson.has("validation")) {
							val validationJson = errorJson.getJSONObject("validation")

							if (validationJson.has("pending_email")) {
								val emailErrorString = validationJson.getJSONArray("pending_email").get(0).toString()

								emailField.setError("Email $emailErrorString")
								return true
							}

						}else if(errorJson.has("message")){
							//Found a standard error...
							emailField.setError(errorJson.getString("message"))
							return true
						}
					}
				}
			} catch (e: Exception) {
				// This catches bodies that are not JSON, and keys whose values have the wrong
				// type.
				Timber.w(e, "Error parsing response body JSON: ${e.message}")
				return false
			}

		}else{
			// Any error that is not an HTTP error, such as a network failure, shows its own
			// message, or the fallback text when it has none.
			emailField.setError(e.message ?: "Unable to process email address")
			return true
		}

		return false
	}

}
