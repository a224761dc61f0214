/*
 * Runnable that starts the confetti on the held card, doing nothing when that card has no confetti
 * view.
 */
package com.cyderel.spirefit.views

import com.cyderel.spirefit.activities.CompCardViewHolder

internal class CompCardConfettiStarter(private val viewHolder: CompCardViewHolder) : Runnable {
    override fun run() {
        viewHolder.confettiView?.startRaining()
    }
}
