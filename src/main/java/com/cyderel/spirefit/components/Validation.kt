/*
 * Groups optional string lists for email, name and password, each null until set.
 */
package com.cyderel.spirefit.components

data class Validation(
        var email: List<String>? = null,
        var name: List<String>? = null,
        var password: List<String>? = null
)
