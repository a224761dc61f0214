package com.cyderel.spirefit

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way a phone does (README: "Start the app"): Robolectric has created App from
 * the manifest; this launches the MAIN/LAUNCHER activity, follows each activity that gets started
 * and writes a PNG of each screen to target/screens/. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
	@Test
	fun launch() {
		TestHost.connect()
		val app = RuntimeEnvironment.getApplication()
		var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
		val launcher = app.packageManager.resolveActivity(intent!!, 0)!!.activityInfo.name
		intent.setClassName(app, launcher)
		var step = 0
		while (intent != null && step < 8) {
			val name = intent.component!!.className
			println("Started ${name.substringAfterLast('.')}")
			@Suppress("UNCHECKED_CAST")
			val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
			TestHost.idleFor(3000)
			if (!activity.isFinishing) println("  screen: ${TestHost.screenshot(activity, "${++step}-${name.substringAfterLast('.')}")}")
			intent = shadowOf(activity).nextStartedActivity
		}
	}
}
