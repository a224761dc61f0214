/*
 * Calls scrollToFront on the main screen's hex view collection for each event.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

class ScrollToFrontAction(val ui: MainActivityUi) : Action1<Unit> {
    override fun call(it: Unit?) {
        ui.hexViewCollection.scrollToFront()
    }
}
