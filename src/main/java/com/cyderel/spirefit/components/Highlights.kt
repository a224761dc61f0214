package com.cyderel.spirefit.components

/**
 * Represents metric highlights for a particular history report.
 * @property best Highlight metric for the 'best' data point in a period.
 * @property average Highlight metric for the 'average' data point in a period.
 * @property total Highlight metric for the 'total' data point in a period.
 */
data class Highlights(var best: Highlight? = null, var average: Highlight? = null, var total: Highlight? = null)
