/*
 * Supplies the "placeholder" widget view, which adds one full-width, zero-height child view and
 * ignores everything passed to initialize.
 */
package com.cyderel.spirefit.views.widgets

import android.content.Context
import android.view.ViewGroup
import com.cyderel.spirefit.WidgetViewFactory
import com.cyderel.spirefit.components.Widget
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.view
import rx.Observable

class PlaceholderWidgetView(context: Context) : WidgetViewFactory.WidgetView(context) {
    init {
        view {
            // A height of 0 means the child takes no vertical space.
            layoutParams = ViewGroup.LayoutParams(matchParent, 0)
        }
    }

    override val widgetType
        get() = "placeholder"

    /**
     * Nothing subscribes to the trigger stream, so triggers never reach this view.
     */
    override fun initialize(widget: Widget, sharedState: WidgetViewFactory.SharedState, triggerObservable: Observable<WidgetViewFactory.TriggerType>) {
    }
}
