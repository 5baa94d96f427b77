/*
 * Sign-in screen: it checks the typed email and password, stores them through AdminSession and
 * replaces the task with the main screen. A second button opens workspace registration for a
 * result. On RESULT_OK, the email saved in WorkspaceSetupPreferences is copied into the email
 * field. Views are bound in onCreate before any click or result callback can use them.
 */
package com.soldedex.bookingadmin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.widget.Button
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText

class LoginActivity : AppCompatActivity() {
    private lateinit var emailInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText

    // A saved workspace setup fills in its email, so the owner signs in with the address just set up.
    private val registerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            emailInput.setText(WorkspaceSetupPreferences.get(this).email)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        emailInput = findViewById(R.id.loginEmailInput)
        passwordInput = findViewById(R.id.loginPasswordInput)
        findViewById<Button>(R.id.loginButton).setOnClickListener { signIn() }
        findViewById<Button>(R.id.loginRegisterButton).setOnClickListener {
            registerLauncher.launch(Intent(this, RegisterActivity::class.java))
        }
    }

    /**
     * The email is trimmed before the pattern check, but the password is kept as typed, and a
     * password of only spaces is refused by isBlank. Each failure shows a toast and returns before
     * anything is saved. For example, 'owner@' fails the email pattern, so the password check is
     * never reached.
     */
    private fun signIn() {
        val email = emailInput.text?.toString()?.trim().orEmpty()
        val password = passwordInput.text?.toString().orEmpty()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, getString(R.string.login_error_email), Toast.LENGTH_SHORT).show()
            return
        }
        if (password.isBlank()) {
            Toast.makeText(this, getString(R.string.login_error_password), Toast.LENGTH_SHORT).show()
            return
        }
        AdminSession.save(this, AdminCredentials(email, password))
        // NEW_TASK together with CLEAR_TASK drops this screen and everything below it, so Back
        // from the main screen cannot return to sign-in.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}
