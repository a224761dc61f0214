/*
 * Timber tree that keeps INFO and WARN lines as timestamped Sentry breadcrumbs in a 100-entry ring
 * buffer. It forwards WARN and ERROR lines through a java.util.logging logger whose handler sends
 * them to Sentry. Before each forward, withCrumbs copies the buffered crumbs into the Sentry
 * context, and it clears that context afterwards, so the event carries recent history.
 * Construction initializes Sentry before the handler is attached.
 */
package com.cyderel.spirefit

import android.util.Log

import io.sentry.Sentry
import io.sentry.event.Breadcrumb
import io.sentry.event.BreadcrumbBuilder
import io.sentry.jul.SentryHandler
import io.sentry.util.CircularFifoQueue

import java.util.Date
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.Logger

import timber.log.Timber

class FitLogTree : Timber.DebugTree() {

    /**
     * Adding a 101st crumb drops the oldest. Every access is synchronized on this queue.
     */
    val breadcrumbs = CircularFifoQueue<Breadcrumb>(100)
    private var logger: Logger

    init {
        initializeSentry()

        val handler = SentryHandler()
        handler.level = Level.ALL
        logger = Logger.getLogger("SpireFitLogger")
        logger.addHandler(handler)

        LogManager.getLogManager().addLogger(logger)
    }

    override fun log(priority: Int, tag: String?, message: String?, t: Throwable?) {
        // Other priorities match no branch and are dropped. Since super.log is never called,
        // nothing reaches logcat.
        when (priority) {
            Log.INFO -> {
                synchronized(breadcrumbs) {
                    breadcrumbs.add(addCrumb(Breadcrumb.Level.INFO, tag, message, t))
                }
            }
            Log.WARN -> {
                withCrumbs {
                    logger.log(Level.WARNING, "$tag : $message", t)
                }
                // The warning's own crumb is added after the send, so it goes with the next
                // forwarded event.
                synchronized(breadcrumbs) {
                    breadcrumbs.add(addCrumb(Breadcrumb.Level.WARNING, tag, message, t))
                }
            }
            Log.ERROR -> {
                withCrumbs {
                    logger.log(Level.SEVERE, "$tag : $message", t)
                }
            }
        }
    }

    // Records the buffered breadcrumbs into the Sentry context, runs the action, then clears the recorded crumbs.
    fun withCrumbs(action: () -> Unit) {
        // Iterates the buffer while holding its lock, like the writers above.
        synchronized(breadcrumbs) {
            breadcrumbs.forEach {
                Sentry.getContext().recordBreadcrumb(it)
            }
        }
        action()
        Sentry.getContext().clearBreadcrumbs()
    }

    private fun addCrumb(level: Breadcrumb.Level, tag: String?, message: String?, throwable: Throwable?): Breadcrumb {
        // A null message falls back to the throwable's message, which may itself be null.
        val msg = message ?: throwable?.message
        return BreadcrumbBuilder()
                .setLevel(level)
                .setMessage(msg)
                .setCategory(tag)
                .setTimestamp(Date())
                .build()
    }
}
