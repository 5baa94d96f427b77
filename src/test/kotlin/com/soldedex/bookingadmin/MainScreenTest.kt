/*
 * Robolectric tests for MainActivity and TopEdgeSwipeRefreshLayout, with a test WorkManager set up
 * before each test so scheduling works. The first test saves a session and setup and opens the
 * screen. It then changes the setup, drags down to trigger a refresh and checks the rebinding.
 * Finally it dismisses the first-login cue and checks the unique update-check work and the
 * notification permission request. The second test feeds raw down and move events to
 * onInterceptTouchEvent to map which start points and distances count as a pull.
 */
package com.soldedex.bookingadmin

import android.Manifest
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(context)

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Builds a zero-time event at x 100 with y in pixels; callers multiply by density when they
     * mean dp.
     */
    private fun event(action: Int, y: Float) = MotionEvent.obtain(0, 0, action, 100f, y, 0)

    @Test
    fun mainScreenShowsAccountRefreshesDismissesCueAndSchedulesUpdateCheck() {
        AdminSession.save(context, AdminCredentials("owner@example.com", "secret"))
        WorkspaceSetupPreferences.save(context, WorkspaceSetup(subdomainName = "myshop", themeName = "Storm Ink"))
        val main = open()
        fun shown(id: Int) = main.findViewById<TextView>(id).text.toString()
        assertEquals(context.getString(R.string.main_email, "owner@example.com"), shown(R.id.mainEmail))
        assertEquals(context.getString(R.string.main_theme, "Storm Ink"), shown(R.id.mainTheme))

        // The subdomain changes after the screen has bound, so the new value can appear only
        // through a refresh.
        WorkspaceSetupPreferences.save(context, WorkspaceSetup(subdomainName = "newshop"))
        val refresh = main.findViewById<TopEdgeSwipeRefreshLayout>(R.id.mainRefresh)
        // The drag starts 10 px from the top and ends at 900 px, far past any minimum, which
        // leaves the layout refreshing.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f)) {
            refresh.dispatchTouchEvent(event(action, y))
        }
        assertTrue(refresh.isRefreshing)
        // Robolectric draws nothing, so the spinner's view animation, whose end calls the refresh
        // listener, is ended here as a frame's draw would end it (child 1 is the spinner).
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(refresh.getChildAt(1))
        assertEquals(context.getString(R.string.main_subdomain, "newshop"), shown(R.id.mainSubdomain))
        assertFalse(refresh.isRefreshing)

        val cue = main.findViewById<View>(R.id.firstLoginCue)
        assertEquals(View.VISIBLE, cue.visibility)
        main.findViewById<Button>(R.id.firstLoginCueDismiss).performClick()
        assertEquals(View.GONE, cue.visibility)
        // A freshly created MainActivity reads the dismissed flag from storage, which shows that
        // the dismissal persisted.
        assertEquals(View.GONE, open().findViewById<View>(R.id.firstLoginCue).visibility)

        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(MainActivity.UPDATE_CHECK_WORK_NAME).get()
        // A single ENQUEUED entry shows that the periodic request was stored once under the unique
        // name.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun pullsCountOnlyFromTheTopRegionDownPastTheMinimum() {
        val refresh = open().findViewById<TopEdgeSwipeRefreshLayout>(R.id.mainRefresh)
        val dp = context.resources.displayMetrics.density
        fun intercepts(downY: Float, moveY: Float): Boolean {
            // Each MOVE follows its own DOWN, so every pair is judged from its own start point.
            refresh.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, downY * dp))
            return refresh.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, moveY * dp))
        }
        // With the defaults, 10→100 dp is intercepted, but a start at 150 dp, a 2 dp move or an
        // upward move is not. So the start region covers 10 dp but not 150 dp, and the minimum
        // pull is over 2 dp and at most 90 dp.
        assertTrue(intercepts(10f, 100f))
        assertFalse(intercepts(150f, 400f))
        assertFalse(intercepts(10f, 12f))
        assertFalse(intercepts(90f, 10f))

        // With a 200 dp region and a 120 dp minimum, 150→400 dp (a 250 dp pull) passes, while
        // 10→100 dp (90 dp) now falls short.
        refresh.setSwipeStartRegionDp(200)
        refresh.setMinPullDistanceDp(120)
        assertTrue(intercepts(150f, 400f))
        assertFalse(intercepts(10f, 100f))
    }
}
