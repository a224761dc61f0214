/*
 * Each test builds StarterActivity from an intent and checks the intent it asked to start. The
 * starter reads App state such as authCache and the pending-invite values, so tests set that state
 * first. grantFit restores Fitness access after every test.
 */
package com.cyderel.spirefit

import android.content.Intent
import android.net.Uri
import com.cyderel.spirefit.activities.GoogleFitActivity
import com.cyderel.spirefit.activities.MainActivity
import com.cyderel.spirefit.activities.StarterActivity
import com.cyderel.spirefit.activities.WelcomeActivity
import com.cyderel.spirefit.components.Auth
import com.cyderel.spirefit.components.User
import com.google.android.gms.fitness.FitnessStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher's routing (J01) and the links it takes (invites and magic sign-in links). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
	/**
	 * Runs after each test, undoing the denial in the Google Fit test so later tests start with
	 * access granted.
	 */
	@After
	fun grantFit() = FitnessStore.setAccessGranted(true)

	/**
	 * Robolectric records the started intent, and nextStartedActivity returns it.
	 */
	private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): Intent {
		val starter = Robolectric.buildActivity(StarterActivity::class.java, intent).setup().get()
		return shadowOf(starter).nextStartedActivity
	}

	@Test
	fun withNoUserTheLaunchRoutesToWelcome() {
		val next = start()
		assertEquals(WelcomeActivity::class.java.name, next.component!!.className)
		assertTrue(next.getBooleanExtra(WelcomeActivity.EXTRA_LOGGING_IN, false))
	}

	@Test
	fun withAStoredUserTheGoogleFitCheckDecidesTheRoute() {
		App.authCache.value = Auth(User(id = 1, name = "Ann"), "jwt")
		assertEquals(MainActivity::class.java.name, start().component!!.className)
		FitnessStore.setAccessGranted(false)
		assertEquals(GoogleFitActivity::class.java.name, start().component!!.className)
	}

	@Test
	fun linksAreKeptForLaterOrPassedToWelcome() {
		// An invite link of the form /i/<league id>/<token> yields 42 and abc here.
		start(Intent(Intent.ACTION_VIEW, Uri.parse("http://api.fitapp.example/i/42/abc")))
		assertEquals(42, App.pendingInviteLeagueId.value)
		assertEquals("abc", App.pendingInviteToken.value)
		val magic = Uri.parse("http://api.fitapp.example/a/7/tok")
		// A sign-in link is handed on as the data of the next intent.
		assertEquals(magic, start(Intent(Intent.ACTION_VIEW, magic)).data)
	}
}
