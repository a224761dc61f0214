/*
 * Keeps shared services in companion state; api and analytics can be set only through init, so
 * reading either one before then throws.
 */
package com.cyderel.spirefit.components

import android.content.Context
import com.cyderel.spirefit.components.api.Analytics
import com.cyderel.spirefit.components.api.FitApi

class Core {
    companion object {
        lateinit var api: FitApi
            private set

        lateinit var analytics: Analytics
            private set

        var theme: Theme = Theme()

        var appContext: Context? = null

        /**
         * Replaces all four fields; until this runs, theme is a default Theme.
         */
        fun init(
            api: FitApi,
            analytics: Analytics,
            theme: Theme,
            appContext: Context,
        ) {
            this.api = api
            this.analytics = analytics
            this.theme = theme
            this.appContext = appContext
        }
    }
}
