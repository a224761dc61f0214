// Stand-in for RxFit (the RxJava 1 wrapper around Google Fit): the static calls the app makes, answered
// by the Google Fit stand-in (FitnessStore). A handleResolution call may ask the user for consent again.
package com.patloew.rxfit;

import android.content.Context;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.FitnessStore;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import rx.Completable;
import rx.Observable;
import rx.Single;
import rx.Subscriber;
import rx.functions.Func0;

public class RxFit {
	private static volatile RxFit instance;
	final GoogleApiClient apiClient;

	private RxFit(Context context) { apiClient = new GoogleApiClient.Builder(context).build(); }

	/**
	 * Ignores the apis and scopes, unlike RxFit, which requests them when connecting.
	 */
	public static void init(Context context, Api<? extends Api.ApiOptions.NotRequiredOptions>[] apis, Scope[] scopes) {
		instance = new RxFit(context.getApplicationContext());
	}

	/**
	 * Ignored here; RxFit applies this timeout to its calls.
	 */
	public static void setDefaultTimeout(long time, TimeUnit timeUnit) {}

	public static Completable checkConnection(boolean handleResolution) {
		return Observable.create(new CheckConnectionObservable(instance, handleResolution)).toCompletable();
	}

	/**
	 * With handleResolution, consent comes back at once, without the consent screen RxFit would
	 * show.
	 */
	private static <T> Observable<T> answer(boolean handleResolution, final Func0<List<T>> items) {
		return Observable.create(new BaseObservable<T>(instance, null, null, handleResolution) {
			@Override
			protected void onGoogleApiClientReady(GoogleApiClient apiClient, Subscriber<? super T> subscriber) {
				for (T item : items.call()) subscriber.onNext(item);
				subscriber.onCompleted();
			}
		});
	}

	private static Single<Status> success(boolean handleResolution, final Runnable action) {
		return answer(handleResolution, () -> {
			action.run();
			return Collections.singletonList(new Status(0, "OK"));
		}).toSingle();
	}

	public static class History {
		public static Single<DataReadResult> read(DataReadRequest request, boolean handleResolution) {
			return answer(handleResolution, () -> Collections.singletonList(FitnessStore.read(request))).toSingle();
		}
	}

	public static class Sensors {
		public static Observable<DataPoint> getDataPoints(SensorRequest request) {
			return answer(false, FitnessStore::dataPoints);
		}
	}

	public static class Recording {
		/**
		 * Records nothing, unlike Google Fit, which starts recording the type.
		 */
		public static Single<Status> subscribe(DataType dataType) { return success(false, () -> {}); }

		public static Single<Status> subscribe(DataSource dataSource) { return success(false, () -> {}); }
	}

	public static class Config {
		public static Single<Status> disableFit() { return success(false, FitnessStore::disableFit); }
	}
}
