package com.cyderel.spirefit.views

/**
 * Told which hex sits in the centre of a HexViewCollection each time its scroll position changes.
 */
interface OnCenterHexListener {
    fun onCenterHex(sides: Int, percentage: Float, index: Int)
}
