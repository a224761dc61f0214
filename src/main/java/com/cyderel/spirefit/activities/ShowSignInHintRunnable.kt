/*
 * Shows a message asking the user to sign in before accepting an invitation.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.showRoveMessage

internal class ShowSignInHintRunnable(private val ui: WelcomeActivityUi) : Runnable {
    override fun run() {
        showRoveMessage(ui.coordinatorLayout, "Sign in or create an account to accept an invitation!")
    }

}
