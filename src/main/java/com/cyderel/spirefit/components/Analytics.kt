package com.cyderel.spirefit.components

import timber.log.Timber

/**
 * Static failure reporting for places that have no activity-bound tracker at hand
 */
object Analytics {
    enum class Category { SETTINGS }
    enum class Action { TERMS_OF_SERVICE, PRIVACY_POLICY }

    /**
     * report sends the failure on as a warning (FitLogTree forwards warnings); otherwise it is only
     * a debug line.
     */
    fun trackFailure(category: Category, action: Action, message: String, userStatus: String?, report: Boolean, e: Throwable) {
        val line = "$category/$action failed for $userStatus user: $message"
        if (report) Timber.w(e, line) else Timber.d(e, line)
    }
}
