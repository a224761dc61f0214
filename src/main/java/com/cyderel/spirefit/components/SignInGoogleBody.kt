/*
 * Pairs an optional Google ID token with optional User details.
 */
package com.cyderel.spirefit.components

import androidx.annotation.Keep

@Keep
data class SignInGoogleBody (
    var id_token: String?,
    var user: User?
)
