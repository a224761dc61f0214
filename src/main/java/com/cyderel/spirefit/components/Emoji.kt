/*
 * Mutable holder whose four fields are all nullable and default to null.
 */
package com.cyderel.spirefit.components

data class Emoji(
    var emoji: String? = null,
    var type: String? = null,
    var template_id: Int? = null,
    var body: String? = null
)
