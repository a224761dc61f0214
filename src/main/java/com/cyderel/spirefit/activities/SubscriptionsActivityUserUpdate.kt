package com.cyderel.spirefit.activities

import com.cyderel.spirefit.App
import com.cyderel.spirefit.components.UserResponse
import rx.functions.Action1

/**
 * Saves the refreshed user into the auth cache and syncs it.
 */
internal object SubscriptionsActivityUserUpdate : Action1<UserResponse?> {

    override fun call(it: UserResponse?) {
        // Update the cached user and sync the cache.
        App.authCache.value?.user = it?.user

        App.authCache.sync()
    }

}
