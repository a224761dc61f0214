/*
 * Moves the welcome pager back to its first page when run.
 */
package com.cyderel.spirefit.activities

internal class ResetWelcomePagerRunnable(private val ui: WelcomeActivityUi) : Runnable {
    override fun run() {
        ui.welcomePager.currentItem = 0
    }

}
