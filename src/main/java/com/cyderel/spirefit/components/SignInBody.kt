/*
 * Carries an email and an optional password; only email must be non-null.
 */
package com.cyderel.spirefit.components

import androidx.annotation.Keep

@Keep
data class SignInBody (
    var email: String,
    var password: String?
)
