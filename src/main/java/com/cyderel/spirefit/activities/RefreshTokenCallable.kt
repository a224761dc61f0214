/*
 * Deletes the Firebase instance ID, then fetches a new registration token and stores it in
 * App.regToken.
 */
package com.cyderel.spirefit.activities

import com.google.firebase.iid.FirebaseInstanceId
import com.cyderel.spirefit.App
import java.util.concurrent.Callable
import timber.log.Timber

object RefreshTokenCallable : Callable<Unit> {
    override fun call() {
        // deleteInstanceId blocks on network work, so this call must run off the main thread.
        FirebaseInstanceId.getInstance().deleteInstanceId()
        App.regToken.value = FirebaseInstanceId.getInstance().token
        // No token may be available yet, in which case regToken holds null.
        if (App.regToken.value == null) {
            Timber.d("Registration token is null!")
        }
    }
}
