package com.cyderel.spirefit.activities

/**
 * Holder of the flag the scroll animation end listeners clear when a header fade finishes.
 */
interface ScrollChangedOwner {
    var isAnimating: Boolean
}
