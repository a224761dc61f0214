// Stand-in for RxFit's BaseObservable: connects to the Google Fit stand-in, then hands the client to the
// subclass, or fails with GoogleAPIConnectionException when access is withdrawn.
package com.patloew.rxfit;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.FitnessStore;
import java.util.concurrent.TimeUnit;
import rx.Observable;
import rx.Subscriber;

abstract class BaseObservable<T> implements Observable.OnSubscribe<T> {
	private final RxFit rxFit;
	private final boolean connectIfNecessary;

	BaseObservable(RxFit rxFit, Long timeout, TimeUnit timeUnit) { this(rxFit, timeout, timeUnit, true); }

	BaseObservable(RxFit rxFit, Long timeout, TimeUnit timeUnit, boolean connectIfNecessary) {
		this.rxFit = rxFit;
		this.connectIfNecessary = connectIfNecessary;
	}

	@Override
	public final void call(Subscriber<? super T> subscriber) {
		if (FitnessStore.connect(connectIfNecessary)) onGoogleApiClientReady(rxFit == null ? null : rxFit.apiClient, subscriber);
		else subscriber.onError(new GoogleAPIConnectionException("Google Fit access was not granted"));
	}

	protected abstract void onGoogleApiClientReady(GoogleApiClient apiClient, Subscriber<? super T> subscriber);
}
