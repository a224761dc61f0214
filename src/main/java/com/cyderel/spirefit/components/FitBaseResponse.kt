/*
 * Open base class carrying an optional error string, null by default.
 */
package com.cyderel.spirefit.components

open class FitBaseResponse(
    var responseError: String? = null
)
