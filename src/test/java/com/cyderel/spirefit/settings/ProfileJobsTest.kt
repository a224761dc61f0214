/*
 * Robolectric tests that drive profile editing and the daily step goal end to end against the
 * server behind Core.api, checking both the screens and the server's copy of the user. Each test
 * signs in a new user, launches activities with Robolectric, taps views found by their text, and
 * polls with idleUntil until asynchronous work settles before asserting. No picker, camera or
 * chooser activity really runs, so the test fills in their results itself with receiveResult. The
 * server's view of the user is read back with me(), a blocking getMe call, rather than from the
 * cached App.user.
 */
package com.cyderel.spirefit.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import com.cyderel.spirefit.App
import com.cyderel.spirefit.TestHost
import com.cyderel.spirefit.TestHost.find
import com.cyderel.spirefit.TestHost.idleFor
import com.cyderel.spirefit.TestHost.idleUntil
import com.cyderel.spirefit.activities.ChooseGoalActivity
import com.cyderel.spirefit.activities.ChooseGoalActivityUi
import com.cyderel.spirefit.activities.EditProfileActivity
import com.cyderel.spirefit.activities.FeatureIntroActivity
import com.cyderel.spirefit.activities.MainActivity
import com.cyderel.spirefit.activities.SettingsActivity
import com.cyderel.spirefit.components.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Profile (J10) and daily step goal (J12), against the local server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileJobsTest {
    /**
     * Blocks for the first emission of getMe and asserts a user is present, so each call reads the
     * server's current state.
     */
    private fun me() = Core.api.service.getMe().toBlocking().first().user!!
    private fun signIn(name: String) = TestHost.signIn(name, "${name.lowercase()}.${System.nanoTime()}@mail.example")

    @Test fun j10_editProfileNameAndPhotoFromSettings() {
        signIn("Ann")
        // Grants storage and camera permissions to the application before any photo step is
        // reached.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        find(settings.window.decorView, "EDIT")!!.performClick()
        // Continues into the EditProfileActivity that the EDIT tap started.
        val edit = TestHost.follow(settings, EditProfileActivity::class.java)
        val ui = edit.mainUi
        // The form counts as loaded once Done is enabled and the name field holds the signed-in
        // name.
        assertTrue(idleUntil { ui.doneButton.isEnabled && ui.nameField.text.toString() == "Ann" })

        // A lone space counts as blank, so Done sets the field error instead of saving.
        ui.nameField.setText(" ")
        ui.doneButton.performClick()
        assertEquals("Your name can't be blank!", ui.nameField.error)

        ui.profilePicButton.performClick()
        assertTrue(idleUntil { find(TestHost.sheet(), "Open Gallery")?.isShown == true })
        find(TestHost.sheet(), "Open Gallery")!!.performClick()
        // The gallery option starts an activity for result; the test takes that request instead of
        // running a picker.
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val photo = File(edit.cacheDir, "photo.png")
        // Writes a real 64x64 red PNG, so the chosen file has actual image bytes to decode and
        // upload.
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Returns the file URI as the picker's chosen data.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The upload is done when a token is set and Done is enabled again.
        assertTrue(idleUntil { edit.imageUploadToken != null && ui.doneButton.isEnabled })
        // Kept so the camera upload can be told apart from this one.
        val galleryToken = edit.imageUploadToken

        ui.profilePicButton.performClick()
        assertTrue(idleUntil { find(TestHost.sheet(), "Take Photo")?.isShown == true })
        find(TestHost.sheet(), "Take Photo")!!.performClick()
        val shot = shadowOf(edit).nextStartedActivityForResult
        // The camera intent names where the photo is to be written, and it must be a content URI.
        val output = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", output.scheme)
        // Writes a blue JPEG into cacheDir/EasyImage under the URI's last path segment, the file
        // the output URI names; the result below carries no data because the photo is already
        // there.
        File(File(edit.cacheDir, "EasyImage"), output.lastPathSegment!!).outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, null)
        // A token different from the gallery one shows the second upload replaced the first.
        assertTrue(idleUntil { edit.imageUploadToken != galleryToken && ui.doneButton.isEnabled })
        ui.nameField.setText("Bob")
        idleFor(300)
        TestHost.screenshot(edit, "EditProfile")
        ui.doneButton.performClick()
        // Finishing only follows a successful save; the server and the cached App.user must then
        // both hold the new name and avatar token.
        assertTrue(idleUntil { edit.isFinishing })
        assertEquals("Bob", me().name)
        assertEquals(edit.imageUploadToken, me().avatar_token)
        assertEquals("Bob", App.user!!.name)
    }

    @Test fun j12_chooseDailyGoalFromHome() {
        signIn("Cat")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until Home has launched the feature intro for this new user before tapping
        // anything on it.
        assertTrue(idleUntil { shadowOf(home).nextStartedActivityForResult?.intent?.component?.className == FeatureIntroActivity::class.java.name })
        home.mainUi.goalLayout.performClick()
        val request = shadowOf(home).nextStartedActivityForResult
        // The request code is how Home recognises the chooser's result.
        assertEquals(ChooseGoalActivity.REQUEST_STEP_GOAL, request.requestCode)
        // Robolectric does not run started activities, so the chooser is built from Home's own
        // intent.
        val choose = Robolectric.buildActivity(ChooseGoalActivity::class.java, request.intent).setup().get()
        idleFor(300)
        // Picks the card whose view holder tag is 10000, the 10,000 step option.
        TestHost.views(choose.window.decorView).first { (it.tag as? ChooseGoalActivityUi.CardLayoutViewHolder)?.tag == 10000 }.performClick()
        idleFor(300)
        TestHost.screenshot(choose, "ChooseGoal")
        find(choose.window.decorView, "I'm Done")!!.performClick()
        assertTrue(choose.isFinishing)
        // Hands the chooser's result code and intent to Home as its activity result.
        shadowOf(home).receiveResult(request.intent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)

        // The label is checked straight after the result, formatted with a thousands separator.
        assertEquals("10,000", home.mainUi.goalLabel.text.toString())
        // The server's goal and the first hex view are updated asynchronously, so both are polled.
        assertTrue(idleUntil { me().step_goal == 10000 })
        assertTrue(idleUntil { home.mainUi.hexViewCollection.hexViews.first().goal == 10000 })
    }
}
