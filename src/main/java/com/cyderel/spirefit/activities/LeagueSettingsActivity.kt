/*
 * Shows the settings screen for one league passed in as JSON: owners can rename it, change member
 * permissions and delete it, and everyone else can only leave. onCreate parses the league, builds
 * the Anko layout, works out ownership from my_role, and hands button clicks, switches and
 * scrolling to helper action classes. Clicks on the membership button go into a published
 * observable. initDataFlow disables the button, asks for confirmation in a bottom sheet where
 * needed, runs ConfirmedActionFlatMap, re-enables the button, and then splits the results with two
 * filters. actionClicksObservable must be connected before actionClickListener is read, because
 * the listener is created only inside that observable's create block.
 */
package com.cyderel.spirefit.activities

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxCompoundButton
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Competition
import com.cyderel.spirefit.components.CompetitionResponse
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.League
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.components.utilities.FitHttpExceptionOperator
import com.cyderel.spirefit.views.CreateLeagueModalView
import com.squareup.moshi.Moshi
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class LeagueSettingsActivity: SpireFitActivity() {
	companion object {
		/**
		 * Key of the intent extra that holds the league as JSON, which onCreate parses leniently
		 * with Moshi.
		 */
		val EXTRA_LEAGUE_JSON = "leagueJson"
	}

	lateinit var mainUi: LeagueSettingsActivityUi
	/**
	 * Null when parsing throws any exception; in that case onCreate skips the whole let block and
	 * no controls are wired.
	 */
	var league: League? = null
	var currentComp: Competition? = null
	/**
	 * True only when my_role equals "owner"; any other role, or a null league, is treated as a
	 * plain member.
	 */
	private var isOwner = false
	var confirmBottomSheet: BottomSheetDialog? = null
	var confirmDescLabel: TextView? = null
	var confirmAcceptLabel: TextView? = null
	var confirmIcon: ImageView? = null
	var confirmBottomLayout: ViewGroup? = null
	var updateLeagueModal: CreateLeagueModalView? = null
	var referenceLayoutPosition = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		window.statusBarColor = Color.TRANSPARENT
		super.onCreate(savedInstanceState)
		// Starts from canceled, so leaving the screen reports canceled unless a later setResult
		// call replaces it.
		setResult(Activity.RESULT_CANCELED)
		screenName = EventType.SCREEN_LEAGUE_SETTINGS
		mainUi = LeagueSettingsActivityUi()
		mainUi.setContentView(this)
		mainUi.contentLayout.addView(mainUi.createContentView(this))

		setActionBar(mainUi.toolbar)

		actionBar.setDisplayShowTitleEnabled(false)
		actionBar.setDisplayShowHomeEnabled(true)
		actionBar.setDisplayHomeAsUpEnabled(true)

		mainUi.toolbar.navigationIcon.setTint(Core.theme.actionBarIcon)

		league = try {
			val moshiAdapter = Moshi.Builder().build().adapter(League::class.java)
			moshiAdapter.lenient().fromJson(intent.getStringExtra(EXTRA_LEAGUE_JSON))
		} catch (e: Exception) {
			Timber.w(e, "Error converting league from JSON")
			null
		}

		isOwner = league?.my_role == "owner"

		league?.let {
			// The -1 fallback never applies here, because league is non-null inside let.
			updateLeagueModal = CreateLeagueModalView(this, Core.theme, league?.id ?: -1, league?.name)
			referenceLayoutPosition = statusBarHeight + dip(82)

			// Connecting runs the create block, which assigns actionClickListener; the next line
			// would attach null if this call came after it.
			actionClicksObservable.connect()

			mainUi.leagueMembershipActionButton.setOnClickListener(actionClickListener)

			if (isOwner) {
				mainUi.leagueMembershipActionButton.text = "Delete League"
				// The tag carries the action type and the league, so the click listener can emit
				// the whole container.
				mainUi.leagueMembershipActionButton.tag = ActionFlowContainer(ActionType.LEAGUE_DELETE, league)
			} else {
				mainUi.leagueMembershipActionButton.text = "Leave League"
				mainUi.leagueMembershipActionButton.tag = ActionFlowContainer(ActionType.LEAGUE_LEAVE, league)
			}

			// A successful rename updates both the label and the modal's stored name, so the next
			// edit starts from the new name.
			updateLeagueModal?.createLeagueObservable?.subscribe({
				mainUi.leagueNameLabel.text = it?.name
				updateLeagueModal?.leagueName = it?.name
			}, {
				mainUi.coordinatorLayout.showRoveMessage("Unable to update league name", true)
				Timber.w(it, "Error updating league name")
			})

			if (isOwner) {
				mainUi.leagueNameEditButton.visibility = View.VISIBLE
				RxView.clicks(mainUi.leagueNameEditButton).map { Unit }.subscribe(EditNameClickAction(this))
				// Only owners fetch the current competition; FitHttpExceptionOperator turns HTTP
				// failures into the given message before CompetitionErrorAction sees them.
				Core.api.service.getCurrentCompetition(league?.id ?: -1)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.lift(FitHttpExceptionOperator(CompetitionResponse::class.java, "Uh oh! Unable to get the current competition"))
					.subscribe(CompetitionResponseAction(this), CompetitionErrorAction)

				// The section appears only when both the invite and start_competition permissions
				// are present. Each switch is on when the minimum role is "member", meaning
				// ordinary members may do that action.
				if (league?.my_membership?.permissions?.invite != null && league?.my_membership?.permissions?.start_competition != null) {
					mainUi.memberPermissionsLayout.visibility = View.VISIBLE
					mainUi.startCompSwitch.isChecked = league?.min_role_to_start_competition == "member"
					mainUi.invitesSwitch.isChecked = league?.min_role_to_invite == "member"
					RxCompoundButton.checkedChanges(mainUi.startCompSwitch).subscribe(StartCompSwitchAction(this@LeagueSettingsActivity))
					RxCompoundButton.checkedChanges(mainUi.invitesSwitch).subscribe(InvitesSwitchAction(this@LeagueSettingsActivity))
				}
			} else {
				mainUi.leagueNameEditButton.visibility = View.GONE
				mainUi.memberPermissionsLayout.visibility = View.GONE
			}

			mainUi.leagueNameLabel.text = league?.name

			val layoutRect = Rect()
			// styleSet is a local captured through getter and setter lambdas, so ScrollAction can
			// read and flip it between scroll events; layoutRect is reused on every event.
			var styleSet = false
			mainUi.mainScrollView.setScrollListener(ScrollAction(this, layoutRect, {styleSet}, {styleSet = it}));

			// Clicks in the first 300ms reach a connected publish with no subscribers, so they are
			// dropped and the button is not disabled.
			mainUi.coordinatorLayout.postDelayed({ initDataFlow() }, 300)
			initConfirmDialog()
		}
	}

	/**
	 * Every menu item, including the home arrow, acts as back.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		onBackPressed()
		return false
	}

	/**
	 * overridePendingTransition follows finish so the slide-out animation applies to this exit.
	 */
	override fun onBackPressed() {
		finish()
		overridePendingTransition(R.anim.slide_in_partial_left, R.anim.slide_out_right_faster)
	}

	/**
	 * Stays null until actionClicksObservable is connected.
	 */
	private var actionClickListener: View.OnClickListener? = null

	// Bridges clicks on the action button into a shared stream of action containers
	private val actionClicksObservable = Observable.create<ActionFlowContainer>({ obs ->
		actionClickListener = ActionClickListener(obs)
	}).publish()

	private fun initDataFlow() {
		// Only leave and delete open the confirmation sheet; any other action type goes straight
		// to ConfirmedActionFlatMap.
		val confirmableActions = arrayOf(ActionType.LEAGUE_LEAVE, ActionType.LEAGUE_DELETE)

		val actionObservable = actionClicksObservable
			.map {
				// The button is dimmed to 35% and disabled while an action is in flight, so
				// repeated taps do not start parallel requests.
				mainUi.leagueMembershipActionButton.alpha = 0.35f
				mainUi.leagueMembershipActionButton.isEnabled = false
				it
			}
			.flatMap { actionContainer ->
				if (confirmableActions.contains(actionContainer.actionType)) {
					confirm(actionContainer)
				} else {
					Observable.just(actionContainer)
				}
			}
			.flatMap(ConfirmedActionFlatMap)
			.map {
				mainUi.leagueMembershipActionButton.alpha = 1f
				mainUi.leagueMembershipActionButton.isEnabled = true
				it
			}
			.publish()

		// Items that pass FirstActionFilter show their data as a message, or generic error text
		// when data is null.
		actionObservable.filter(FirstActionFilter).subscribe {
			mainUi.coordinatorLayout.showRoveMessage((it?.data ?: "Error while updating!") as String)
		}

		actionObservable.filter(SecondActionFilter)
			.subscribe(ActionResultAction(this), ActionErrorAction)

		// Connecting after both subscribers attach means one pipeline run per click feeds both,
		// and neither misses an early result.
		actionObservable.connect()
	}

	private fun initConfirmDialog() {
		// Builds the bottom sheet content once. The icon, description and accept label are kept in
		// fields so they can be set later for each action.
		confirmBottomLayout = with (baseContext) {
			linearLayout {
				orientation = LinearLayout.VERTICAL
				topPadding = dip(40)
				backgroundColor = Core.theme.modalBackground
				gravity = Gravity.CENTER_HORIZONTAL
				// The leave icon is the default image, shown at a fixed 30dp square.
				confirmIcon = imageView {
					scaleType = ImageView.ScaleType.CENTER
					imageResource = R.drawable.league_leave_icon
				}.lparams(dip(30), dip(30)) {
					bottomMargin = dip(40)
				}
				confirmDescLabel = textView {
					textColor = Core.theme.modalDescLabel
					textSize = 15f
					leftPadding = dip(40)
					rightPadding = dip(40)
					bottomPadding = dip(80)
					gravity = Gravity.CENTER_HORIZONTAL
					text = ""
				}.lparams(width = matchParent)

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
						text = "NEVERMIND"
						// Cancelling only dismisses the sheet; the pending action's outcome is up
						// to ConfirmAction.
						setOnClickListener {
							confirmBottomSheet?.cancel()
						}
					}.lparams(width = wrapContent, height = matchParent)
					// The weighted zero-width spacer pushes NEVERMIND to the left edge and CONFIRM
					// to the right.
					space { }.lparams {
						width = 0
						height = matchParent
						weight = 1f
					}
					confirmAcceptLabel = textView {
						textColor = Core.theme.modalAcceptButtonLabel
						textSize = 15f
						gravity = Gravity.CENTER
						leftPadding = dip(5)
						rightPadding = dip(40)
						typeface = Typeface.DEFAULT_BOLD
						backgroundResource = R.drawable.background_dark_ripple
						text = "CONFIRM"
					}.lparams(width = wrapContent, height = matchParent)
				}.lparams(width = matchParent, height = dip(58))
			}
		}
	}

	/**
	 * Whether and when this emits is decided by ConfirmAction, which receives this activity and
	 * the container.
	 */
	private fun confirm(actionContainer: ActionFlowContainer): Observable<ActionFlowContainer> {
		return Observable.create(ConfirmAction(this, actionContainer))
	}
}
