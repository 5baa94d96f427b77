/*
 * Robolectric tests for AppUpdateCheckWorker against a local HTTPS MockWebServer. Before each
 * test, a generated certificate for the worker's host is served on port 443 and made the default
 * trust for HttpsURLConnection, so the worker's own request reaches the mock. check queues one
 * response and runs the worker synchronously. Each test then inspects the request path, the posted
 * notifications and the returned Result.
 */
package com.soldedex.bookingadmin

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Serves the worker's own URL (updates.example, mapped to 127.0.0.1 by the test hosts file) from this machine. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notificationManager = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val server = MockWebServer()

    @Before
    fun startUpdateServer() {
        // The subject alternative name must match the host the worker calls, or the TLS hostname
        // check fails before any response is read.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // Sets the process-wide default socket factory so new HttpsURLConnections trust the test
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        // 443 is the default HTTPS port, so the worker's URL reaches this server without naming a
        // port.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    @After
    fun stopUpdateServer() = server.shutdown()

    private fun check(body: String, status: Int = 200): Result {
        server.enqueue(MockResponse().setResponseCode(status).setBody(body))
        // startWork().get() blocks until the worker finishes, so the Result and any notification
        // are in place when check returns.
        return TestListenableWorkerBuilder<AppUpdateCheckWorker>(context).build().startWork().get()
    }

    @Test
    fun newerVersionIsNotifiedOnceAndOpensMainScreen() {
        val newer = """{"versionCode": 2, "versionName": "2.0"}"""
        // The installed app counts as version code 1 here: a body with 1 posts nothing and a body
        // with 2 posts one notification.
        assertEquals(Result.success(), check(newer))
        assertEquals("/downloads/BombaCLOUD-Admin.version.json", server.takeRequest().path)
        val notification = notificationManager.allNotifications.single()
        assertEquals("BombaCloud update available", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Version 2.0 is ready to install.", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // A second run with the same newer version still succeeds, and the notification count
        // stays at one.
        assertEquals(Result.success(), check(newer))
        assertEquals(1, notificationManager.allNotifications.size)
    }

    @Test
    fun installedOrOlderVersionIsNotNotified() {
        assertEquals(Result.success(), check("""{"versionCode": 1, "versionName": "1.0"}"""))
        assertEquals(0, notificationManager.allNotifications.size)
    }

    @Test
    fun serverErrorsAndBodiesThatAreNotJsonAreRetried() {
        // A 503 is retried even when its body is valid JSON, and a 200 whose body is HTML is
        // retried too; neither posts a notification.
        assertEquals(Result.retry(), check("""{"versionCode": 2}""", status = 503))
        assertEquals(Result.retry(), check("<html>maintenance</html>"))
        assertEquals(0, notificationManager.allNotifications.size)
    }

    @Test
    fun disabledNotificationsSkipTheFetch() {
        // With notifications turned off the worker returns success without contacting the server,
        // so no retry follows.
        notificationManager.setNotificationsEnabled(false)
        assertEquals(Result.success(), check("""{"versionCode": 2}"""))
        assertEquals(0, server.requestCount)
    }
}
