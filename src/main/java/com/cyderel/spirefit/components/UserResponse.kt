/*
 * Extends FitResponse with a nullable User that stays null unless one is passed.
 */
package com.cyderel.spirefit.components

data class UserResponse(
        val user: User? = null
) : FitResponse()
