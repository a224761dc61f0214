/*
 * Holds the numeric result codes: 1 for success, 0 for failure.
 */
package com.cyderel.spirefit.components.tracking

class EventResult {
    companion object {
        var SUCCESS = 1L
            private set
        val FAILURE = 0L
    }
}
