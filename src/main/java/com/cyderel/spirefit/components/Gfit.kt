/*
 * Reads step counts from Google Fit through RxFit, folds them into daily and hourly aggregates,
 * uploads the hourly ones, and schedules a repeating background sync. The companion values must be
 * set by init before any instance is built, because the context constructor reads
 * stepSource.value. getSteps picks a day window from lastSynced, and getStepsForDays builds an
 * hourly-bucketed history request and collects its buckets into one FitDataFlowContainer.
 * syncSteps uploads that container and moves lastSynced forward only on success.
 * configureBackgroundSync resets the alarm and records step subscriptions.
 */
package com.cyderel.spirefit.components

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType.AGGREGATE_STEP_COUNT_DELTA
import com.google.android.gms.fitness.data.DataType.TYPE_STEP_COUNT_DELTA
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.SensorRequest
import com.patloew.rxfit.RxFit
import com.cyderel.spirefit.components.utilities.BackedLong
import com.cyderel.spirefit.components.utilities.BackedString
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat
import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class Gfit {
    companion object {
        lateinit var lastSynced: BackedLong
            private set
        lateinit var stepSource: BackedString
            private set

        /**
         * Both properties are lateinit, so reading either before this runs throws
         * UninitializedPropertyAccessException.
         */
        fun init(appContext: Context) {
            lastSynced = BackedLong("lastSynced", appContext)
            stepSource = BackedString("stepSource", appContext)
        }
    }

    /**
     * Passed to RxFit's connection check and history read, which decide whether a connection
     * problem is resolved with the user.
     */
    private var handleResolution = true
    private var liveUpdatesSubscription: Subscription? = null
    /**
     * Set only by the context-taking constructors; an instance from the no-argument constructor
     * leaves it unset.
     */
    private lateinit var context: Context

    /**
     * Runs the lambda on the builder and returns that same builder, so the choice of aggregation
     * can sit in a lambda while chaining continues; the lambda's return value is ignored.
     */
    private fun aggregate(
        receiver: DataReadRequest.Builder,
        aggregateAction: (DataReadRequest.Builder) -> DataReadRequest.Builder
    ): DataReadRequest.Builder = receiver.apply { aggregateAction(this) }

    /**
     * Rebuilt on every read, so it always uses the current stepSource value as the stream name of
     * the derived step-delta source.
     */
    private val dataSource: DataSource
        get() = DataSource.Builder()
                .setDataType(TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName(stepSource.value)
                .setAppPackageName("com.google.android.gms")
                .build()

    constructor()

    constructor(context: Context) : this(context, false, null)

    constructor(context: Context, handleResolution: Boolean, subscriber: Subscriber<Int>? = null) : this() {
        this.context = context
        // Registers the four Fitness APIs with the activity-read scope; every later RxFit call
        // depends on this setup.
        RxFit.init(context,
                arrayOf(Fitness.HISTORY_API, Fitness.RECORDING_API, Fitness.CONFIG_API, Fitness.SENSORS_API),
                arrayOf(Scope("https://www.googleapis.com/auth/fitness.activity.read")))
        RxFit.setDefaultTimeout(120, TimeUnit.SECONDS)

        this.handleResolution = handleResolution
        // The connection check runs only when a subscriber is given, and that subscriber receives
        // its result.
        if (subscriber != null) RxFit.checkConnection(handleResolution).subscribe(subscriber)

        // Set step source to raw_aggregation if we haven't indicated a choice yet
        if (Gfit.stepSource.value == null) Gfit.stepSource.value = "raw_aggregation"
    }

    fun getLiveUpdates() {
        // Drops any earlier sensor subscription so repeated calls keep a single listener.
        liveUpdatesSubscription?.unsubscribe()
        liveUpdatesSubscription = RxFit.Sensors.getDataPoints(SensorRequest.Builder()
                .setDataType(TYPE_STEP_COUNT_DELTA)
                .setSamplingRate(5, TimeUnit.SECONDS)
                .build())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { Timber.d("SENSOR: ${it?.getValue(Field.FIELD_STEPS)?.asInt() ?: 0}") },
                        { Timber.d("SENSOR ERROR") })
    }

    /**
     * The range runs from the start of the day dayCount days ago, in userTimezone, to the last
     * millisecond of today. For example, dayCount 0 covers only today, 00:00 to 23:59:59.999, and
     * dayCount 6 covers seven calendar days.
     */
    fun getStepsForDays(dayCount: Int, userTimezone: DateTimeZone?): Observable<FitDataFlowContainer> {
        val stepsRequest = aggregate(DataReadRequest.Builder()) {
            if (stepSource.value == "raw_aggregation") {
                it.aggregate(TYPE_STEP_COUNT_DELTA, AGGREGATE_STEP_COUNT_DELTA)
            } else {
                it.aggregate(dataSource, AGGREGATE_STEP_COUNT_DELTA)
            }
        }
                .bucketByTime(1, TimeUnit.HOURS)
                .enableServerQueries()
                .setTimeRange(DateTime.now().minusDays(dayCount).withZone(userTimezone).withTimeAtStartOfDay().millis, DateTime.now().plusDays(1).withZone(userTimezone).withTimeAtStartOfDay().millis - 1, TimeUnit.MILLISECONDS)
                .build()

        Timber.d("Fetching steps for last $dayCount days...")
        val stepRequestStartTs = System.currentTimeMillis()
        // The buckets are flattened into a stream, and collect folds them into one container that
        // is emitted when the stream completes.
        val flowContainer = RxFit.History.read(stepsRequest, handleResolution).flatMapObservable {
            Timber.d("Step request took ${(System.currentTimeMillis() - stepRequestStartTs) / 1000f} seconds")
            Observable.from(it.buckets)
        }
                .collect({ FitDataFlowContainer() }) { payload, it ->
                    val points = it.dataSets.getOrNull(0)
                    // Only the first data point of the first data set is read; a missing set or
                    // point counts as 0 steps.
                    val dataPoint = points?.dataPoints?.getOrNull(0)
                    val steps: Int = dataPoint?.getValue(Field.FIELD_STEPS)?.asInt() ?: 0

                    // Buckets with zero steps are skipped, so if every bucket is zero both lists
                    // stay null rather than empty.
                    if (steps != 0) {
                        if (payload.dailyRecords == null) payload.dailyRecords = ArrayList()
                        if (payload.hourlyRecords == null) payload.hourlyRecords = ArrayList()

                        val startTime = DateTime(it.getStartTime(TimeUnit.MILLISECONDS), userTimezone)
                        val endTime = DateTime(it.getEndTime(TimeUnit.MILLISECONDS), userTimezone)

                        val startDateStr = DateTime(it.getStartTime(TimeUnit.MILLISECONDS)).withZone(userTimezone).toString("YYYY-MM-dd")
                        val startDayStr = DateTime(it.getStartTime(TimeUnit.MILLISECONDS)).withZone(userTimezone).toString("EEE")
                        // Hourly buckets for the same date add into one daily record. For example,
                        // 120 steps at 9AM and 80 at 10AM on one date give a daily value of 200
                        // and two hourly records.
                        val existingRecord = payload.dailyRecords?.findLast {
                            it.getStartTime().toString("YYYY-MM-dd") == startDateStr
                        }

                        if (existingRecord != null) {
                            existingRecord.value = (existingRecord.value ?: 0) + (dataPoint?.getValue(Field.FIELD_STEPS)?.asInt() ?: 0)
                        } else {
                            if (dataPoint != null)
                                if (!dataPoint.equals(null))
                                    // A new daily record is labelled with the short weekday name
                                    // from "EEE" and uses this first bucket's ISO start and end
                                    // times.
                                    payload.dailyRecords?.add(Aggregate(startDayStr, startTime.toString(ISODateTimeFormat.dateTime()), endTime.toString(ISODateTimeFormat.dateTime()), steps))
                        }
                        // Every non-zero bucket also gets an hourly record labelled with the "ha"
                        // pattern, such as 9AM.
                        payload.hourlyRecords?.add(
                                Aggregate(startTime.withZone(userTimezone).toString("ha"),
                                        startTime.toString(ISODateTimeFormat.dateTime()),
                                        endTime.toString(ISODateTimeFormat.dateTime()),
                                        steps))
                    }
                }

        return flowContainer
    }

    /**
     * The window grows with the time since lastSynced: more than 7 days asks for 30 calendar days
     * (29 back plus today), 2 to 7 days asks for 7, 1 to 2 days asks for 2, and anything newer
     * asks for today only.
     */
    fun getSteps(userTimezone: DateTimeZone?): Observable<FitDataFlowContainer> {
        val now = DateTime.now()
        return if (now.minusDays(7).isAfter(Gfit.lastSynced.value)) {
            Timber.i("Attempting to request 30 days of steps")
            this.getStepsForDays(29, userTimezone)
        } else if (now.minusDays(2).isAfter(Gfit.lastSynced.value)) {
            Timber.i("Attempting to request 7 days of steps")
            this.getStepsForDays(6, userTimezone)
        } else if (now.minusDays(1).isAfter(Gfit.lastSynced.value)) {
            Timber.i("Attempting to request 2 days of steps")
            this.getStepsForDays(1, userTimezone)
        } else {
            Timber.i("Attempting to request 1 day of steps")
            this.getStepsForDays(0, userTimezone)
        }
    }

    /**
     * Each hourly aggregate becomes a FitnessRecord dated in userTimezone. When useCurrentThread
     * is true, no schedulers are applied and the upload runs on whichever thread subscribes.
     */
    fun syncSteps(flowContainer: FitDataFlowContainer, userTimezone: DateTimeZone?, useCurrentThread: Boolean = false): Observable<FitDataFlowContainer> {
        var hourlyFitnessRecords = ArrayList<FitnessRecord>()
        flowContainer.hourlyRecords?.forEach {
            hourlyFitnessRecords.add(
                    FitnessRecord(it.value,
                            it.getStartTime().withZone(userTimezone).toString("YYYY-MM-dd"),
                            it.start_time,
                            it.end_time))
        }

        // If hourlyRecords is null, an empty record list is uploaded.
        var uploadObservable = Core.api.service.uploadFitnessRecords(FitnessRecordsBody(hourlyFitnessRecords))
        if (!useCurrentThread)
            uploadObservable = uploadObservable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

        // An upload error is logged and swallowed after map, so lastSynced advances only when
        // the upload succeeded.
        return uploadObservable
                .map {
                    Gfit.lastSynced.value = DateTime.now().millis
                    flowContainer
                }
                .onErrorReturn {
                    Timber.w(it, "Error while syncing steps in background")
                    flowContainer
                }
    }

    fun configureBackgroundSync(cancel: Boolean = false, syncIntent: Intent?) {
        Timber.i("Configuring background syncing")
        try {
            // Request code 0 with no flags yields a matching PendingIntent for the same intent, so
            // the cancel below clears any alarm set earlier before a new one is added.
            val pendingIntent: PendingIntent = PendingIntent.getBroadcast(context, 0, syncIntent, 0)

            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmMgr.cancel(pendingIntent)

            if (!cancel) {
                // An inexact, device-waking repeat every half hour on elapsed realtime, first
                // firing half an hour from now.
                alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, pendingIntent)
            }
            // Runs whether or not the alarm was cancelled.
            subscribeToGoogleData()
        } catch (e: Exception) {
            Timber.e(e, "Error while scheduling background sync")
        }
    }

    /**
     * Starts two independent recording subscriptions: one for the plain step-delta type and one
     * for the configured dataSource. Each logs its own outcome, and neither Subscription is kept.
     */
    fun subscribeToGoogleData() {
        RxFit.Recording.subscribe(TYPE_STEP_COUNT_DELTA)
                .subscribe({
                    Timber.i("Successfully subscribed to step delta data via TYPE_STEP_COUNT_DELTA")
                }, {
                    Timber.w(it, "Unable to subscribe to step delta data via TYPE_STEP_COUNT_DELTA")
                })
        RxFit.Recording.subscribe(dataSource)
                .subscribe({
                    Timber.i("Successfully subscribed to step delta data via ${Gfit.stepSource.value}")
                }, {
                    Timber.w(it, "Unable to subscribe to step delta data via ${Gfit.stepSource.value}")
                })
    }
}
