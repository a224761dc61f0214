/*
 * Draws a two-team step competition widget: a header card with announcement and status text or a
 * start prompt, and below it two team cards with a VS badge that sit over empty placeholder cards.
 * Callers push data through the public updateCompetition, setRequestingState or
 * setCompetitionState, which all feed one private updateCompetition that derives a WidgetCompState
 * and picks a transition from the current life stage to the new one. Each transition calls
 * renderCompetitionHeader, renderCompetitionCard, renderCompetitionElements and
 * renderArrowRotation in a fixed order, often as posted steps whose delays go through adj. While
 * those steps are pending, isTransitioning defers any new update. currentComp and currentState are
 * the shared state that the next transition and the one-second countdown tick read.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.transition.ChangeBounds
import android.transition.ChangeImageTransform
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.cyderel.spirefit.R
import com.cyderel.spirefit.WidgetViewFactory
import com.cyderel.spirefit.activities.CompCardViewHolder
import com.cyderel.spirefit.components.Competition
import com.cyderel.spirefit.components.CompetitionTeam
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.wrapContextIfNeeded
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import com.cyderel.spirefit.transitions.SlideDistance
import com.trello.rxlifecycle.kotlin.bindToLifecycle

import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.PeriodType

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Abstract base view. isMini is read only while init builds the layout. It picks 80 dp cards
 * instead of 171 dp, a 90 dp card area instead of 181 dp, and no start prompt. Changing it
 * afterwards rebuilds nothing in this class.
 */
abstract class CompetitionSummaryView(context: Context, var isMini: Boolean = false): FrameLayout(context) {

    /**
     * Delegates with isMini false, which gives the full-size layout.
     */
    constructor(context: Context) : this(context, false)

    /**
     * One decelerating interpolator is shared by the VS rotation, the fade transitions and the
     * slide transition.
     */
    private val interpolator = DecelerateInterpolator()

    /**
     * Holders for the real team cards, filled during init. Team 0 always renders into the left
     * holder and team 1 into the right.
     */
    internal lateinit var compCardLeft: CompCardViewHolder
    internal lateinit var compCardRight: CompCardViewHolder
    /**
     * Second header line. It holds the time left, the join hint, the countdown to the next
     * competition or a waiting message, and is written by setCompetitionStatus, setTimeTillNext
     * and renderCompetitionHeader.
     */
    private lateinit var competitionStatusLabel: TextView
    /**
     * First header line: the section title, the winner message or "Stay tuned!".
     */
    private lateinit var competitionAnnouncementLabel: TextView
    /**
     * The whole header card. Its visibility follows showHeader and the header state.
     */
    private lateinit var competitionHeaderLayout: ViewGroup
    private lateinit var compCardLayout: ViewGroup
    private lateinit var competitionVsLabel: TextView
    /**
     * Tap-to-start prompt inside the header. It stays null in mini mode, so every access uses a
     * null-safe call.
     */
    var startCompetitionLayout: View? = null
    /**
     * VS badge. Its rotation points toward the leading side, and a scale of 0 or 1 hides or shows
     * it.
     */
    private lateinit var competitionVsImage: ImageView

    /**
     * Placeholders shown while no competition is displayed. renderCompetitionElements swaps them
     * with the real cards and uses their measured widths as slide distances.
     */
    private lateinit var emptyCompCardLeft: EmptyCardView
    private lateinit var emptyCompCardRight: EmptyCardView

    /**
     * Optional state shared with other widgets. While parentScrolling is true the fade transitions
     * are skipped. The views in viewsExcludedFromAnimation, and their children, are left out of
     * every transition here.
     */
    var widgetSharedState: WidgetViewFactory.SharedState? = null

    /**
     * Scene root for every delayed transition. While it is null, visibility and scale changes
     * still apply, just without animation.
     */
    var parentView: ViewGroup? = null
    /**
     * True while a multi-step transition still has posted steps pending. updateCompetition reposts
     * any update that arrives in the meantime.
     */
    internal var isTransitioning = false

    /**
     * The competition last accepted by updateCompetition, read by the countdown tick.
     */
    internal var currentComp: Competition? = null

    /**
     * Scales every delay and duration that passes through adj. A value of 1.0 keeps the written
     * timings.
     */
    var speedMultiplier = 1.0
    /**
     * Rounds the scaled value to whole milliseconds. For example, adj(800) is 800 at 1.0, 400 at
     * 0.5 and 1600 at 2.0.
     */
    fun adj(milli: Int): Long = Math.round(milli * speedMultiplier)

    /**
     * Setting this false hides the header card at once. It also makes renderCompetitionHeader
     * return early, so later updates do not bring the card back until this is set true again.
     */
    var showHeader = true
        set (value) {
            field = value
            competitionHeaderLayout.visibility = if (field) View.VISIBLE else View.GONE
        }

    /**
     * Decides whether empty states and archived states without a pending next start show the
     * tap-to-start prompt or a "Stay tuned" message. It also gates the fallback text in
     * setTimeTillNext.
     */
    var canStartComps = true

    var openCompetitionClickListener: View.OnClickListener = OpenCompetitionClickListener(this, context)

    /**
     * Starts at STAGE_INITIAL with a tie and a standard header. updateCompetition replaces it
     * after every handled transition and reads it to choose the next one.
     */
    internal var currentState: WidgetCompState = WidgetCompState()

    /**
     * Builds the whole view tree in the constructor. Every lateinit view is therefore set before
     * any other method can run; the start prompt is the one view that may stay null.
     */
    init {
        setBackgroundColor(Color.TRANSPARENT)
        // With clipping off, the elevated card shadows, the sliding cards and the scaled badge can
        // draw past their parents' bounds.
        clipToPadding = false
        clipChildren = false

        relativeLayout {
            setBackgroundColor(Color.TRANSPARENT)
            clipToPadding = false
            clipChildren = false
            linearLayout {
                // The generated id lets the card area below anchor itself with below().
                id = genId()
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                background = OpaqueButtonDrawable.generateCard()
                // The outline comes from the card background, so the 5 dp elevation casts a shadow
                // of that shape.
                outlineProvider = ViewOutlineProvider.BACKGROUND
                elevation = 5f

                competitionAnnouncementLabel = textView {
                    textColor = Core.theme.compCardPrimaryAnnouncementLabel
                    textSize = 14f
                    includeFontPadding = false
                    leftPadding = dip(15)

                    typeface = MEDIUM_TYPEFACE

                    // Both header labels start hidden. renderCompetitionHeader decides for each
                    // life stage whether they show.
                    visibility = View.GONE
                }.lparams {
                    width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                    topMargin = dip(15)
                }

                competitionStatusLabel = textView {
                    textColor = Core.theme.compCardSecondaryAnnouncementLabel
                    textSize = 12f
                    includeFontPadding = false
                    leftPadding = dip(15)

                    visibility = View.GONE
                }.lparams {
                    width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                    topMargin = dip(4)
                }

                // Mini widgets never get a start prompt, so startCompetitionLayout stays null for
                // them.
                if (!isMini) {
                    startCompetitionLayout = linearLayout {
                        background = OpaqueButtonDrawable.generateStatefulDrawable(Core.theme.cardBackground, Core.theme.cardBackground, 0, 2, Core.theme.cardBackgroundHighlight)
                        gravity = Gravity.CENTER

                        // Stays hidden until an empty or archived state with canStartComps makes
                        // renderCompetitionHeader show it.
                        visibility = View.GONE

                        textView {
                            textColor = Core.theme.cardPrimaryLabel
                            textSize = 14f
                            compoundDrawablePadding = dip(7)
                            setCompoundDrawablesWithIntrinsicBounds(DrawableGenerator.getTintedDrawable(context, R.drawable.competition_small_shoe, Core.theme.cardPrimaryLabel), null, null, null)

                            includeFontPadding = false
                            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

                            text = "Tap to start step competition"
                        }.lparams {
                            width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                            height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    }.lparams {
                        width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                        height = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    }
                }
            }.lparams {
                // The header is a fixed 65 dp. The prompt is MATCH_PARENT inside it, so it fills
                // the card whenever both labels are gone.
                height = dip(65)
                width = android.view.ViewGroup.LayoutParams.MATCH_PARENT

                bottomMargin = dip(9)
                leftMargin = dip(16)
                rightMargin = dip(16)
            }.also {
                competitionHeaderLayout = it
            }

            // In draw order, the card area holds the placeholder row, the placeholder circle, the
            // real card row, the VS badge and the VS label. Later RelativeLayout children draw
            // over earlier ones, so the real cards cover the placeholders.
            relativeLayout {
                id = genId()
                setBackgroundColor(Color.TRANSPARENT)

                linearLayout {
                    orientation = LinearLayout.HORIZONTAL
                    leftPadding = dip(16)
                    rightPadding = leftPadding
                    clipToPadding = false
                    topPadding = dip(5)

                    // The field is assigned through the labelled this because the lambda's
                    // receiver here is the row, not this view.
                    this@CompetitionSummaryView.emptyCompCardLeft = AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), EmptyCardView::class.java).also {
                        it.id = genId()
                        it.isMini = isMini
                        AnkoInternals.addView(this, it)
                    }.lparams {
                        // Zero width with weight 1 on both placeholders splits the row equally
                        // around the 20 dp spacer.
                        width = 0
                        weight = 1f
                        height = dip(if (isMini) 80 else 171)
                    }

                    space {

                    }.lparams {
                        width = dip(20)
                        height = 1
                    }

                    this@CompetitionSummaryView.emptyCompCardRight = AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), EmptyCardView::class.java).also {
                        it.id = genId()
                        it.isMini = isMini
                        AnkoInternals.addView(this, it)
                    }.lparams {
                        width = 0
                        weight = 1f
                        height = dip(if (isMini) 80 else 171)
                    }
                }.lparams {
                    width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    height = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                }

                // The circle placeholder sits where the VS badge will appear, centred on the
                // bottom edge.
                AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), EmptyCardCircle::class.java).also {
                    AnkoInternals.addView(this, it)
                }.lparams {
                    width = dip(37)
                    height = dip(37)

                    centerHorizontally()
                    alignParentBottom()

                    // Mini mode lifts the circle 20 dp instead of 26 dp, to match the shorter
                    // cards.
                    bottomMargin = dip(  if (isMini) 20 else 26 )
                }

                linearLayout{
                    setBackgroundColor(Color.TRANSPARENT)
                    orientation = LinearLayout.HORIZONTAL
                    leftPadding = dip(16)
                    rightPadding = leftPadding
                    clipToPadding = false
                    clipChildren = false
                    topPadding = dip(5)
                    bottomPadding = dip(5)

                    // Called once per side with that side's value label colour. The returned
                    // holders are what renderCompetitionCard and the slide transition work on.
                    val createCompCard = CompCardFactory(this, this@CompetitionSummaryView, context)

                    compCardLeft = createCompCard(Core.theme.compCardLeftValueLabel)

                    space {

                    }.lparams {
                        width = dip(20)
                        height = 1
                    }

                    compCardRight = createCompCard(Core.theme.compCardRightValueLabel)
                }.lparams {
                    width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    height = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                }

                competitionVsImage = AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), VersusImageView::class.java).also {
                    // Scale 0 keeps the badge invisible until renderCompetitionElements shows the
                    // cards and sets the scale to 1. The ChangeTransform in the slide set animates
                    // that change.
                    it.scaleX = 0f
                    it.scaleY = 0f
                    AnkoInternals.addView(this, it)
                }.lparams {
                    width = dip(56)
                    height = dip(56)

                    centerHorizontally()
                    alignParentBottom()

                    // The 56 dp badge is centred on the 37 dp circle. Full size gives 17 + 28 = 45
                    // against 26 + 18.5 = 44.5; mini gives 11 + 28 = 39 against 20 + 18.5 = 38.5.
                    bottomMargin = dip(  if (isMini) 11 else 17 )
                }

                competitionVsLabel = textView {
                    textSize = 10f
                    textColor = Core.theme.compCardVsLabel
                    includeFontPadding = false
                    text = "VS"
                    visibility = View.GONE

                    gravity = Gravity.CENTER_HORIZONTAL
                }.lparams{
                    width = dip(50)
                    centerHorizontally()
                    alignParentBottom()
                    bottomMargin = dip(if (isMini) 32.5f else 38.5f)
                }

            }.lparams {
                width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                height = dip(if (isMini) 90 else 181)
                // Places the card area directly under the header card.
                below(competitionHeaderLayout)
            }.also {
                compCardLayout = it
            }

            initializeViews()

        }

        // Starts the one-second tick only after the tree exists, because the tick writes the
        // status label.
        startCountdownUpdater()

    }

    // Data functions
    private fun updateCompetition(updatedComp: Competition?, requestState: RequestState = RequestState.NONE, headerState: HeaderState = HeaderState.STANDARD, overridingState: WidgetCompState? = null) {

        // Another transition still has steps pending, so the flag is cleared and the update is
        // retried after adj(800), the length of the longest chain below. Because the flag is
        // cleared first, the retry goes ahead even if a later transition has set it again.
        if (isTransitioning) {
            postDelayed({
                            isTransitioning = false
                updateCompetition(updatedComp, requestState, headerState, overridingState)

            }, adj(800))
        } else {

            // Grab the competition state, unless manually overridden
            var updatedState = WidgetCompState.fromCompState(updatedComp?.getCompState())

            // If we're requesting, override the competition state
            if (requestState == RequestState.REQUESTING) {
                // A pending request shows the waiting stage whatever the competition says.
                // setRequestingState passes a null competition, so the derived stage would
                // otherwise be STAGE_EMPTY.
                updatedState.lifeStage = Competition.LifeStage.STAGE_WAITING
            }

            // If the request was canceled, reset to the empty state
            if (requestState == RequestState.CANCELED) {
                updatedState.lifeStage = Competition.LifeStage.STAGE_EMPTY
            }

            // The header choice travels on the state so that renderCompetitionHeader and
            // renderCompetitionElements can read it later.
            updatedState.header = headerState

            // An override replaces the derived state entirely, including the header and any
            // request stage set above.
            if (overridingState != null) {
                updatedState = overridingState
            }

            // Now, transition to each different LifeStage
            this.apply {
                // Pairs of current and new stage that are not handled below return without
                // touching currentComp or currentState. For example, a repeated waiting update or
                // a move to STAGE_INITIAL changes nothing.
                if (currentState.lifeStage == Competition.LifeStage.STAGE_INITIAL) {

                    if (updatedState.lifeStage == Competition.LifeStage.STAGE_WAITING) {
                        // First waiting update: fade the header change in and hide the start
                        // prompt. The cards stay as they are because includeCards is false.
                        renderCompetitionElements(true, true, true, false, true, updatedState)

                    } else if (updatedState.lifeStage == Competition.LifeStage.STAGE_ACTIVE) {
                        // Transition directly to active
                        isTransitioning = true

                        // The runnable gets the state wrapped in a Ref.ObjectRef plus the header
                        // choice. currentState becomes updatedState at the end of this method,
                        // before the 300 ms render runs.
                        postDelayed(UpdateCompetitionWithHeader(this, updatedComp, Ref.ObjectRef<WidgetCompState>().also { it.element = updatedState }, headerState), adj(300))

                    } else if (updatedState.lifeStage == Competition.LifeStage.STAGE_ARCHIVED) {
                        isTransitioning = true

                        postDelayed(UpdateCompetitionNoHeader(this, updatedComp, Ref.ObjectRef<WidgetCompState>().also { it.element = updatedState }), adj(300))

                    } else if (updatedState.lifeStage == Competition.LifeStage.STAGE_EMPTY) {
                        isTransitioning = true

                        // Empty from the start. After the delay, the header shows without a
                        // competition and the cards fade out, leaving the placeholders.
                        postDelayed({
                                        renderCompetitionHeader(true, null, updatedState, true)

                                        // Arguments (false, animate, fade, cards, no header) hide
                                        // the real cards and VS badge and show the placeholders.
                                        renderCompetitionElements(false, true, true, true, false, updatedState)
                            isTransitioning = false

                        }, adj(300))
                    } else {
                        return
                    }
                } else if (currentState.lifeStage == Competition.LifeStage.STAGE_EMPTY) {
                    // Resets the badge to 0 degrees so the later rotation animates from there, not
                    // from a previous competition's angle.
                    competitionVsImage.rotation = 0f

                    // Leaving the empty state for waiting keeps the placeholders and updates the
                    // header without animating it.
                    if (updatedState.lifeStage == Competition.LifeStage.STAGE_WAITING) {
                        renderCompetitionHeader(true, updatedComp, updatedState, false)
                        renderCompetitionElements(true, true, true, false, true, updatedState)

                    } else if (updatedState.lifeStage == Competition.LifeStage.STAGE_ACTIVE) {
                        // Transition directly to active
                        isTransitioning = true

                        // Header text and card contents are filled in while the cards are still
                        // hidden, so the slide reveals finished cards.
                        renderCompetitionHeader(true, updatedComp, updatedState, true)

                        val leftTeam = updatedComp?.getTeam(0)
                        renderCompetitionCard(leftTeam, compCardLeft, true, updatedState)

                        val rightTeam = updatedComp?.getTeam(1)
                        renderCompetitionCard(rightTeam, compCardRight, false, updatedState)

                        // Fades the header change in and hides the start prompt. The cards are
                        // revealed separately, so the two transitions do not start together.
                        renderCompetitionElements(true, true, true, false, true, updatedState)

                        // At adj(400) the real cards slide in over the placeholders. At adj(800)
                        // the badge rotates toward the leader and the flag clears, ending the
                        // chain.
                        compCardLeft.cardLayout?.postDelayed({

                            renderCompetitionElements(true, true, false, true, false, updatedState)

                        }, adj(400))

                        compCardLeft.cardLayout?.postDelayed({

                            // currentState has already been set to updatedState by now, so both
                            // arguments are the new state. Only the updated winner decides the
                            // angle.
                            renderArrowRotation(currentState, updatedState, true)
                            isTransitioning = false
                        }, adj(800))


                    } else if (updatedState.lifeStage == Competition.LifeStage.STAGE_ARCHIVED) {
                        // Same sequence as the active case above. The cards differ only in the
                        // dimming and confetti that renderCompetitionCard applies for an archived
                        // state.
                        isTransitioning = true

                        renderCompetitionHeader(true, updatedComp, updatedState, true)

                        val leftTeam = updatedComp?.getTeam(0)
                        renderCompetitionCard(leftTeam, compCardLeft, true, updatedState)

                        val rightTeam = updatedComp?.getTeam(1)
                        renderCompetitionCard(rightTeam, compCardRight, false, updatedState)

                        renderCompetitionElements(true, true, true, false, true, updatedState)

                        compCardLeft.cardLayout?.postDelayed({

                            renderCompetitionElements(true, true, false, true, false, updatedState)

                        }, adj(400))

                        compCardLeft.cardLayout?.postDelayed({

                            renderArrowRotation(currentState, updatedState, true)
                            isTransitioning = false
                        }, adj(800))
                    } else {
                        return
                    }
                } else if (currentState.lifeStage == Competition.LifeStage.STAGE_ACTIVE) {
                    // A score update inside an active competition: no layout transition, just new
                    // card text and a rotation to the current leader's angle.
                    if (updatedState.lifeStage == Competition.LifeStage.STAGE_ACTIVE) {
                        // Transition to a new active state

                        val leftTeam = updatedComp?.getTeam(0)
                        renderCompetitionCard(leftTeam, compCardLeft, true, updatedState)

                        val rightTeam = updatedComp?.getTeam(1)
                        renderCompetitionCard(rightTeam, compCardRight, false, updatedState)

                        renderArrowRotation(currentState, updatedState, true)

                    } else if (updatedState.lifeStage == Competition.LifeStage.STAGE_ARCHIVED) {
                        // Transition to a finished state
                        isTransitioning = true

                        // The header goes first, then the cards. The losing card dims after its
                        // own adj(400) start delay, so the rotation at adj(400) starts together
                        // with that dimming.
                        renderCompetitionHeader(true, updatedComp, updatedState, true)

                        val leftTeam = updatedComp?.getTeam(0)
                        renderCompetitionCard(leftTeam, compCardLeft, true, updatedState)

                        val rightTeam = updatedComp?.getTeam(1)
                        renderCompetitionCard(rightTeam, compCardRight, false, updatedState)

                        compCardLeft.cardLayout?.postDelayed({
                            renderArrowRotation(currentState, updatedState, true)
                            isTransitioning = false
                        }, adj(400))

                    } else if (updatedState.lifeStage == Competition.LifeStage.STAGE_EMPTY) {
                        // Dropping from active to empty goes straight to the empty layout. No
                        // guard is set because nothing is posted here.
                        renderCompetitionHeader(true, null, updatedState, true)

                        renderCompetitionElements(false, true, true, true, false, updatedState)
                    } else {
                        return
                    }

                } else if (currentState.lifeStage == Competition.LifeStage.STAGE_ARCHIVED) {

                    // Archived back to active. Both cards return to full alpha at once in
                    // renderCompetitionCard because the new stage is not archived.
                    if (updatedState.lifeStage == Competition.LifeStage.STAGE_ACTIVE) {
                        isTransitioning = true

                        // Trigger cards first, then do the header
                        val leftTeam = updatedComp?.getTeam(0)
                        renderCompetitionCard(leftTeam, compCardLeft, true, updatedState)

                        val rightTeam = updatedComp?.getTeam(1)
                        renderCompetitionCard(rightTeam, compCardRight, false, updatedState)

                        renderCompetitionHeader(true, updatedComp, updatedState, true)

                        compCardLeft.cardLayout?.postDelayed({
                            renderArrowRotation(currentState, updatedState, true)
                            isTransitioning = false
                        }, adj(400))

                    } else if (updatedState.lifeStage == Competition.LifeStage.STAGE_ARCHIVED) {
                        // Transition to a new archived state

                        val leftTeam = updatedComp?.getTeam(0)
                        // New archived data: header, then both cards, each applying dimming or
                        // confetti for the latest winner.
                        renderCompetitionHeader(true, updatedComp, updatedState, true)

                        val rightTeam = updatedComp?.getTeam(1)
                        renderCompetitionCard(leftTeam, compCardLeft, true, updatedState)
                        renderCompetitionCard(rightTeam, compCardRight, false, updatedState)

                        renderArrowRotation(currentState, updatedState, true)

                    } else if (updatedState.lifeStage == Competition.LifeStage.STAGE_EMPTY) {
                        renderCompetitionHeader(true, null, updatedState, true)

                        renderCompetitionElements(false, true, true, true, false, updatedState)

                    } else {
                        return
                    }

                } else if (currentState.lifeStage == Competition.LifeStage.STAGE_WAITING) {
                    // We're already waiting, ignore waiting state
                    if (updatedState.lifeStage == Competition.LifeStage.STAGE_ACTIVE) {
                        // Transition directly to active
                        isTransitioning = true

                        // Trigger cards first, then do the header
                        val leftTeam = updatedComp?.getTeam(0)
                        renderCompetitionCard(leftTeam, compCardLeft, true, updatedState)

                        val rightTeam = updatedComp?.getTeam(1)
                        renderCompetitionCard(rightTeam, compCardRight, false, updatedState)

                        // Posted without delay, so the slide starts on a later pass of the message
                        // loop, after the card text above is set. The header follows at adj(400),
                        // and the rotation and flag reset at adj(600).
                        compCardRight.cardLayout?.post {
                            renderCompetitionElements(true, true, false, true, false, updatedState)
                        }

                        compCardLeft.cardLayout?.postDelayed({
                            renderCompetitionHeader(true, updatedComp, updatedState, true)
                        }, adj(400))

                        compCardLeft.cardLayout?.postDelayed({
                            renderArrowRotation(currentState, updatedState, true)
                            isTransitioning = false
                        }, adj(600))

                    } else if (updatedState.lifeStage == Competition.LifeStage.STAGE_ARCHIVED) {
                        // Same ordering as the active case just above, with archived dimming and
                        // confetti applied by renderCompetitionCard.
                        isTransitioning = true

                        // Trigger cards first, then do the header
                        val leftTeam = updatedComp?.getTeam(0)
                        renderCompetitionCard(leftTeam, compCardLeft, true, updatedState)

                        val rightTeam = updatedComp?.getTeam(1)
                        renderCompetitionCard(rightTeam, compCardRight, false, updatedState)

                        compCardRight.cardLayout?.post {
                            renderCompetitionElements(true, true, false, true, false, updatedState)
                        }

                        compCardLeft.cardLayout?.postDelayed({
                            renderCompetitionHeader(true, updatedComp, updatedState, true)
                        }, adj(400))

                        compCardLeft.cardLayout?.postDelayed({
                            renderArrowRotation(currentState, updatedState, true)
                            isTransitioning = false
                        }, adj(600))

                    } else if (updatedState.lifeStage == Competition.LifeStage.STAGE_EMPTY) {
                        // Emptied while waiting: back to the placeholders and, with canStartComps,
                        // the start prompt.
                        renderCompetitionHeader(true, null, updatedState, true)

                        renderCompetitionElements(false, true, true, true, false, updatedState)
                    } else {
                        return
                    }
                }

                // Reached only by handled pairs. The posted steps above read currentState after
                // this assignment.
                currentComp = updatedComp
                currentState = updatedState
            }

        }
    }

    /**
     * Public entry for fresh data, with no request override and no forced state.
     */
    fun updateCompetition(updatedComp: Competition?, headerState: HeaderState = HeaderState.STANDARD ) {
        val alarmSeconds = updatedComp?.next_competition_can_start_at

        updateCompetition(updatedComp, RequestState.NONE, headerState, null)
    }

    /**
     * Shows the waiting or empty stage without a competition. NONE derives STAGE_EMPTY from the
     * null competition.
     */
    fun setRequestingState(requestState: RequestState) {
        updateCompetition(null, requestState, HeaderState.STANDARD, null)
    }

    /**
     * Forces the given stage, winner and header, ignoring whatever the competition itself reports.
     */
    fun setCompetitionState(updatedComp: Competition?, state: WidgetCompState) {
        updateCompetition(updatedComp, RequestState.NONE, HeaderState.STANDARD, state)
    }

    // Data-to-view functions
    fun renderArrowRotation(currentState: WidgetCompState, updatedState: WidgetCompState, animate: Boolean = false) {

        when (currentState.winner) {

            else -> {
                // A left leader turns the badge to -90 degrees, a tie to 0, and any other winner
                // value to 90.
                val updatedAngle = when (updatedState.winner) {
                    Competition.LifeStage.WINNING_LEFT -> -90f
                    Competition.LifeStage.WINNING_TIE -> 0f
                    else -> 90f
                }

                if (!animate) {
                    // invalidate makes sure the jump is redrawn.
                    competitionVsImage.rotation = updatedAngle
                    competitionVsImage.invalidate()
                } else {
                    // Animates over a fixed 300 ms that does not go through adj, so
                    // speedMultiplier does not change it.
                    this.competitionVsImage.animate().apply { setDuration(300); setInterpolator(this@CompetitionSummaryView.interpolator); rotation(updatedAngle) }.start()
                }
            }

        }
    }

    /**
     * Builds the status line for an active competition. The other stages get fixed phrases, and
     * any stage that is neither waiting nor archived is shown as processing.
     */
    private fun setCompetitionStatus(comp: Competition?, state: WidgetCompState) {

        if (state.lifeStage == Competition.LifeStage.STAGE_ACTIVE) {
            // If a comp is active,
            with (StringBuilder()) {

                // Any exception during formatting is swallowed, and whatever had already been
                // appended becomes the text.
                try {
                    val endTime: DateTime? = comp?.getEndTime()

                    if (endTime != null && endTime.isBeforeNow()) {
                        append("This competition has ended")
                    } else {
                        // Generate a string using the end time
                        var p = Period(DateTime.now(), endTime)
                        append("Ends in ")
                        // Picks the largest nonzero unit of the standard period. With 11 days left
                        // (1 week 4 days), the week branch adds 3 days and counts 14 days, showing
                        // "Ends in 2 weeks". With 10 days it counts 13 days and shows "1 week".
                        if (p.months > 0) {
                            // Each branch recomputes the period to a shifted end time in a single
                            // unit, so the count is rounded to the nearest unit.
                            p = Period(DateTime.now(), endTime?.plusDays(15), PeriodType.months())
                            append(p.months)
                            append(" month")
                            if (p.months != 1) {
                                append("s")
                            }
                        } else if (p.weeks > 0) {
                            p = Period(DateTime.now(), endTime?.plusDays(3), PeriodType.weeks())
                            append(p.weeks)
                            append(" week")
                            if (p.weeks != 1) {
                                append("s")
                            }
                        } else if (p.days > 0) {
                            // Adding half a unit before counting whole units rounds to the nearest
                            // unit. For example, 2 days 13 hours shows "3 days".
                            p = Period(DateTime.now(), endTime?.plusHours(12), PeriodType.days())
                            append(p.days)
                            append(" day")
                            if (p.days != 1) {
                                append("s")
                            }
                        } else if (p.hours > 0) {
                            // 2 hours 40 minutes becomes 3 hours 10 minutes and shows "3 hours". 2
                            // hours 20 minutes becomes 2 hours 50 minutes and stays "2 hours".
                            p = Period(DateTime.now(), endTime?.plusMinutes(30), PeriodType.hours())
                            append(p.hours)
                            append(" hour")
                            if (p.hours != 1) {
                                append("s")
                            }
                        } else if (p.minutes > 0) {
                            p = Period(DateTime.now(), endTime?.plusSeconds(30), PeriodType.minutes())
                            append(p.minutes)
                            append(" minute")
                            if (p.minutes != 1) {
                                append("s")
                            }
                        } else {
                            // Under a minute there is no rounding, so 45 seconds shows "Ends in 45
                            // seconds".
                            append(p.seconds)
                            append(" second")
                            if (p.seconds != 1) {
                                append("s")
                            }
                        }
                    }
                } catch (e: Exception) {
                }

                val endingSpannable = SpannableStringBuilder(this.toString())




                // If we're not in this competition, and can join
                val iAmInTeam0 = comp?.getTeam(0)?.my_role != null
                // A team counts as the viewer's when its my_role is non-null. If neither team
                // qualifies, the join hint is appended.
                val iAmInTeam1 = comp?.getTeam(1)?.my_role != null


                if (!(iAmInTeam0 || iAmInTeam1)) {
                    endingSpannable.append("   |   You can join the next one")
                    // 25 is the length of "You can join the next one", so only that phrase is
                    // italic and the separator stays upright.
                    endingSpannable.setSpan(StyleSpan(Typeface.ITALIC), endingSpannable.length - 25, endingSpannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }

                competitionStatusLabel.text = endingSpannable
            }

        } else if (state.lifeStage == Competition.LifeStage.STAGE_WAITING) {
            competitionStatusLabel.text = "Starting up!"
        } else if (state.lifeStage == Competition.LifeStage.STAGE_ARCHIVED) {
            competitionStatusLabel.text = "Competition is ending"
        } else {
            competitionStatusLabel.text = "Competition is processing"
        }
    }

    /**
     * Writes the countdown to the next competition, and only for an archived state. Any other
     * stage leaves the label untouched.
     */
    private fun setTimeTillNext(comp: Competition?, state: WidgetCompState) {

        if (state.lifeStage == Competition.LifeStage.STAGE_ARCHIVED) {
            // If the competition is archived, generate a string about time until the next one

            with (StringBuilder()) {
                try {

                    // A missing next start time becomes the current instant. The check below then
                    // treats it as already due, which leads to the opening-soon branch.
                    val nextTime: DateTime = comp?.getNextStartTime() ?: DateTime()

                    if (nextTime == DateTime() || nextTime.isBeforeNow) {
                        // Do nothing until the next comp is assigned

                        if (canStartComps) {
                            append("Competitions are opening soon!")
                        }

                    } else {
                        // Generate string about time remaining
                        var p = Period(DateTime.now(), nextTime)

                        // Uses the first nonzero of the period's days, hours and minutes fields,
                        // otherwise seconds, followed by the suffix.
                        if (p.days > 0) {
                            p = p.plusHours(12)
                            append(p.days)
                            append(" day")
                            if (p.days != 1) {
                                append("s")
                            }
                        } else if (p.hours > 0) {
                            p = p.plusMinutes(30)
                            append(p.hours)
                            append(" hour")
                            if (p.hours != 1) {
                                append("s")
                            }
                        } else if (p.minutes > 0) {
                            p = p.plusSeconds(30)
                            append(p.minutes)
                            append(" minute")
                            if (p.minutes != 1) {
                                append("s")
                            }
                        } else if (p.seconds >= 0) {
                            append(p.seconds)
                            append(" second")
                            if (p.seconds != 1) {
                                append("s")
                            }
                        }

                        append(" until competitions are open")
                    }
                }
                catch (e: Exception) {

                }

                val remainingTime = this.toString()
                // Only non-blank text is written. Otherwise the fallback appears when
                // canStartComps is set, and the label keeps its previous text when it is not.
                if (remainingTime.trim().length > 0) {
                    competitionStatusLabel.text = this.toString()
                }
                else if (canStartComps) {
                    competitionStatusLabel.text = "The next competition will be open soon!"
                }
            }
        }
    }

    /**
     * show picks which set is visible, and animate begins a transition on parentView before any
     * change. useFade picks a plain fade over the slide set, includeCards swaps placeholders with
     * real cards and the badge, and includeHeaderAndStart toggles the start prompt for a standard
     * header.
     */
    fun renderCompetitionElements(show: Boolean = true, animate: Boolean = false, useFade: Boolean = false, includeCards: Boolean = false, includeHeaderAndStart: Boolean = false, updatedState: WidgetCompState) {

        if (animate) {

            if (useFade) {
                // While the parent scrolls, the fade is skipped entirely and the changes below
                // apply instantly.
                if (widgetSharedState?.parentScrolling != true) {
                    parentView?.let { parent ->
                        TransitionManager.beginDelayedTransition(parent, TransitionSet().apply {
                            addTransition(Fade())
                            addTransition(ChangeBounds())
                            addTransition(ChangeTransform())

                            setDuration(adj(400))

                            setInterpolator(this@CompetitionSummaryView.interpolator)
                            // The status label changes instantly instead of fading with the rest.
                            excludeTarget(competitionStatusLabel, true)

                            widgetSharedState?.viewsExcludedFromAnimation?.apply {
                                for (excludedView in this) {
                                    if (excludedView.get() != null) {
                                        excludeTarget(excludedView.get(), true)
                                        excludeChildren(excludedView.get(), true)
                                    }
                                }
                            }
                        })
                    }
                }

            } else {

                // Animate all elements
                parentView?.let { parent ->
                    TransitionManager.beginDelayedTransition(parent, TransitionSet().apply {
                        // Unlike the fade branch, this slide set also runs while the parent
                        // scrolls.
                        setDuration(adj(300))
                        setInterpolator(this@CompetitionSummaryView.interpolator)

                        // Container transition
                        val vsTransition = TransitionSet().apply {
                            addTransition(ChangeBounds())
                            addTransition(ChangeImageTransform())
                            addTransition(ChangeTransform())

                            addTarget(competitionVsImage)
                        }

                        // Container transition 2
                        val vsLabelTransition = Fade().apply {
                            addTarget(competitionVsLabel)
                        }


                        // Empty cards fade out
                        val fadeOut = Fade().apply {
                            addTarget(emptyCompCardLeft)
                            addTarget(emptyCompCardRight)
                        }

                        val slideLeft = TransitionSet().apply {
                            addTarget(compCardLeft.cardLayout)
                            // Each card slides by its placeholder's measured width, which is 0
                            // before the first measure pass.
                            addTransition(SlideDistance(Gravity.LEFT, emptyCompCardLeft.measuredWidth))
                        }

                        val slideRight = TransitionSet().apply {
                            addTarget(compCardRight.cardLayout)
                            addTransition(SlideDistance(Gravity.RIGHT, emptyCompCardRight.measuredWidth))
                        }

                        // All five run together. TransitionSet passes its 300 ms duration on to
                        // each child as it is added.
                        addTransition(fadeOut)
                        addTransition(slideLeft)
                        addTransition(slideRight)
                        addTransition(vsTransition)
                        addTransition(vsLabelTransition)

                        // Views listed in the shared state, and their children, are left out so
                        // they do not animate with this widget.
                        widgetSharedState?.viewsExcludedFromAnimation?.apply {
                            for (excludedView in this) {
                                if (excludedView.get() != null) {
                                    excludeTarget(excludedView.get(), true)
                                    excludeChildren(excludedView.get(), true)
                                }
                            }
                        }

                    })
                }
            }
        }

        // Only a standard header has a start prompt to toggle. show true hides the prompt, and
        // false reveals it.
        if (includeHeaderAndStart) {
            if (updatedState.header == HeaderState.STANDARD) {
                startCompetitionLayout?.visibility = if (show) View.GONE else View.VISIBLE
            }
        }

        // show true reveals the real cards, the VS label and the full-size badge, and hides the
        // placeholders. false does the reverse and scales the badge to 0.
        if (includeCards) {
            emptyCompCardLeft.visibility = if (show) View.GONE else View.VISIBLE
            emptyCompCardRight.visibility = if (show) View.GONE else View.VISIBLE

            compCardLeft.cardLayout?.visibility = if (show) View.VISIBLE else View.GONE
            compCardRight.cardLayout?.visibility = if (show) View.VISIBLE else View.GONE

            competitionVsLabel.visibility = if (show) View.VISIBLE else View.GONE
            competitionVsImage.scaleX = if (show) 1f else 0f
            competitionVsImage.scaleY = if (show) 1f else 0f
        }
    }

    /**
     * The periods and flags are computed once, when this runs, and the tick closes over them. Only
     * currentComp and currentState are read fresh on each tick.
     */
    private fun startCountdownUpdater() {
        val nextTooEarly = currentComp?.getNextStartTime() ?: DateTime()
        val untilNext = Period(DateTime.now(), nextTooEarly)
        // Counts as due until 2 seconds after the next start. With no competition the instant is
        // the current time, so this is true.
        val shouldUpdateNext = nextTooEarly.plusSeconds(2).isAfterNow

        val endAtTooEarly = currentComp?.getEndTime() ?: DateTime()
        val untilEndTime = Period(DateTime.now(), endAtTooEarly)
        val shouldUpdateEnd = endAtTooEarly.plusSeconds(2).isAfterNow

        // Tick every second on the main thread
        Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).bindToLifecycle(this).subscribe {
            // The subscription is tied to this view through RxLifecycle, and ticks arrive on the
            // main thread so views can be written directly. When called from init, untilNext has
            // zero minutes and shouldUpdateNext is true, so each tick goes to setTimeTillNext,
            // which writes only for an archived state.
            if (shouldUpdateNext && untilNext.minutes == 0) {
                // Update the countdown
                setTimeTillNext(currentComp, currentState)

            } else if (shouldUpdateEnd && untilEndTime.minutes == 0) {
                setCompetitionStatus(currentComp, currentState)
            }
        }
    }

    private fun initializeViews() { }

    /**
     * Sets the header text for each stage, optionally fades it, then sets the visibility of the
     * header card, labels and prompt. show matters only for a standard header.
     */
    fun renderCompetitionHeader(show: Boolean, comp: Competition?, state: CompetitionSummaryView.WidgetCompState, animate: Boolean = false) {
        if (!showHeader) {
            return
        }

        if (state.lifeStage == Competition.LifeStage.STAGE_ARCHIVED) {

            // The winner message and countdown are written only while the next competition is
            // still in the future. Otherwise the visibility block below shows the start prompt or
            // a stay-tuned message.
            if (comp != null && comp.getNextStartTime() != null && comp.getNextStartTime()!!.isAfterNow) {

                // Show a team victory message, or a tie message
                if (comp.getMyTeam() != null && comp.getWinningTeam() == comp.getMyTeam()) {
                    competitionAnnouncementLabel.text = "Congratulations, your team won!"
                } else if (comp.getWinningTeam() != null) {
                    competitionAnnouncementLabel.text = "Congratulations to the " + comp.getWinningTeam()?.name + "!"
                } else {
                    competitionAnnouncementLabel.text = "It's a tie! Everyone's a winner!"
                }

                setTimeTillNext(comp, state)
            }

        } else if (state.lifeStage == Competition.LifeStage.STAGE_ACTIVE) {

            competitionAnnouncementLabel.text = "STEP COMPETITION"
            setCompetitionStatus(comp, state)

        } else if (state.lifeStage == Competition.LifeStage.STAGE_WAITING) {
            competitionAnnouncementLabel.text = "STEP COMPETITION"
            competitionStatusLabel.text = "Starting up!"
        }

        if (animate) {
            if (widgetSharedState?.parentScrolling != true) {
                parentView?.let { parent ->
                    TransitionManager.beginDelayedTransition(parent, TransitionSet().apply {
                        // Fade container transition
                        addTransition(Fade())

                        // A short adj(150) fade limited to the header views, so the cards are not
                        // part of this transition.
                        setDuration(adj(150))

                        addTarget(competitionAnnouncementLabel)
                        addTarget(competitionStatusLabel)
                        addTarget(startCompetitionLayout)

                        widgetSharedState?.viewsExcludedFromAnimation?.apply {
                            for (excludedView in this) {
                                if (excludedView.get() != null) {
                                    excludeTarget(excludedView.get(), true)
                                    excludeChildren(excludedView.get(), true)
                                }
                            }
                        }
                    })
                }
            }
        }

        // Any header state other than STANDARD, such as WINNER_ONLY, hides the header card
        // whatever show says.
        if (state.header == HeaderState.STANDARD) {
            competitionHeaderLayout.visibility = if (show) View.VISIBLE else View.GONE
        } else {
            competitionHeaderLayout.visibility = View.GONE
        }

        // Visibility for each stage. The labels show whenever there is text to show, and the
        // prompt only when nothing runs and canStartComps is set.
        if (state.lifeStage == Competition.LifeStage.STAGE_ARCHIVED) {

            // If the countdown has already ended, show a waiting widget state
            if (comp?.getNextStartTime()?.isAfterNow ?: false) {
                competitionAnnouncementLabel.visibility = View.VISIBLE
                competitionStatusLabel.visibility = View.VISIBLE

                if (!(startCompetitionLayout == null)) {
                    startCompetitionLayout?.visibility = View.GONE
                }

            } else if (canStartComps) {
                competitionAnnouncementLabel.visibility = View.GONE
                competitionStatusLabel.visibility = View.GONE

                if (!(startCompetitionLayout == null)) {
                    startCompetitionLayout?.visibility = View.VISIBLE
                }

            } else {
                // Sets its own text, because no winner text was written for an archived
                // competition without a future start.
                competitionAnnouncementLabel.text = "Stay tuned!"
                competitionStatusLabel.text = "Waiting for the owner to start a new competition"

                competitionAnnouncementLabel.visibility = View.VISIBLE
                competitionStatusLabel.visibility = View.VISIBLE

                if (!(startCompetitionLayout == null)) {
                    startCompetitionLayout?.visibility = View.GONE
                }
            }

        } else if (state.lifeStage == Competition.LifeStage.STAGE_ACTIVE) {

            competitionAnnouncementLabel.visibility = View.VISIBLE
            competitionStatusLabel.visibility = View.VISIBLE

            if (!(startCompetitionLayout == null)) {
                startCompetitionLayout?.visibility = View.GONE
            }

        } else if (state.lifeStage == Competition.LifeStage.STAGE_WAITING) {
            competitionAnnouncementLabel.visibility = View.VISIBLE
            competitionStatusLabel.visibility = View.VISIBLE

            if (!(startCompetitionLayout == null)) {
                startCompetitionLayout?.visibility = View.GONE
            }

        } else if (state.lifeStage == Competition.LifeStage.STAGE_EMPTY) {

            if (canStartComps) {

                competitionAnnouncementLabel.visibility = View.GONE
                competitionStatusLabel.visibility = View.GONE

                if (!(startCompetitionLayout == null)) {
                    startCompetitionLayout?.visibility = View.VISIBLE
                }

            } else {
                competitionAnnouncementLabel.text = "Stay tuned!"
                competitionStatusLabel.text = "Waiting for the owner to start a new competition"

                competitionAnnouncementLabel.visibility = View.VISIBLE
                competitionStatusLabel.visibility = View.VISIBLE

                if (!(startCompetitionLayout == null)) {
                    startCompetitionLayout?.visibility = View.GONE
                }
            }


        } else {

            // STAGE_INITIAL and any other stage hide both labels and the prompt.
            competitionAnnouncementLabel.visibility = View.GONE
            competitionStatusLabel.visibility = View.GONE

            if (!(startCompetitionLayout == null)) {
                startCompetitionLayout?.visibility = View.GONE
            }

        }

    }

    /**
     * Does nothing unless both team and holder are present. It fills the name, score and
     * membership marker, then dims or celebrates by outcome and loads the avatar.
     */
    fun renderCompetitionCard(team: CompetitionTeam?, viewHolder: CompCardViewHolder?, isLeft: Boolean = false, state: WidgetCompState) {

        if (team != null && viewHolder != null) {

            viewHolder.teamNameLabel?.text = team.name
            // %,d groups thousands using the default locale, so 12345 steps shows as "12,345" in
            // an English locale.
            viewHolder.scoreLabel?.text = String.format("%,d", team.stepCount)

            if (team.my_role != null) {
                viewHolder.myTeamLabel?.visibility = View.VISIBLE
            } else {
                viewHolder.myTeamLabel?.visibility = View.GONE
            }

            val isFinished = state.lifeStage == Competition.LifeStage.STAGE_ARCHIVED
            // A tie counts as a win for both sides, so neither card dims and both get confetti
            // once archived.
            val didWin = (isLeft && state.winner == Competition.LifeStage.WINNING_LEFT) || ((!isLeft) && state.winner == Competition.LifeStage.WINNING_RIGHT) || state.winner == Competition.LifeStage.WINNING_TIE

            if (state.lifeStage == Competition.LifeStage.STAGE_ARCHIVED && !didWin) {
                // Fade this out

                if (viewHolder.cardLayout?.alpha != 0.5f) {
                    viewHolder.cardLayout?.animate()?.apply {
                        setDuration(adj(200))
                        setStartDelay(adj(400))
                        alpha(0.5f)
                    }?.start()
                }

                viewHolder.confettiView?.stopRaining()

            } else {
                // Fade this in
                viewHolder.cardLayout?.alpha = 1f

                // Active cards and archived winners jump back to full alpha. Only archived winners
                // start confetti, after adj(600); every other case stops it.
                if (state.lifeStage == Competition.LifeStage.STAGE_ARCHIVED && didWin) {

                    viewHolder.confettiView?.postDelayed(CompCardConfettiStarter(viewHolder), adj(600))

                } else {
                    viewHolder.confettiView?.stopRaining()
                }

            }

            viewHolder.cardLayout?.invalidate()

            // Load the image into the view via glide
            viewHolder.image?.apply {
                // If Glide.with throws, the exception is swallowed and the avatar is not loaded.
                var glideContext = try {
                    Glide.with(this@CompetitionSummaryView.context)
                } catch (e: Exception) { null }
                // Crossfades from the current drawable into this image view.
                glideContext?.load(team.avatar_uri)?.transition(DrawableTransitionOptions.withCrossFade())?.into(this)
            }
        }
    }

    /**
     * Widget-side state that adds a header choice to the base stage and winner. The defaults
     * describe a widget that has shown nothing yet.
     */
    class WidgetCompState(lifeStage: Competition.LifeStage = Competition.LifeStage.STAGE_INITIAL, winner: Competition.LifeStage = Competition.LifeStage.WINNING_TIE, var header: HeaderState = HeaderState.STANDARD): Competition.CompState(lifeStage, winner) {

        companion object {
            fun fromCompState(compState: Competition.CompState?): WidgetCompState {
                // A missing competition state maps to an empty stage with a tie, which is what a
                // null competition produces in updateCompetition.
                val lifeStage: Competition.LifeStage = compState?.lifeStage ?: Competition.LifeStage.STAGE_EMPTY
                val winner: Competition.LifeStage = compState?.winner ?: Competition.LifeStage.WINNING_TIE
                // The header stays STANDARD here; updateCompetition sets it afterwards.
                return WidgetCompState(lifeStage, winner)
            }
        }
    }

    /**
     * STANDARD shows the header card. WINNER_ONLY hides it in renderCompetitionHeader and leaves
     * the start prompt alone in renderCompetitionElements.
     */
    enum class HeaderState {
        STANDARD,
        WINNER_ONLY,
    }

    /**
     * REQUESTING forces the waiting stage, CANCELED forces the empty stage, and NONE keeps the
     * stage derived from the competition.
     */
    enum class RequestState {
        REQUESTING,
        CANCELED,
        NONE
    }
}
