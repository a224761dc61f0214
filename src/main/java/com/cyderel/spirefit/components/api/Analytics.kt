/*
 * Reports screen views and user events to up to three sinks: a Google Analytics tracker, Firebase
 * Analytics and, when the event's sendToServer flag is set, the app's own server through FitApi.
 * Each sink is skipped while its reference is null, and Firebase stays null until initActivity
 * runs, so calls made before that reach only the others. Server calls run on the IO scheduler and
 * are not awaited; a failure is only logged.
 */
package com.cyderel.spirefit.components.api

import android.app.Activity
import android.content.Context
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.firebase.analytics.FirebaseAnalytics
import com.cyderel.spirefit.components.TrackBody
import com.cyderel.spirefit.components.tracking.EventType
import rx.schedulers.Schedulers
import timber.log.Timber

class Analytics(
        private val api: FitApi,
        private var tracker: Tracker? = null,
        private val screenViewListener: ((Analytics, EventType) -> Unit)? = null
) {
    private var firebase: FirebaseAnalytics? = null

    fun initActivity(context: Context){
        firebase = FirebaseAnalytics.getInstance(context)
    }

    /**
     * The screen name is set on the tracker before the screen-view hit is built and sent, so the
     * hit carries it; only screen views, not events, are passed to screenViewListener.
     */
    fun setScreenView(activity: Activity, event: EventType) {
        if (tracker != null) {
            tracker!!.setScreenName(event.tag)
        }
        if (tracker != null) {
            tracker!!.send(HitBuilders.ScreenViewBuilder().build())
        }
        if (firebase != null) {
            firebase!!.setCurrentScreen(activity, event.tag, null)
        }
        if (screenViewListener != null) {
            screenViewListener.invoke(this, event)
        }
        if (event.sendToServer) {
            api.service.track(TrackBody(screen = event.tag, platform = "android")).subscribeOn(Schedulers.io()).subscribe(
                    { Timber.d("Logged screen view to server: ${event.tag}")},
                    { Timber.d(it, "Error occurred while attempting to log screen view to server")}
            )
        }
    }

    /**
     * Google Analytics gets event.toString() as both action and label, with the given value (0 by
     * default), while Firebase and the server receive event.tag instead.
     */
    fun trackEvent(event: EventType, value: Long = 0) {
        val eventBuilder = HitBuilders.EventBuilder()
                .setCategory("User Action")
                .setAction(event.toString())
                .setLabel(event.toString())
                .setValue(value)
        if (tracker != null) {
            tracker!!.send(eventBuilder.build())
        }
        if (firebase != null) {
            firebase!!.logEvent(event.tag, null)
        }
        if (event.sendToServer) {
            api.service.track(TrackBody(event = event.tag, platform = "android")).subscribeOn(Schedulers.io()).subscribe(
                    { Timber.d("Logged event to server: ${event.tag}")},
                    { Timber.d(it, "Error occurred while attempting to log event to server")}
            )
        }
    }


}
