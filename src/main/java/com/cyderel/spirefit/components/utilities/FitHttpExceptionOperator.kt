/*
 * Turns an upstream error into an ordinary item. A new instance of the response class, with
 * responseError set by parseResponseMessage, is emitted through onNext. Items and completion pass
 * through while the downstream is still subscribed.
 */
package com.cyderel.spirefit.components.utilities

import com.cyderel.spirefit.components.FitBaseResponse
import com.cyderel.spirefit.components.parseResponseMessage
import rx.Observable
import rx.Subscriber

class FitHttpExceptionOperator<T : FitBaseResponse>(val responseClass: Class<T>, val defaultMsg: String?) : Observable.Operator<T, T> {
	override fun call(subscriber: Subscriber<in T>?): Subscriber<in T> {
		return object : Subscriber<T>(subscriber) {
			override fun onNext(item: T) {
				if (subscriber != null && !subscriber.isUnsubscribed) subscriber?.onNext(item)
			}

			override fun onError(e: Throwable?) {
				if (subscriber != null && !subscriber.isUnsubscribed) {
					val item = responseClass.newInstance()
					item?.responseError = e?.parseResponseMessage(defaultMsg)
					// No onCompleted follows this item, so the stream ends without completing.
					subscriber?.onNext(item)
				}
			}

			override fun onCompleted() {
				if (subscriber != null && !subscriber.isUnsubscribed) subscriber?.onCompleted()
			}
		}
	}
}
