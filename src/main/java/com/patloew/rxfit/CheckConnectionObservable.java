/*
 * Completes without emitting any item once BaseObservable hands it a ready GoogleApiClient,
 * optionally passing a connectIfNecessary flag through to the base class.
 */
package com.patloew.rxfit;

import com.google.android.gms.common.api.GoogleApiClient;

import rx.Subscriber;

public class CheckConnectionObservable extends BaseObservable<Void> {

	CheckConnectionObservable(final RxFit rxFit) {
		super(rxFit, null, null);
	}

	CheckConnectionObservable(final RxFit rxFit, boolean connectIfNecessary) {
		super(rxFit, null, null, connectIfNecessary);
	}

	@Override
	protected void onGoogleApiClientReady(final GoogleApiClient client, final Subscriber<? super Void> observer) {
		// The client itself is unused here; completion alone tells the subscriber it is ready.
		observer.onCompleted();
	}

}
