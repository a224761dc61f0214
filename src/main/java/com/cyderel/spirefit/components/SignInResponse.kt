/*
 * Returns optional Auth and User as a FitResponse, both null by default.
 */
package com.cyderel.spirefit.components

import androidx.annotation.Keep

@Keep
data class SignInResponse (
    var auth: Auth? = null,
    var user: User? = null
) : FitResponse()
