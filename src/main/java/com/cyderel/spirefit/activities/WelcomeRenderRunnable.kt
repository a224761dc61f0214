/*
 * Renders the activity's UI in the WELCOME state when run.
 */
package com.cyderel.spirefit.activities

internal class WelcomeRenderRunnable(private val activity: WelcomeActivity) : Runnable {
    override fun run() {
        activity.renderUiState(activity.ui, WelcomeActivity.UiState.WELCOME)
    }

}
