/*
 * Stores one workspace setup record as a single JSON string in private shared preferences and
 * rebuilds it on read. get parses the string field by field, giving each key its own default, and
 * returns a default WorkspaceSetup when nothing is stored or parsing fails. save trims the text
 * fields, normalizes the theme and overwrites the whole string. The first-login helpers build on
 * these two calls, so dismissing the cues reads, changes and rewrites the full record.
 */
package com.soldedex.bookingadmin

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object WorkspaceSetupPreferences {
    private const val PREFS_NAME = "bombacloud_workspace_setup"
    private const val KEY_WORKSPACE_SETUP = "workspace_setup_json"

    /**
     * Order matters here, because the first entry is the fallback theme for any unknown or blank
     * name.
     */
    val themeNames = listOf(
        "Cloud Blue",
        "Rain Mint",
        "Butter Glow",
        "Petal Peach",
        "Lavender Mist",
        "Storm Ink",
        "Candy Pink",
        "Red Velvet"
    )

    fun get(context: Context): WorkspaceSetup {
        val raw = prefs(context)
            .getString(KEY_WORKSPACE_SETUP, null)
            ?.trim()
            .orEmpty()
        // A missing or whitespace-only value yields the default record without attempting a parse.
        if (raw.isBlank()) return WorkspaceSetup()
        return try {
            val obj = JSONObject(raw)
            WorkspaceSetup(
                hasExistingWebsite = obj.optBoolean("hasExistingWebsite", false),
                subdomainName = obj.optString("subdomainName", "").trim(),
                email = obj.optString("email", "").trim(),
                phone = obj.optString("phone", "").trim(),
                phoneIconEnabled = obj.optBoolean("phoneIconEnabled", false),
                smsEnabled = obj.optBoolean("smsEnabled", false),
                viberEnabled = obj.optBoolean("viberEnabled", false),
                whatsappEnabled = obj.optBoolean("whatsappEnabled", true),
                telegramEnabled = obj.optBoolean("telegramEnabled", false),
                themeName = normalizeThemeName(obj.optString("themeName", "Cloud Blue")),
                dragDropLayoutEnabled = obj.optBoolean("dragDropLayoutEnabled", true),
                photosEnabled = obj.optBoolean("photosEnabled", true),
                touringEnabled = obj.optBoolean("touringEnabled", true),
                servicesEnabled = obj.optBoolean("servicesEnabled", true),
                firstLoginCuesDismissed = obj.optBoolean("firstLoginCuesDismissed", false)
            )
        } catch (e: Exception) {
            // Malformed JSON, such as a truncated string, discards every stored value, including
            // fields that would have parsed.
            WorkspaceSetup()
        }
    }

    fun save(context: Context, setup: WorkspaceSetup) {
        val payload = JSONObject().apply {
            put("hasExistingWebsite", setup.hasExistingWebsite)
            put("subdomainName", setup.subdomainName.trim())
            put("email", setup.email.trim())
            put("phone", setup.phone.trim())
            put("phoneIconEnabled", setup.phoneIconEnabled)
            put("smsEnabled", setup.smsEnabled)
            put("viberEnabled", setup.viberEnabled)
            put("whatsappEnabled", setup.whatsappEnabled)
            put("telegramEnabled", setup.telegramEnabled)
            put("themeName", normalizeThemeName(setup.themeName))
            put("dragDropLayoutEnabled", setup.dragDropLayoutEnabled)
            put("photosEnabled", setup.photosEnabled)
            put("touringEnabled", setup.touringEnabled)
            put("servicesEnabled", setup.servicesEnabled)
            put("firstLoginCuesDismissed", setup.firstLoginCuesDismissed)
        }
        // apply writes asynchronously, and each save replaces the record as a whole, not only the
        // changed keys.
        prefs(context).edit().putString(KEY_WORKSPACE_SETUP, payload.toString()).apply()
    }

    fun dismissFirstLoginCues(context: Context) {
        // If get fell back to defaults after a parse failure, this call writes those defaults over
        // the unreadable string.
        save(context, get(context).copy(firstLoginCuesDismissed = true))
    }

    fun shouldShowFirstLoginCues(context: Context): Boolean {
        return !get(context).firstLoginCuesDismissed
    }

    private fun normalizeThemeName(raw: String?): String {
        val normalized = raw?.trim().orEmpty()
        // Matching is exact and case-sensitive after trimming, so " Storm Ink " becomes "Storm
        // Ink" but "storm ink" becomes "Cloud Blue".
        return themeNames.firstOrNull { it == normalized } ?: themeNames.first()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
