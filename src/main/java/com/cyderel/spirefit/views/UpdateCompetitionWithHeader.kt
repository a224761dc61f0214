/*
 * Runnable that redraws a competition summary in stages after an update, taking the header state
 * into account. The header and both cards render at once, and with a STANDARD header the element
 * render also runs immediately with its own flags. Two steps are then posted on the summary view
 * itself, after view.adj(400) and view.adj(800). The last step runs the arrow rotation and clears
 * isTransitioning.
 */
package com.cyderel.spirefit.views

import com.cyderel.spirefit.components.Competition

import kotlin.jvm.internal.Ref

internal class UpdateCompetitionWithHeader(private val view: CompetitionSummaryView, private val updatedComp: Competition?, private val updatedState: Ref.ObjectRef<*>, private val headerState: CompetitionSummaryView.HeaderState) : Runnable {
    override fun run() {

        view.renderCompetitionHeader(true, updatedComp, updatedState.element as CompetitionSummaryView.WidgetCompState, true)

        view.renderCompetitionCard(updatedComp?.getTeam(0), view.compCardLeft, true, updatedState.element as CompetitionSummaryView.WidgetCompState)
        view.renderCompetitionCard(updatedComp?.getTeam(1), view.compCardRight, false, updatedState.element as CompetitionSummaryView.WidgetCompState)

        // Other header states skip this immediate pass and get only the delayed render below.
        if (headerState == CompetitionSummaryView.HeaderState.STANDARD) {
            view.renderCompetitionElements(true, true, true, false, true, updatedState.element as CompetitionSummaryView.WidgetCompState)
        }

        view.postDelayed({ view.renderCompetitionElements(true, true, false, true, false, updatedState.element as CompetitionSummaryView.WidgetCompState) },
                view.adj(400))

        // Posting on the view rather than on a card layout means these steps are queued even when
        // a card has no layout.
        view.postDelayed({
            view.renderArrowRotation(view.currentState, updatedState.element as CompetitionSummaryView.WidgetCompState, true)
            view.isTransitioning = false
        }, view.adj(800))
    }
}
