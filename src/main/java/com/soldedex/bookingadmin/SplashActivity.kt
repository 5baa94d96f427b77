/*
 * Shows an animated brand splash for two seconds, then opens the main screen when stored
 * credentials exist, or the login screen otherwise. onCreate styles the system bars, colors parts
 * of the wordmark, starts staggered entrance animations and posts a delayed launch on a
 * main-thread Handler. onDestroy removes that pending launch, so the next screen opens only while
 * the activity still exists. The launch forwards the incoming extras and clears the task.
 */
package com.soldedex.bookingadmin

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

class SplashActivity : AppCompatActivity() {

    private val splashHandler = Handler(Looper.getMainLooper())
    /**
     * Held in a field so that the same instance can be both posted and removed, because
     * removeCallbacks only matches the exact Runnable that was posted.
     */
    private val launchRunnable = Runnable { openNextScreen() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        applySplashChrome()
        bindBrandText(findViewById(R.id.splashWordmark))

        val logo = findViewById<ImageView>(R.id.splashLogo)
        val wordmark = findViewById<TextView>(R.id.splashWordmark)
        val subtitle = findViewById<TextView>(R.id.splashSubtitle)
        startIntroAnimation(logo, wordmark, subtitle)

        // The two-second delay outlasts every entrance animation; the last one to finish is the
        // subtitle, at 360 + 640 = 1000 ms.
        splashHandler.postDelayed(launchRunnable, SPLASH_DURATION_MS)
    }

    override fun onDestroy() {
        // Without this, backing out during the splash would still start the next screen after this
        // activity is gone.
        splashHandler.removeCallbacks(launchRunnable)
        super.onDestroy()
    }

    private fun applySplashChrome() {
        window.statusBarColor = AdminUiPreferences.getStatusBarColor(this)
        window.navigationBarColor = AdminUiPreferences.getNavigationBarColor(this)
        WindowCompat.getInsetsController(window, window.decorView)?.let { controller ->
            controller.isAppearanceLightStatusBars = true
            controller.isAppearanceLightNavigationBars = true
        }
    }

    private fun bindBrandText(view: TextView) {
        val text = getString(R.string.splash_brand_wordmark)
        val spannable = SpannableString(text)
        // Only the first occurrence is colored, and the span length of 5 matches the length of
        // "CLOUD".
        val cloudStart = text.indexOf("CLOUD")
        if (cloudStart >= 0) {
            spannable.setSpan(
                ForegroundColorSpan(Color.parseColor("#18AEEA")),
                cloudStart,
                cloudStart + 5,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // A trailing "¡" gets its own color, and text without it keeps the default color there.
        if (text.endsWith("¡")) {
            spannable.setSpan(
                ForegroundColorSpan(Color.parseColor("#FFBE17")),
                text.length - 1,
                text.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        view.text = spannable
    }

    private fun startIntroAnimation(logo: ImageView, wordmark: TextView, subtitle: TextView) {
        listOf(logo, wordmark, subtitle).forEachIndexed { index, view ->
            view.alpha = 0f
            // These are staggered offsets in dp converted to pixels: indexes 0, 1 and 2 give 24,
            // 18 and 12 dp, so at density 2 the logo starts 48 px low, the wordmark 36 px and the
            // subtitle 24 px.
            view.translationY = (24 - index * 6) * resources.displayMetrics.density
        }
        logo.scaleX = 0.88f
        logo.scaleY = 0.88f

        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.88f, 1f),
                ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.88f, 1f),
                ObjectAnimator.ofFloat(logo, View.TRANSLATION_Y, logo.translationY, 0f)
            )
            duration = 950
            interpolator = OvershootInterpolator(0.85f)
            start()
        }

        wordmark.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(220)
            .setDuration(720)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        subtitle.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(360)
            .setDuration(640)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    private fun openNextScreen() {
        val destination = if (AdminSession.getCredentials(this) != null) {
            MainActivity::class.java
        } else {
            LoginActivity::class.java
        }
        Intent(this, destination).apply {
            // Inside apply, intent resolves to this activity's launching intent, so its extras are
            // copied onto the new one.
            intent.extras?.let { putExtras(it) }
            // Clearing the task leaves the destination as the only activity, so Back does not
            // return to the splash.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(this)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        }
    }

    companion object {
        private const val SPLASH_DURATION_MS = 2_000L
    }
}
