/*
 * Exercises Home and the services around it under Robolectric against the TestHost server: Google
 * Fit connection, step sync and display, sharing, the what's-new intro, push messages, analytics
 * and drawer navigation. Steps are fed into FitnessStore through walk. Results are read back both
 * from Home's hex views and from the server's daily history, whose first value is today. Waiting
 * goes through TestHost.idleUntil with a 20 s limit, and started consumes the started-intent queue
 * without waiting. After each test, reset restores Fit access, clears recorded steps and clears
 * App.skippedGoogle, so no test inherits another's device state.
 */
package com.cyderel.spirefit.home

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.JobIntentService
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cyderel.spirefit.App
import com.cyderel.spirefit.TestHost
import com.cyderel.spirefit.TestHost.find
import com.cyderel.spirefit.TestHost.views
import com.cyderel.spirefit.activities.ActivityListActivity
import com.cyderel.spirefit.activities.EditProfileActivity
import com.cyderel.spirefit.activities.FeatureIntroActivity
import com.cyderel.spirefit.activities.GoogleFitActivity
import com.cyderel.spirefit.activities.LeaguesActivity
import com.cyderel.spirefit.activities.MainActivity
import com.cyderel.spirefit.activities.SettingsActivity
import com.cyderel.spirefit.activities.StarterActivity
import com.cyderel.spirefit.activities.SubscriptionsActivity
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Gfit
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.services.FcmInstantIdService
import com.cyderel.spirefit.services.FcmMessagingService
import com.cyderel.spirefit.services.SyncIntentService
import com.cyderel.spirefit.services.SyncReceiver
import com.cyderel.spirefit.views.ShareBitmapDialog
import com.google.android.gms.fitness.FitnessStore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** One test per home job (J09, J11, J39-J44), run from the launcher against the local server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeJobsTest {
    /**
     * The Robolectric application, used to read system services and activities started from the
     * application context.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by signIn as a side effect. j41 reads it to find the devices the server registered.
     */
    private lateinit var email: String

    @After fun reset() {
        FitnessStore.setAccessGranted(true)
        FitnessStore.clearSteps()
        App.skippedGoogle = false
    }

    /**
     * nanoTime makes each address unique, so accounts from different tests or runs never collide
     * on the server.
     */
    private fun signIn(name: String) = TestHost.signIn(name, "${name.lowercase()}.${System.nanoTime()}@mail.example".also { email = it })

    /** The device counts n steps in the given hour of the day daysAgo days back (user's zone). */
    private fun walk(daysAgo: Int, hour: Int, n: Int) = DateTime.now(App.user!!.parsedTimezone).withTimeAtStartOfDay()
            .minusDays(daysAgo).plusHours(hour).let { FitnessStore.recordSteps(it.millis, it.plusMinutes(5).millis, n) }

    /**
     * Advances only the main looper clock, with no real sleep, unlike idleUntil.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The whole wait is bounded at 20000 ms, and a timeout fails with the given description.
     */
    private fun waitFor(what: String, cond: () -> Boolean) = assertTrue("timed out waiting for $what", TestHost.idleUntil(20000, cond))
    /**
     * Index 0 is today. In j11, days 0, 1 and 2 come back as 4200, 7000 and 6000.
     */
    private fun serverDays(n: Int) = Core.api.service.getDailyHistory(n).toBlocking().first().history!!.aggregates!!.map { it.value }
    /**
     * Same order as serverDays, today first, with each value truncated to Int.
     */
    private fun hexes(a: MainActivity) = a.mainUi.hexViewCollection.hexViews.map { it.value.toInt() }

    /**
     * Unlike a plain text search, only views that are actually shown count.
     */
    private fun shows(root: View, t: String) = views(root).filterIsInstance<TextView>().any { it.isShown && it.text.toString().contains(t) }

    /** Opens Home as the launcher does (its intro already seen unless asked), waiting for the first sync and dashboards. */
    private fun home(introSeen: Boolean = true): MainActivity {
        // Waits until tabs exist and the pull-to-refresh spinner has stopped, which marks the end
        // of the first sync.
        val a = TestHost.openHome(introSeen)
        waitFor("tabs") { a.mainUi.tabLayout.tabs.isNotEmpty() && !a.mainUi.swipeRefreshLayout.isRefreshing }
        return a
    }

    /** The next started activity of the given class, skipping others (the intro, transitions). */
    private fun started(a: Activity, type: Class<*>): Intent {
        // Does not wait. It consumes queued intents and throws once the queue is empty without a
        // match.
        while (true) {
            val i = shadowOf(a).nextStartedActivity ?: throw AssertionError("${type.simpleName} was not started")
            if (i.component?.className == type.name) return i
        }
    }

    /**
     * The background fills the bitmap before the view draws; with the default 0, uncovered areas
     * stay transparent. It does not idle first.
     */
    private fun png(v: View, name: String, background: Int = 0) {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        Canvas(b).apply { drawColor(background); v.draw(this) }
        // Creates target/screens if needed before writing.
        File("target/screens/$name.png").apply { parentFile.mkdirs() }.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A finger drags down the middle of the view by the given distance. */
    private fun pullDown(v: View, distance: Int) {
        // One downTime is shared by every event of the gesture, so they form a single stroke.
        val t = SystemClock.uptimeMillis()
        val x = v.width / 2f
        fun send(action: Int, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, 300f)
        // For a distance of 700 this sends 35 moves at offsets 10, 30, … 690, each 10 ms of looper
        // time apart, then lifts at 1000.
        for (dy in 10..distance step 20) { advance(10); send(MotionEvent.ACTION_MOVE, 300f + dy) }
        send(MotionEvent.ACTION_UP, 300f + distance)
    }

    @Test fun j09_connectOrSkipGoogleFit() {
        signIn("Fay")
        // With Fit access refused, the connect button must show an error and start nothing.
        FitnessStore.setAccessGranted(false)
        val starter = Robolectric.buildActivity(StarterActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val fit = TestHost.follow(starter, GoogleFitActivity::class.java)
        val root = fit.window.decorView
        find(root, "Connect to Google Fit")!!.performClick()
        waitFor("error message") { shows(root, "Error while connecting to Google Fit") }
        assertNull(shadowOf(fit).nextStartedActivity)
        png(root, "home-googlefit")

        FitnessStore.setAccessGranted(true)
        find(root, "Connect to Google Fit")!!.performClick()
        // peek leaves the intent queued so started can still consume it.
        waitFor("Home") { shadowOf(fit).peekNextStartedActivity() != null }
        started(fit, MainActivity::class.java)

        // A fresh GoogleFitActivity checks that Skip also reaches Home and records the skip.
        val again = Robolectric.buildActivity(GoogleFitActivity::class.java).setup().get()
        find(again.window.decorView, "Skip")!!.performClick()
        started(again, MainActivity::class.java)
        assertTrue(App.skippedGoogle)
    }

    @Test fun j11_homeShowsSyncedStepsHexesStreakDrawerAndRefreshes() {
        signIn("Hal")
        // The two walks two days back, 5500 and 500 in different hours, add up to 6000 for that
        // day. Today's 4200 stays under the 5000 goal.
        walk(0, 0, 4200); walk(1, 9, 7000); walk(2, 9, 5500); walk(2, 10, 500)
        val a = home()
        // The result is ignored here; the assertion below gives the clearer failure.
        TestHost.idleUntil(20000) { hexes(a).take(3) == listOf(4200, 7000, 6000) }
        assertEquals(listOf(4200, 7000, 6000), hexes(a).take(3))
        assertEquals(listOf(4200, 7000, 6000), serverDays(3))
        assertEquals(5000, a.mainUi.hexViewCollection.hexViews[0].goal)
        assertEquals(DateTime.now(App.user!!.parsedTimezone).toString("EEE, MMMM d").uppercase(), a.mainUi.dateLabel.text.toString())
        assertEquals("5,000", a.mainUi.goalLabel.text.toString())
        advance(10500) // the 10 s refresh reloads the profile with the streak the server computed from the synced days
        // Only yesterday's 7000 and the 6000 before it meet the 5000 goal, so the streak is 2.
        waitFor("streak") { a.mainUi.streakLabel.text.toString() == "2 Days" }
        // A new user sees a single tab.
        assertEquals(listOf("For Me"), a.mainUi.tabLayout.tabs.map { it.title })
        assertEquals("Hal", a.mainUi.menuNameLabel.text.toString())
        a.mainUi.hamburger.performClick()
        advance(500)
        a.mainUi.drawerLayout.computeScroll() // a frame draws the drawer's slide
        assertTrue(a.mainUi.drawerLayout.isDrawerVisible(GravityCompat.START))
        png(a.window.decorView, "home-drawer")
        a.mainUi.drawerLayout.closeDrawer(GravityCompat.START, false)
        advance(500)
        png(a.window.decorView, "home")

        // Adds 800 steps in the same hour of today, so today becomes 4200 + 800 = 5000.
        walk(0, 0, 800)
        Thread.sleep(150) // past the sync trigger's 100 ms throttle
        pullDown(a.mainUi.swipeRefreshLayout, 700)
        advance(1000)
        // The pull gesture triggers a sync, and both the hex and the server then show 5000.
        waitFor("refreshed hex") { hexes(a).first() == 5000 }
        assertEquals(5000, serverDays(1)[0])
    }

    /** Home's layouts relate views by the ids genId hands out, so no two may repeat. */
    @Test fun generatedViewIdsNeverRepeat() = assertEquals(5000, (1..5000).map { genId() }.toSet().size)

    @Test fun j42_backgroundSyncUploadsNewSteps() {
        signIn("Bea")
        walk(0, 0, 1000)
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java))
        // Marks the current feature set as seen before Home is created.
        App.featureSetSeen.value = App.CURENT_FEATURE_SET
        val a = controller.setup().get()
        waitFor("first sync") { hexes(a).firstOrNull() == 1000 }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        waitFor("sync alarm") { alarms.scheduledAlarms.isNotEmpty() }
        // Exactly one alarm exists. It repeats every half hour and its operation targets
        // SyncReceiver.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval)
        assertEquals(SyncReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        controller.pause().stop().destroy()
        // The destroyed Home leaves no timer running
        advance(30000)
        // After destroy and 30 s of looper time, nothing is left queued on the main looper.
        assertEquals(0L, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis())

        walk(0, 1, 2500)
        // Firing the alarm enqueues one job, which must target SyncIntentService.
        alarms.fireAlarm(alarm)
        advance(100)
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(SyncIntentService::class.java.name, job.service.className)
        // The system runs the enqueued work: JobIntentService hands it to onHandleWork on a worker thread.
        val service = Robolectric.buildService(SyncIntentService::class.java).create().get()
        // onHandleWork is protected, so reflection calls it directly on the test thread. The
        // upload therefore finishes before the next line, and the alarm's saved intent serves as
        // the work.
        val handleWork = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        handleWork.invoke(service, shadowOf(alarm.operation).savedIntent)
        // The earlier 1000 plus the new 2500 gives 3500 for today.
        assertEquals(3500, serverDays(1)[0])
        assertTrue(DateTime.parse(App.lastSynced.value).isAfter(DateTime.now().minusMinutes(1)))
        // A failed upload leaves the sync window where it was, so the steps go up next time
        val synced = Gfit.lastSynced.value
        // Reconnects in finally, so a failed assertion cannot leave later tests offline.
        TestHost.offline()
        try {
            handleWork.invoke(service, shadowOf(alarm.operation).savedIntent)
            assertEquals(synced, Gfit.lastSynced.value)
        } finally { TestHost.connect() }
    }

    @Test fun j39_shareProgressImage() {
        signIn("Sam")
        walk(0, 0, 4321); walk(1, 9, 6000)
        val a = home()
        waitFor("hexes") { hexes(a).firstOrNull() == 4321 }
        a.mainUi.shareLayout.performClick()
        advance(300)
        val dialog = ShadowDialog.getLatestDialog() as ShareBitmapDialog
        val pager = views(dialog.window!!.decorView).single { it is ViewPager }
        // Each check also advances 20 ms, so the pager keeps loading until all three page images
        // have drawables.
        waitFor("three pages shown") { advance(20); views(pager).filterIsInstance<ImageView>().count { it.drawable != null } == 3 }
        repeat(2) { png(dialog.window!!.decorView, "home-share-dialog", 0xDE000000.toInt()); advance(300) } // the first frame starts the pages' cross-fade
        (0..2).forEach { File("target/screens/home-share-page$it.png").writeBytes(dialog.bitmapBytes[it]) }

        // The storage permission is granted before SHARE so the share can write its file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        find(dialog.window!!.decorView, "SHARE")!!.performClick()
        // The chooser is started from the application context, so it is read from shadowOf(app)
        // rather than the activity.
        waitFor("chooser") { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is a FileProvider content uri for the PNG written under filesDir/share, which
        // must decode to a non-empty image.
        assertEquals("com.cyderel.spirefit.fileprovider", uri.authority)
        val file = File(app.filesDir, "share/rove.png")
        assertTrue(file.exists())
        assertTrue(BitmapFactory.decodeByteArray(file.readBytes(), 0, file.length().toInt()).width > 0)
        // Sharing also closes the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test fun j40_whatsNewOnFirstHomeLaunchOnly() {
        signIn("Ivy")
        val first = home(introSeen = false)
        // Gives Home 1.1 s of looper time before its started intents are read.
        advance(1100)
        val intro = Robolectric.buildActivity(FeatureIntroActivity::class.java, started(first, FeatureIntroActivity::class.java)).setup().get()
        val root = intro.window.decorView
        assertTrue(shows(root, "What's new with Rove"))
        png(root, "home-whats-new")
        find(root, "Continue")!!.performClick()
        advance(400)
        assertTrue(intro.isFinishing)

        // Also opened with introSeen false. The intro was already dismissed with Continue, so this
        // checks that the dismissal was recorded.
        val second = home(introSeen = false)
        advance(1100)
        // Consumes every started intent and fails if any is the intro; it breaks out once the
        // queue is empty.
        while (true) assertFalse((shadowOf(second).nextStartedActivity ?: break).component!!.className == FeatureIntroActivity::class.java.name)
    }

    @Test fun j41_pushTokenAndNotificationOpenHome() {
        signIn("Pia")
        // Deleting the instance id makes the next token request produce a fresh token.
        FirebaseInstanceId.getInstance().deleteInstanceId()
        val token = FirebaseInstanceId.getInstance().token
        Robolectric.buildService(FcmInstantIdService::class.java).create().get().onTokenRefresh()
        // The refresh must register the token with the server for this user's email and store it
        // in App.regToken.
        waitFor("device registered") { TestHost.server.devices(email).contains(token) && App.regToken.value == token }

        val messaging = Robolectric.buildService(FcmMessagingService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A message with no notification part posts nothing.
        messaging.onMessageReceived(RemoteMessage(null))
        assertEquals(0, notifications.allNotifications.size)
        messaging.onMessageReceived(RemoteMessage(RemoteMessage.Notification("Goal met!", "You hit 10,000 steps", null)))
        val n = notifications.allNotifications.single()
        assertEquals("Goal met!", n.extras.getCharSequence("android.title").toString())
        assertEquals("You hit 10,000 steps", n.extras.getCharSequence("android.text").toString())
        // Tapping the notification opens StarterActivity with ACTION_SHOW_MET_GOAL, which leads to
        // Home.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(StarterActivity.ACTION_SHOW_MET_GOAL, tap.action)
        val starter = Robolectric.buildActivity(StarterActivity::class.java, tap).setup().get()
        TestHost.follow(starter, MainActivity::class.java)
    }

    @Test fun j43_analyticsReachTheServerAndNeverBreakAJob() {
        val me = signIn("Ada").id
        Robolectric.buildActivity(GoogleFitActivity::class.java).setup()
        // The screen view reaches the server tagged with screen, platform and the signed-in user's
        // id.
        waitFor("screen tracked") { TestHost.server.trackedEvents().any { it["screen"] == "GoogleFitPrompt" && it["platform"] == "android" && it["user_id"] == me } }

        TestHost.offline() // nothing answers: every track call fails
        // Even when every tracking call fails, Skip still reaches Home.
        try {
            val fit = Robolectric.buildActivity(GoogleFitActivity::class.java).setup().get()
            find(fit.window.decorView, "Skip")!!.performClick()
            started(fit, MainActivity::class.java)
        } finally { TestHost.connect() }
    }

    @Test fun j44_drawerEntriesOpenTheirScreens() {
        signIn("Dan")
        val a = home()
        a.mainUi.hamburger.performClick()
        advance(500)
        val ui = a.mainUi
        // Each drawer entry is clicked in turn. The matching start is consumed and built, which
        // checks that each screen accepts its intent.
        listOf(ui.menuNameLabel to EditProfileActivity::class.java, ui.menuProfileImage to EditProfileActivity::class.java,
                ui.settingsLayout to SettingsActivity::class.java, ui.leaguesLayout to LeaguesActivity::class.java,
                ui.activityLayout to ActivityListActivity::class.java, ui.menuAdComposite to SubscriptionsActivity::class.java).forEach { (view, screen) ->
            view.performClick()
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(screen as Class<Activity>, started(a, screen)).setup()
        }
        // Once the cached user is pro, the ad entry starts nothing.
        App.authCache.value!!.user!!.pro = true
        ui.menuAdComposite.performClick()
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
