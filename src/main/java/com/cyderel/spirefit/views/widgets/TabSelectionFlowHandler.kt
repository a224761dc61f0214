/*
 * Turns each trigger and slug pair into an Observable of TriggeredData. Step and paging triggers
 * load stats over the network, and every other trigger reuses the cached response. The shared
 * lastResponse box holds the most recent successful load. It supplies the base uri and the time
 * frames used for paging, and it is overwritten on success, so each call reads state that earlier
 * calls wrote.
 */
package com.cyderel.spirefit.views.widgets

import android.view.ViewGroup
import com.cyderel.spirefit.WidgetViewFactory
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.StatsResponse
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.views.widgets.StatsWidgetView.TriggeredData
import kotlin.jvm.internal.Ref
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * lastResponse is a mutable Ref box passed in by the caller, so the writes made here are seen by
 * every holder of the same box.
 */
internal class TabSelectionFlowHandler(private val view: StatsWidgetView, private val lastResponse: Ref.ObjectRef<TriggeredData?>) : Func1<StatsWidgetView.TabSelectionFlowContainer, Observable<TriggeredData?>> {
    override fun call(t: StatsWidgetView.TabSelectionFlowContainer): Observable<TriggeredData?>? {

        val triggerType = t.component1()
        val selectedSlug = t.component2()
        // Only STEPS and the two paging triggers reach the network; any other trigger at once
        // re-emits the cached data and uri under the new trigger type.
        if (triggerType == WidgetViewFactory.TriggerType.STEPS || triggerType == WidgetViewFactory.TriggerType.REQUEST_OLDER || triggerType == WidgetViewFactory.TriggerType.REQUEST_NEWER) {
            var uri: String
            // Paging is relative to the last loaded uri; before any successful load this is
            // view.baseApiUri.
            uri = lastResponse.element?.apiUri ?: view.baseApiUri
            // Page to the neighbouring time frame of the selected slug, falling back to the current uri
            when (triggerType) {
                // If several time frames share the selected slug, the last one in the list decides
                // the uri.
                WidgetViewFactory.TriggerType.REQUEST_OLDER -> uri = lastResponse.element?.data?.stats?.time_frames?.filter{ it.frame_type == selectedSlug }?.lastOrNull()?.previous_uri ?: uri
                WidgetViewFactory.TriggerType.REQUEST_NEWER -> uri = lastResponse.element?.data?.stats?.time_frames?.filter{ it.frame_type == selectedSlug }?.lastOrNull()?.next_uri ?: uri
                else -> {}
            }

            // Any load error or the 8-second timeout becomes a single null emission through
            // onErrorReturnNull, so no error reaches the subscriber; the map below handles the
            // null.
            val observable = Core.api.service.loadStats(uri)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(8, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .onErrorReturnNull()
                    .map(object : Func1<StatsResponse?, TriggeredData?> {
                        override fun call(statsRes: StatsResponse?): TriggeredData? {

                            if (statsRes == null) {
                                (view as ViewGroup).showRoveMessage("Unable to load step stats! ${String(Character.toChars(0x1F61E))}")
                            } else {
                                // Only a successful load replaces the cache, and it stores the uri
                                // that was actually requested.
                                lastResponse.element = TriggeredData(triggerType, statsRes, uri)
                            }

                            // On failure this returns the previous TriggeredData, or null before
                            // any success, so downstream gets the earlier data again.
                            return lastResponse.element
                        }
                    })
            return observable
        } else
            return Observable.just(TriggeredData(triggerType, lastResponse.element?.data, lastResponse.element?.apiUri))
    }
}
