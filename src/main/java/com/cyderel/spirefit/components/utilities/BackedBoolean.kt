/*
 * Caches one Boolean from the default SharedPreferences under propName, loading it on first read
 * with false when absent and persisting each set in the background.
 */
package com.cyderel.spirefit.components.utilities

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import rx.Observable
import rx.schedulers.Schedulers

class BackedBoolean (
    var propName: String,
    context: Context
) {
    // Private variables

    @Volatile private var _value: Boolean = false
    val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private var isSet = false

    // Public variables

    var value: Boolean
        get() = when {
            // Either return the already-retrieved value or simply retrieve and memoize it

            !isSet -> {
                _value = sharedPrefs.getBoolean(propName, false)
                isSet = true
                _value
            }
            else -> _value
        }
        set(value) {
            isSet = true
            _value = value

            Observable.fromCallable {
                // Writes _value as it is when the task runs, not the argument, so rapid sets may
                // each commit the latest value; the lock serializes commits made inside it.
                synchronized(sharedPrefs) { sharedPrefs.edit().putBoolean(propName, _value).commit() }
            }.subscribeOn(Schedulers.io()).subscribe()
        }
}
