/*
 * Runnable that redraws a competition summary in stages after an update. It renders the header and
 * both team cards at once. It then posts two delayed steps on the left card's layout: a partial
 * element render after view.adj(400), and the arrow rotation after view.adj(800), which also
 * clears isTransitioning. If that layout is null, nothing is posted and isTransitioning stays set.
 */
package com.cyderel.spirefit.views

import com.cyderel.spirefit.components.Competition

import kotlin.jvm.internal.Ref

internal class UpdateCompetitionNoHeader(private val view: CompetitionSummaryView, private val updatedComp: Competition?, private val updatedState: Ref.ObjectRef<*>) : Runnable {
    override fun run() {

        view.renderCompetitionHeader(true, updatedComp, updatedState.element as CompetitionSummaryView.WidgetCompState, true)

        // Team 0 goes to the left card and team 1 to the right, and a null competition passes null
        // teams.
        view.renderCompetitionCard(updatedComp?.getTeam(0), view.compCardLeft, true, updatedState.element as CompetitionSummaryView.WidgetCompState)
        view.renderCompetitionCard(updatedComp?.getTeam(1), view.compCardRight, false, updatedState.element as CompetitionSummaryView.WidgetCompState)

        // The ref's element is read and cast when each step runs, so it sees the value held at
        // that moment.
        view.compCardLeft.cardLayout?.postDelayed({ view.renderCompetitionElements(true, true, false, true, false, updatedState.element as CompetitionSummaryView.WidgetCompState) },
                view.adj(400))

        view.compCardLeft.cardLayout?.postDelayed({
            view.renderArrowRotation(view.currentState, updatedState.element as CompetitionSummaryView.WidgetCompState, true)
            view.isTransitioning = false
        }, view.adj(800))
    }
}
