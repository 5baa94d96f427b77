/*
 * Limits SwipeRefreshLayout so that a refresh can begin only from a down touch inside a top band,
 * and only while the child is scrolled to its top. ACTION_DOWN records the start Y and an
 * eligibility flag, which then gates both interception and onTouchEvent for the rest of the
 * gesture. Moves reach the base class only after a long enough downward pull.
 */
package com.soldedex.bookingadmin

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Pull-to-refresh that only starts when the touch begins in the top region.
 */
class TopEdgeSwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    private var initialDownY = 0f
    private var initialDownEligible = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private var swipeStartRegionPx = dpToPx(DEFAULT_START_REGION_DP)
    /**
     * Defaults to twice the system touch slop, so small jitters stay with the child's scrolling.
     */
    private var minPullDistancePx = touchSlop * 2f

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                initialDownY = ev.y
                initialDownEligible = isEligibleStart(ev.y)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> initialDownEligible = false
            MotionEvent.ACTION_MOVE -> {
                if (!initialDownEligible) return false
                if (canChildScrollUp()) {
                    return false
                }
                // Measured from the down point, so an upward drag is negative and is never
                // intercepted.
                val deltaY = ev.y - initialDownY
                if (deltaY < minPullDistancePx) {
                    // Allow normal scrolling until user truly pulls down from top region.
                    return false
                }
            }
        }
        // Eligible down events also reach the base class here, which needs them to track the drag.
        val handled = initialDownEligible && super.onInterceptTouchEvent(ev)
        if (!handled && (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL)) {
            initialDownEligible = false
        }
        return handled
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!initialDownEligible) return false
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            initialDownEligible = false
        }
        return super.onTouchEvent(ev)
    }

    /**
     * The new band takes effect from the next ACTION_DOWN, because eligibility is decided only
     * then.
     */
    fun setSwipeStartRegionDp(value: Int) {
        swipeStartRegionPx = dpToPx(value.toFloat())
    }

    fun setMinPullDistanceDp(value: Int) {
        minPullDistancePx = dpToPx(value.toFloat())
    }

    private fun isEligibleStart(touchY: Float): Boolean {
        // With the default 96 dp at density 2 the band is 192 px, so a down at y = 150 qualifies
        // and a down at y = 250 does not.
        return touchY <= swipeStartRegionPx && !canChildScrollUp()
    }

    private fun dpToPx(value: Float): Float =
        value * resources.displayMetrics.density

    private companion object {
        const val DEFAULT_START_REGION_DP = 96f
    }
}
