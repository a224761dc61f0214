/*
 * Builds a dashboard card that shows the most recent activity and refreshes it whenever a trigger
 * fires. The init block builds the layout once: a title, a "View All" link that opens the activity
 * list, and an activity row that starts hidden. initialize maps each trigger emission to a load of
 * the widget's api_uri on an IO thread and delivers the result on the main thread. There the
 * subscriber either shows an error message on the card or renders the first activity and reveals
 * the row.
 */
package com.cyderel.spirefit.views.widgets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.transition.Fade
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.cyderel.spirefit.R
import com.cyderel.spirefit.WidgetViewFactory
import com.cyderel.spirefit.activities.ActivityListActivity
import com.cyderel.spirefit.components.ActivitiesResponse
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.Widget
import com.cyderel.spirefit.components.activityView
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.utilities.FitHttpExceptionOperator
import com.cyderel.spirefit.views.ActivityView
import com.cyderel.spirefit.views.ProfileModalView
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.below
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class ActivitiesWidgetView(context: Context) : WidgetViewFactory.WidgetView(context) {
    /**
     * Card root; the subscriber also uses it as the anchor for error messages and as the scene
     * root of the fade transition.
     */
    private lateinit var cardLayout: ViewGroup
    /**
     * Stays GONE until a response with at least one activity arrives; nothing sets it back to
     * GONE, so later empty or failed loads leave the last activity showing.
     */
    private lateinit var activityView: ActivityView

    init {
        //--------------------------
        // ACTIVITIES WIDGET
        //--------------------------
        layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
            topMargin = dip(9)
            bottomMargin = dip(6)
            leftMargin = dip(16)
            rightMargin = dip(16)
        }

        cardLayout = relativeLayout {
            layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)

            // Gives the card a minimum height while the activity row is GONE and only the title
            // line takes space.
            minimumHeight = dip(113)
            bottomPadding = dip(2)

            background = DrawableGenerator.getRoundedRect(context, 3f, Core.theme.cardBackground)
            elevation = 5f

            val titleLabel = textView {
                // A generated id is needed because the activity row's below(titleLabel) rule
                // refers to this view by id.
                id = genId()

                textSize = 12f
                setTextColor(Core.theme.cardPrimaryLabel)
                typeface = MEDIUM_TYPEFACE
                includeFontPadding = false

                leftPadding = dip(15)

                text = "LATEST ACTIVITY"
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(15)
            }

            textView {
                textSize = 12f
                setTextColor(Core.theme.cardSecondaryLabel)
                typeface = MEDIUM_TYPEFACE
                includeFontPadding = false
                topPadding = dip(15)
                bottomPadding = dip(15)
                rightPadding = dip(15)

                text = "View All"

                setOnClickListener {
                    context.let { ctx ->
                        if (ctx is Activity) {
                            ctx.startActivity(Intent(ctx, ActivityListActivity::class.java))
                            ctx.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_partial_left)
                        }
                    }
                }
            }.lparams(wrapContent, wrapContent) {
                alignParentRight()
            }

            activityView = activityView {
                visibility = View.GONE
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(20)
                below(titleLabel)
            }
        }
    }

    override val widgetType: String
        get() = "activities"

    override fun initialize(widget: Widget, sharedState: WidgetViewFactory.SharedState, triggerObservable: Observable<WidgetViewFactory.TriggerType>) {
        // flatMap starts a new request for each trigger without cancelling earlier ones, so
        // overlapping loads each reach the subscriber, in whatever order they finish.
        val activitiesObservable = triggerObservable.flatMap {
            Core.api.service.loadActivities(widget.api_uri)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .lift(FitHttpExceptionOperator(ActivitiesResponse::class.java, "Unable to load activities!"))
        }

        activitiesObservable.subscribe(
                { response ->
                    if (response?.responseError != null) {
                        // A response that carries responseError gets the same message as a stream
                        // error but is not logged.
                        showRoveMessage(cardLayout, message = "Unable to load latest activities!")
                    } else {
                        // A null response or null list counts as zero, which guards the get(0)
                        // calls below; with 3 activities, only index 0 is rendered.
                        if ((response?.activities?.count() ?: 0) > 0 ) {
                            val fadeTransition = Fade()
                            fadeTransition.startDelay = 150
                            fadeTransition.duration = 150
                            // Changes made after this call in the same frame (render and the
                            // visibility change) fade in over 150 ms after a 150 ms delay.
                            TransitionManager.beginDelayedTransition(cardLayout, fadeTransition)
                            activityView.render(response?.activities?.get(0), options = null, View.OnClickListener {
                                ProfileModalView(context, this@ActivitiesWidgetView).apply {
                                    // Runs on tap and reads the first activity from the same
                                    // response that was rendered, passing its sender's name and
                                    // avatar and the activity's api_uri to the modal.
                                    populate(name = response?.activities?.get(0)?.sender?.name, avatarUrl = response?.activities?.get(0)?.sender?.avatar_url, apiUri = response?.activities?.get(0)?.api_uri)
                                    show()
                                }
                            })
                            activityView.visibility = View.VISIBLE
                        }
                    }
                },
                { error ->
                    showRoveMessage(cardLayout, message = "Unable to load latest activities!")
                    // Only this stream-error path logs the throwable; the UI message matches the
                    // responseError branch.
                    Timber.w(error, "Error while loading activities!")
                }
        )
    }
}
