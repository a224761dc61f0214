/*
 * Maps a Boolean signal to a token-redemption request that yields an AuthBody; the Boolean itself
 * is ignored.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.AuthBody
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.TokenBody
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * The function that redeems the provided token for a user and auth token
 */
internal class RedeemTokenFunc(private val uid: String,
                               private val token: String) : Func1<Boolean, Observable<AuthBody>> {
    /**
     * The result is held back 500 ms. The request runs on the IO scheduler and its result arrives
     * on the main thread.
     */
    override fun call(it: Boolean?) =
            Core.api.service.redeemToken(TokenBody(uid, token)).delay(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
