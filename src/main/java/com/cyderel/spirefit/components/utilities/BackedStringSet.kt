/*
 * Uses the same caching scheme for a string set: it loads once on the first read, and each set
 * replaces the cached set and commits it on an io thread.
 */
package com.cyderel.spirefit.components.utilities

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import rx.Observable
import rx.schedulers.Schedulers

class BackedStringSet(var propName: String, context: Context) {
	val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
	@Volatile private var _value: Set<String>? = null
	private var isSet = false

	var value: Set<String>?
		get() {
			if (!isSet) {
				isSet = true
				// A missing key yields null, but isSet is still true, so later reads never query
				// the preferences again.
				_value = sharedPrefs.getStringSet(propName, null)
			}
			return _value
		}
		set(newValue) {
			isSet = true
			_value = newValue
			Observable.fromCallable { synchronized(sharedPrefs) { sharedPrefs.edit().putStringSet(propName, _value).commit() } }.subscribeOn(Schedulers.io()).subscribe()
		}
}
