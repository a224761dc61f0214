/*
 * Turns every Unit emission into the REQUEST_NEWER trigger type, ignoring the emitted value, so an
 * event stream carries a trigger.
 */
package com.cyderel.spirefit.views.widgets

import com.cyderel.spirefit.WidgetViewFactory
import kotlin.Unit
import rx.functions.Func1

internal object RequestNewerTrigger : Func1<Unit, WidgetViewFactory.TriggerType> {
    override fun call(u: Unit?): WidgetViewFactory.TriggerType {
        return WidgetViewFactory.TriggerType.REQUEST_NEWER
    }
}
