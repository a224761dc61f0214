/*
 * Builds a bottom-sheet prompt that confirms or customizes the start of a league step competition,
 * and hands the user's choice back as a stream of PromptResponse values. The constructor lays out
 * a detached view tree, wires click streams to re-render that tree between a summary page and a
 * customize page, and connects the response stream at once. Setting league fills in the summary
 * text; prompt() then shows the sheet and returns the response stream. Accepting or cancelling
 * closes the sheet and emits a Competition built from the highlighted duration button's tag and
 * the open flag, 300 ms later.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.checkedChanges
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.RoveBottomSheetDialog
import com.cyderel.spirefit.components.Competition
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.League
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import com.cyderel.spirefit.transitions.SlideDistance

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalScrollView
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.switch
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

import rx.Observable
import rx.observables.ConnectableObservable
import rx.subjects.PublishSubject

/**
 * The view tree lives in startCompLayout rather than in this LinearLayout, which never gets
 * children here; only startCompLayout is placed in the dialog.
 */
class StartCompetitionModalView : LinearLayout {
    constructor(context: Context): super(context) {
        this.initLayout()

        // Both buttons emit themselves so the subscribers below can branch on the button's current
        // tag, which the render methods swap between pages.
        val acceptButtonObservable = acceptButton.clicks().map { acceptButton }
        val customizeButtonObservable = customizeButton.clicks().map { customizeButton }
        // Merges a start request (true) with a sheet cancel (false) into one response stream,
        // published so every subscriber shares one upstream subscription.
        this.startCompConfirmObservable = Observable.merge(
                startCompSubject.map { true },
                cancelObservable.map { false }
            ).map {
                // Closes the sheet before the response is built.
                cancel()

                // The end time comes from the tag of whichever duration button is highlighted when
                // the response is built. The tag is a DateTime and is formatted as a full ISO-8601
                // string with milliseconds and offset.
                val durationTag = (selectedDurationView.tag as DateTime).toString(ISODateTimeFormat.dateTime())
                // open only changes when LOOKS GOOD is pressed, so toggling the switch and then
                // pressing GO BACK leaves it unchanged.
                val competition = Competition(end_time = durationTag, open = open)
                PromptModalView.PromptResponse(competition, it)
            }.delay(300, TimeUnit.MILLISECONDS).publish()

        // Connecting here subscribes to the shared cancelObservable, which runs its create block
        // and assigns cancelListener. This must happen before show() passes cancelListener to the
        // dialog, or the lateinit read would throw. Responses emitted while nobody is subscribed
        // are dropped.
        this.startCompConfirmObservable.connect()

        // On the summary page the tag is "customize", which opens the customize page. On the
        // customize page it is "cancelCustom", which returns to the summary with an animation and
        // keeps the current duration and switch state.
        customizeButtonObservable.subscribe {
            if (it.tag == "customize") {
                this.renderCustom()
            } else {
                this.renderInitialLayout(this.league, true)
            }
        }

        // On the summary page the tag is "startComp", which sends a start request through the
        // response stream. On the customize page it is "saveComp", which stores the choices,
        // updates the end-time text and animates back to the summary.
        acceptButtonObservable.subscribe {
            if (it.tag == "startComp") {
                startCompSubject.onNext(Unit)
            } else {
                // The displayed end time uses the same hour-floored DateTime tag that is later
                // sent in the response.
                this.endTime = selectedDurationView.tag as DateTime
                this.open = openCompSwitch.isChecked
                this.endTimeValueLabel.text = (selectedDurationView.tag as DateTime).toString("EEEE, MMMM d, h:mm a")

                this.renderInitialLayout(this.league, true)
            }
        }

        // A cancel resets the summary page without an animation, so it is ready if the sheet is
        // shown again.
        cancelObservable.subscribe { this.renderInitialLayout(this.league) }

        val durationViews = listOf(dayDurationButton, weekDurationButton, monthDurationButton)
        val durationSelectionObservable = Observable.merge(
                dayDurationButton.clicks().map { dayDurationButton },
                weekDurationButton.clicks().map { weekDurationButton },
                monthDurationButton.clicks().map { monthDurationButton}
            )

        // startWith selects the week button before any click, so the first pass highlights it and
        // sets durationText to "1 week". Later clicks re-run the same branch for the clicked
        // button.
        durationSelectionObservable.startWith(weekDurationButton).subscribe {
            selectedDurationView = it

            // durationText only reaches the screen when renderInitialLayout rebuilds the body
            // text, not when a button is clicked.
            if (selectedDurationView === dayDurationButton) {
                durationText = "3 days"
            } else if (selectedDurationView === weekDurationButton) {
                durationText = "1 week"
            } else if (selectedDurationView === monthDurationButton) {
                durationText = "1 month"
            }

            // Exactly one button ends up fully opaque with the selected border, and the other two
            // are dimmed to half alpha with a plain border, so the highlight follows the last
            // click.
            for (v in durationViews) {
                if (v === it) {
                    v.alpha = 1f

                    v.background = OpaqueButtonDrawable.generateStatefulDrawable(
                            Core.theme.modalButtonBar, Core.theme.modalSelectorSelectedBorder, 1, 4, Core.theme.modalButtonHighlight)
                } else {
                    v.alpha = 0.5f

                    v.background = OpaqueButtonDrawable.generateStatefulDrawable(
                            Core.theme.modalButtonBar, Core.theme.modalButtonBar, 1, 4, Core.theme.modalButtonHighlight)
                }
            }
        }

        // Thumb and track are tinted once here. The thumb tint is then switched on each checked
        // change.
        this.openCompSwitch.thumbDrawable.setColorFilter(Core.theme.settingSliderThumbIconOn, PorterDuff.Mode.MULTIPLY)
        this.openCompSwitch.trackDrawable.setColorFilter(Core.theme.settingSliderTrack, PorterDuff.Mode.MULTIPLY)
        // RxBinding's checkedChanges also emits the current state on subscribe, so the thumb tint
        // is applied once right away.
        this.openCompSwitch.checkedChanges().subscribe {
            if (it) {
                this.openCompSwitch.thumbDrawable.setColorFilter(Core.theme.settingSliderThumbIconOn, PorterDuff.Mode.MULTIPLY)
            } else {
                this.openCompSwitch.thumbDrawable.setColorFilter(Core.theme.settingSliderThumbIconOff, PorterDuff.Mode.MULTIPLY)
            }
        }
        // Starts unchecked, in line with the open field's default of false.
        this.openCompSwitch.isChecked = false

        // pageTransition animates the switch between pages. It moves and resizes views that stay,
        // fades the PRO badge, and slides the page-specific views in and out through the nested
        // right and left sets.
        this.pageTransition = TransitionSet()

        this.pageTransition?.addTransition(
                ChangeBounds())

        this.pageTransition?.addTransition(
                ChangeTransform())

        // The title is excluded, so its text change is not animated by this set.
        this.pageTransition?.excludeTarget(titleLabel, true)

        // Fades only the PRO badge, which is shown on the customize page.
        val stageTransition = Fade().apply {
            duration = 200
            addTarget(proBadge)
        }

        this.pageTransition?.addTransition(stageTransition)

        // rightTransition targets the customize-only views: the duration label, the duration
        // buttons and the open-competition row.
        this.rightTransition = TransitionSet()
        this.rightTransition?.addTransition(
                Fade()
        )

        // 5 and 3 are the right and left slide edges
        this.rightTransition?.addTransition(SlideDistance(5, App.current.resources.displayMetrics.widthPixels))

        this.rightTransition?.addTarget(durationLabel)
        this.rightTransition?.addTarget(durationScrollView)
        this.rightTransition?.addTarget(openCompLayout)
        // The render methods overwrite this duration on each page change, so the incoming page's
        // views animate for 400 ms and the outgoing ones for 200 ms.
        this.rightTransition?.duration = 400
        this.pageTransition?.addTransition(this.rightTransition)

        // leftTransition targets the summary-only views: the start and end time labels and the
        // body text.
        this.leftTransition = TransitionSet()
        this.leftTransition?.addTransition(
                Fade()
        )

        this.leftTransition?.addTransition(SlideDistance(3, App.current.resources.displayMetrics.widthPixels))

        this.leftTransition?.addTarget(startTimeLabel)
        this.leftTransition?.addTarget(startTimeValueLabel)
        this.leftTransition?.addTarget(endTimeLabel)
        this.leftTransition?.addTarget(endTimeValueLabel)
        this.leftTransition?.addTarget(bodyLabel)
        this.leftTransition?.duration = 200
        this.pageTransition?.addTransition(this.leftTransition)

        // Each tag is now in the user's timezone plus the duration, floored to the hour. For
        // example, a now of 14:37 gives a 3-day tag of 14:00 three days later. Tags are computed
        // once per view, so a sheet left open keeps the times from construction.
        this.dayDurationButton.tag = DateTime.now().withZone(App.user?.parsedTimezone).plusDays(3).hourOfDay().roundFloorCopy()
        this.weekDurationButton.tag = DateTime.now().withZone(App.user?.parsedTimezone).plusDays(7).hourOfDay().roundFloorCopy()
        this.monthDurationButton.tag = DateTime.now().withZone(App.user?.parsedTimezone).plusMonths(1).hourOfDay().roundFloorCopy()
    }

    private lateinit var iconImage: ImageView
    private lateinit var titleLabel: TextView
    private lateinit var bodyLabel: TextView
    // Emits whenever the bottom sheet is cancelled
    private var cancelObservable: Observable<Unit> = Observable.create<Unit> {
        // The create block runs only on the first subscription, thanks to share(), so
        // cancelListener is assigned once and feeds that single subscriber.
        this.cancelListener = DialogInterface.OnCancelListener { _ -> it.onNext(Unit) }
    }.share()
    private lateinit var acceptButton: TextView
    private lateinit var customizeButton: TextView
    private lateinit var buttonSpacer: View
    /**
     * Carries start requests from the accept button into the response stream.
     */
    private val startCompSubject = PublishSubject.create<Unit>()
    /**
     * Assigned and connected in the constructor. The same hot instance is returned by every
     * prompt() call.
     */
    private val startCompConfirmObservable: ConnectableObservable<PromptModalView.PromptResponse<Competition>>
    /**
     * Replaced with a new dialog on each show(); cancel() acts on the most recent one.
     */
    private var startCompBottomSheet: RoveBottomSheetDialog? = null
    private lateinit var cancelListener: DialogInterface.OnCancelListener
    private lateinit var durationLabel: TextView
    /**
     * Phrase put into the summary body text. It must match the starting selection, which is the
     * week button.
     */
    private var durationText: String = "1 week"
    private lateinit var durationScrollView: ViewGroup
    private lateinit var dayDurationButton: TextView
    private lateinit var weekDurationButton: TextView
    private lateinit var monthDurationButton: TextView
    /**
     * Holds the highlighted duration button. It is first set in initLayout so it is never read
     * uninitialised, and then set by the duration click stream.
     */
    private lateinit var selectedDurationView: View
    private lateinit var startTimeLabel: TextView
    private lateinit var startTimeValueLabel: TextView
    private lateinit var endTimeLabel: TextView
    private lateinit var endTimeValueLabel: TextView
    private var endTime: DateTime = DateTime.now().withZone(App.user?.parsedTimezone).plusDays(7).hourOfDay().roundFloorCopy()
    private lateinit var startCompLayout: ViewGroup
    private lateinit var openCompLayout: ViewGroup
    private lateinit var proBadge: View
    private var open = false
    private lateinit var openCompSwitch: Switch

    private var pageTransition: TransitionSet? = null
    private var rightTransition: TransitionSet? = null
    private var leftTransition: TransitionSet? = null

    /**
     * Shows the sheet and returns the shared response stream. A caller that subscribes after a
     * response was emitted does not receive it.
     */
    public fun prompt(): Observable<PromptModalView.PromptResponse<Competition>> {
        this.show()

        return startCompConfirmObservable
    }

    /**
     * The layout may still be attached to a previous dialog. Its parent is cleared first, because
     * a view with a parent cannot be set as another dialog's content.
     */
    private fun show() {
        (this.startCompLayout.parent as ViewGroup?)?.removeAllViews()
        // A new dialog is built for each show. The same layout and the same cancelListener are
        // moved into it.
        this.startCompBottomSheet = RoveBottomSheetDialog(context, R.style.BottomSheetDialog)

        this.startCompBottomSheet?.window?.setWindowAnimations(R.style.BottomSheetAnimations)
        this.startCompBottomSheet?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        this.startCompBottomSheet?.setContentView(this.startCompLayout)
        // Links the dialog's cancel event to cancelObservable and, through it, to a false response
        // and a summary reset.
        this.startCompBottomSheet?.setOnCancelListener(cancelListener)
        this.startCompBottomSheet?.setCancelable(true)

        this.startCompBottomSheet?.show()
    }

    /**
     * Cancels the current dialog, if one has been shown.
     */
    private fun cancel() {
        this.startCompBottomSheet?.cancel()
    }

    /**
     * Setting a non-null league draws the summary page at once without animation. Setting null
     * only clears the stored value and leaves the screen as it was.
     */
    public var league: League? = null
        set(value) {
            field = value

            if (value == null)
                return

            renderInitialLayout(value)
        }

    /**
     * Draws the summary page for the given league and does nothing for null. With isReRender the
     * change is animated. That path, like renderCustom, casts startCompLayout's parent to a
     * non-null ViewGroup, so it requires show() to have attached the layout first.
     */
    private fun renderInitialLayout(value: League?, isReRender: Boolean = false) {
        if (value == null)
            return

        // A null member_count counts as 0. For example, a count of 1 gives the invite layout, and
        // a count of 2 gives the start layout.
        val enoughMembers = when {
            (value.member_count ?: 0) > 1 -> true
            else -> false
        }

        // Summary-page views come in over 400 ms and customize-page views leave over 200 ms.
        if (isReRender) {
            this.rightTransition?.duration = 200
            this.leftTransition?.duration = 400

            TransitionManager.beginDelayedTransition((this.startCompLayout.parent as ViewGroup), this.pageTransition)
        }
        titleLabel.text = "One more step"

        proBadge.visibility = View.GONE
        bodyLabel.visibility = View.VISIBLE
        durationLabel.visibility = View.GONE
        durationScrollView.visibility = View.GONE
        openCompLayout.visibility = View.GONE

        // The accept tag stays "startComp" in both the start and invite layouts, so either button
        // text goes through startCompSubject.
        acceptButton.tag = "startComp"
        acceptButton.text = "START COMPETITION"
        customizeButton.tag = "customize"
        customizeButton.text = "CUSTOMIZE"

        // The shoe icon is used when the league has enough members and the envelope icon
        // otherwise. Both are tinted with the modal icon colour.
        iconImage.setImageDrawable(DrawableGenerator.getTintedDrawable(context, if (enoughMembers) {R.drawable.start_competition_modal_shoe} else {R.drawable.invite_envelope_icon}, Core.theme.modalIcon))
        titleLabel.text = if (enoughMembers) {"One more step"} else {"Invite your crew"}
        // The current durationText is built into the body text here, so a duration chosen on the
        // customize page shows up after LOOKS GOOD or GO BACK.
        bodyLabel.text = if (enoughMembers) {"We’ll split your league into two teams and your step competition will last ${durationText}."} else {"You need more members before you can begin a competition. Invite some friends so you can get started!"}
        startTimeLabel.visibility = if (enoughMembers) {View.VISIBLE} else {View.GONE}
        startTimeValueLabel.visibility =  if (enoughMembers) {View.VISIBLE} else {View.GONE}
        endTimeLabel.visibility = if (enoughMembers) {View.VISIBLE} else {View.GONE}
        endTimeValueLabel.visibility = if (enoughMembers) {View.VISIBLE} else {View.GONE}
        acceptButton.text = if (enoughMembers) {"START COMPETITION"} else {"SEND INVITES"}
        // CUSTOMIZE and its 2 dp spacer appear only with enough members and when pro is not false,
        // so a null pro also shows them.
        if (enoughMembers && value.pro != false) {
            customizeButton.visibility = View.VISIBLE
            buttonSpacer.visibility = View.VISIBLE
        } else {
            customizeButton.visibility = View.GONE
            buttonSpacer.visibility = View.GONE
        }
    }

    /**
     * Switches to the customize page with an animation. Its views come in over 400 ms while the
     * summary views leave over 200 ms. It requires startCompLayout to be attached to the dialog.
     */
    private fun renderCustom() {
        this.rightTransition?.duration = 400
        this.leftTransition?.duration = 200

        TransitionManager.beginDelayedTransition((this.startCompLayout.parent as ViewGroup), this.pageTransition)
        titleLabel.text = "Customize"

        proBadge.visibility = View.VISIBLE
        bodyLabel.visibility = View.GONE
        durationLabel.visibility = View.VISIBLE
        durationScrollView.visibility = View.VISIBLE
        openCompLayout.visibility = View.VISIBLE

        // The new tags send the next accept press to the save branch and the next customize press
        // to the back branch.
        acceptButton.tag = "saveComp"
        acceptButton.text = "LOOKS GOOD"
        customizeButton.tag = "cancelCustom"
        customizeButton.text = "GO BACK"

        startTimeLabel.visibility = View.GONE
        startTimeValueLabel.visibility = View.GONE
        endTimeLabel.visibility = View.GONE
        endTimeValueLabel.visibility = View.GONE
    }

    /**
     * Builds the detached sheet layout with Anko. Each widget the class needs is stored in its
     * field through the qualified this. Customize-only views and the CUSTOMIZE button start
     * hidden.
     */
    private fun initLayout() {
        this.startCompLayout = this.context.linearLayout {
            this.orientation = LinearLayout.VERTICAL
            this.backgroundColor = Core.theme.modalBackground
            this.gravity = Gravity.CENTER_HORIZONTAL

            // Top and bottom margins space the icon away from the sheet edge and from the title.
            this@StartCompetitionModalView.iconImage = imageView {
            }.lparams {
                this.width = wrapContent
                this.height = wrapContent
                this.topMargin = dip(33)
                this.bottomMargin = dip(22)
            }

            this@StartCompetitionModalView.titleLabel = textView {
                this.id = genId()
                this.textColor = Core.theme.modalTitleLabel
                this.textSize = 24f
                this.typeface = MEDIUM_TYPEFACE
                this.includeFontPadding = false
            }.lparams {
                this.width = wrapContent
                this.height = wrapContent
            }

            this@StartCompetitionModalView.proBadge = textView {
                textSize = 9f
                textColor = Core.theme.proBadgeLabel
                includeFontPadding = false
                typeface = Typeface.DEFAULT_BOLD
                background = DrawableGenerator.getRoundedRect(context, 2f, Core.theme.proBadgeIcon)
                gravity = Gravity.CENTER
                this.visibility = View.GONE
                text = "PRO"
            }.lparams {
                this.width = dip(28)
                this.height = dip(12)
                this.topMargin = dip(5)
            }

            this@StartCompetitionModalView.bodyLabel = textView {
                this.id = genId()
                this.textColor = Core.theme.modalTitleLabel
                this.textSize = 15f
                this.leftPadding = dip(40)
                this.rightPadding = dip(40)
                this.gravity = Gravity.CENTER_HORIZONTAL
            }.lparams {
                this.width = matchParent
                this.height = wrapContent
                this.bottomMargin = dip(40)
            }

            this@StartCompetitionModalView.startTimeLabel = textView {
                this.textColor = Core.theme.modalSecondaryLabel
                this.textSize = 12f
                this.includeFontPadding = false
                this.typeface = Typeface.DEFAULT_BOLD
                this.text = "START TIME"
            }.lparams {
                this.width = wrapContent
                this.height = wrapContent
                this.bottomMargin = dip(2)
                this.topMargin = dip(10)
            }

            this@StartCompetitionModalView.startTimeValueLabel = textView {
                this.textColor = Core.theme.modalTitleLabel
                this.textSize = 18f
                this.includeFontPadding = false
                // The start time is fixed at construction as the current hour in the user's
                // timezone, in the same format as the end time.
                this.text = DateTime.now().withZone(App.user?.parsedTimezone).hourOfDay().roundFloorCopy().toString("EEEE, MMMM d, h:mm a")
            }.lparams {
                this.width = wrapContent
                this.height = wrapContent
                this.bottomMargin = dip(15)
            }

            this@StartCompetitionModalView.endTimeLabel = textView {
                this.textColor = Core.theme.modalSecondaryLabel
                this.textSize = 12f
                this.includeFontPadding = false
                this.typeface = Typeface.DEFAULT_BOLD
                this.text = "END TIME"
            }.lparams {
                this.width = wrapContent
                this.height = wrapContent
                this.bottomMargin = dip(2)
            }

            this@StartCompetitionModalView.endTimeValueLabel = textView {
                this.textColor = Core.theme.modalTitleLabel
                this.textSize = 18f
                this.includeFontPadding = false
                // The starting end-time text matches the week button's tag, which is the default
                // selection.
                this.text = DateTime.now().withZone(App.user?.parsedTimezone).plusDays(7).hourOfDay().roundFloorCopy().toString("EEEE, MMMM d, h:mm a")
            }.lparams {
                this.width = wrapContent
                this.height = wrapContent
                this.bottomMargin = dip(42)
            }

            this@StartCompetitionModalView.durationLabel = textView {
                textSize = 12f
                textColor = Core.theme.modalSecondaryLabel
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false
                leftPadding = context.dip(15)
                text = "DURATION"
                visibility = View.GONE
            }.lparams {
                this.width = matchParent
                this.height = wrapContent
                this.topMargin = dip(35)
                this.bottomMargin = dip(12)
            }

            // Horizontal strip of duration buttons, 48 dp tall. clipToPadding is off so the
            // buttons can scroll under the left padding.
            this@StartCompetitionModalView.durationScrollView = horizontalScrollView {
                this.visibility = View.GONE
                this.leftPadding = dip(15)
                this.clipToPadding = false

                linearLayout {
                    this.orientation = LinearLayout.HORIZONTAL

                    // Adds a bold, centred TextView to the inner row and returns it, because
                    // Anko's lparams returns the view it configures.
                    val createButton = { title: String ->
                        textView {
                            text = title
                            gravity = Gravity.CENTER
                            typeface = Typeface.DEFAULT_BOLD
                        }.lparams {
                            this.width = wrapContent
                            this.height = matchParent
                        }
                    }
                    this@StartCompetitionModalView.dayDurationButton = createButton.invoke("3 Days")
                    this@StartCompetitionModalView.weekDurationButton = createButton.invoke("1 Week")
                    this@StartCompetitionModalView.monthDurationButton = createButton.invoke("1 Month")
                    // Sets the default selection before the constructor's click stream reads it.
                    selectedDurationView = this@StartCompetitionModalView.weekDurationButton
                }.lparams {
                    this.width = wrapContent
                    this.height = matchParent
                }
            }.lparams {
                this.width = matchParent
                this.height = dip(48)
            }

            // The row holding the join-after-start switch. The label takes the remaining width and
            // the switch keeps a fixed 50 dp.
            this@StartCompetitionModalView.openCompLayout = linearLayout {
                this.orientation = LinearLayout.HORIZONTAL
                this.gravity = Gravity.CENTER_VERTICAL
                this.leftPadding = dip(15)
                this.rightPadding = dip(10)
                this.visibility = View.GONE

                textView {
                    this.textSize = 16f
                    this.textColor = Core.theme.settingPrimaryLabel
                    this.includeFontPadding = false
                    this.rightPadding = context.dip(35)
                    this.text = "Allow members to join after the competition starts."
                }.lparams {
                    // Weight 1 with width 0 lets the label fill whatever width the switch leaves.
                    this.weight = 1f
                    this.width = 0
                    this.height = wrapContent
                }


                // The thumb is tinted at creation. The constructor tints it again and keeps it in
                // step with the checked state.
                this@StartCompetitionModalView.openCompSwitch = switch {
                    thumbDrawable.setColorFilter(Core.theme.settingSliderThumbIconOn, PorterDuff.Mode.MULTIPLY)
                }.lparams {
                    this.weight = 0f
                    this.width = dip(50)
                    this.height = wrapContent
                }
            }.lparams {
                this.height = wrapContent
                this.width = matchParent
                this.topMargin = dip(55)
                this.bottomMargin = dip(60)
            }

            // Bottom button bar. Customize and accept share the width equally when both are shown;
            // otherwise accept takes the whole bar.
            linearLayout {
                this.orientation = LinearLayout.HORIZONTAL

                this@StartCompetitionModalView.customizeButton = textView {
                    this.textColor = Core.theme.modalCancelButtonLabel
                    this.textSize = 15f
                    this.gravity = Gravity.CENTER
                    this.typeface = Typeface.DEFAULT_BOLD
                    this.background = OpaqueButtonDrawable.generateStatefulDrawable(
                            Core.theme.modalButtonBar, Core.theme.modalButtonBar, 0, 0, Core.theme.modalButtonHighlight)

                    this.text = "CUSTOMIZE"
                    this.visibility = View.GONE
                }.lparams {
                    this.width = 0
                    this.weight = 1f
                    this.height = matchParent
                }

                // A 2 dp divider whose visibility always follows the customize button's.
                this@StartCompetitionModalView.buttonSpacer = view {
                    this.visibility = View.GONE
                }.lparams {
                    this.width = dip(2)
                    this.weight = 0f
                    this.height = matchParent
                }

                this@StartCompetitionModalView.acceptButton = textView {
                    this.textColor = Core.theme.modalAcceptButtonLabel
                    this.textSize = 15f
                    this.gravity = Gravity.CENTER
                    this.typeface = Typeface.DEFAULT_BOLD
                    this.background = OpaqueButtonDrawable.generateStatefulDrawable(
                            Core.theme.modalButtonBar, Core.theme.modalButtonBar, 0, 0, Core.theme.modalButtonHighlight)
                }.lparams {
                    this.width = 0
                    this.weight = 1f
                    this.height = matchParent
                }
            }.lparams {
                this.width = matchParent
                this.height = dip(58)
            }
        }
    }
}
