/*
 * Carries a sender's display name and avatar URL, both nullable.
 */
package com.cyderel.spirefit.components

data class ActivitySender(
    var name: String? = null,
    var avatar_url: String? = null
)
