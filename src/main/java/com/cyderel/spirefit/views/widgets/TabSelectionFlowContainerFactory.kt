/*
 * Pairs a nullable trigger type and a nullable slug string into a TabSelectionFlowContainer,
 * passing both through unchanged, even when null.
 */
package com.cyderel.spirefit.views.widgets

import com.cyderel.spirefit.WidgetViewFactory

internal object TabSelectionFlowContainerFactory : Function2<WidgetViewFactory.TriggerType?, String?,  StatsWidgetView.TabSelectionFlowContainer> {
    override fun invoke(p1: WidgetViewFactory.TriggerType?, p2: String?): StatsWidgetView.TabSelectionFlowContainer {
        return StatsWidgetView.TabSelectionFlowContainer(p1, p2)
    }
}
