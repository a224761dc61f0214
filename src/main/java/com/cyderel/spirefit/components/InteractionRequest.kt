/*
 * Holds nullable template_id and parent_id values, each defaulting to null.
 */
package com.cyderel.spirefit.components

data class InteractionRequest(var template_id: Int? = null, var parent_id: Int? = null)
