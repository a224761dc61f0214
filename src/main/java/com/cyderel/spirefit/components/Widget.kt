/*
 * Holds mutable, nullable fields that all default to null, with resources kept as a list of
 * WidgetResource.
 */
package com.cyderel.spirefit.components

data class Widget(
        var widget_type: String? = null,
        var label: String? = null,
        var version: Int? = null,
        var api_uri: String? = null,
        var resources: List<WidgetResource>? = null
)
