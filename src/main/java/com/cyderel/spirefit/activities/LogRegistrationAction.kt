/*
 * Logs the current registration token and the notification key from a successful subscribe, at
 * debug level.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.App
import com.cyderel.spirefit.components.DeviceActionResult
import rx.functions.Action1
import timber.log.Timber

object LogRegistrationAction : Action1<DeviceActionResult> {

    override fun call(it: DeviceActionResult?) {
        // A null result logs the key as null instead of failing.
        Timber.d("Subscribed registration token: ${App.regToken.value}. Notification key: ${it?.notification_key}")
    }
}
