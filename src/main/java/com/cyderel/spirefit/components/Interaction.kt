/*
 * Holds one interaction with nullable fields; Moshi maps the JSON key "context" to
 * interactionContext.
 */
package com.cyderel.spirefit.components

import com.squareup.moshi.Json

data class Interaction(
    var id: Int? = null,
    var body: String? = null,
    var emoji: String? = null,
    @Json(name = "context") var interactionContext: String? = null,
    var type: String? = null
)
