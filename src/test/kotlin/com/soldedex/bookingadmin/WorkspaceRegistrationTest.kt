/*
 * Robolectric tests for RegisterActivity and WorkspaceSetupPreferences. The first test walks the
 * whole flow from the sign-in screen: defaults on open, helper text following the website choice,
 * and refused fields storing nothing. It continues through the theme picker dialog, the saved
 * WorkspaceSetup, RESULT_OK filling LoginActivity's email, and a reopened form loaded from
 * storage. The other tests save setups directly or plant raw JSON in the preference file. They
 * check round-trips, defaults for missing or unreadable fields, exact theme-name matching, and
 * that dismissing the first-login cue leaves every other field unchanged.
 */
package com.soldedex.bookingadmin

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WorkspaceRegistrationTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun registerFromSignInSavesSetupAndFillsSignInEmail() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.loginRegisterButton).performClick()
        // Registration is started for a result, so its intent is taken from the for-result record.
        // The same intent builds RegisterActivity and later routes the result back.
        val started = shadowOf(login).nextStartedActivityForResult
        val register = Robolectric.buildActivity(RegisterActivity::class.java, started.intent).setup().get()
        fun text(id: Int) = register.findViewById<TextView>(id)
        val helper = text(R.id.registerHelper)
        // A fresh form shows the 'Cloud Blue' theme, whatsappSwitch checked and the new-CMS
        // helper. Choosing websiteYes switches the helper to the existing-site text.
        assertEquals("Cloud Blue", text(R.id.themeInput).text.toString())
        assertTrue(register.findViewById<SwitchCompat>(R.id.whatsappSwitch).isChecked)
        assertEquals(context.getString(R.string.register_helper_new_cms), helper.text)
        register.findViewById<RadioButton>(R.id.websiteYes).performClick()
        assertEquals(context.getString(R.string.register_helper_existing_site), helper.text)

        text(R.id.registerPhoneInput).text = "+385 1 234"
        // Each row leaves one field invalid: 'ab' fails the subdomain check and 'owner@' the email
        // check, and each is reported by toast. 'MyShop' itself passes and is later stored
        // lower-cased.
        for ((subdomain, email, error) in listOf(
            Triple("ab", "owner@example.com", R.string.register_error_subdomain),
            Triple("MyShop", "owner@", R.string.register_error_email)
        )) {
            text(R.id.subdomainInput).text = subdomain
            text(R.id.registerEmailInput).text = email
            register.findViewById<Button>(R.id.registerSubmitButton).performClick()
            assertEquals(context.getString(error), ShadowToast.getTextOfLatestToast())
        }
        // After both refusals nothing has been stored, and the record still equals a default
        // WorkspaceSetup.
        assertEquals(WorkspaceSetup(), WorkspaceSetupPreferences.get(context))

        text(R.id.registerEmailInput).text = "owner@example.com"
        register.findViewById<SwitchCompat>(R.id.smsSwitch).performClick()
        // Without a key listener the theme field cannot be typed into, and a tap opens the picker
        // dialog instead.
        assertNull(register.findViewById<TextView>(R.id.themeInput).keyListener)
        // DOWN and UP share one timestamp, so the pair reads as a tap rather than a long press.
        val tapAt = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            text(R.id.themeInput).dispatchTouchEvent(MotionEvent.obtain(tapAt, tapAt, action, 5f, 5f, 0))
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val picker = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The checked row starts at 0, the default theme. Clicking row 5 picks 'Storm Ink', as the
        // saved record below shows.
        assertEquals(0, picker.checkedItemPosition)
        picker.performItemClick(null, 5, 5)
        register.findViewById<Button>(R.id.registerSubmitButton).performClick()

        // 'MyShop' became 'myshop', the websiteYes choice set hasExistingWebsite, and the
        // smsSwitch click turned smsEnabled on.
        val expected = WorkspaceSetup(
            hasExistingWebsite = true, subdomainName = "myshop", email = "owner@example.com",
            phone = "+385 1 234", smsEnabled = true, themeName = "Storm Ink"
        )
        assertEquals(expected, WorkspaceSetupPreferences.get(context))
        assertEquals(Activity.RESULT_OK, shadowOf(register).resultCode)
        assertTrue(register.isFinishing)
        assertEquals(context.getString(R.string.register_saved_message), ShadowToast.getTextOfLatestToast())
        // The result is handed to LoginActivity explicitly, so its launcher callback runs and
        // copies the saved email into the field.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals("owner@example.com", login.findViewById<TextView>(R.id.loginEmailInput).text.toString())

        // Opened without the login intent, the form loads the stored setup, so the subdomain and
        // the existing-site helper come back. Back then finishes it with RESULT_CANCELED.
        val reopened = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        assertEquals("myshop", reopened.findViewById<TextView>(R.id.subdomainInput).text.toString())
        assertEquals(context.getString(R.string.register_helper_existing_site), reopened.findViewById<TextView>(R.id.registerHelper).text)
        reopened.findViewById<Button>(R.id.registerBackButton).performClick()
        assertTrue(reopened.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reopened).resultCode)
    }

    /**
     * Writes JSON straight into the preference file and key that WorkspaceSetupPreferences reads,
     * bypassing save, so tests can plant partial or broken records. commit makes the write
     * synchronous.
     */
    private fun storeRaw(json: String) {
        context.getSharedPreferences("bombacloud_workspace_setup", Context.MODE_PRIVATE).edit()
            .putString("workspace_setup_json", json).commit()
    }

    @Test
    fun storedRecordsReadBackWithDefaultsForWhatIsMissingOrUnreadable() {
        // Fifteen positional values fill every constructor field in order, so adding or reordering
        // a WorkspaceSetup field breaks this line.
        val setup = WorkspaceSetup(
            true, "shop", "a@b.co", "1", true, true, true, false, true, "Red Velvet", false, false, false, false, true
        )
        WorkspaceSetupPreferences.save(context, setup)
        assertEquals(setup, WorkspaceSetupPreferences.get(context))

        // A record with only two keys reads back with every other field at its default, and text
        // that is not JSON yields a fully default setup.
        storeRaw("""{"subdomainName":"old","smsEnabled":true}""")
        assertEquals(WorkspaceSetup(subdomainName = "old", smsEnabled = true), WorkspaceSetupPreferences.get(context))
        storeRaw("{not json")
        assertEquals(WorkspaceSetup(), WorkspaceSetupPreferences.get(context))
    }

    @Test
    fun themeNamesMatchExactlyAfterTrimming() {
        // Surrounding spaces are trimmed, but case must match: 'storm ink' is not a known theme
        // and falls back to 'Cloud Blue'.
        for ((given, kept) in listOf(" Storm Ink " to "Storm Ink", "storm ink" to "Cloud Blue")) {
            WorkspaceSetupPreferences.save(context, WorkspaceSetup(themeName = given))
            assertEquals(kept, WorkspaceSetupPreferences.get(context).themeName)
        }
    }

    @Test
    fun dismissingFirstLoginCuesKeepsTheRestOfTheSetup() {
        // A saved setup shows the cues until they are dismissed. Dismissing changes only
        // firstLoginCuesDismissed and rewrites the rest of the record unchanged.
        val setup = WorkspaceSetup(subdomainName = "shop", viberEnabled = true, themeName = "Rain Mint")
        WorkspaceSetupPreferences.save(context, setup)
        assertTrue(WorkspaceSetupPreferences.shouldShowFirstLoginCues(context))
        WorkspaceSetupPreferences.dismissFirstLoginCues(context)
        assertFalse(WorkspaceSetupPreferences.shouldShowFirstLoginCues(context))
        assertEquals(setup.copy(firstLoginCuesDismissed = true), WorkspaceSetupPreferences.get(context))
    }
}
