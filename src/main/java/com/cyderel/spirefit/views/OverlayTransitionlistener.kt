/*
 * Callbacks that report progress while an overlay is showing or hiding, and when each transition
 * finishes.
 */
package com.cyderel.spirefit.views

interface OverlayTransitionlistener {
  fun onShowingOverlay(progress: Float)
  fun onOverlayShown()
  fun onHidingOverlay(progress: Float)
  fun onOverlayHidden()
}
