/*
 * Stores the response's user in the cached auth value, if one exists, then syncs the cache; a null
 * response sets the cached user to null.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.App
import com.cyderel.spirefit.components.UserResponse

import rx.functions.Action1

internal object AuthUserSync : Action1<UserResponse?> {
    override fun call(it: UserResponse?) {
        App.authCache.value?.user = it?.user

        App.authCache.sync()
    }
}
