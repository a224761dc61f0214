/*
 * Error response whose nullable FitError sits beside the inherited me, league and responseError
 * fields.
 */
package com.cyderel.spirefit.components

data class FitErrorResponse(
    var error: FitError? = null
) : FitResponse()
