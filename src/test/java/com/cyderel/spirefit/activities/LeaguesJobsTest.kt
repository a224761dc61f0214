/*
 * Drives the leagues screens against the local server. Each test signs up fresh accounts, builds
 * activities with Robolectric and taps views, then waits for asynchronous results by running the
 * main looper. It checks the server through direct blocking API calls and saves PNG screens. The
 * signed-in user is the global App.authCache, so switching accounts is an assignment, and direct
 * calls and screens act as whoever is current at that moment.
 */
package com.cyderel.spirefit.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cyderel.spirefit.App
import com.cyderel.spirefit.TestHost
import com.cyderel.spirefit.TestHost.views
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.CreateLeagueBody
import com.cyderel.spirefit.components.InvitationRequestBody
import com.cyderel.spirefit.components.League
import com.cyderel.spirefit.components.TokenBody
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.views.InvitationModalView
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import java.io.File
import java.time.Duration

/** One test per leagues job (J22-J26), run against the local server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LeaguesJobsTest {
    /**
     * Runs before every test, so a test that went offline does not leave the API pointed at an
     * address where nothing answers.
     */
    @Before fun connect() = TestHost.connect()

    /**
     * Blocks for the first item; a failed request throws and so fails the test.
     */
    private fun <T> call(o: Observable<T>): T = o.toBlocking().first()

    /** Creates an account, signs it in through its magic link and returns its credentials. */
    private fun signIn(name: String): com.cyderel.spirefit.components.Auth {
        // nanoTime keeps each address unique, so names reused across tests, such as Ann, still
        // create separate accounts, and lastMailTo finds this account's mail.
        val email = "${name.lowercase()}.${System.nanoTime()}@mail.example"
        call(Core.api.service.createMe(User(name = name, email = email)))
        val link = Uri.parse(TestHost.server.lastMailTo(email).link())
        // Segments 1 and 2 of the link path are the pair redeemToken takes; the returned auth also
        // becomes the current user.
        return call(Core.api.service.redeemToken(TokenBody(link.pathSegments[1], link.pathSegments[2]))).auth!!
                .also { App.authCache.value = it }
    }

    /**
     * Up to 400 rounds, each running 50 ms of main-looper time and sleeping 10 ms so background
     * threads progress, before failing with the given description.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(400) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    private fun find(root: View, text: String) = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
    /**
     * Unlike find, matches by substring and only views currently shown.
     */
    private fun shows(root: View, text: String) = views(root).filterIsInstance<TextView>().any { it.isShown && it.text.toString().contains(text) }
    /**
     * Assumes a dialog has already been shown.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * performClick returns a Boolean, so the condition holds as soon as the button exists, whether
     * or not the click was handled; until then it retries.
     */
    private fun clickInSheet(text: String) = waitFor("sheet button $text") { find(sheet(), text)?.performClick() != null }

    private fun png(v: View, name: String) {
        // 400 ms of looper time first lets pending layout and animations settle before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val b = Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        // The screensDir system property, if set, replaces target/screens.
        val dir = File(System.getProperty("screensDir", "target/screens")).apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun leagues(): LeaguesActivity = Robolectric.buildActivity(LeaguesActivity::class.java).setup().get()
    /**
     * League names of the current user, read from the server; a null list counts as empty.
     */
    private fun myLeagues() = call(Core.api.service.getMyLeagues()).leagues.orEmpty().map { it.name }
    /**
     * Passes the league as Moshi JSON, the same encoding j22 decodes from the settings intent.
     */
    private fun settings(league: League) = Robolectric.buildActivity(LeagueSettingsActivity::class.java, Intent()
            .putExtra(LeagueSettingsActivity.EXTRA_LEAGUE_JSON, Moshi.Builder().build().adapter(League::class.java).toJson(league))).setup().get()

    @Test fun j22_leaguesScreenListsLeaguesAndOpensInviteAndSettings() {
        signIn("Ann")
        val league = call(Core.api.service.createLeague(CreateLeagueBody("Walkers"))).league!!
        val a = leagues()
        // With one league the container has two children, and the league card is the one at index
        // 1.
        waitFor("league card") { a.mainUi.leagueContainerLayout.childCount == 2 }
        assertTrue(shows(a.mainUi.leagueContainerLayout, "Walkers") && shows(a.mainUi.leagueContainerLayout, "1 Member"))
        png(a.window.decorView, "leagues-1-list")

        find(a.mainUi.leagueContainerLayout, "Invite Friends")!!.performClick()
        val invite = shadowOf(a).nextStartedActivity
        assertEquals(InviteFriendsActivity::class.java.name, invite.component!!.className)
        // The -1 default makes a missing league id fail the check.
        assertEquals(league.id, invite.getIntExtra(InviteFriendsActivity.EXTRA_LEAGUE_ID, -1))
        (a.mainUi.leagueContainerLayout.getChildAt(1).tag as LeagueViewHolder).settingsButton!!.performClick()
        val json = shadowOf(a).nextStartedActivity.getStringExtra(LeagueSettingsActivity.EXTRA_LEAGUE_JSON)!!
        assertEquals("Walkers", Moshi.Builder().build().adapter(League::class.java).fromJson(json)!!.name)
    }

    @Test fun j23_createLeague() {
        signIn("Ben")
        val a = leagues()
        waitFor("create card") { a.mainUi.createLeagueLayout.visibility == View.VISIBLE }
        a.mainUi.createLeagueButton.performClick()
        val sheetView = sheet().findViewById<View>(android.support.design.R.id.design_bottom_sheet)
        // The create sheet opens fully expanded.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheetView).state)
        clickInSheet("CREATE LEAGUE")
        // The first tap with an empty name only sets the field error.
        waitFor("name required") { views(sheet()).filterIsInstance<EditText>().single().error == "League name is required" }
        views(sheet()).filterIsInstance<EditText>().single().setText("Striders")
        png(sheet(), "leagues-2-create")
        Thread.sleep(600) // the create button lets one tap through per 500 ms
        clickInSheet("CREATE LEAGUE")
        waitFor("new league card") { shows(a.mainUi.leagueContainerLayout, "Striders") }
        // The server, not just the screen, holds the new league.
        assertEquals(listOf("Striders"), myLeagues())
    }

    @Test fun j24_inviteFriendsByLinkAndEmail() {
        signIn("Cat")
        val league = call(Core.api.service.createLeague(CreateLeagueBody("Runners"))).league!!
        val a = Robolectric.buildActivity(InviteFriendsActivity::class.java, Intent()
                .putExtra(InviteFriendsActivity.EXTRA_LEAGUE_ID, league.id).putExtra(InviteFriendsActivity.EXTRA_LEAGUE_NAME, "Runners")).setup().get()
        val root = a.window.decorView
        waitFor("create link") { find(root, "Create Link")!!.isShown }
        find(root, "Create Link")!!.performClick()
        // The created link contains /i/<league id>/, the invite path form the launcher parses.
        waitFor("link") { shows(root, "/i/${league.id}/") }
        png(root, "leagues-3-invite")
        find(root, "Disable")!!.performClick()
        clickInSheet("CONFIRM")
        // After Disable is confirmed, the link is gone and Create Link shows again.
        waitFor("link disabled") { find(root, "Create Link")!!.isShown }
        views(root).filterIsInstance<EditText>().single().setText("dan@mail.example")
        find(root, "Send Invitation")!!.performClick()
        // The email invite is checked in the server's outbox: a mail to that address whose link
        // points at this league's invite path.
        waitFor("mail sent") { TestHost.server.outbox().any { it.to() == "dan@mail.example" && it.link().contains("/i/${league.id}/") } }
    }

    @Test fun j25_acceptAndDeclineInvitations() {
        // Ann owns two leagues and invites Bob to both by email; Bob then becomes the current user
        // for the screens.
        val ann = signIn("Ann")
        val walkers = call(Core.api.service.createLeague(CreateLeagueBody("Walkers"))).league!!
        val runners = call(Core.api.service.createLeague(CreateLeagueBody("Runners"))).league!!
        val bob = signIn("Bob")
        App.authCache.value = ann
        for (l in listOf(walkers, runners)) call(Core.api.service.createLeagueInvitation(l.id!!, InvitationRequestBody(bob.user!!.email)))
        App.authCache.value = bob

        // Pager on the leagues screen: accept through the confirm sheet
        val a = leagues()
        waitFor("invitations") { a.mainUi.invitationsLayout.visibility == View.VISIBLE && find(a.mainUi.invitationsPager, "Walkers") != null }
        png(a.window.decorView, "leagues-4-invitations")
        val pager = a.mainUi.invitationsPager
        // The pager can hold several invitation pages as children, so the one showing Walkers is
        // picked.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.first { find(it, "Walkers") != null }
        find(page, "Accept")!!.performClick()
        waitFor("confirm sheet") { ShadowDialog.getLatestDialog()?.isShowing == true && shows(sheet(), "Accept Invitation?") }
        png(sheet(), "leagues-5-confirm")
        clickInSheet("ACCEPT")
        waitFor("joined") { shows(a.mainUi.leagueContainerLayout, "Walkers") }

        // The list screen: decline the other one
        val list = Robolectric.buildActivity(InvitationsListActivity::class.java).setup().get()
        waitFor("list") { find(list.window.decorView, "Decline")?.isShown == true }
        png(list.window.decorView, "leagues-6-invitation-list")
        // A failed decline shows the error and keeps the invitation, and a later decline still goes through
        TestHost.offline()
        // This decline runs while offline, so its request fails to connect.
        find(list.window.decorView, "Decline")!!.performClick()
        clickInSheet("DECLINE")
        waitFor("decline error") { shows(list.window.decorView, "Failed to connect") }
        // Back online, the same invitation is still listed and a second decline goes through.
        TestHost.connect()
        find(list.window.decorView, "Decline")!!.performClick()
        clickInSheet("DECLINE")
        waitFor("declined") { shows(list.window.decorView, "You have no pending invitations") }
        // Only the accepted league remains; Runners was declined.
        assertEquals(listOf("Walkers"), myLeagues())

        // The sheet a link opens on Home
        App.authCache.value = ann
        // An invitation with no email still returns a token, used here as a link would use it.
        val token = call(Core.api.service.createLeagueInvitation(runners.id!!, InvitationRequestBody(null))).invitation!!.token
        App.authCache.value = bob
        val modal = InvitationModalView(a)
        modal.invitation = call(Core.api.service.getInvitation(runners.id, token)).invitation
        // The non-null start value tells no emission apart from a success, which reports a null
        // responseError.
        var error: String? = "none"
        modal.updateInvitationObservable.subscribe { error = it.responseError }
        modal.show()
        png(sheet(), "leagues-8-invitation-link")
        clickInSheet("ACCEPT")
        waitFor("accepted by link") { error != "none" }
        assertNull(error)
        // Bob now belongs to Runners through the link as well as to Walkers.
        assertEquals(listOf("Walkers", "Runners"), myLeagues())
    }

    @Test fun j26_leagueSettings() {
        val ann = signIn("Ann")
        var league = call(Core.api.service.createLeague(CreateLeagueBody("Walkers"))).league!!
        val bob = signIn("Bob")
        App.authCache.value = ann
        val token = call(Core.api.service.createLeagueInvitation(league.id!!, InvitationRequestBody(null))).invitation!!.token
        App.authCache.value = bob
        // Bob joins through the API so the settings screens have a member to act as.
        call(Core.api.service.updateInvitation(league.id, token, "accept"))

        // Owner: rename and a permission switch
        App.authCache.value = ann
        // Refetched as the owner after Bob joined, so the settings screen gets the league's
        // current state.
        league = call(Core.api.service.getLeague(league.id!!)).league!!
        val s = settings(league)
        png(s.window.decorView, "leagues-7-settings")
        s.mainUi.leagueNameEditButton.performClick()
        waitFor("rename sheet") { ShadowDialog.getLatestDialog()?.isShowing == true && find(sheet(), "UPDATE") != null }
        views(sheet()).filterIsInstance<EditText>().single().setText("Striders")
        clickInSheet("UPDATE")
        waitFor("renamed") { s.mainUi.leagueNameLabel.text == "Striders" }
        // The switch starts checked; unchecking it saves owner as the minimum role to start a
        // competition, which the server then reports.
        assertTrue(s.mainUi.startCompSwitch.isChecked)
        s.mainUi.startCompSwitch.isChecked = false
        // Polls the server inside waitFor until the change arrives.
        waitFor("permission saved") { call(Core.api.service.getLeague(league.id!!)).league!!.min_role_to_start_competition == "owner" }

        // Member: leave
        App.authCache.value = bob
        val m = settings(call(Core.api.service.getLeague(league.id!!)).league!!)
        // A member sees Leave League on the action button.
        assertEquals("Leave League", m.mainUi.leagueMembershipActionButton.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        m.mainUi.leagueMembershipActionButton.performClick()
        clickInSheet("LEAVE LEAGUE")
        // The settings screen finishes once leaving succeeds.
        waitFor("left") { m.isFinishing }
        assertEquals(listOf<String>(), myLeagues())

        // Owner: delete
        App.authCache.value = ann
        // For the owner, the same button leads to a Delete League sheet.
        val o = settings(call(Core.api.service.getLeague(league.id!!)).league!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        o.mainUi.leagueMembershipActionButton.performClick()
        clickInSheet("DELETE LEAGUE")
        waitFor("deleted") { o.isFinishing }
        // Deleting removes the renamed league from the owner's list too.
        assertEquals(listOf<String>(), myLeagues())
    }
}
