/*
 * Builds a CompetitionSummaryView from a context alone, passing false as its second argument.
 */
package com.cyderel.spirefit.views

import android.content.Context

class FullCompetitionSummaryView constructor(context: Context) : CompetitionSummaryView(context, false)
