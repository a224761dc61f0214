/*
 * Holds nullable references to one competition card's views, so each view is looked up once and
 * reused.
 */
package com.cyderel.spirefit.activities

import android.view.ViewGroup
import android.widget.TextView
import com.cyderel.spirefit.views.CardImageView
import com.cyderel.spirefit.views.DataRainView

class CompCardViewHolder() {
    var cardLayout: ViewGroup? = null
    var image: CardImageView? = null
    var myTeamLabel: TextView? = null
    var scoreLabel: TextView? = null
    var teamNameLabel: TextView? = null
    var confettiView: DataRainView? = null
}
