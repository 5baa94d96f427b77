/*
 * Keeps the admin's sign-in email and password in an app-private SharedPreferences file. save
 * writes the pair and getCredentials reads it back, and a session counts as present only when both
 * keys hold a value.
 */
package com.soldedex.bookingadmin

import android.content.Context
import android.content.SharedPreferences

data class AdminCredentials(
    val email: String,
    val password: String
)

/**
 * Stores the sign-in; SplashActivity routes to the main screen while it is stored.
 */
object AdminSession {
    private const val PREFS_NAME = "bombacloud_admin_session"
    private const val KEY_EMAIL = "email"
    private const val KEY_PASSWORD = "password"

    /**
     * Returns null unless both keys are set, so an entry with only one of them reads as signed
     * out.
     */
    fun getCredentials(context: Context): AdminCredentials? {
        val prefs = prefs(context)
        val email = prefs.getString(KEY_EMAIL, null) ?: return null
        val password = prefs.getString(KEY_PASSWORD, null) ?: return null
        return AdminCredentials(email, password)
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * getCredentials call straight after sees the new pair.
     */
    fun save(context: Context, credentials: AdminCredentials) {
        prefs(context).edit()
            .putString(KEY_EMAIL, credentials.email)
            .putString(KEY_PASSWORD, credentials.password)
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
