/*
 * Holds a workspace's setup choices as an immutable value with a default for every field, so a
 * setup can start from defaults and be changed by copying.
 */
package com.soldedex.bookingadmin

data class WorkspaceSetup(
    val hasExistingWebsite: Boolean = false,
    val subdomainName: String = "",
    val email: String = "",
    val phone: String = "",
    val phoneIconEnabled: Boolean = false,
    val smsEnabled: Boolean = false,
    val viberEnabled: Boolean = false,
    val whatsappEnabled: Boolean = true,
    val telegramEnabled: Boolean = false,
    val themeName: String = "Cloud Blue",
    val dragDropLayoutEnabled: Boolean = true,
    val photosEnabled: Boolean = true,
    val touringEnabled: Boolean = true,
    val servicesEnabled: Boolean = true,
    val firstLoginCuesDismissed: Boolean = false
)
