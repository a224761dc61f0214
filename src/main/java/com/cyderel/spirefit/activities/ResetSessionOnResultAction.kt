/*
 * Clears auth when a device action result arrives and ignores the result itself, which may be
 * null.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.DeviceActionResult

import rx.functions.Action1

class ResetSessionOnResultAction(private val resetSession: ResetSessionAction): Action1<DeviceActionResult> {
  override fun call(it: DeviceActionResult?) {
    resetSession.clearAuth()
  }
}
