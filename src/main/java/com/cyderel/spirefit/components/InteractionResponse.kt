/*
 * Wraps an optional Interaction in a FitResponse, null by default.
 */
package com.cyderel.spirefit.components

data class InteractionResponse(
    var interaction: Interaction? = null
) : FitResponse()
