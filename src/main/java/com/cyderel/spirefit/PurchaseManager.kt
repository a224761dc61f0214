/*
 * Checks and starts subscription purchases by combining what the device's Play billing service
 * reports with what the app's server holds. Construction binds to the billing service and
 * publishes the connected binder through an observable. getDeviceSubscriptionData reads active
 * purchases from that binder, and getServerSubscriptionState classifies a server Subscription.
 * checkCurrentSubscriptionState chains both with server calls to settle one result state.
 * startPurchase requests a buy intent whose payload is the current user, which
 * getDeviceSubscriptionData later reads back to tell whether a purchase belongs to the signed-in
 * user.
 */
package com.cyderel.spirefit

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.Toast
import com.android.vending.billing.IInAppBillingService
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Subscription
import com.cyderel.spirefit.components.SubscriptionResponse
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.components.utilities.FitHttpExceptionOperator
import com.cyderel.spirefit.utilities.InAppProducts
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import rx.Observable
import rx.Subscriber
import rx.observables.ConnectableObservable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class PurchaseManager(val context: Context?) {

    private var serviceConnection: ServiceConnection? = null
    private var iabService: IInAppBillingService? = null
    private var isBound = false
    /**
     * Hot stream that emits the billing service each time the connection comes up; publish keeps
     * no replay, so a subscriber that attaches after an emission misses it.
     */
    var serviceConnectedObservable: ConnectableObservable<IInAppBillingService>?

    init {
        // The create block runs only when connect is called below, and serviceConnection is
        // assigned only inside it, so connect must come before bindToBillingService or bindService
        // would receive a null connection.
        serviceConnectedObservable = Observable.create { obs: Subscriber<in IInAppBillingService> ->
            serviceConnection = object: ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    iabService = IInAppBillingService.Stub.asInterface(service)
                    // obs is the single upstream subscriber created by connect; publish forwards
                    // its values to every current downstream subscriber.
                    if (!obs.isUnsubscribed) obs.onNext(iabService)
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    // With the binder cleared, getDeviceSubscriptionData returns NONE and
                    // startPurchase shows its toast until the service connects again.
                    iabService = null
                }
            }
        }.publish()
        serviceConnectedObservable?.connect()
        bindToBillingService()
    }

    fun bindToBillingService() {
        val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        serviceIntent.`package` = "com.android.vending"
        // A null context makes the elvis give false, and a refused bind also returns false; either
        // way unbindToBillingService then does nothing.
        isBound = context?.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE) ?: false
    }

    /**
     * Resetting isBound afterwards means a second call does not unbind again.
     */
    fun unbindToBillingService() {
        if (isBound) context?.unbindService(serviceConnection)
        isBound = false
    }

    /**
     * Shared by the device, server and result fields: UNKNOWN marks a check that failed, and
     * OTHER_ACTIVE marks an active server subscription on a platform other than google_play.
     */
    enum class SubscriptionState {
        UNKNOWN,
        NONE,
        PLAY_WRONG_ACCOUNT,
        PLAY_ACTIVE_WRONG_ACCOUNT,
        PLAY_ACTIVE,
        OTHER_ACTIVE
    }

    /**
     * Mutable accumulator passed along the observable chain: device is set first, server by the
     * server calls, and result by the final map.
     */
    data class SubDataContainer(
            var device: SubscriptionState,
            var server: SubscriptionState? = null,
            var result: SubscriptionState? = null,
            var devicePurchaseToken: String? = null,
            var deviceProductId: String? = null,
            var subscription: Subscription? = null,
            var error: String? = null
    )

    fun getDeviceSubscriptionData(): SubDataContainer {
        /**
         * Starting from NONE means that no binder, a failed fetch, or no matching purchase all
         * read as no subscription.
         */
        val subData = SubDataContainer(SubscriptionState.NONE)

        if (iabService != null) {
            try {
                val activeSubsBundle = iabService?.getPurchases(InAppProducts.BILLING_VERSION, context?.packageName, InAppProducts.PRODUCT_SUBS_TYPE, null)
                // Only purchased, auto-renewing annual or monthly premium entries count; when
                // several match, the last one overwrites the token, product and device state.
                activeSubsBundle?.let { responseBundle ->
                    InAppProducts.getPurchaseResponseList(responseBundle)
                }?.forEach { response ->
                    if (response?.purchaseState == InAppProducts.PurchaseStates.PURCHASED.code && response.autoRenewing ?: false &&
                            (response.productId == InAppProducts.PREMIUM_ANNUAL_ID || response.productId == InAppProducts.PREMIUM_MONTHLY_ID)) {
                        subData.devicePurchaseToken = response.purchaseToken
                        subData.deviceProductId = response.productId

                        val moshi = Moshi.Builder().build()
                        val moshiAdapter: JsonAdapter<User> = moshi.adapter<User>(User::class.java)
                        try {
                            // The developer payload carries the user that started the purchase
                            val respUser = moshiAdapter.fromJson(response.developerPayload)
                            val obfuscatedAccount = respUser?.id
                            // A payload user id equal to the current App.user id gives
                            // PLAY_ACTIVE, any other id gives PLAY_WRONG_ACCOUNT; two null ids
                            // also compare equal here.
                            subData.device = if (obfuscatedAccount == App.user?.id) {
                                SubscriptionState.PLAY_ACTIVE
                            } else {
                                SubscriptionState.PLAY_WRONG_ACCOUNT
                            }
                        } catch (e: Exception) {
                            Timber.w(e, "Error while parsing purchase response")
                            // A payload that cannot be parsed counts as no subscription, even
                            // though the purchase itself matched.
                            subData.device = SubscriptionState.NONE
                        }
                    }
                }

            } catch (e: Exception) {
                Timber.w(e, "Error while attempting to get purchases bundle")
            }
        }

        return subData
    }

    fun getServerSubscriptionState(sub: Subscription?): SubscriptionState {
        // Missing subscription, missing billing or a past expiry give NONE; a null expiry does not
        // count as expired, because the test requires isBeforeNow to be exactly true.
        return if (sub == null || sub.billing == null || sub.billing?.getExpiresAt()?.isBeforeNow == true) {
            SubscriptionState.NONE
        } else if (sub.billing?.state != "active") {
            return SubscriptionState.NONE
        } else {
            // Active billing on any platform string other than "google_play" is OTHER_ACTIVE.
            if (sub.billing?.platform != "google_play") {
                return SubscriptionState.OTHER_ACTIVE
            } else {
                return SubscriptionState.PLAY_ACTIVE
            }
        }
    }

    fun checkCurrentSubscriptionState(): Observable<SubDataContainer> {
        // just evaluates getDeviceSubscriptionData eagerly, once when this method is called, not
        // on each subscription, so the binder must already be connected at call time.
        return Observable.just(getDeviceSubscriptionData()).flatMap { subData ->
            Core.api.service.getSubscription(false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).lift(FitHttpExceptionOperator(SubscriptionResponse::class.java, "Uh oh! Something went wrong!")).map { response ->
                if (response?.responseError == null) {
                    subData.server = getServerSubscriptionState(response?.subscription)
                    subData.subscription = response?.subscription
                } else {
                    // An error response forces UNKNOWN, which the final map turns into an UNKNOWN
                    // result.
                    subData.server = SubscriptionState.UNKNOWN
                    subData.error = "Error while getting subscription: ${response?.responseError}"
                }

                return@map subData
            }.flatMap { innerSubData ->
                if (innerSubData.device == SubscriptionState.NONE && innerSubData.server == SubscriptionState.PLAY_ACTIVE) {
                    Core.api.service.getSubscription(true).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).lift(FitHttpExceptionOperator(SubscriptionResponse::class.java, "Uh oh! Something went wrong!")).map { response ->
                        if (response?.responseError == null) {
                            innerSubData.server = getServerSubscriptionState(response?.subscription)
                            innerSubData.subscription = response?.subscription
                        } else {
                            innerSubData.server = SubscriptionState.UNKNOWN
                            innerSubData.error = "Error while getting subscription with verification: ${response?.responseError}"
                        }

                        return@map innerSubData
                    }
                } else if (innerSubData.device == SubscriptionState.PLAY_ACTIVE && innerSubData.server == SubscriptionState.NONE) {
                    Core.api.service.updateSubscription(Subscription(null, "google_play", "active",
                            innerSubData.deviceProductId, innerSubData.devicePurchaseToken))
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).lift(FitHttpExceptionOperator(SubscriptionResponse::class.java, "Uh oh! Something went wrong!")).map { response ->
                                if (response?.responseError == null) {
                                    innerSubData.server = getServerSubscriptionState(response?.subscription)
                                    innerSubData.subscription = response?.subscription
                                } else {
                                    innerSubData.server = SubscriptionState.UNKNOWN
                                    innerSubData.error = "Error while updating subscription: ${response?.responseError}"
                                }

                                return@map innerSubData
                            }
                } else return@flatMap Observable.just(innerSubData)
            }
        }.map { subData ->
            Timber.d("SUB DATA: $subData")
            // Any error or UNKNOWN dominates. The wrong-account cases come next: for example,
            // server PLAY_ACTIVE with device PLAY_WRONG_ACCOUNT gives PLAY_ACTIVE_WRONG_ACCOUNT.
            // Otherwise the server state wins, so device PLAY_ACTIVE with server OTHER_ACTIVE
            // gives OTHER_ACTIVE.
            if (subData.error != null || subData.device == SubscriptionState.UNKNOWN || subData.server == SubscriptionState.UNKNOWN) {
                if (subData.error != null) Timber.w(subData.error)
                subData.result = SubscriptionState.UNKNOWN
            } else if (subData.server == SubscriptionState.NONE && subData.device == SubscriptionState.PLAY_WRONG_ACCOUNT) {
                subData.result = SubscriptionState.PLAY_WRONG_ACCOUNT
            } else if (subData.server == SubscriptionState.PLAY_ACTIVE && subData.device == SubscriptionState.PLAY_WRONG_ACCOUNT) {
                subData.result = SubscriptionState.PLAY_ACTIVE_WRONG_ACCOUNT
            } else {
                subData.result = subData.server
            }

            return@map subData
        }
    }

    fun startPurchase(productId: String, startingActivity: Activity?) {
        val moshi = Moshi.Builder().build()
        val moshiAdapter: JsonAdapter<User> = moshi.adapter<User>(User::class.java)
        // This JSON of the current user's id, name and avatar becomes the developer payload that
        // getDeviceSubscriptionData parses to match accounts.
        val userJson = moshiAdapter.toJson(User(id=App.user?.id, name=App.user?.name, avatar_uri=App.user?.avatar_uri))

        val buyIntentBundle = iabService?.getBuyIntent(InAppProducts.BILLING_VERSION, context?.packageName,
                productId, InAppProducts.PRODUCT_SUBS_TYPE, userJson)

        val newIntent: PendingIntent? = buyIntentBundle?.getParcelable("BUY_INTENT")
        // The intent is null when there is no binder or no BUY_INTENT entry, and only that case
        // shows the toast. With a null activity nothing happens. Otherwise the billing result
        // returns to the activity under PURCHASE_REQUEST_CODE.
        if (newIntent != null) {
            if (startingActivity != null) {
                startingActivity.startIntentSenderForResult(newIntent.intentSender, InAppProducts.PURCHASE_REQUEST_CODE, Intent(), 0, 0, 0)
            }
        } else {
            Toast.makeText(context, "Unable to initiate purchase! Check that the latest version of Google Play is installed.", Toast.LENGTH_LONG).show()
        }
    }
}
