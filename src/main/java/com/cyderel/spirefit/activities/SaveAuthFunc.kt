package com.cyderel.spirefit.activities

import com.cyderel.spirefit.App
import com.cyderel.spirefit.components.AuthBody
import com.cyderel.spirefit.components.Gfit
import rx.functions.Func1

/**
 * Saves the auth token and resets the last Google Fit sync time
 */
internal object SaveAuthFunc : Func1<AuthBody?, Unit> {
    /**
     * A null body stores a null auth token; the sync time of -1 forces the next Google Fit sync to
     * start fresh.
     */
    override fun call(it: AuthBody?) {
        App.authCache.value = it?.auth
        Gfit.lastSynced.value = -1
    }

}
