/*
 * A WorkManager worker that fetches JSON version metadata over HTTPS and compares its versionCode
 * with the installed app's. It posts one notification per newer version. The flow is: skip when
 * notifications are disabled; send a GET with timeouts; ask for a retry on a non-2xx status or any
 * exception; finish quietly when the remote version is not newer or was already announced.
 * Otherwise it posts a notification and records that version code in private SharedPreferences.
 * The connection is disconnected in finally on every path after it is opened.
 */
package com.soldedex.bookingadmin

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class AppUpdateCheckWorker(
    context: Context,
    workerParameters: WorkerParameters
) : Worker(context, workerParameters) {
    override fun doWork(): Result {
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // This returns success rather than retry, so WorkManager does not keep rescheduling while
        // the user has notifications turned off.
        if (!notificationManager.areNotificationsEnabled()) return Result.success()

        // openConnection does not connect yet. A connection that is not HTTP casts to null and
        // requests a retry.
        val connection = (URL(UPDATE_METADATA_URL).openConnection() as? HttpURLConnection)
            ?: return Result.retry()

        connection.requestMethod = "GET"
        // Both timeouts are in milliseconds. If either expires, the exception is caught below and
        // becomes a retry.
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")

        return try {
            // Reading responseCode is what actually sends the request.
            val code = connection.responseCode
            // A return inside try still runs the finally block, so the connection is disconnected
            // here too.
            if (code !in 200..299) return Result.retry()

            val body = connection.inputStream.use { stream ->
                BufferedReader(InputStreamReader(stream)).use { it.readText() }
            }
            val root = JSONObject(body)
            // A missing or non-numeric versionCode yields -1, which ends the run with success
            // whenever the installed code is -1 or higher.
            val remoteVersionCode = root.optInt("versionCode", -1)
            if (remoteVersionCode <= installedVersionCode()) return Result.success()

            val preferences = applicationContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
            )
            // The default of -1 means no version has been announced yet.
            val notifiedVersionCode = preferences.getInt(KEY_NOTIFIED_VERSION_CODE, -1)
            // This check stops later runs that fetch the same metadata from posting the same
            // update again.
            if (notifiedVersionCode == remoteVersionCode) return Result.success()

            // An empty or blank versionName becomes "new", so the text reads "Version new is ready
            // to install."
            val versionName = root.optString("versionName", "new").ifBlank { "new" }
            postUpdateNotification(remoteVersionCode, versionName)
            // The version is recorded only after posting succeeds. If posting throws, the catch
            // block asks for a retry and nothing is stored, so the next run tries again.
            preferences.edit().putInt(KEY_NOTIFIED_VERSION_CODE, remoteVersionCode).apply()
            Result.success()
        } catch (error: Exception) {
            // Network errors, bad JSON and package lookup failures all end up here.
            Result.retry()
        } finally {
            connection.disconnect()
        }
    }

    private fun installedVersionCode(): Int {
        val packageInfo = applicationContext.packageManager.getPackageInfo(
            applicationContext.packageName,
            0
        )
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode holds versionCodeMajor in its upper 32 bits, and toInt() keeps only
            // the lower 32 bits.
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
    }

    private fun postUpdateNotification(versionCode: Int, versionName: String) {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from Android O onward. Creating a channel with an
        // existing id does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                UPDATE_CHANNEL_ID,
                "App updates",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Notifications when a new BombaCloud admin version is available"
            }
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(applicationContext, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for apps targeting Android 12 or later. FLAG_UPDATE_CURRENT
        // reuses any existing PendingIntent with this request code.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            UPDATE_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(applicationContext, UPDATE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("BombaCloud update available")
            .setContentText("Version $versionName is ready to install.")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("Version $versionName is ready to install.")
            )
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // The id is offset by the version, so versionCode 57 posts as 9077 and each newer version
        // gets its own notification instead of replacing the previous one.
        NotificationManagerCompat.from(applicationContext)
            .notify(UPDATE_NOTIFICATION_ID + versionCode, notification)
    }

    companion object {
        private const val UPDATE_METADATA_URL =
            "https://updates.example/downloads/BombaCLOUD-Admin.version.json"
        private const val UPDATE_CHANNEL_ID = "app_updates_v1"
        private const val UPDATE_NOTIFICATION_ID = 9020
        private const val PREFERENCES_NAME = "bombacloud_admin_updates"
        private const val KEY_NOTIFIED_VERSION_CODE = "notified_update_version_code"
    }
}
