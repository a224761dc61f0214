/*
 * When the Firebase instance-ID token refreshes, the current token is sent to the back end's
 * subscribeDevice call on an IO thread. It is stored in App.regToken on the main thread only after
 * that call succeeds. A failed call is only logged, so App.regToken keeps its previous value.
 */
package com.cyderel.spirefit.services

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.cyderel.spirefit.App
import com.cyderel.spirefit.components.Core

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * A [FirebaseInstanceIdService] that notifies the back-end of new instance IDs on initialization and whenever they
 * change.
 **/
class FcmInstantIdService : FirebaseInstanceIdService() {
    override fun onTokenRefresh() {
        super.onTokenRefresh()

        val refreshedToken = FirebaseInstanceId.getInstance().token
        Timber.d("New registration token: $refreshedToken")

        // A null token is skipped, and the back end is not contacted.
        if (refreshedToken != null) {
            Core.api.service.subscribeDevice(refreshedToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        App.regToken.value = refreshedToken
                    }, {
                        Timber.d(it, "Unable to subscribe registration token")
                    })
        }
    }
}
