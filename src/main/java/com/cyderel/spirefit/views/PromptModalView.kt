/*
 * Shows a bottom-sheet prompt with an optional icon or badge, a title, a description, an optional
 * custom view and a cancel/accept bar, then runs a subclass-supplied worker when accept is tapped.
 * Accept taps go into acceptSubject, which feeds one hot stream built and connected in init and
 * shared by every prompt() call. prompt() rebuilds the layout from the public properties, opens a
 * new dialog and returns a view of that stream limited to the current sheet. Set title,
 * description, icons and texts before calling prompt(), because buildLayout reads them only then.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cyderel.spirefit.R
import com.cyderel.spirefit.RoveBottomSheetDialog
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.wrapContextIfNeeded
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.observables.ConnectableObservable
import rx.subjects.PublishSubject

abstract class PromptModalView<T>(context: Context) : LinearLayout(context) {
    /**
     * A response with proceed true closes the sheet and reaches prompt() subscribers; with false
     * the sheet stays open and the response is filtered out.
     */
    open class PromptResponse<T>(var response: T, var proceed: Boolean = true)

    /**
     * Created once per view. Its pipeline reads acceptButton and bottomSheet when each tap
     * arrives, so it always acts on the most recently built sheet.
     */
    private var workerObservable: ConnectableObservable<PromptResponse<T>>
    /**
     * Called once per accepted tap inside flatMap, not during construction, so subclass state is
     * ready by then. It may emit several responses, and each one goes through the closing map.
     */
    abstract fun getWorkerObservable(): Observable<PromptResponse<T>>

    private val acceptSubject: PublishSubject<Unit> = PublishSubject.create()
    /**
     * Replaced on every prompt(). Its identity tells a returned stream whether its sheet is still
     * the current one.
     */
    protected var bottomSheet: RoveBottomSheetDialog? = null
    var actionColor: Int = Core.theme.modalAcceptButtonLabel
    var title: String? = null
    var description: String? = null
    /**
     * An icon appears only when this is non-null and useProBadge is false. iconDrawable is shown
     * instead of the tinted resource, but only if this is also set.
     */
    var iconResource: Int? = null
    /**
     * Detached from any existing parent and placed below the description. It also shrinks the
     * description's bottom padding from 80dp to 18dp.
     */
    var customLayout: ViewGroup? = null
    protected lateinit var sheetLayout: View

    protected lateinit var descLabel: TextView
    protected lateinit var acceptButton: View

    var iconDrawable: Drawable? = null
    var useProBadge = false

    var cancelText = "CANCEL"
    var acceptText = "CONFIRM"

    init {
        // Throttle accept taps and keep the accept button disabled while the worker runs
        this.workerObservable = this.acceptSubject
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // Dims and disables accept while the worker runs. throttleFirst also drops any
                    // tap within 500 ms of an accepted one.
                    this@PromptModalView.acceptButton.alpha = 0.35f
                    this@PromptModalView.acceptButton.isEnabled = false
                }
                .flatMap {
                    // Swallows worker errors so the shared stream is not terminated and later taps
                    // still work. The button is re-enabled and nothing is emitted.
                    this.getWorkerObservable().onErrorResumeNext { _ ->
                        this@PromptModalView.acceptButton.alpha = 1.0f
                        this@PromptModalView.acceptButton.isEnabled = true
                        Observable.empty<PromptResponse<T>>()
                    }
                }
                .map {
                    // Only a proceeding response closes the sheet, but the button is restored
                    // either way so the user can try again.
                    if (it.proceed) this@PromptModalView.bottomSheet?.cancel()
                    this@PromptModalView.acceptButton.alpha = 1.0f
                    this@PromptModalView.acceptButton.isEnabled = true
                    it
                }
                .publish()
        // Connected at once so taps are processed regardless of whether anyone has subscribed yet.
        this.workerObservable.connect()
    }

    fun prompt(): Observable<PromptResponse<T>> {
        // Rebuilds every view, so property changes made since the last prompt take effect.
        this.buildLayout()

        (this.sheetLayout.parent as ViewGroup?)?.removeAllViews()

        this.bottomSheet = RoveBottomSheetDialog(this.context, R.style.BottomSheetDialog)

        this.bottomSheet?.window?.setWindowAnimations(R.style.BottomSheetAnimations)
        this.bottomSheet?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        this.bottomSheet?.setContentView(this.sheetLayout)
        this.bottomSheet?.setCancelable(true)

        this.bottomSheet?.show()

        // Subscribers only see responses emitted after they subscribe, because the published
        // stream does not replay earlier ones. Each stream ends after its one closing response, or
        // once a later prompt has replaced its sheet, so it never sees another prompt's answer.
        val sheet = this.bottomSheet
        // filter skips non-proceeding responses and take(1) completes after the first proceeding
        // one. Cancelling the sheet emits nothing.
        return this.workerObservable.takeWhile { this.bottomSheet === sheet }.filter { it.proceed }.take(1)
    }

    /**
     * Children are added in order: badge or icon, title, description, custom layout, button bar.
     */
    private fun buildLayout() {
        this.sheetLayout = context.linearLayout {
            orientation = LinearLayout.VERTICAL

            backgroundColor = Core.theme.modalBackground

            gravity = Gravity.CENTER_HORIZONTAL

            // Uses 40dp when there is neither a custom layout nor an icon resource, otherwise
            // 30dp. useProBadge is not considered, so a badge without iconResource still gets
            // 40dp.
            topPadding = if (customLayout == null && iconResource == null) dip(40) else dip(30)

            if (useProBadge) {
                // Inflates ProBadgeView the same way the Anko DSL builders do, then attaches it to
                // this layout.
                val badge = AnkoInternals.initiateView(
                        wrapContextIfNeeded(AnkoInternals.getContext(this), 0), ProBadgeView::class.java)
                badge.bitmap = BitmapFactory.decodeResource(badge.context.resources, R.drawable.pro_rocket_large)
                AnkoInternals.addView(this, badge)
                badge.lparams(width = wrapContent, height = wrapContent) {
                    width = dip(28)
                    height = dip(28)
                    // The gap under the image is 20dp when a title follows and 40dp when the
                    // description comes next.
                    bottomMargin = dip(if (title != null) 20 else 40)
                }
            } else if (iconResource != null) {
                imageView {
                    scaleType = ImageView.ScaleType.CENTER
                    if (iconDrawable != null) {
                        setImageDrawable(iconDrawable)
                    } else if (iconResource != null) {
                        val drawable = DrawableGenerator.getTintedDrawable(context, iconResource
                                ?: -1, Core.theme.modalIcon)
                        setImageDrawable(drawable)
                    }
                }.lparams {
                    width = dip(30)
                    height = dip(30)
                    bottomMargin = dip(if (title != null) 20 else 40)
                }
            }

            if (title != null) {
                textView {
                    textColor = Core.theme.modalTitleLabel
                    textSize = 24f
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    includeFontPadding = false
                    text = title
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    bottomMargin = dip(20)
                }
            }

            // Always added, even when description is null, so its padding still shapes the sheet.
            descLabel = textView {
                textColor = Core.theme.modalDescLabel
                textSize = 15f
                leftPadding = dip(40)
                rightPadding = dip(40)
                bottomPadding = dip(if (customLayout != null) 18 else 80)
                gravity = Gravity.CENTER_HORIZONTAL
                text = description
            }.lparams {
                width = matchParent
                height = wrapContent
            }

            customLayout?.also {
                // A view that already has a parent cannot be added elsewhere, so it is removed
                // first; otherwise reusing it across prompts would fail.
                it.parent?.also { parent ->
                    (parent as ViewGroup).removeView(it)
                }
                addView(it)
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
                    text = cancelText
                    setOnClickListener {
                        // Closes the sheet without emitting, so the caller gets no response.
                        this@PromptModalView.bottomSheet?.cancel()
                    }
                }.lparams {
                    width = wrapContent
                    height = matchParent
                }

                // The weighted gap pushes cancel to the left edge and accept to the right.
                space().lparams {
                    width = 0
                    height = matchParent
                    weight = 1f
                }

                // Reassigned on each build. The init pipeline resolves this field at emission
                // time, so it dims the button of the sheet currently shown.
                this@PromptModalView.acceptButton = textView {
                    textColor = actionColor
                    textSize = 15f
                    gravity = Gravity.CENTER
                    leftPadding = dip(5)
                    rightPadding = dip(40)

                    typeface = Typeface.DEFAULT_BOLD

                    backgroundResource = R.drawable.background_dark_ripple
                    text = acceptText
                    setOnClickListener {
                        // Each tap only signals the subject; throttling, the worker and closing
                        // the sheet all happen in the pipeline built in init.
                        this@PromptModalView.acceptSubject.onNext(Unit)
                    }
                }.lparams {
                    width = wrapContent
                    height = matchParent
                }

            }.lparams {
                width = matchParent
                // The bar has a fixed height of 58dp, and both buttons fill it vertically.
                height = dip(58)
            }

        }
    }
}
