/*
 * Lets the user pick a daily step goal from a horizontally scrolling row of cards and hands the
 * pick back to the caller as an activity result. The starting goal and step average come from
 * intent extras. After layout, the card matching the goal is highlighted and centered; if none
 * matches, the custom card is selected and its text field is filled with that value. Card taps and
 * typing in the custom field keep updating pendingStepGoal. Every way out (done button, up arrow,
 * keyboard enter, back) goes through onBackPressed, which returns that value with RESULT_OK.
 */
package com.cyderel.spirefit.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import com.jakewharton.rxbinding.internal.VoidToUnit
import com.jakewharton.rxbinding.view.RxView
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.activities.ChooseGoalActivityUi.CardLayoutViewHolder
import com.cyderel.spirefit.hideKeyboard
import com.cyderel.spirefit.onEnter
import com.cyderel.spirefit.showKeyboard
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.tracking.EventType
import org.jetbrains.anko.setContentView

/**
 * Activity that lets user choose his step goal
 *
 * @see ChooseGoalActivityUi for UI
 */
class ChooseGoalActivity : SpireFitActivity() {

    // Initialize step goal to what was passed in
    private var pendingStepGoal = 0

    // Selected card
    private var selectedCard: CardLayoutViewHolder? = null

    // Most recent step average
    private var stepAverage = 5000

    /**
     * Assigned first thing in onCreate; every listener and posted runnable reads views through it,
     * so none may run before that assignment.
     */
    private lateinit var mainUi: ChooseGoalActivityUi

    // region Public Methods
    ///////////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays the result only if the activity finishes without passing through onBackPressed,
        // which overwrites it with RESULT_OK.
        setResult(RESULT_CANCELED)
        setScreenName(EventType.SCREEN_CHOOSE_STEP_GOAL)

        mainUi = ChooseGoalActivityUi()
        mainUi.setContentView(this)
        mainUi.contentLayout.addView(mainUi.createContentView(this))
        setActionBar(mainUi.toolbar)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        mainUi.toolbar.navigationIcon.setTint(Core.theme.actionBarIcon)

        // A missing key falls back to 5000 for both the goal and the average.
        pendingStepGoal = intent.extras.getInt(EXTRA_STEP_GOAL, 5000)
        stepAverage = intent.extras.getInt(EXTRA_STEP_AVERAGE, 5000)

        // Button click listeners
        RxView.clicks(mainUi.doneButton)
                .map(VoidToUnit)
                .subscribe { onBackPressed() }

        // Soft Keyboard enter key press listeners
        mainUi.cardCustomViewHolder.customField?.onEnter {
            // The text watcher has already parsed the field on each edit, so enter returns
            // whatever number is currently typed.
            onBackPressed()
        }

        // Card click listeners
        mainUi.card3000ViewHolder.cardLayout?.setOnClickListener(mCardClickListener)
        // All cards share one listener, which finds the card through the CardLayoutViewHolder
        // stored as the card view's tag.
        mainUi.card5000ViewHolder.cardLayout?.setOnClickListener(mCardClickListener)
        mainUi.card8000ViewHolder.cardLayout?.setOnClickListener(mCardClickListener)
        mainUi.card10000ViewHolder.cardLayout?.setOnClickListener(mCardClickListener)
        mainUi.cardCustomViewHolder.cardLayout?.setOnClickListener(mCardClickListener)

        // Text changed listener on the custom step goal field
        mainUi.cardCustomViewHolder.customField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke, so pendingStepGoal always follows the field; empty or
                // non-numeric text yields App.DEFAULT_STEP_GOAL.
                setCustomValue(mainUi.cardCustomViewHolder)
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // Loop through all cards and find our selected card (from the pending step goal)
        // Highlight it and scroll to it
        for (i in 0..(mainUi.cardLayout.childCount - 1)) {
            // The holder's own tag holds the card's step value, so a goal of 8000 matches only a
            // holder whose tag is 8000; any other goal matches nothing here.
            val viewGroup = mainUi.cardLayout.getChildAt(i)
            val tag = viewGroup?.tag
            if (tag is CardLayoutViewHolder) {
                if (tag.tag == pendingStepGoal) {
                    // Posted so it runs after layout, when left and measuredWidth hold real values
                    // for centering the card.
                    mainUi.cardScrollView.post(Runnable {
                        // Cleanup selected card
                        selectedCard?.cardImage?.setShowShadedTop(false)
                        selectedCard?.cardImage?.invalidate()
                        selectedCard?.selectedLabel?.visibility = View.GONE
                        selectedCard?.stepsLabel?.visibility = View.VISIBLE

                        selectedCard = tag

                        mainUi.descHeaderLabel.text = selectedCard?.descHeader
                        mainUi.descTopLabel.text = selectedCard?.descTop
                        mainUi.descBottomLabel.text = selectedCard?.descBottom
                        tag.cardImage?.setShowShadedTop(true)
                        tag.cardImage?.invalidate()
                        tag.selectedLabel?.visibility = View.VISIBLE
                        tag.stepsLabel?.visibility = View.GONE

                        // Centers the card on screen: with left 900, screen width 1080 and card
                        // width 300, scrollX is 900 - 540 + 150 = 510.
                        val scrollX = (tag.cardLayout?.left ?: 0) -
                                (App.current.resources.displayMetrics.widthPixels / 2) +
                                ((tag.cardLayout?.measuredWidth ?: 0) / 2)
                        mainUi.cardScrollView.scrollTo(scrollX, 0)
                    })
                }
            }
        }

        // Illegal value passed in, show custom
        mainUi.cardScrollView.post(Runnable {
            // Queued after any runnable posted by the loop above, so by now selectedCard is set if
            // some card matched the goal.
            if (selectedCard == null) {
                mainUi.cardScrollView.post(Runnable {

                    // Cleanup selected card
                    selectedCard?.cardImage?.setShowShadedTop(false)
                    selectedCard?.cardImage?.invalidate()
                    selectedCard?.selectedLabel?.visibility = View.GONE
                    selectedCard?.stepsLabel?.visibility = View.VISIBLE

                    // Set custom as selected
                    selectedCard = mainUi.cardCustomViewHolder
                    mainUi.descHeaderLabel.text = selectedCard?.descHeader
                    mainUi.descTopLabel.text = selectedCard?.descTop
                    mainUi.descBottomLabel.text = selectedCard?.descBottom
                    selectedCard?.cardImage?.setShowShadedTop(true)
                    selectedCard?.cardImage?.invalidate()
                    selectedCard?.selectedLabel?.visibility = View.VISIBLE
                    selectedCard?.stepsLabel?.visibility = View.GONE
                    // Setting the text fires the text watcher, which parses the same number back
                    // into pendingStepGoal.
                    selectedCard?.customField?.setText("$pendingStepGoal")
                    selectedCard?.customField?.visibility = View.VISIBLE
                    selectedCard?.customUnderline?.visibility = View.INVISIBLE
                    showKeyboard(selectedCard?.customField, 400)

                    val scrollX = (selectedCard?.cardLayout?.left ?: 0) -
                            (App.current.resources.displayMetrics.widthPixels / 2) +
                            (selectedCard?.cardLayout?.measuredWidth ?: 0) / 2
                    mainUi.cardScrollView.scrollTo(scrollX, 0)
                })
            }
        })

        // Figure out the step goal recommendation and set it on the recommendation label
        setStepRecommendation()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        // Any menu item, the home/up arrow included, ends the screen the same way as back.
        return false
    }

    override fun onBackPressed() {
        val dataIntent = Intent()
        // Back always returns RESULT_OK, so leaving the screen counts as accepting the current
        // pending goal.
        dataIntent.putExtra(RESULT_STEP_GOAL, pendingStepGoal)
        setResult(RESULT_OK, dataIntent)
        finish()
        overridePendingTransition(R.anim.slide_in_partial_left, R.anim.slide_out_right_faster)
    }
    // endregion

    // region Private Methods
    ///////////////////////////////////////////////////////////////////////////
    // private methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Listener for card click events, updates selected card and scrolls to it
     */
    private val mCardClickListener = View.OnClickListener { v ->
        var cardLeft = 0
        // Both stay 0 when the clicked view's tag is not a holder, giving a scroll target of minus
        // half the screen width, which scrolls the row to its start.
        var cardWidth = 0
        val tag = v.tag
        if (tag is CardLayoutViewHolder) {

            // Cleanup selected card
            selectedCard?.cardImage?.setShowShadedTop(false)
            selectedCard?.cardImage?.invalidate()
            selectedCard?.selectedLabel?.visibility = View.GONE
            selectedCard?.stepsLabel?.visibility = View.VISIBLE
            // Leaving the custom card hides its text field, shows the underline again and makes
            // the card clickable again after the change made further down.
            if (selectedCard?.isCustom==true){
                selectedCard?.customUnderline?.visibility = View.VISIBLE
                selectedCard?.customField?.visibility = View.INVISIBLE
                selectedCard?.cardLayout?.isClickable = true
            }

            selectedCard = tag

            mainUi.descHeaderLabel.text = selectedCard?.descHeader
            mainUi.descTopLabel.text = selectedCard?.descTop
            mainUi.descBottomLabel.text = selectedCard?.descBottom
            tag.cardImage?.setShowShadedTop(true)
            tag.cardImage?.invalidate()
            tag.selectedLabel?.visibility = View.VISIBLE
            tag.stepsLabel?.visibility = View.GONE

            // A fixed card takes its tag value directly; the custom card instead re-parses its
            // field, e.g. "12000" gives 12000 and an empty field gives App.DEFAULT_STEP_GOAL.
            if (tag.tag != pendingStepGoal) {
                if (!tag.isCustom)
                    pendingStepGoal = tag.tag
                else
                    setCustomValue(tag)
            }

            if (tag.isCustom){
                // While selected, the custom card ignores taps and focus, so touches reach the
                // text field rather than reselecting the card.
                selectedCard?.cardLayout?.isClickable = false
                selectedCard?.cardLayout?.isFocusable = false
                tag.customUnderline?.visibility = View.INVISIBLE
                tag.customField?.visibility = View.VISIBLE
                tag.customField?.requestFocusFromTouch()
                showKeyboard(tag.customField, 400)
            } else {
                // Moving focus to the done button takes it off the custom field, which a fixed
                // card does not use.
                hideKeyboard(tag.customField, 400)
                mainUi.doneButton.requestFocus()
            }

            cardLeft = tag.cardLayout?.left ?: 0
            cardWidth = tag.cardLayout?.measuredWidth ?: 0
        }
        // Same centering as at startup, but animated with smoothScrollTo.
        val scrollX = cardLeft -
                (App.current.resources.displayMetrics.widthPixels / 2) +
                cardWidth / 2
        mainUi.cardScrollView.smoothScrollTo(scrollX, 0)
    }

    /**
     * Sets the custom card's value from the edittext
     *
     * @param holder          should be the custom card (CardLayoutViewHolder)
     */
    private fun setCustomValue(holder: CardLayoutViewHolder) {
        try {
            // A null field turns into the string "null", which fails to parse like any other bad
            // text and falls back to the default.
            pendingStepGoal = Integer.parseInt(holder.customField?.text.toString())
        } catch (e: Exception) {
            pendingStepGoal = App.DEFAULT_STEP_GOAL
        }

    }

    /**
     * Setup the recommendation based on the step average passed in the intent
     */
    private fun setStepRecommendation() {
        // Figure out recommendation based on input
        val goalChoices = arrayOf(GoalChoice(3000, stepAverage),
                GoalChoice(5000, stepAverage),
                GoalChoice(8000, stepAverage),
                GoalChoice(10000, stepAverage))

        // Metric is abs distance from average, we go with the smallest distance as our closest estimate
        val recommendation = goalChoices.fold(null) { closestChoice: GoalChoice?, goalChoice: GoalChoice ->
            val currentMetric = Math.abs(goalChoice.choice - goalChoice.average)
            // Keeps the choice nearest the average, e.g. 6800 gives distances 3800, 1800, 1200 and
            // 3200, so 8000 wins; the strict less-than keeps the earlier choice on ties, so 4000
            // picks 3000 over 5000.
            if (closestChoice == null || currentMetric < Math.abs(closestChoice.choice - goalChoice.average)) {
                goalChoice
            } else {
                closestChoice
            }
        }

        // The first fold step always replaces the null seed, so with four choices the result is
        // never null and the default only covers an empty choice list.
        mainUi.recommendationLabel.text =
                "Based off your step history,\nwe recommend ${recommendation?.choice ?: App.DEFAULT_STEP_GOAL} steps"
    }
    // endregion

    // region Supporting constants
    ///////////////////////////////////////////////////////////////////////////
    // supporting constants
    ///////////////////////////////////////////////////////////////////////////

    companion object {
        /**
         * Keys for the two input extras and the returned goal, shared with callers that start this
         * activity for a result.
         */
        val EXTRA_STEP_GOAL = "extraStepGoal"
        val EXTRA_STEP_AVERAGE = "extraStepAverage"
        val RESULT_STEP_GOAL = "resultStepGoal"
        val REQUEST_STEP_GOAL = 0xE033
    }
    // endregion
}
