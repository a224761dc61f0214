/*
 * Keeps one Auth value cached in memory and mirrored as Moshi JSON under propName in the default
 * SharedPreferences. The first read loads and parses the stored JSON, and later reads return the
 * memoized copy until clearAsync resets it. Each write updates memory at once under the instance
 * lock, then persists on a single-thread scheduler that setter writes and clearAsync share, so
 * those reach disk in the order they were issued.
 */
package com.cyderel.spirefit.components.utilities

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.cyderel.spirefit.components.Auth
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.Executors

class BackedAuth (
        var propName: String,
        context: Context
) {
    // Private variables

    @Volatile private var _value: Auth? = null
    val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    @Volatile private var isSet = false

    private companion object {
        // Single thread so persisted writes and clears commit in the order they were issued
        val writeScheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    }

    // Public variables

    // Emits the current value each time it is subscribed to
    var valueAsync: Observable<Auth?> = Observable.fromCallable { value }

    var value
        get() = when {
            // Either return the already-retrieved value or simply retrieve and memoize it
            !isSet -> {
                try {
                    val authJson = sharedPrefs.getString(propName, null)
                    if (!authJson.isNullOrEmpty()) {
                        val moshi: Moshi = Moshi.Builder().build()
                        val moshiAdapter: JsonAdapter<Auth> = moshi.adapter(Auth::class.java)
                        _value = moshiAdapter.fromJson(authJson)
                    } else {
                        _value = null
                    }
                } catch (e: Exception) {
                    // A parse failure is logged and treated as no value; isSet still becomes true,
                    // so the bad JSON is not reparsed until clearAsync.
                    Timber.w(e, "Error creating Auth object from cached JSON")
                    _value = null
                }

                isSet = true
                _value
            }
            else -> _value
        }
        set(value) {
            synchronized(this) {
                isSet = true
                _value = value
            }
            // Serializes the captured argument, not _value, so each queued task persists the value
            // it was issued with.
            Observable.fromCallable {
                // Persist the value
                when (value) {
                    null -> {
                        // A null string removes the key in SharedPreferences, so a later load
                        // finds nothing and yields null.
                        sharedPrefs.edit().putString(propName, null).commit()
                    }
                    else -> {
                        // Set the value in the JSON object and persist it
                        try {
                            val moshi: Moshi = Moshi.Builder().build()
                            val moshiAdapter: JsonAdapter<Auth> = moshi.adapter(Auth::class.java)
                            val authJson: String = moshiAdapter.toJson(value)
                            sharedPrefs.edit().putString(propName, authJson).commit()
                        } catch (e: Exception) {
                            Timber.w(e, "Error generating and/or caching Auth JSON")
                            synchronized(this) {
                                // The identity check keeps any newer value set meanwhile; only the
                                // value that failed to serialize is dropped from memory.
                                if (_value === value) _value = null
                            }
                        }
                    }
                }
            }.subscribeOn(writeScheduler).subscribe()
        }

    // Public functions

    fun sync() {
        // Set the value in the JSON object and persist it
        try {
            val moshi: Moshi = Moshi.Builder().build()
            val moshiAdapter: JsonAdapter<Auth> = moshi.adapter(Auth::class.java)
            val authJson: String = moshiAdapter.toJson(_value)
            // Runs on the caller's thread rather than writeScheduler, and apply queues the disk
            // write without reporting a result.
            sharedPrefs.edit().putString(propName, authJson).apply()
        } catch (e: Exception) {
            Timber.w(e, "Error generating and/or caching Auth JSON")
            _value = null
        }
    }

    fun clearAsync(): Observable<Boolean> {
        return Observable.fromCallable { 
            // The Observable is cold, so nothing is removed until it is subscribed; memory resets
            // after the commit, and clearing isSet makes the next read reload.
            val removed = sharedPrefs.edit().remove(propName).commit()
            synchronized(this) {
                _value = null
                isSet = false
            }
            removed
        }.subscribeOn(writeScheduler).observeOn(AndroidSchedulers.mainThread())
    }
}
