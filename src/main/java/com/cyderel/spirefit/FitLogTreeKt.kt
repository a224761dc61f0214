/*
 * Sets up the Sentry client with a DSN built from two string resources, a fixed release tag and
 * the device id as user name.
 */
@file:JvmName("FitLogTreeKt")

package com.cyderel.spirefit

import com.cyderel.spirefit.components.Core

import io.sentry.Sentry
import io.sentry.event.UserBuilder

fun initializeSentry() {
    val sentry = Sentry.init("https://${App.current.getString(R.string.sentryDsnPrefix)}@${App.current.getString(R.string.sentryDsnPostfix)}")
    sentry.release = "2.2.1-10020"

    sentry.environment = when {
        // The environment is production only when the API root URL contains the production host. A
        // null URL gives development.
        Core.api.ROOT_URL.value?.contains("api.rove.fit") == true -> "production"
        else -> "development"
    }
    sentry.context.user = UserBuilder().setUsername(App.deviceId.toString()).build()
}
