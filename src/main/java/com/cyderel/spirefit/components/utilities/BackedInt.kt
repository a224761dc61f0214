/*
 * Caches one Int from the default SharedPreferences under propName, with -1 returned when nothing
 * is stored, and persists each set on the io scheduler.
 */
package com.cyderel.spirefit.components.utilities

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

class BackedInt (
    var propName: String,
    context: Context
) {
    // Private variables

    @Volatile private var _value: Int = -1
    private val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private var isSet = false

    // Public variables

    val updates: PublishSubject<Int> = PublishSubject.create()

    var value: Int
        get() = when {
            // Either return the already-retrieved value or simply retrieve and memoize it

            !isSet -> {
                _value = sharedPrefs.getInt(propName, -1)
                isSet = true
                _value
            }
            else -> _value
        }
        set(value) {
            isSet = true
            _value = value
            updates.onNext(_value)

            Observable.fromCallable {
                // Commits _value as read when the task runs.
                synchronized(sharedPrefs) { sharedPrefs.edit().putInt(propName, _value).commit() }
            }.subscribeOn(Schedulers.io()).subscribe()
        }
}
