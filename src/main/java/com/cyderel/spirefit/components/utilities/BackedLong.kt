/*
 * Caches one Long from the default SharedPreferences under propName, returning -1 when nothing was
 * stored, and commits each set on the io scheduler.
 */
package com.cyderel.spirefit.components.utilities

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import rx.Observable
import rx.schedulers.Schedulers

class BackedLong (
        var propName: String,
        context: Context
) {
    // Private variables

    @Volatile private var _value: Long = -1
    val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private var isSet = false

    // Public variables

    var value
        get() = when {
            // Either return the already-retrieved value or simply retrieve and memoize it

            !isSet -> {
                _value = sharedPrefs.getLong(propName, -1)
                isSet = true
                _value
            }
            else -> _value
        }
        set(value) {
            isSet = true
            _value = value
            Observable.fromCallable {
                synchronized(sharedPrefs) { sharedPrefs.edit().putLong(propName, _value).commit() }
            }.subscribeOn(Schedulers.io()).subscribe({ value: Boolean? -> })

        }
}
