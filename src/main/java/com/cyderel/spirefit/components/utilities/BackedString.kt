/*
 * Keeps one string preference cached in memory: it is loaded from the default shared preferences
 * on the first read and written back in the background on each set.
 */
package com.cyderel.spirefit.components.utilities

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import rx.Observable
import rx.schedulers.Schedulers

class BackedString(var propName: String, context: Context) {
	val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
	@Volatile private var _value: String? = null
	private var isSet = false

	var value: String?
		get() {
			if (!isSet) {
				isSet = true
				_value = sharedPrefs.getString(propName, null)
			}
			return _value
		}
		set(newValue) {
			isSet = true
			_value = newValue
			// The callable reads _value when it runs, so two quick sets may both commit the later
			// value; the lock keeps commits from overlapping.
			Observable.fromCallable { synchronized(sharedPrefs) { sharedPrefs.edit().putString(propName, _value).commit() } }.subscribeOn(Schedulers.io()).subscribe()
		}
}
