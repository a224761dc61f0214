/*
 * Milestone entry holding a type, two labels, api_uri and value, all nullable strings.
 */
package com.cyderel.spirefit.components

data class Milestone (
    var type: String? = null,
    var primary_label: String? = null,
    var secondary_label: String? = null,
    var api_uri: String? = null,
    var value: String? = null
)
