/*
 * Groups a member, their labelled stats and interaction settings, with most fields nullable and
 * null by default.
 */
package com.cyderel.spirefit.components

import androidx.annotation.Keep

@Keep
data class Profile (
    var member: User? = null,
    var stats: List<ProfileStats>? = null,
    var interactions: Interactions? = null
) {
    @Keep
    data class ProfileStats (
        var label: String? = null,
        var type: String? = null,
        var value: String? = null,
        var values: List<Int>? = null
    )

    /**
     * emojis and reactions have no defaults, so they must always be given.
     */
    @Keep
    data class Interactions (
        var seconds_until_next_interaction: Int? = null,
        var api_uri: String? = null,
        var emojis: List<Emoji>,
        var reactions: List<Emoji>
    )
}
