/*
 * Main screen after sign-in. It shows the stored email with the workspace subdomain and theme,
 * re-reads them on pull-to-refresh, and shows a first-login hint until it is dismissed. Each
 * creation also schedules a daily AppUpdateCheckWorker that needs a connected network and, on
 * Android 13 and later, asks for notification permission. Display values are read fresh from
 * AdminSession and WorkspaceSetupPreferences on every bind, so the activity caches nothing.
 */
package com.soldedex.bookingadmin

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {
    private lateinit var emailText: TextView
    private lateinit var subdomainText: TextView
    private lateinit var themeText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val refreshLayout = findViewById<TopEdgeSwipeRefreshLayout>(R.id.mainRefresh)
        emailText = findViewById(R.id.mainEmail)
        subdomainText = findViewById(R.id.mainSubdomain)
        themeText = findViewById(R.id.mainTheme)
        // Rebinding is synchronous, so the spinner is cleared straight after it; without resetting
        // isRefreshing the indicator would keep spinning.
        refreshLayout.setOnRefreshListener {
            bindAccount()
            refreshLayout.isRefreshing = false
        }
        bindAccount()
        bindFirstLoginCue()
        scheduleUpdateCheck()
        requestNotificationPermission()
    }

    /**
     * With no stored credentials the email line is formatted with an empty string instead of
     * failing.
     */
    private fun bindAccount() {
        val setup = WorkspaceSetupPreferences.get(this)
        emailText.text = getString(R.string.main_email, AdminSession.getCredentials(this)?.email.orEmpty())
        subdomainText.text = getString(R.string.main_subdomain, setup.subdomainName)
        themeText.text = getString(R.string.main_theme, setup.themeName)
    }

    /**
     * Visibility follows the stored flag each time the screen is created. The click persists the
     * dismissal before hiding the view, so later creations keep the hint hidden.
     */
    private fun bindFirstLoginCue() {
        val cue = findViewById<View>(R.id.firstLoginCue)
        cue.visibility = if (WorkspaceSetupPreferences.shouldShowFirstLoginCues(this)) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.firstLoginCueDismiss).setOnClickListener {
            WorkspaceSetupPreferences.dismissFirstLoginCues(this)
            cue.visibility = View.GONE
        }
    }

    /**
     * The request repeats once a day and runs only while a network connection is available.
     */
    private fun scheduleUpdateCheck() {
        val request = PeriodicWorkRequestBuilder<AppUpdateCheckWorker>(1, TimeUnit.DAYS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves a schedule that an earlier start made in place.
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(UPDATE_CHECK_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    private fun requestNotificationPermission() {
        // The update notification needs this permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    companion object {
        /**
         * The periodic schedule is keyed by this unique name, so renaming it would enqueue a
         * second schedule beside any one already stored.
         */
        const val UPDATE_CHECK_WORK_NAME = "app_update_check"
    }
}
