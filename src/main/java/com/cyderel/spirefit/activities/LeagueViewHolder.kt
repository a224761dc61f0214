/*
 * Bundles one League with the views of its row; every field is mutable and defaults to null, so a
 * holder can be created empty and filled in later.
 */
package com.cyderel.spirefit.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyderel.spirefit.components.League

class LeagueViewHolder(var league: League? = null,
                       var leagueLayout: ViewGroup? = null,
                       var nameLabel: TextView? = null,
                       var memberLabel: TextView? = null,
                       var inviteButton: TextView? = null,
                       var leaveButton: TextView? = null,
                       var settingsButton: View? = null)
