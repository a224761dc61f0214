/*
 * Ignores the device action result, which may be null, and returns the observable from an
 * asynchronous clear of the auth cache, so the clear is the next step in the chain.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.App
import com.cyderel.spirefit.components.DeviceActionResult

import rx.Observable
import rx.functions.Func1

object ClearAuthMapper: Func1<DeviceActionResult,Observable<Boolean>> {
  override fun call(it: DeviceActionResult?) = App.authCache.clearAsync()
}
