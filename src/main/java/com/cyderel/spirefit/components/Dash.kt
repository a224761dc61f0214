/*
 * Holds a dashboard's type, label, slug and optional widget list.
 */
package com.cyderel.spirefit.components

data class Dash(
    var dashboard_type: String? = null,
    var label: String? = null,
    var slug: String? = null,
    var widgets: List<Widget>? = null
)
