/*
 * Robolectric tests for the dashboard cards and the screens they lead to: Home's tabs and counts,
 * stats, leaderboard, members, competitions, the activity feed, the profile sheet and milestones.
 * Before each test, real API calls build a fixture: Bob and Ann with step records, both in the
 * league Walkers, with Ann signed in. Setting App.authCache.value decides which user later API
 * calls act for, so tests switch it to act as another member. card() fetches a dashboard from the
 * server and renders one widget in a bare activity; waitFor then advances the main looper until
 * the card shows the expected text. Failures are produced by going offline or by routing requests
 * through a port that never answers.
 */
package com.cyderel.spirefit.views

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.cyderel.spirefit.App
import com.cyderel.spirefit.TestHost
import com.cyderel.spirefit.TestHost.views
import com.cyderel.spirefit.WidgetViewFactory
import com.cyderel.spirefit.activities.ActivityListActivity
import com.cyderel.spirefit.activities.CompetitionActivity
import com.cyderel.spirefit.activities.MemberListActivity
import com.cyderel.spirefit.components.Auth
import com.cyderel.spirefit.components.Competition
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.CreateLeagueBody
import com.cyderel.spirefit.components.FitnessRecord
import com.cyderel.spirefit.components.FitnessRecordsBody
import com.cyderel.spirefit.components.InvitationRequestBody
import com.cyderel.spirefit.components.TokenBody
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.views.widgets.PlaceholderWidgetView
import com.cyderel.spirefit.views.widgets.StatsWidgetView
import com.squareup.moshi.Moshi
import de.hdodenhof.circleimageview.CircleImageView
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import rx.Observable
import java.net.ServerSocket
import java.net.Socket
import java.io.File
import java.time.Duration

/** One test per dashboard card job (J13-J21), run against the local server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CardsJobsTest {
    private lateinit var ann: Auth
    private lateinit var bob: Auth
    /**
     * Stays -1 until league() stores the Walkers id.
     */
    private var leagueId = -1

    /**
     * Blocks for the first emission; an error is rethrown here.
     */
    private fun <T> call(o: Observable<T>): T = o.toBlocking().first()

    private fun signIn(name: String): Auth {
        val email = "${name.lowercase()}.${System.nanoTime()}@mail.example"
        call(Core.api.service.createMe(User(name = name, email = email, timezone = "UTC")))
        // The sign-in link comes from the mail the server sent; its second and third path segments
        // are the two parts TokenBody takes.
        val link = Uri.parse(TestHost.server.lastMailTo(email).link())
        // Caching the auth makes every later API call act as this user.
        return call(Core.api.service.redeemToken(TokenBody(link.pathSegments[1], link.pathSegments[2]))).auth!!
                .also { App.authCache.value = it }
    }

    /** Steps per day back from today, one record in the early hours of each day. */
    private fun walk(vararg perDay: Int) {
        // Records start at UTC midnight plus one hour, i days back: walk(3000, 5000, 2000) puts
        // 3,000 today, 5,000 yesterday and 2,000 the day before.
        val today = DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay()
        call(Core.api.service.uploadFitnessRecords(FitnessRecordsBody(perDay.mapIndexed { i, steps ->
            FitnessRecord(steps = steps, start_time = today.minusDays(i).plusHours(1).toString()) })))
    }

    /** Bob (8,000 today, 1,000 yesterday) and Ann (3,000, 5,000, 2,000) share the league Walkers; Ann is signed in. */
    @Before fun league() {
        TestHost.connect()
        bob = signIn("Bob").also { walk(8000, 1000) }
        // Ann signs in last, so she is the one who creates the league below and owns it.
        ann = signIn("Ann").also { walk(3000, 5000, 2000) }
        leagueId = call(Core.api.service.createLeague(CreateLeagueBody("Walkers"))).league!!.id!!
        // The invitation names no email, so any user with its token can accept it.
        val token = call(Core.api.service.createLeagueInvitation(leagueId, InvitationRequestBody(null))).invitation!!.token
        // Bob accepts as himself, then Ann is made the active user again.
        App.authCache.value = bob
        call(Core.api.service.updateInvitation(leagueId, token, "accept"))
        App.authCache.value = ann
    }

    /** New members join Walkers through Ann's invitation links; Ann is signed in again after. */
    private fun join(vararg names: String) {
        for (name in names) {
            // Ann is made active on every pass, because signIn switches to the new member.
            App.authCache.value = ann
            val token = call(Core.api.service.createLeagueInvitation(leagueId, InvitationRequestBody(null))).invitation!!.token
            signIn(name)
            call(Core.api.service.updateInvitation(leagueId, token, "accept"))
        }
        App.authCache.value = ann
    }

    /** A pull to refresh, settled: the layout shows its spinner and tells its listener. */
    private fun pull(refresh: SwipeRefreshLayout) {
        // Setting isRefreshing shows the spinner without notifying anyone, so the private listener
        // is read by reflection and called directly, as a user's pull would.
        refresh.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener?)?.onRefresh()
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // At most 400 rounds of 50 ms looper time plus 10 ms real sleep: 20 s of looper time,
        // while the sleeps give background requests real time to finish.
        repeat(400) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    private fun shows(v: View, text: String) = texts(v).any { it.contains(text) }
    /**
     * Only an exact, shown match counts; first throws if there is none.
     */
    private fun find(v: View, text: String) = views(v).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }
    /**
     * Sheets are dialogs, so this is the decor view of the latest one shown.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun png(v: View, name: String) {
        // Idles 600 ms so pending layout and animation settle before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // Keeps each side at least 1, since a bitmap cannot be 0 pixels wide or high.
        val b = Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        // Screens go to the screensDir system property, or to target/screens when it is unset.
        val dir = File(System.getProperty("screensDir", "target/screens")).apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Renders the dashboard card of this type, as Home does for the selected tab's dash. */
    private fun card(type: String, dash: String = "walkers"): WidgetViewFactory.WidgetView {
        // A bare activity hosts the card; the ScrollView lets a tall card lay out at full height.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        host.setContentView(ScrollView(host).apply { addView(content) })
        // Takes the dashboard whose slug starts with dash and its first widget of the given type.
        val widget = call(Core.api.service.getDashboards()).dashboards!!.first { it.slug!!.startsWith(dash) }.widgets!!.first { it.widget_type == type }
        return WidgetViewFactory.getInstance(host, widget).also {
            content.addView(it)
            // A fresh SharedState and an Observable that never emits, so the card gets no outside
            // refresh signal.
            it.renderWithData(widget, WidgetViewFactory.SharedState(), Observable.never())
        }
    }

    /** Home from the launcher as Ann, invited to a second league: each dash's cards fill within a few seconds of being placed. */
    @Test fun j13_homeFillsEachDashsCardsAtOnce() {
        App.authCache.value = bob
        // Bob creates Runners and invites Ann by email, giving her one pending invitation.
        val runners = call(Core.api.service.createLeague(CreateLeagueBody("Runners"))).league!!.id!!
        call(Core.api.service.createLeagueInvitation(runners, InvitationRequestBody(ann.user!!.email)))
        App.authCache.value = ann
        val home = TestHost.openHome()
        val ui = home.mainUi
        // A lambda, so each call re-reads lowerLayout, which is refilled when the tab changes.
        val cards = { (0 until ui.lowerLayout.childCount).map { ui.lowerLayout.getChildAt(it) }.filterIsInstance<WidgetViewFactory.WidgetView>() }
        assertTrue("For Me cards", TestHost.idleUntil(20000) { cards().isNotEmpty() })
        assertTrue("For Me contents", TestHost.idleUntil(4000) { shows(ui.lowerLayout, "Today") && shows(ui.lowerLayout, "Best day") })
        // One pending invitation and one unread activity (Bob joined Walkers) take the hamburger's place.
        assertTrue("bubble", TestHost.idleUntil(4000) { ui.unreadCountDashLabel.isShown && ui.unreadCountDashLabel.text.toString() == "2" })
        // The bubble replaces the hamburger, so the hamburger must be hidden.
        assertFalse(ui.hamburger.isShown)
        assertEquals("1", ui.inviteCountMenuLabel.text.toString())

        // Runners gets no tab while its invitation is only pending.
        assertEquals(listOf("For Me", "Walkers"), ui.tabLayout.tabs.map { it.title })
        TestHost.find(ui.tabLayout, "Walkers")!!.performClick()
        val dash = call(Core.api.service.getDashboards()).dashboards!!.first { it.label == "Walkers" }
        // The layout's tag equals the dash slug once the league's cards are in place, in the
        // server's widget order.
        assertTrue("league cards", TestHost.idleUntil(20000) { ui.lowerLayout.tag == dash.slug && cards().map { it.widgetType } == dash.widgets!!.map { it.widget_type } })
        val board = cards().first { it.widgetType == "leaderboards" }
        val members = cards().first { it.widgetType == "members" }
        assertTrue("ranking and avatars", TestHost.idleUntil(4000) { shows(board, "8,000") && views(members).filterIsInstance<CircleImageView>().size == 2 })
        // Bob's 8,000 today ranks above Ann's 3,000.
        assertEquals(listOf("Bob", "Ann"), texts(board).filter { it == "Bob" || it == "Ann" })
        png(home.window.decorView, "home-league-tab")
        // An unknown widget type falls back to the placeholder view.
        assertTrue(WidgetViewFactory.getInstance(home, com.cyderel.spirefit.components.Widget(widget_type = "news")) is PlaceholderWidgetView)

        // A failed invitation count leaves the later counts coming
        TestHost.offline()
        // Advances main-looper time by 10.5 s while offline, so any count refresh scheduled in
        // that window fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500))
        TestHost.idleFor(1000)
        TestHost.connect()
        signIn("Dee")
        // Dee creates Hikers and invites Ann, making two pending invitations.
        val hikers = call(Core.api.service.createLeague(CreateLeagueBody("Hikers"))).league!!.id!!
        call(Core.api.service.createLeagueInvitation(hikers, InvitationRequestBody(ann.user!!.email)))
        App.authCache.value = ann
        // Another 10.5 s of looper time, now online, gives a later refresh the chance to report 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500))
        assertTrue("new count", TestHost.idleUntil(4000) { ui.inviteCountMenuLabel.text.toString() == "2" })
    }

    @Test fun j14_statsCardShowsServerTotalsAndPages() {
        // Stats live on the dash whose slug starts with "me".
        val stats = card("stats", "me") as StatsWidgetView
        waitFor("today's stats") { stats.dateRangeLabel.text.toString() == "Today" }
        stats.tabLayout.selectTab("week")
        waitFor("this week") { stats.dateRangeLabel.text.toString() == "This Week" }
        assertEquals("10,000", stats.rightHighlightValueLabel.text.toString())
        png(stats, "card-stats-week")
        stats.tabLayout.selectTab("day")
        waitFor("day tab") { stats.dateRangeLabel.text.toString() == "Today" }
        // A stats request that gets no answer times out with a message, and the arrows still page
        val silent = ServerSocket(0)
        val held = mutableListOf<Socket>()
        Thread { runCatching { while (true) held.add(silent.accept()) } }.apply { isDaemon = true }.start()
        System.setProperty("http.proxyPort", silent.localPort.toString())
        // The service is rebuilt, so the new proxy port takes effect.
        Core.api.rebuildService()
        try {
            stats.dateLeftArrowImage.performClick()
            waitFor("timeout message") { shows(stats.rootView, "Unable to load step stats!") }
        } finally {
            // Restores the proxy to the local server; closing the socket ends the accept loop,
            // whose exception runCatching swallows.
            System.setProperty("http.proxyPort", TestHost.server.port().toString())
            TestHost.connect()
            silent.close()
        }
        stats.dateLeftArrowImage.performClick()
        waitFor("yesterday") { stats.dateRangeLabel.text.toString() == "Yesterday" }
        // Yesterday holds Ann's 5,000 from walk.
        assertEquals("5,000", stats.rightHighlightValueLabel.text.toString())
    }

    @Test fun j15_leaderboardRanksMostStepsFirstAndPages() {
        val card = card("leaderboards")
        // Today's board is filled once Bob's 8,000 shows.
        waitFor("ranked members") { shows(card, "8,000") }
        assertEquals(listOf("Bob", "Ann"), texts(card).filter { it == "Bob" || it == "Ann" })
        png(card, "card-leaderboards")
        card.findViewById<View>(LeaderboardRecycleView.DATE_LEFT_ARROW_ID).performClick()
        waitFor("yesterday's board") { shows(card, "5,000") }
        // Yesterday the order flips: Ann's 5,000 is above Bob's 1,000.
        assertEquals(listOf("Ann", "Bob"), texts(card).filter { it == "Bob" || it == "Ann" })
        (find(card, "Bob").parent as View).performClick()
        waitFor("Bob's profile sheet") { ShadowDialog.getLatestDialog() != null && shows(sheet(), "Bob") }
    }

    @Test fun j16_membersCardAndList() {
        val card = card("members")
        waitFor("both avatars") { views(card).filterIsInstance<CircleImageView>().size == 2 }
        png(card, "card-members")
        val list = Robolectric.buildActivity(MemberListActivity::class.java, Intent().putExtra(MemberListActivity.EXTRA_LEAGUE_ID, leagueId)
                .putExtra(MemberListActivity.EXTRA_NAME, "Walkers").putExtra(MemberListActivity.EXTRA_MEMBER_COUNT, 2)).setup().get()
        waitFor("member list") { shows(list.window.decorView, "Ann") && shows(list.window.decorView, "Bob") }
        assertTrue(shows(list.window.decorView, "2 Members"))
        // A failed reload shows the error, and a later pull still reloads
        val refresh = views(list.window.decorView).filterIsInstance<SwipeRefreshLayout>().first()
        TestHost.offline()
        pull(refresh)
        // The error text appears and the spinner stops.
        waitFor("error") { shows(list.window.decorView, "An error occurred while fetching members!") && !refresh.isRefreshing }
        TestHost.connect()
        // Cy joins while the list stays open, so the next pull must show a third member.
        join("Cy")
        pull(refresh)
        waitFor("new member") { shows(list.window.decorView, "Cy") }
    }

    @Test fun j17_startCompetitionFromCard() {
        val card = card("competition")
        waitFor("start row") { shows(card, "Tap to start step competition") }
        (find(card, "Tap to start step competition").parent as View).performClick()
        waitFor("start sheet") { ShadowDialog.getLatestDialog() != null && shows(sheet(), "START COMPETITION") }
        find(sheet(), "START COMPETITION").performClick()
        waitFor("both teams") { shows(card, "Team One") && shows(card, "Team Two") && shows(card, "Ends in") }
        val comp = call(Core.api.service.getCurrentCompetition(leagueId)).competition!!
        // With two members, the competition is split into two teams.
        assertEquals(2, comp.teams!!.size)
        png(card, "card-competition")

        // A member below the league's required role is not offered the start.
        call(Core.api.service.updateCompetition(leagueId, comp.id!!, com.cyderel.spirefit.components.CompetitionBody(Competition(state = "archived"))))
        call(Core.api.service.updateLeague(leagueId, CreateLeagueBody(min_role_to_start_competition = "owner")))
        App.authCache.value = bob
        val bobsCard = card("competition")
        waitFor("refusal") { shows(bobsCard, "Waiting for the owner to start a new competition") }
        assertFalse(shows(bobsCard, "Tap to start step competition"))
    }

    /** The Customize page a Pro league offers: its duration buttons read on the dark sheet. */
    @Test fun j17_customizeDurationsAreReadable() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A pro league offers CUSTOMIZE; prompt() returns an Observable, and subscribing shows the
        // sheet.
        StartCompetitionModalView(host).apply { league = com.cyderel.spirefit.components.League(id = leagueId, member_count = 2, pro = true) }.prompt().subscribe()
        waitFor("start sheet") { ShadowDialog.getLatestDialog() != null && shows(sheet(), "CUSTOMIZE") }
        find(sheet(), "CUSTOMIZE").performClick()
        waitFor("durations") { shows(sheet(), "3 Days") }
        png(sheet(), "sheet-customize")
        listOf("3 Days", "1 Week", "1 Month").map { find(sheet(), it).currentTextColor }.forEach {
            // Each colour channel must be above 0xC0, i.e. light text on the dark sheet; the hex
            // value is the failure message.
            assertTrue(Integer.toHexString(it), Color.red(it) > 0xC0 && Color.green(it) > 0xC0 && Color.blue(it) > 0xC0)
        }
    }

    /** "Ends in" counts whole days, however many weeks or months are left. */
    @Test fun competitionCountdownCountsWholeDays() {
        // Nine days plus five minutes must read as 9 days, not round up to 10.
        val nineDays = Competition(start_time = DateTime.now().toString(), end_time = DateTime.now().plusDays(9).plusMinutes(5).toString())
        assertEquals("Ends in 9 days   |   You can join the next one", nineDays.getCompetitionStatus())
    }

    @Test fun j18_competitionDetailListsTeams() {
        val started = call(Core.api.service.startCompetition(leagueId, com.cyderel.spirefit.components.CompetitionBody(
                Competition(end_time = DateTime.now().plusDays(7).toString())))).competition!!.also { it.league_id = leagueId }
        // Moshi turns the competition into the JSON CompetitionActivity reads from
        // EXTRA_COMP_JSON.
        val json = Moshi.Builder().build().adapter(Competition::class.java).toJson(started)
        val detail = Robolectric.buildActivity(CompetitionActivity::class.java, Intent().putExtra(CompetitionActivity.EXTRA_COMP_JSON, json)).setup().get()
        val screen = detail.window.decorView
        waitFor("team members") { shows(screen, "Ann") && shows(screen, "Bob") }
        // One "View All" per team.
        assertEquals(2, texts(screen).count { it == "View All" })
        // Each team's step count must appear with a thousands separator.
        started.teams!!.forEach { assertTrue(shows(screen, String.format("%,d", it.stepCount))) }
        png(screen, "screen-competition")
    }

    @Test fun j19_activityFeedListsLeagueEvents() {
        val card = card("activities")
        waitFor("latest activity") { shows(card, "Bob joined Walkers") }
        png(card, "card-activities")
        val list = Robolectric.buildActivity(ActivityListActivity::class.java).setup().get()
        waitFor("feed") { shows(list.window.decorView, "Bob joined Walkers") }
        // Opening the feed leaves the unread count at 0.
        assertEquals(0, App.user?.unread_activities_count ?: 0)
        png(list.window.decorView, "screen-activity-feed")

        // Forty joins fill a page: scrolling loads the next, also after a pull to refresh
        join(*Array(40) { "Walker$it" })
        val feed = Robolectric.buildActivity(ActivityListActivity::class.java).setup().get()
        val rows = views(feed.window.decorView).filterIsInstance<RecyclerView>().first()
        val refresh = views(feed.window.decorView).filterIsInstance<SwipeRefreshLayout>().first()
        waitFor("first page") { rows.adapter!!.itemCount == 40 }
        // Scrolling far past the end asks for the next page.
        rows.scrollBy(0, 100000)
        waitFor("second page") { rows.adapter!!.itemCount > 40 }
        rows.scrollBy(0, -100000)
        pull(refresh)
        // A refresh goes back to a first page of exactly 40.
        waitFor("refreshed") { rows.adapter!!.itemCount == 40 }
        rows.scrollBy(0, 100000)
        waitFor("second page after refresh") { rows.adapter!!.itemCount > 40 }
    }

    @Test fun j20_profileSheetAndReaction() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = LinearLayout(host).also { host.setContentView(it) }
        val profile = ProfileModalView(host, parent).populate("Bob", null, bob.user!!.api_uri)
        profile.show()
        waitFor("Bob's stats and reactions") { shows(profile.sheetLayout, "8,000") && profile.reactionViews.isNotEmpty() }
        png(profile.sheetLayout, "sheet-profile")
        val now = SystemClock.uptimeMillis()
        // A down and an up at (5, 5) 50 ms apart make a tap on the first reaction.
        profile.reactionViews.first().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        profile.reactionViews.first().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        // seconds_until_next_interaction is set once a reaction has been sent.
        waitFor("reaction posted") { call(Core.api.service.loadProfile(bob.user!!.api_uri)).profile!!.interactions!!.seconds_until_next_interaction != null }
        App.authCache.value = bob
        // As Bob, his own activities must include Ann's applause.
        waitFor("reaction reaches Bob") { call(Core.api.service.getMyActivities(40, 1)).activities!!.any { it.body == "Ann applauded you" } }
        App.authCache.value = ann
        val again = ProfileModalView(host, parent).populate("Bob", null, bob.user!!.api_uri)
        // A new sheet opened during the wait shows the waiting message and hides the emoji row.
        waitFor("wait for the next reaction") { again.waitingMessageLabel.visibility == View.VISIBLE }
        assertEquals(View.GONE, again.emojiScrollLayout.visibility)
    }

    @Test fun j21_milestonesCard() {
        val card = card("milestones")
        waitFor("milestones") { shows(card, "Best day") }
        // 8,000, Bob's total today, is the highest single day in the fixture.
        assertTrue(shows(card, "8,000"))
        png(card, "card-milestones")
    }
}
