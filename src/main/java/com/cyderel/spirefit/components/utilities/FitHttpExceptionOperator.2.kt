/*
 * Turns Retrofit HTTP failures wrapped in FitApiException into ordinary emissions of the expected
 * response type. asFitResponse subscribes on the IO scheduler and delivers on the main thread.
 * Unless catchError is false, it then lifts FitHttpExceptionOperator, which parses the HTTP error
 * body with Gson into the response class and emits that result followed by completion. If there is
 * no body to parse or parsing fails, the operator raises a new FitApiException with the default
 * message.
 */
package com.cyderel.spirefit.components.utilities

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.cyderel.spirefit.components.ErrorDetail
import com.cyderel.spirefit.components.FitApiException
import com.cyderel.spirefit.components.FitBaseResponse
import retrofit2.adapter.rxjava.HttpException
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

private inline fun <reified T : FitBaseResponse> Observable<T>.onErrorReturnFitResponse(
	defaultMsg: String = "Uh oh! Something went wrong!"
): Observable<T> {
	// Reified T supplies the runtime class that Gson needs, because the generic type is erased
	// inside the operator.
	return this.lift(FitHttpExceptionOperator(T::class.java, defaultMsg))
}

private inline fun <reified T : FitBaseResponse> Observable<T>.asFitResponse(
	defaultErrorMessage: String = "Uh oh! Something went wrong!",
	catchError: Boolean = true
): Observable<T> {
	var obs = this
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
	
	if (catchError) {
		obs = obs.onErrorReturnFitResponse(defaultErrorMessage)
	}
	
	return obs
}

private class FitHttpExceptionOperator<T : FitBaseResponse>(
	private val responseClass: Class<T>,
	private val defaultMsg: String
) : Observable.Operator<T, T> {
	
	override fun call(subscriber: Subscriber<in T>): Subscriber<T> {
		
		return object : Subscriber<T>() {
			override fun onCompleted() {
				subscriber.onCompleted()
			}
			
			override fun onError(e: Throwable?) {
				if (e !is FitApiException) {
					subscriber.onError(e)
					return
				}
				
				val gson = Gson()
				// Only a FitApiException whose cause is an HttpException has a body to parse;
				// otherwise control falls straight through to the re-raise with defaultMsg.
				val innerException = e.cause as? HttpException
				var errorMessage: String? = null
				var errorDetails: List<ErrorDetail>? = null
				
				var errorReturned: Boolean = false // Whether a FitBaseResponse was returned or not
				if (innerException != null) {
					val bodyString = innerException.response().errorBody().string()
					val errorResponse = try {
						gson.fromJson(bodyString, responseClass)
					} catch (parseError: JsonParseException) {
						null
					}
					
					if (errorResponse != null) {
						errorReturned = true
						errorMessage = errorResponse.errorMessage
						errorDetails = errorResponse.errorDetails
					}
					
					// This emits only when parsing gave a response, before the completion below.
					if (errorResponse != null) {
						subscriber.onNext(errorResponse as? T)
					}
				}
				
				if (!errorReturned) {
					// This runs when there was no HttpException or the body did not parse;
					// errorMessage and errorDetails are still null here, so the new exception
					// carries defaultMsg and an empty list.
					subscriber.onError(FitApiException(innerException, errorMessage ?: defaultMsg, errorDetails ?: listOf()))
				} else {
					subscriber.onCompleted()
				}
			}
			
			override fun onNext(response: T) {
				subscriber.onNext(response)
			}
		}
	}
}
