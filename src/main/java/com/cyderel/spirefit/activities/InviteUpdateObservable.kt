/*
 * Ignores its input and returns a request for received, pending invitations, subscribed on the io
 * scheduler with results delivered on the Android main thread.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.InvitationsResponse
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

object InviteUpdateObservable: Func1<Any?, Observable<InvitationsResponse>> {
    override fun call(it: Any?): Observable<InvitationsResponse> {
        return Core.api.service.getInvitations("received", "pending").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
