/*
 * Holds mutable, nullable event, screen and platform strings, with platform defaulting to
 * "android".
 */
package com.cyderel.spirefit.components

data class TrackBody(
    var event: String? = null,
    var screen: String? = null,
    var platform: String? = "android",
)
