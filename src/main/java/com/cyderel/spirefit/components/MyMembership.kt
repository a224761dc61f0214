/*
 * Membership record pairing an optional role string with optional Permissions.
 */
package com.cyderel.spirefit.components

data class MyMembership (
    var role: String? = null,
    var permissions: Permissions? = null,
)
