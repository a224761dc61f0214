/*
 * Wraps an Auth in a single nullable auth field.
 */
package com.cyderel.spirefit.components

data class AuthBody (
    var auth: Auth? = null
)
