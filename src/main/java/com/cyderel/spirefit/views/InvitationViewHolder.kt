/*
 * Pairs one Invitation with the layout, labels and accept and decline views that show it; every
 * property is mutable, nullable and starts as null.
 */
package com.cyderel.spirefit.views

import android.view.ViewGroup
import android.widget.TextView
import com.cyderel.spirefit.components.Invitation

class InvitationViewHolder(
    var invitation: Invitation? = null,
    var invitationLayout: ViewGroup? = null,
    var senderLabel: TextView? = null,
    var nameLabel: TextView? = null,
    var memberLabel: TextView? = null,
    var acceptButton: TextView? = null,
    var declineButton: TextView? = null
)
