/*
 * Robolectric tests of app start and sign-in. launch resolves the launcher activity from the
 * package manager instead of naming it, starts it with a booking_id extra, lets its delay pass and
 * returns the intent it fired. Without stored credentials that intent is the login screen carrying
 * the extra on; with credentials it is the main screen. The second test drives LoginActivity's
 * fields and button and checks that only a valid pair is stored and opens the main screen.
 */
package com.soldedex.bookingadmin

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Starts the launcher activity as Android does and returns the screen it opens after the splash. */
    private fun launch(): Intent {
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splashClass = Class.forName(launcher.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume before its wordmark is
        // checked.
        val splash = Robolectric.buildActivity(splashClass, launcher.putExtra("booking_id", "42")).setup().get()
        assertEquals(context.getString(R.string.splash_brand_wordmark), splash.findViewById<TextView>(R.id.splashWordmark).text.toString())
        // Advancing the main looper two seconds runs any delayed work the splash posted, so
        // nextStartedActivity is the screen it then opened.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun launcherOpensLoginThenMainOnceSignedIn() {
        val first = launch()
        assertEquals(LoginActivity::class.java.name, first.component!!.className)
        assertEquals("42", first.getStringExtra("booking_id"))

        // Stored credentials persist within the test, so the second launch sees a signed-in
        // session.
        AdminSession.save(context, AdminCredentials("owner@example.com", "secret"))
        assertEquals(MainActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun signInChecksFieldsThenStoresAndOpensMain() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fun signIn(email: String, password: String) {
            login.findViewById<TextInputEditText>(R.id.loginEmailInput).setText(email)
            login.findViewById<TextInputEditText>(R.id.loginPasswordInput).setText(password)
            login.findViewById<Button>(R.id.loginButton).performClick()
        }
        // 'owner@' fails the email pattern and a single space fails the blank-password check.
        // Neither attempt may store credentials or start an activity.
        signIn("owner@", "secret")
        assertEquals(context.getString(R.string.login_error_email), ShadowToast.getTextOfLatestToast())
        signIn("owner@example.com", " ")
        assertEquals(context.getString(R.string.login_error_password), ShadowToast.getTextOfLatestToast())
        assertNull(AdminSession.getCredentials(context))
        assertNull(shadowOf(login).nextStartedActivity)

        signIn("owner@example.com", "secret")
        assertEquals(AdminCredentials("owner@example.com", "secret"), AdminSession.getCredentials(context))
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }
}
