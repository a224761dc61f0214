/*
 * Open response base that adds overridable me and league and passes responseError up to
 * FitBaseResponse.
 */
package com.cyderel.spirefit.components

open class FitResponse(
    responseError: String? = null,
    open var me: User? = null,
    open var league: League? = null
) : FitBaseResponse(
    responseError
)
