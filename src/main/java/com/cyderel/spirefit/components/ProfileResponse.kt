/*
 * Wraps an optional Profile as a FitResponse subtype, null by default.
 */
package com.cyderel.spirefit.components

import androidx.annotation.Keep

@Keep
data class ProfileResponse(val profile: Profile? = null): FitResponse()
