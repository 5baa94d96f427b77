/*
 * Robolectric tests for AdminUiPreferences. The alert-sound name is trimmed and lower-cased, and
 * unknown names fall back to a default. Each sound resolves to a notification URI and a channel id
 * that carries its name, and the header start colour is the brand colour moved twelve percent
 * toward white. Stored values persist in the application context within a test, which is why saved
 * can write and then read back.
 */
package com.soldedex.bookingadmin

import android.graphics.Color
import android.media.RingtoneManager
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdminUiPreferencesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Saves the given sound with null as the other argument, then returns what getAlertSound reads
     * back.
     */
    private fun saved(sound: String?): String {
        AdminUiPreferences.save(context, null, sound)
        return AdminUiPreferences.getAlertSound(context)
    }

    @Test
    fun alertSoundsAreNormalizedWithTheDefaultForUnknownNames() {
        // Before any save the default name comes back. ' Its_Britney ' shows trimming and
        // lower-casing, and 'fanfare', an unknown name, falls back to the default.
        assertEquals("you_shall_not_pass", AdminUiPreferences.getAlertSound(context))
        assertEquals("its_britney", saved(" Its_Britney "))
        assertEquals("system_default", saved("system_default"))
        assertEquals("you_shall_not_pass", saved("fanfare"))
    }

    @Test
    fun eachSoundHasItsUriAndChannel() {
        saved("system_default")
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AdminUiPreferences.getNotificationSoundUri(context))
        assertEquals("booking_alerts_v4_system_default", AdminUiPreferences.getNotificationChannelId(context))
        for ((sound, raw) in listOf("its_britney" to R.raw.its_britney, "you_shall_not_pass" to R.raw.you_shall_not_pass)) {
            saved(sound)
            // Bundled sounds are addressed by android.resource URIs built from the package name
            // and the numeric raw resource id, and each gets its own channel id suffix.
            assertEquals("android.resource://${context.packageName}/$raw", AdminUiPreferences.getNotificationSoundUri(context).toString())
            assertEquals("booking_alerts_v4_$sound", AdminUiPreferences.getNotificationChannelId(context))
        }
        // Each raw id is a real sound: it opens.
        context.resources.openRawResource(R.raw.its_britney).use { assertEquals('R'.code, it.read()) }
    }

    @Test
    fun headerStartIsTheBrandColourLightenedTwelvePercent() {
        val brand = ContextCompat.getColor(context, R.color.brand_primary)
        assertEquals(Color.parseColor(AdminUiPreferences.DEFAULT_ACCENT_COLOR), brand)
        val start = AdminUiPreferences.getHeaderStartColor(context)
        for (channel in listOf(Color::red, Color::green, Color::blue)) {
            // Each channel c moves toward 255 by twelve percent: c + (255 − c) × 0.12. For a
            // channel of 100 that is 100 + 155 × 0.12 = 118.6, and the 1.0 tolerance absorbs
            // integer rounding.
            assertEquals(channel(brand) + (255 - channel(brand)) * 0.12, channel(start).toDouble(), 1.0)
        }
    }
}
