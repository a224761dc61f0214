/*
 * Holds a purchase record as nullable strings and turns its purchase and expiry times into Joda
 * DateTime values on demand. Each getter parses its string with DateTime.parse only while its
 * transient cache is null, and returns null when the string is null or fails to parse.
 */
package com.cyderel.spirefit.components

import org.joda.time.DateTime

import timber.log.Timber

data class Billing (
    var platform: String? = null,
    var product_id: String? = null,
    var interval: String? = null,
    var state: String? = null,
    var purchased_at: String? = null,
    var expires_at: String? = null,
    var canceled_at: String? = null
){
    // Parsed dates are cached and kept out of serialization
    @Transient
    private var _purchasedAt: DateTime? = null
    @Transient
    private var purchasedAt: DateTime? = _purchasedAt
    @Transient
    private var _expiresAt: DateTime? = null
    @Transient
    private var expiresAt: DateTime? = _expiresAt

    fun getPurchasedAt(): DateTime? {
        try {
            // A cached value hides later changes to purchased_at; a failed parse leaves the cache
            // null, so each later call parses again.
            if(_purchasedAt === null) {
                if(purchased_at !== null) {
                    _purchasedAt = DateTime.parse(purchased_at!!)
                } else {
                    _purchasedAt = null
                }
            }
        } catch (ignore: Exception) {
            Timber.d(ignore, "Exception while formatting 'purchased_at' date")
        }
        return _purchasedAt
    }

    fun setPurchasedAt(purchasedAt: DateTime?) {
        this.purchasedAt = purchasedAt
    }

    fun getExpiresAt(): DateTime? {
        try {
            // Unlike the purchase date, a parse failure here is not logged.
            if(_expiresAt === null) {
                if(expires_at !== null) {
                    _expiresAt = DateTime.parse(expires_at!!)
                } else {
                    _expiresAt = null
                }
            }
        } catch (e: Exception) {}
        return _expiresAt
    }

    fun setExpiresAt(expiresAt: DateTime?) {
        this.expiresAt = expiresAt
    }
}
