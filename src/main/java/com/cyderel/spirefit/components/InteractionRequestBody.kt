/*
 * Wraps one InteractionRequest in the interaction property, null by default.
 */
package com.cyderel.spirefit.components

data class InteractionRequestBody(var interaction: InteractionRequest? = null)
