/*
 * Immutable result pairing a required action type with an optional notification key.
 */
package com.cyderel.spirefit.components

data class DeviceActionResult(
    val action_type: String,
    val notification_key: String?
)
