/*
 * Caches one value of type objClass in memory and stores it as Moshi JSON under propName in the
 * default SharedPreferences. The first read parses and memoizes the stored JSON; each set updates
 * memory at once and persists on the io scheduler. clearAsync removes the key and resets the cache
 * so the next read reloads.
 */
package com.cyderel.spirefit.components.utilities

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class BackedObject<T> (
    val objClass: Class<T>,
    var propName: String,
    context: Context
) {
    // Private variables

    private var _value: T? = null
    val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private var isSet = false

    // Public variables

    // Emits the current value each time it is subscribed to
    var valueAsync: Observable<T?> = Observable.fromCallable { value }

    var value
        get() = when {
            // Either return the already-retrieved value or simply retrieve and memoize it
            !isSet -> {
                try {
                    val objJson = sharedPrefs.getString(propName, null)
                    // A missing or empty string gives null without calling Moshi; parse errors
                    // reach the catch below and also give null.
                    _value = if (!objJson.isNullOrEmpty()) {
                        val moshi: Moshi = Moshi.Builder().build()
                        val moshiAdapter: JsonAdapter<T> = moshi.adapter(objClass)
                        moshiAdapter.fromJson(objJson)
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Error creating Auth object from cached JSON")
                    _value = null
                }

                // Set even after a failure, so the stored JSON is not reparsed until clearAsync
                // clears the flag.
                isSet = true
                _value
            }
            else -> _value
        }
        set(value) {
            isSet = true
            _value = value
            Observable.fromCallable {
                // Persist the value
                when (_value) {
                    null -> {
                        sharedPrefs.edit().putString(propName, null).commit()
                    }
                    else -> {
                        // Set the value in the JSON object and persist it
                        try {
                            val moshi: Moshi = Moshi.Builder().build()
                            val moshiAdapter: JsonAdapter<T> = moshi.adapter(objClass)
                            val objJson: String = moshiAdapter.toJson(_value)
                            sharedPrefs.edit().putString(propName, objJson).commit()
                        } catch (e: Exception) {
                            Timber.w(e, "Error generating and/or caching Auth JSON")
                            // Drops whatever is in memory when serialization fails, including a
                            // value set after this task was queued.
                            _value = null
                        }
                    }
                }
            }.subscribeOn(Schedulers.io()).subscribe()
        }

    // Public functions

    fun sync() {
        // Set the value in the JSON object and persist it
        try {
            val moshi: Moshi = Moshi.Builder().build()
            val moshiAdapter: JsonAdapter<T> = moshi.adapter(objClass)
            val objJson: String = moshiAdapter.toJson(_value)
            // Writes from the caller's thread, and apply returns before the disk write completes.
            sharedPrefs.edit().putString(propName, objJson).apply()
        } catch (e: Exception) {
            Timber.w(e, "Error generating and/or caching Auth JSON")
            _value = null
        }
    }

    fun clearAsync(): Observable<Boolean> {
        return Observable.fromCallable {
            val removed = sharedPrefs.edit().remove(propName).commit()
            // Memory resets only after the commit; the result is delivered on the main thread.
            _value = null
            isSet = false
            removed
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
