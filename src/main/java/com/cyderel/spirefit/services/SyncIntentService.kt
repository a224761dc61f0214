/*
 * Handles queued background work by reading step data from Gfit for the user's parsed timezone and
 * passing it to syncSteps. The worker thread blocks until the chain finishes. Work is queued
 * through enqueueWork under one fixed job ID. On success, App.lastSynced records the current time.
 * Exceptions are caught and logged instead of being rethrown.
 */
package com.cyderel.spirefit.services

import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService

import com.patloew.rxfit.GoogleAPIConnectionException
import com.cyderel.spirefit.App
import com.cyderel.spirefit.components.Gfit

import org.joda.time.DateTime

import retrofit2.HttpException

import timber.log.Timber

/**
 * Reads steps from Google Fit and syncs them in the background.
 **/
class SyncIntentService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        try {
            val controller = Gfit(this@SyncIntentService, false)
            controller.getSteps(App.user?.parsedTimezone)
                    .flatMap { stepData ->
                        Timber.d("Steps retrieved: ${stepData.hourlyRecords?.sumBy { it.value ?: 0 }}")
                        // single() needs exactly one emission; if there are none or several, it
                        // throws, and the general catch below handles it.
                        controller.syncSteps(stepData, App.user?.parsedTimezone, true)
                    }
                    .toBlocking()
                    .single()

            App.lastSynced.value = DateTime.now().toString()
            Timber.i("Synced steps in background")
        } catch (exc: GoogleAPIConnectionException) {
            Timber.i("Attempted to sync with Google Fit but refused access")
        } catch (exc: HttpException) {
            // A 401 is logged at info level without the stack trace, while other HTTP errors are
            // logged as warnings with it.
            if (exc.code() == 401) {
                Timber.i("Attempted to sync steps in background but received 401")
            } else {
                Timber.w(exc, "Error while syncing steps in background")
            }
        } catch (exc: Exception) {
            Timber.w(exc, "Error while syncing steps in background")
        }
    }

    companion object {
        /**
         * Every piece of work enqueued for this service shares this ID.
         */
        private const val JOB_ID = 2222

        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, SyncIntentService::class.java, JOB_ID, work)
        }
    }


}
