/*
 * Holds billing constants and product IDs, and turns purchase JSON strings into PurchaseResponse
 * objects with Moshi. getPurchaseResponseList reads the string list under
 * "INAPP_PURCHASE_DATA_LIST" from a response Bundle and parses each entry with
 * parsePurchaseResponse.
 */
package com.cyderel.spirefit.utilities

import android.os.Bundle

import com.squareup.moshi.Moshi

import timber.log.Timber

class InAppProducts {

    companion object {
        val BILLING_VERSION = 3
        val PURCHASE_REQUEST_CODE = 3928
        val BILLING_SUCCESS_CODE = 0
        val PREMIUM_MONTHLY_ID = "rove_user_monthly"
        val PREMIUM_ANNUAL_ID = "rove_user_yearly"
        val PRODUCT_SUBS_TYPE = "subs"

        /**
         * A null or empty string returns null, and so does any parse exception, which is logged as
         * a warning instead of thrown.
         */
        fun parsePurchaseResponse(resJson: String?): PurchaseResponse? {
            resJson?.let {
                if (resJson.isEmpty()) {
                    return null
                }

                // A new Moshi instance and adapter are built on every call.
                val moshi = Moshi.Builder().build()
                val moshiAdapter = moshi.adapter(PurchaseResponse::class.java)
                try {
                    return moshiAdapter.fromJson(resJson)
                } catch (e: Exception) {
                    Timber.w(e, "Error while parsing purchase response")
                    return null
                }
            }
            return null
        }

        /**
         * An entry that fails to parse becomes null in its slot, so the result keeps the input's
         * size and order; a null bundle or missing key gives null.
         */
        fun getPurchaseResponseList(responseBundle: Bundle?): List<PurchaseResponse?>? {
            return responseBundle?.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
                ?.map { json -> parsePurchaseResponse(json) }
        }
    }

    data class Product(
        val productId: String,
        val price: String
    )

    /**
     * Each state carries an Int code, while PurchaseResponse.purchaseState is a plain Int, so
     * matching is by code.
     */
    enum class PurchaseStates(val code: Int) {
        PURCHASED(0),
        CANCELED(1),
        REFUNDED(2),
    }

    data class PurchaseResponse(
        val autoRenewing: Boolean?,
        val orderId: String?,
        val packageName: String?,
        val productId: String,
        val purchaseTime: Long?,
        val purchaseState: Int,
        val developerPayload: String?,
        val purchaseToken: String?
    )
}
