package com.cyderel.spirefit.components

/**
 * SpireFit History Response Model
 * @property history Current SpireFit history, including historic data and pagination support.
 */
data class HistoryResponse(var history: History? = null) : FitResponse()
