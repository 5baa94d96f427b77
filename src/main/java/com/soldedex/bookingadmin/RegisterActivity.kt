/*
 * Shows a form for a workspace setup: a website yes/no choice, subdomain, email, phone,
 * contact-channel switches, a theme and feature switches. It pre-fills the form from
 * WorkspaceSetupPreferences and validates the subdomain, email and theme in that order. On success
 * it saves the setup back, reports RESULT_OK and closes. The view fields are filled in onCreate
 * before any helper or listener reads them. The theme field is read-only and changes only through
 * the picker dialog or the pre-fill.
 */
package com.soldedex.bookingadmin

import android.app.Activity
import android.os.Bundle
import android.util.Patterns
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText

import java.util.Locale

class RegisterActivity : AppCompatActivity() {
    /**
     * Each view field is assigned in onCreate, so any method that uses them must run only after
     * those assignments.
     */
    private lateinit var websiteChoice: RadioGroup
    private lateinit var subdomainInput: TextInputEditText
    private lateinit var emailInput: TextInputEditText
    private lateinit var phoneInput: TextInputEditText
    private lateinit var phoneIconSwitch: SwitchCompat
    private lateinit var smsSwitch: SwitchCompat
    private lateinit var viberSwitch: SwitchCompat
    private lateinit var whatsappSwitch: SwitchCompat
    private lateinit var telegramSwitch: SwitchCompat
    private lateinit var themeInput: MaterialAutoCompleteTextView
    private lateinit var dragDropSwitch: SwitchCompat
    private lateinit var photosSwitch: SwitchCompat
    private lateinit var touringSwitch: SwitchCompat
    private lateinit var servicesSwitch: SwitchCompat
    private lateinit var submitButton: Button
    private lateinit var helperText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        websiteChoice = findViewById(R.id.websiteChoice)
        subdomainInput = findViewById(R.id.subdomainInput)
        emailInput = findViewById(R.id.registerEmailInput)
        phoneInput = findViewById(R.id.registerPhoneInput)
        phoneIconSwitch = findViewById(R.id.phoneIconSwitch)
        smsSwitch = findViewById(R.id.smsSwitch)
        viberSwitch = findViewById(R.id.viberSwitch)
        whatsappSwitch = findViewById(R.id.whatsappSwitch)
        telegramSwitch = findViewById(R.id.telegramSwitch)
        themeInput = findViewById(R.id.themeInput)
        dragDropSwitch = findViewById(R.id.dragDropSwitch)
        photosSwitch = findViewById(R.id.photosSwitch)
        touringSwitch = findViewById(R.id.touringSwitch)
        servicesSwitch = findViewById(R.id.servicesSwitch)
        submitButton = findViewById(R.id.registerSubmitButton)
        helperText = findViewById(R.id.registerHelper)

        // The dropdown and the picker dialog both use WorkspaceSetupPreferences.themeNames, so a
        // dialog index maps to the same name shown in the field.
        themeInput.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, WorkspaceSetupPreferences.themeNames))
        setupThemePicker()
        applyBrandChrome()
        // bindExistingSetup runs before bindChoiceHelper, so restoring the radio choice fires no
        // listener yet; bindChoiceHelper then sets the helper text directly for that restored
        // choice.
        bindExistingSetup()
        bindChoiceHelper()
        findViewById<Button>(R.id.registerBackButton).setOnClickListener { finish() }
        submitButton.setOnClickListener { submitSetup() }
    }

    private fun setupThemePicker() {
        // With no key listener, typing cannot change the text, so the theme only comes from the
        // dialog or from bindExistingSetup.
        themeInput.keyListener = null
        themeInput.setOnClickListener { openThemePicker() }
        // The first tap focuses the field and opens the picker through focus; later taps click it.
        themeInput.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) openThemePicker() }
    }

    private fun openThemePicker() {
        val themes = WorkspaceSetupPreferences.themeNames.toTypedArray()
        // indexOf gives -1 when the trimmed text is not a known theme, for example an empty field.
        // coerceAtLeast(0) then preselects the first theme instead of passing -1.
        val current = themes.indexOf(themeInput.text?.toString()?.trim()).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(R.string.register_theme_dialog_title)
            .setSingleChoiceItems(themes, current) { dialog, which ->
                themeInput.setText(themes[which], false)
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun applyBrandChrome() {
        window.statusBarColor = AdminUiPreferences.getStatusBarColor(this)
        window.navigationBarColor = AdminUiPreferences.getNavigationBarColor(this)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Requests dark status bar icons, drawn over the colour set above.
        controller?.isAppearanceLightStatusBars = true
        controller?.isAppearanceLightNavigationBars = true
    }

    private fun bindExistingSetup() {
        val setup = WorkspaceSetupPreferences.get(this)
        // Any saved value other than true selects websiteNo, so the group always starts with one
        // button checked.
        websiteChoice.check(if (setup.hasExistingWebsite) R.id.websiteYes else R.id.websiteNo)
        subdomainInput.setText(setup.subdomainName)
        emailInput.setText(setup.email)
        phoneInput.setText(setup.phone)
        phoneIconSwitch.isChecked = setup.phoneIconEnabled
        smsSwitch.isChecked = setup.smsEnabled
        viberSwitch.isChecked = setup.viberEnabled
        whatsappSwitch.isChecked = setup.whatsappEnabled
        telegramSwitch.isChecked = setup.telegramEnabled
        themeInput.setText(setup.themeName, false)
        dragDropSwitch.isChecked = setup.dragDropLayoutEnabled
        photosSwitch.isChecked = setup.photosEnabled
        touringSwitch.isChecked = setup.touringEnabled
        servicesSwitch.isChecked = setup.servicesEnabled
    }

    private fun bindChoiceHelper() {
        websiteChoice.setOnCheckedChangeListener { _, checkedId ->
            helperText.text = if (checkedId == R.id.websiteYes) getString(R.string.register_helper_existing_site) else getString(R.string.register_helper_new_cms)
        }
        // The listener reacts only to later changes, so the text for the current choice is set
        // here once.
        helperText.text = if (websiteChoice.checkedRadioButtonId == R.id.websiteYes) getString(R.string.register_helper_existing_site) else getString(R.string.register_helper_new_cms)
    }

    private fun submitSetup() {
        // Trimmed and lowercased with Locale.ROOT so the result does not depend on the device
        // locale. For example " My-Shop " becomes "my-shop", which then passes the pattern check.
        val subdomain = subdomainInput.text?.toString()?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val email = emailInput.text?.toString()?.trim().orEmpty()
        val phone = phoneInput.text?.toString()?.trim().orEmpty()
        val theme = themeInput.text?.toString()?.trim().orEmpty()
        val hasExistingWebsite = websiteChoice.checkedRadioButtonId == R.id.websiteYes

        // Allows 3 to 30 lowercase letters, digits or hyphens. "ab" fails on length and "my_shop"
        // fails on the underscore.
        if (subdomain.isBlank() || !subdomain.matches(Regex("^[a-z0-9-]{3,30}$"))) {
            Toast.makeText(this, getString(R.string.register_error_subdomain), Toast.LENGTH_SHORT).show()
            return
        }
        // An empty field does not match the pattern, so a missing email is rejected here.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, getString(R.string.register_error_email), Toast.LENGTH_SHORT).show()
            return
        }
        // The phone gets no check, so it is saved as entered, including an empty string.
        if (theme.isBlank()) {
            Toast.makeText(this, getString(R.string.register_error_theme), Toast.LENGTH_SHORT).show()
            return
        }
        val setup = WorkspaceSetup(
            hasExistingWebsite = hasExistingWebsite,
            subdomainName = subdomain,
            email = email,
            phone = phone,
            phoneIconEnabled = phoneIconSwitch.isChecked,
            smsEnabled = smsSwitch.isChecked,
            viberEnabled = viberSwitch.isChecked,
            whatsappEnabled = whatsappSwitch.isChecked,
            telegramEnabled = telegramSwitch.isChecked,
            themeName = theme,
            dragDropLayoutEnabled = dragDropSwitch.isChecked,
            photosEnabled = photosSwitch.isChecked,
            touringEnabled = touringSwitch.isChecked,
            servicesEnabled = servicesSwitch.isChecked,
        )
        // The setup is saved before the result is set and the screen finishes, so the caller sees
        // RESULT_OK only once the save call has returned.
        WorkspaceSetupPreferences.save(this, setup)
        // The back button calls finish without setting a result, so in that case the caller gets
        // the default RESULT_CANCELED.
        setResult(Activity.RESULT_OK)
        Toast.makeText(this, getString(R.string.register_saved_message), Toast.LENGTH_SHORT).show()
        finish()
    }
}
