/*
 * Holds mutable, nullable type, id and uri fields, each null unless given.
 */
package com.cyderel.spirefit.components

data class WidgetResource(
        var resource_type: String? = null,
        var id: Int? = null,
        var uri: String? = null
)
