/*
 * Lets the user edit their display name and profile photo. onCreate builds the screen and a
 * reusable picker sheet, routes the photo button through a camera and storage permission check to
 * that sheet, and sends the name plus any upload token to updateProfile when Done is tapped. A
 * picked image comes back through onActivityResult, where it is scaled, shown, JPEG-encoded and
 * passed to uploadBitmapByteArray, which keeps the returned token in imageUploadToken for the next
 * Done. initialLoad shows the cached avatar, then refreshes the user from getMe. isUploadingPhoto
 * and setLoading keep that refresh from hiding the spinner during an upload or clearing a freshly
 * picked photo.
 */
package com.cyderel.spirefit.activities

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.textChanges
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.RoveBottomSheetDialog
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.components.UserBody
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.tracking.EventResult
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import com.cyderel.spirefit.hideKeyboard
import com.tbruyelle.rxpermissions.RxPermissions
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.kotlin.bindUntilEvent

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageBitmap
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

import java.io.ByteArrayOutputStream
import java.io.File

class EditProfileActivity : SpireFitActivity() {
    companion object {
        /**
         * Intent extra key read in onCreate. When it is true, a successful save opens MainActivity
         * instead of just closing this screen.
         */
        val EXTRA_IS_WELCOME_FLOW = "isWelcomeFlow"
    }
    lateinit var mainUi: EditProfileActivityUi<EditProfileActivity>
    /**
     * Token returned by the last successful media upload in this session, sent as avatar_token on
     * Done. It stays null until an upload succeeds, and a failed upload leaves the previous value
     * in place.
     */
    var imageUploadToken: String? = null
    var isWelcomeFlow = false
    /**
     * True from the start of a photo upload until it succeeds or fails. initialLoad checks it so
     * its own completion does not clear the spinner or the picked image.
     */
    private var isUploadingPhoto = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window background is cleared before super.onCreate and before the content view is
        // set.
        window.setBackgroundDrawableResource(android.R.color.transparent)
        super.onCreate(savedInstanceState)
        setScreenName(EventType.SCREEN_EDIT_PROFILE)
        mainUi = EditProfileActivityUi()
        mainUi.setContentView(this)
        window.statusBarColor = Core.theme.backgroundGradientStart

        // A missing intent or a missing extra both count as a normal edit rather than the welcome
        // flow.
        isWelcomeFlow = intent?.getBooleanExtra(EXTRA_IS_WELCOME_FLOW, false) ?: false

        // Both locals are captured by the click lambdas below, so they must be vars that those
        // handlers can read or replace later.
        var pickerBottomSheet: RoveBottomSheetDialog? = null
        var pickerOptionLayout: LinearLayout? = null

        // Options shown in the photo picker bottom sheet
        baseContext.verticalLayout {
            backgroundColor = Core.theme.modalBackground
            textView {
                leftPadding = dip(15)
                gravity = Gravity.CENTER_VERTICAL
                textColor = Core.theme.modalTitleLabel
                textSize = 16f
                includeFontPadding = false
                text = "Open Gallery"
                background = OpaqueButtonDrawable.generateStatefulDrawable(
                        Core.theme.backgroundGradientEnd,
                        Core.theme.backgroundGradientEnd,
                        0,
                        0
                )
            }.lparams {
                width = matchParent
                height = dip(50)
            }.clicks()
                    .subscribe {
                        // The sheet is closed before the picker starts. The chosen image arrives
                        // later in onActivityResult; the second argument is EasyImage's type
                        // value, passed back there as type.
                        pickerBottomSheet?.cancel()
                        EasyImage.openGallery(this@EditProfileActivity, 0)
                    }

            textView {
                leftPadding = dip(15)
                gravity = Gravity.CENTER_VERTICAL
                textColor = Core.theme.modalTitleLabel
                textSize = 16f
                includeFontPadding = false
                text = "Take Photo"
                background = OpaqueButtonDrawable.generateStatefulDrawable(
                        Core.theme.backgroundGradientEnd,
                        Core.theme.backgroundGradientEnd,
                        0,
                        0
                )
            }.lparams {
                width = matchParent
                height = dip(50)
            }.clicks()
                    .subscribe {
                        pickerBottomSheet?.cancel()
                        EasyImage.openCamera(this@EditProfileActivity, 0)
                    }

            textView {
                leftPadding = dip(15)
                gravity = Gravity.CENTER_VERTICAL
                textColor = Core.theme.modalDescLabel
                textSize = 16f
                includeFontPadding = false
                text = "Cancel"
                background = OpaqueButtonDrawable.generateStatefulDrawable(
                        Core.theme.backgroundGradientEnd,
                        Core.theme.backgroundGradientEnd,
                        0,
                        0
                )
            }.lparams {
                width = matchParent
                height = dip(50)
            }.clicks()
                    .subscribe {
                        // Cancel only closes the sheet and starts no picker.
                        pickerBottomSheet?.cancel()
                    }
        }.apply {
            // The reference is stored so the permission handler can reparent the layout into each
            // new dialog.
            pickerOptionLayout = this
        }

        // Prefills the name field from the cached user
        mainUi.nameField.setText(App.user?.name)

        // Hides error state when the name changes
        mainUi.nameField.textChanges()
                .subscribe {
                    // Clears the blank-name error set by the Done handler as soon as the user
                    // edits the field.
                    mainUi.nameField.error = null
                }

        mainUi.profilePicButton.clicks()
        .flatMap{
            // ensureEach emits one result per permission, and reduce ANDs them into a single
            // Boolean. For example, storage granted and camera denied gives true && false = false,
            // so the sheet is not shown.
            Observable.just(null)
                    .compose(RxPermissions.getInstance(this)
                            .ensureEach(
                                    "android.permission.WRITE_EXTERNAL_STORAGE",
                                    "android.permission.CAMERA"
                            ))
                    .map { it.granted }
                    .reduce { x: Boolean, y: Boolean ->
                        x && y
                    }
        }
        .subscribe({
            if (it) {
                (pickerOptionLayout?.parent as ViewGroup?)?.removeAllViews()
                pickerBottomSheet = RoveBottomSheetDialog(this,
                        R.style.BottomSheetDialog).apply {
                    window?.setWindowAnimations(R.style.BottomSheetAnimations)
                    setContentView(pickerOptionLayout)
                    setCancelable(true)
                    show()
                }
            } else {
                showRoveMessage(mainUi.coordinatorLayout, "App does not have permission to view photos")
            }
        }, {
            // A permission stream error is shown to the user with the same message as a denial,
            // and is also logged.
            showRoveMessage(mainUi.coordinatorLayout, "App does not have permission to view photos")
            Timber.w(it, "Error while ensuring permissions for photo picker")
        })

        // Submits profile when done is tapped
        var isLoading = false
        // isLoading is a local captured by this handler. It drops Done taps while an update
        // request is in flight and is reset in both result callbacks.
        mainUi.doneButton.clicks()
                .filter {
                    !isLoading
                }
                .subscribe {
                    hideKeyboard(mainUi.doneButton, 100L)
                    val nameText = mainUi.nameField.text
                    // A null, empty or whitespace-only name stops here with a field error and no
                    // request.
                    if (nameText.isNullOrBlank()) {
                        mainUi.nameField.error = "Your name can't be blank!"
                    } else {
                        isLoading = true
                        val updatedUser = User().apply {
                            id = App.user?.id
                            name = mainUi.nameField.text.toString()
                            // If no photo was uploaded in this session this is null, and the
                            // request carries no new avatar token.
                            avatar_token = imageUploadToken
                        }

                        setLoading(true)
                        Core.api.service.updateProfile(
                                UserBody(
                                        user = updatedUser
                                )
                        )
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map {
                                    // The name falls back to the current value when the response
                                    // has none. The two avatar fields are overwritten even with
                                    // null, and the result is persisted through authCache.sync.
                                    App.user?.name = it?.user?.name ?: App.user?.name
                                    App.user?.avatar_uri = it?.user?.avatar_uri
                                    App.user?.avatar_url = it?.user?.avatar_url
                                    App.authCache.sync()
                                }
                                .bindUntilEvent(this@EditProfileActivity, ActivityEvent.DESTROY)
                                .subscribe({
                                    isLoading = false
                                    setLoading(false)
                                    trackEvent(EventType.EVENT_UPDATE_PROFILE, EventResult.SUCCESS)
                                    if (isWelcomeFlow) {
                                        // In the welcome flow the user moves on to MainActivity
                                        // with a slide animation, and this screen finishes after
                                        // the transition.
                                        val bundle = ActivityOptions.makeCustomAnimation(this@EditProfileActivity, R.anim.slide_in_right, R.anim.slide_out_partial_left).toBundle()
                                        val mainIntent = Intent(this@EditProfileActivity, MainActivity::class.java)
                                        startActivity(mainIntent, bundle)
                                        finishAfterTransition()
                                    } else {
                                        // Outside the welcome flow the screen simply closes with a
                                        // fade.
                                        finish()
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                                    }
                                }, {
                                    trackEvent(EventType.EVENT_UPDATE_PROFILE, EventResult.FAILURE)
                                    Timber.w(it, it.message)
                                    showRoveMessage(mainUi.coordinatorLayout, "There was an error updating your profile!")
                                    setLoading(false)
                                    isLoading = false
                                })
                    }
                }

        initialLoad()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Everything, including EasyImage's handling, is wrapped so that any exception while
        // processing a picker result is logged instead of propagating out of the callback.
        try {
            super.onActivityResult(requestCode, resultCode, data)
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
                override fun onImagePicked(file: File?, source: EasyImage.ImageSource?, type: Int) {
                    // Glide's submit().get() blocks until the bitmap is decoded, so this runs on
                    // the io scheduler. The image is scaled to fit within 512×512 before display
                    // and upload.
                    Observable.fromCallable {
                        Glide.with(this@EditProfileActivity)
                                .asBitmap()
                                .load(file)
                                .submit(512, 512)
                                .get()
                    }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                mainUi.profilePicImage.imageBitmap = it
                                val byteArrayStream = ByteArrayOutputStream()
                                // The displayed bitmap is encoded as JPEG at quality 80 into
                                // memory, and those bytes are what gets uploaded.
                                it.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayStream)
                                uploadBitmapByteArray(byteArrayStream.toByteArray())
                            }, {
                                // On a decode failure the preview is cleared, and nothing is
                                // uploaded, so imageUploadToken keeps its previous value.
                                mainUi.profilePicImage.imageBitmap = null
                                showRoveMessage(mainUi.coordinatorLayout, "There was an error while setting your profile photo!")
                                Timber.w(it, "Error while setting profile photo")
                            })
                }

                override fun onImagePickerError(e: Exception, source: EasyImage.ImageSource, type: Int) {
                    showRoveMessage(mainUi.coordinatorLayout, "Unable to select photo!")
                    Timber.e(e, "Error while selecting photo for profile")
                }
            })
        } catch (e: Exception) {
            Timber.w(e, "Error while handling result of image picker")
        }
    }

    override fun onBackPressed() {
        // Both branches finish the activity; only the normal edit flow adds the fade transition.
        if (!isWelcomeFlow) {
            finish()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        } else {
            finish()
        }
    }

    /**
     * Shows the cached avatar at once, then fetches the user again and updates the name and, if it
     * changed, the avatar.
     */
    fun initialLoad() {
        // The map is built inside the lambda, so App.token is read each time the headers are
        // requested rather than once here.
        val authHeaders = Headers {
            mutableMapOf(
                    "Authorization" to "Bearer ${App.token}"
            )
        }
        var glideUrl = GlideUrl(Core.api.getImageUrl(App.user?.avatar_url, 500, 500), authHeaders)
        // Remembers the URL shown by the first load so the refresh below only reloads the image
        // when the server returns a different one.
        var cachedAvatarUrl = App.user?.avatar_url

        val builder = Glide.with(this)
                        .setDefaultRequestOptions(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA))
                        .load(glideUrl)
        builder.into(mainUi.profilePicImage)

        Core.api.service.getMe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // Unlike the update path, the refreshed name is copied without falling back,
                    // so a response without a user or name sets it to null.
                    App.user?.name = it?.user?.name
                    App.user?.avatar_uri = it?.user?.avatar_uri
                    App.user?.avatar_url = it?.user?.avatar_url
                    App.authCache.sync()
                }
                .bindUntilEvent(this@EditProfileActivity, ActivityEvent.DESTROY)
                .subscribe({
                    // Populates UI with the refreshed user data
                    mainUi.nameField.setText(App.user?.name)
                    val userAvatarUrl = App.user?.avatar_url
                    // An empty URL or one containing "missing" counts as having no avatar.
                    if (!userAvatarUrl.isNullOrEmpty() && !userAvatarUrl.contains("missing")) {
                        // This rebuilt URL carries the same Authorization header as the first load.
                        glideUrl = GlideUrl(Core.api.getImageUrl(userAvatarUrl, 500, 500), authHeaders)
                        if (userAvatarUrl != cachedAvatarUrl) {
                            Glide.with(this@EditProfileActivity)
                                    .setDefaultRequestOptions(RequestOptions
                                            .diskCacheStrategyOf(DiskCacheStrategy.DATA)
                                            .skipMemoryCache(true)
                                            .dontAnimate()
                                            .dontTransform()
                                    )
                                    .load(glideUrl)
                                    .into(mainUi.profilePicImage)
                        }
                    } else if (imageUploadToken == null && !isUploadingPhoto) {
                        // The preview is only cleared when the user has not picked a photo in this
                        // session (no token and no upload running). This keeps the refresh from
                        // wiping a new image.
                        mainUi.profilePicImage.imageBitmap = null
                    }
                    // While an upload is running, the spinner is left on for uploadBitmapByteArray
                    // to clear when it finishes.
                    if (!isUploadingPhoto) setLoading(false)
                }, {
                    showRoveMessage(mainUi.coordinatorLayout, "Unable to load your data! Please try again.")
                    Timber.w(it, "Unable to load current user data")
                    if (!isUploadingPhoto) setLoading(false)
                })
    }

    /**
     * Sends the encoded photo as a multipart form part named "media" and stores the returned token
     * in imageUploadToken. The profile itself only changes when Done is tapped later.
     */
    fun uploadBitmapByteArray(byteArray: ByteArray?) {
        val bitmapByteArrayRequest = RequestBody.create(
                MediaType.parse("application/image"),
                byteArray
        )

        val multipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("media", "media", bitmapByteArrayRequest)
                .build()

        mainUi.doneButton.alpha = 0.5f
        // The flag is set before the request starts so a getMe result arriving during the upload
        // leaves both the spinner and the preview alone.
        isUploadingPhoto = true
        setLoading(true)
        // The upload call is made inside flatMap, so the request is created only when this chain
        // is subscribed, on the line below.
        Observable.just<Void>(null)
                .flatMap {
                    Core.api.service.uploadMedia(multipartBody)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                }
                .bindUntilEvent(this@EditProfileActivity, ActivityEvent.DESTROY)
                .subscribe({
                    val media_upload = it?.media_upload
                    // If the response has no media_upload, the token becomes null and Done sends
                    // no avatar.
                    imageUploadToken = media_upload?.token
                    isUploadingPhoto = false
                    setLoading(false)
                }, {
                    showRoveMessage(mainUi.coordinatorLayout, "Error while uploading profile photo")
                    Timber.w(it, "Error while uploading profile photo")
                    isUploadingPhoto = false
                    setLoading(false)
                })
    }

    /**
     * Disables Done and dims it while busy. The refresh layout is enabled only while loading, so
     * the user cannot pull to refresh at other times.
     */
    fun setLoading(loading: Boolean) {
        if (loading) {
            mainUi.swipeRefreshLayout.isEnabled = true
            mainUi.doneButton.isEnabled = false
            mainUi.doneButton.alpha = 0.3f
            // isRefreshing is set through post, so it runs from the view's message queue after the
            // current pass rather than immediately.
            mainUi.swipeRefreshLayout.post {
                mainUi.swipeRefreshLayout.isRefreshing = true
            }
        } else {
            mainUi.doneButton.isEnabled = true
            mainUi.doneButton.alpha = 1f
            mainUi.swipeRefreshLayout.post {
                mainUi.swipeRefreshLayout.isRefreshing = false
            }
            // The layout is disabled at once, while clearing isRefreshing waits on the posted
            // runnable above.
            mainUi.swipeRefreshLayout.isEnabled = false
        }
    }
}
