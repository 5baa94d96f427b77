/*
 * Supplies the admin app's UI colors and its notification alert sound. Colors come from app color
 * resources. The header start color is the brand color blended toward white. The alert sound is
 * the only stored setting: it lives in private SharedPreferences and is normalized on every read
 * and write, so callers only ever see one of the three sound constants. getNotificationSoundUri
 * and getNotificationChannelId both derive from that normalized value. Because a channel's sound
 * is fixed once Android creates it, embedding the sound name in the channel id gives each sound
 * its own channel.
 */
package com.soldedex.bookingadmin

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

object AdminUiPreferences {
    private const val PREFS_NAME = "booking_admin_ui"
    private const val KEY_ALERT_SOUND = "alert_sound"

    const val DEFAULT_ACCENT_COLOR = "#2293ff"

    const val DEFAULT_ALERT_SOUND = "you_shall_not_pass"
    const val SYSTEM_DEFAULT_SOUND = "system_default"
    const val BRITNEY_SOUND = "its_britney"

    fun getAccentColor(context: Context): String {
        return DEFAULT_ACCENT_COLOR
    }

    fun getAccentColorInt(context: Context): Int {
        return ContextCompat.getColor(context, R.color.brand_primary)
    }

    fun getHeaderStartColor(context: Context): Int {
        // The 0.12 ratio keeps 88% of the brand color and mixes in 12% white, giving a slightly
        // lighter shade than getAccentColorInt.
        return ColorUtils.blendARGB(getAccentColorInt(context), Color.WHITE, 0.12f)
    }

    fun getHeaderEndColor(context: Context): Int {
        return ContextCompat.getColor(context, R.color.brand_primary_dark)
    }

    fun getStatusBarColor(context: Context): Int {
        return ContextCompat.getColor(context, R.color.surface_page)
    }

    fun getNavigationBarColor(context: Context): Int {
        return ContextCompat.getColor(context, R.color.surface_page)
    }

    fun shouldUseDarkSystemIcons(context: Context): Boolean {
        return true
    }

    fun getAlertSound(context: Context): String {
        // A stored value that is unrecognized or has odd casing is normalized here, so it reads
        // back as a known constant.
        return normalizeAlertSound(prefs(context).getString(KEY_ALERT_SOUND, DEFAULT_ALERT_SOUND))
    }

    fun normalizeAccentColor(raw: String?): String {
        return DEFAULT_ACCENT_COLOR
    }

    // Unknown or missing sounds fall back to the default alert sound.
    fun normalizeAlertSound(raw: String?): String {
        // For example, " System_Default " trims and lowercases to "system_default", while null or
        // "chime" falls to the else branch.
        return when (raw?.trim()?.lowercase()) {
            // raw is non-null here, because a null subject cannot equal any of these constants.
            SYSTEM_DEFAULT_SOUND, BRITNEY_SOUND, DEFAULT_ALERT_SOUND -> raw!!.trim().lowercase()
            else -> DEFAULT_ALERT_SOUND
        }
    }

    fun save(context: Context, accentColor: String?, alertSound: String?) {
        // apply() persists the normalized sound asynchronously, so a read right after it in the
        // same process still sees the new value in memory.
        prefs(context).edit()
            .putString(KEY_ALERT_SOUND, normalizeAlertSound(alertSound))
            .apply()
    }

    fun getNotificationSoundUri(context: Context): Uri {
        return when (getAlertSound(context)) {
            SYSTEM_DEFAULT_SOUND -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            BRITNEY_SOUND -> Uri.parse("android.resource://${context.packageName}/${R.raw.its_britney}")
            DEFAULT_ALERT_SOUND -> Uri.parse("android.resource://${context.packageName}/${R.raw.you_shall_not_pass}")
            else -> Uri.parse("android.resource://${context.packageName}/${R.raw.you_shall_not_pass}")
        }
    }

    fun getNotificationChannelId(context: Context): String {
        // With the default sound this gives "booking_alerts_v4_you_shall_not_pass".
        return "booking_alerts_v4_${getAlertSound(context)}"
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
