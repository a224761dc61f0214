/*
 * Lists the three values that FitDataFlowContainer.resultType can take.
 */
package com.cyderel.spirefit.components

enum class FitResultType{
    CACHE,
    GOOGLE_FIT,
    API
}
