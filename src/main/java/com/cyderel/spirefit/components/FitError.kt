/*
 * Pairs an optional Validation with a triggered flag that defaults to false.
 */
package com.cyderel.spirefit.components

data class FitError(
    var validation: Validation? = null,
    var triggered: Boolean = false
)
