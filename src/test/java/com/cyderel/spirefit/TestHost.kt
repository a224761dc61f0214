package com.cyderel.spirefit

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.vending.billing.BillingServiceStandIn
import com.cyderel.spirefit.activities.MainActivity
import com.cyderel.spirefit.activities.StarterActivity
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Gfit
import com.cyderel.spirefit.components.TokenBody
import com.cyderel.spirefit.components.User
import android.net.Uri
import com.cyderel.spirefit.stubs.server.LocalServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The host's side of a run, shared by the launcher and the tests: the local server replacement
 * reached through the phone's network proxy, the billing service bound for the app, a main looper
 * that is run while background work finishes, and screens written to PNG files.
 */
object TestHost {
	val server: LocalServer by lazy {
		LocalServer.start(0).also {
			System.setProperty("http.proxyHost", "localhost")
			System.setProperty("http.proxyPort", it.port().toString())
		}
	}
	val billing = BillingServiceStandIn()

	/** Points the app that Robolectric created at the server, as the phone's settings would. */
	fun connect() {
		server
		Core.api.ROOT_URL.value = LocalServer.BASE
		Core.api.rebuildService()
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				ComponentName("com.android.vending", "BillingService"), billing)
		// FileProvider keeps its roots in a static map, which outlives the data folder of each test.
		(FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
	}

	/** Points the app at an address where nothing answers, so every request fails to connect. */
	fun offline() {
		Core.api.ROOT_URL.value = "http://127.0.0.1:9/"
		Core.api.rebuildService()
	}

	/**
	 * Signs a new user up on the server and stores the session as the app does after the magic
	 * link from the sign-up mail is opened.
	 */
	fun signIn(name: String, email: String): User {
		connect()
		Core.api.service.createMe(User(name = name, email = email)).toBlocking().first()
		val link = Uri.parse(server.lastMailTo(email).link())
		App.authCache.value = Core.api.service.redeemToken(TokenBody(link.pathSegments[1], link.pathSegments[2])).toBlocking().first().auth
		return App.user!!
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
		val end = System.currentTimeMillis() + timeoutMs
		while (System.currentTimeMillis() < end) {
			// The looper's clock moves with the wall clock, so delayed posts run as on a phone.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
			if (condition()) return true
			Thread.sleep(25)
		}
		return false
	}

	fun idleFor(ms: Long) { idleUntil(ms) { false } }

	/** Every view under root, depth first. */
	fun views(root: View): List<View> = listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf()

	/** The text view under root that shows exactly text, or null. */
	fun find(root: View?, text: String): TextView? = root?.let { views(it) }?.filterIsInstance<TextView>()?.firstOrNull { it.text.toString() == text }

	/** The window content of the newest dialog (the app's bottom sheets), or null before the first. */
	fun sheet(): View? = ShadowDialog.getLatestDialog()?.window?.decorView

	/** Starts the activity that the last one asked for, as the phone would, and returns it. */
	fun <T : Activity> follow(from: Activity, type: Class<T>): T {
		val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing was started")
		if (intent.component?.className != type.name) throw AssertionError("started ${intent.component?.className}")
		return Robolectric.buildActivity(type, intent).setup().get()
	}

	/** Opens Home from the launcher on an install that never synced, its What's-new intro seen unless asked. */
	fun openHome(introSeen: Boolean = true): MainActivity {
		if (introSeen) App.featureSetSeen.value = App.CURENT_FEATURE_SET
		idleFor(300) // an earlier test's Home may still finish a sync that stamps the shared lastSynced
		Gfit.lastSynced.value = 0
		return follow(Robolectric.buildActivity(StarterActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get(), MainActivity::class.java)
	}

	fun screenshot(activity: Activity, name: String): File {
		val view = activity.window.decorView
		val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
		view.draw(Canvas(bitmap))
		val file = File("target/screens/$name.png")
		file.parentFile.mkdirs()
		file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
		return file
	}
}
