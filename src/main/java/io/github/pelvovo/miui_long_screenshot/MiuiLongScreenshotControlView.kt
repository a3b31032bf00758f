/*
 * Presents an empty, very tall ScrollView so a system long-screenshot routine sees content to
 * scroll, and reports each scroll the system makes on it to the Delegate as a delta. Scroll
 * queries are answered by the delegate. A positive answer for scrolling down opens a short time
 * window in which incoming touches go to ScrollView's own drag handling, and the native scroll
 * changes that result are forwarded from onScrollChanged. Direct scrollBy/scrollTo calls and
 * accessibility scroll actions report their own deltas, and two flags keep any one change from
 * being reported twice. Drawing-cache calls are mirrored onto the delegate's target view.
 */
package io.github.pelvovo.miui_long_screenshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import java.lang.reflect.Field

/**
 * Empty ScrollView with a very tall fake content, handed to MIUI's long-screenshot logic.
 * Scroll requests, scroll queries and drawing-cache calls made by the system on this view are
 * forwarded to the [Delegate].
 */
class MiuiLongScreenshotControlView(
    context: Context,
    private val delegate: Delegate,
) : ScrollView(context) {
    /**
     * While true, scroll changes come from syncScrollY and are not reported; it is cleared in a
     * finally block, so an exception cannot leave reporting switched off.
     */
    private var suppressScrollCallback = false
    /**
     * True only inside handleMiuiFakeTouch. While it is set, onScrollChanged reports the delta as
     * "fakeTouch:native", and the scrollBy, scrollTo and accessibility paths stay silent.
     */
    private var forwardingFakeTouchScroll = false

    /** After we see canScrollVertically(>0) true, touch events until this time are treated as MIUI fake touch. */
    @Volatile
    private var fakeTouchUntilMs = 0L

    /**
     * @param oldY is the scroll Y of this view before the change (same space as [ScrollView.scrollTo]).
     */
    interface Delegate {
        /**
         * When null, the drawing-cache overrides fall back to this view's own cache alone.
         */
        val drawingCacheTarget: View?

        fun canScrollVerticallyFromDart(
            direction: Int,
        ): Boolean

        /**
         * Called once per non-zero change; source names the path that produced it, such as
         * "scrollBy", "scrollTo", "fakeTouch:native" or "accessibility:SCROLL_FORWARD".
         */
        fun scrollByFromMiui(
            dx: Int,
            dy: Int,
            oldY: Int,
            source: String,
        )
    }

    init {
        setBackgroundColor(Color.TRANSPARENT)
        setFillViewport(false)
        // This view never takes focus.
        isFocusable = false
        isFocusableInTouchMode = false
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // A single Space of FAKE_CONTENT_HEIGHT_PX gives a scroll range of about a million pixels
        // minus this view's height, and nothing visible is drawn over the transparent background.
        val content =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(
                    Space(context),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        FAKE_CONTENT_HEIGHT_PX,
                    ),
                )
            }
        addView(
            content,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        // Starts at scroll Y 0 without notifying the delegate.
        resetScrollY()
    }

    override fun buildDrawingCache(autoScale: Boolean) {
        super.buildDrawingCache(autoScale)
        delegate.drawingCacheTarget?.buildDrawingCache(autoScale)
    }

    override fun canScrollVertically(direction: Int): Boolean {
        // The answer comes from the delegate rather than the fake content, so it can report no
        // more scrolling while the content is still tall.
        val canScroll =
            delegate.canScrollVerticallyFromDart(
                direction,
            )
        // Only a downward true answer arms the window; upward queries or a false answer leave any
        // existing deadline as it was.
        if (direction > 0 && canScroll) {
            armFakeTouchWindow()
        }
        if (ENABLE_RAW_LOG) {
            raw(
                "view.canScrollVertically dir=$direction result=$canScroll " +
                    "scrollY=$scrollY height=$height childHeight=${getChildAt(0)?.height}",
            )
        }
        return canScroll
    }

    override fun destroyDrawingCache() {
        super.destroyDrawingCache()
        delegate.drawingCacheTarget?.destroyDrawingCache()
    }

    /**
     * The target's cache is preferred; this view's own cache is used only when there is no target
     * or the target returns null.
     */
    override fun getDrawingCache(autoScale: Boolean): Bitmap? =
        delegate.drawingCacheTarget?.getDrawingCache(autoScale)
            ?: super.getDrawingCache(autoScale)

    override fun isDrawingCacheEnabled(): Boolean =
        delegate.drawingCacheTarget?.isDrawingCacheEnabled ?: super.isDrawingCacheEnabled()

    /**
     * Never intercepts, so every touch decision is made in onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun onScrollChanged(
        newX: Int,
        newY: Int,
        oldX: Int,
        oldY: Int,
    ) {
        super.onScrollChanged(
            newX,
            newY,
            oldX,
            oldY,
        )
        // Example: a move from 300 to 420 gives dy 120, reported with oldY 300.
        val dy = newY - oldY
        // Only native scrolls driven by handleMiuiFakeTouch are reported here; the other paths
        // report their own deltas.
        if (forwardingFakeTouchScroll && !suppressScrollCallback && dy != 0) {
            if (ENABLE_RAW_LOG) {
                raw(
                    "view.fakeTouchNative dy=$dy beforeY=$oldY afterY=$newY",
                )
            }
            delegate.scrollByFromMiui(
                0,
                dy,
                oldY,
                "fakeTouch:native",
            )
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Outside the window every touch is left unconsumed.
        if (!isFakeTouchWindowActive()) {
            return false
        }
        return handleMiuiFakeTouch(ev)
    }

    override fun performAccessibilityAction(
        action: Int,
        arguments: Bundle?,
    ): Boolean {
        // The delta is measured around super's handling, whatever scroll amount it chose.
        val beforeY = scrollY
        val handled =
            super.performAccessibilityAction(
                action,
                arguments,
            )
        // Example: beforeY 0 and a scrollY of 500 afterwards report dy 500 as
        // "accessibility:SCROLL_FORWARD".
        val dy = scrollY - beforeY
        if (!suppressScrollCallback && !forwardingFakeTouchScroll && dy != 0) {
            delegate.scrollByFromMiui(
                0,
                dy,
                beforeY,
                "accessibility:${accessibilityActionName(action)}",
            )
        }
        return handled
    }

    /**
     * Clears the deadline and the forwarding flag before moving silently to 0, so a leftover
     * window cannot route later touches into the scroll path.
     */
    fun resetScrollY() {
        fakeTouchUntilMs = 0L
        forwardingFakeTouchScroll = false
        syncScrollY(0)
    }

    override fun scrollBy(
        x: Int,
        y: Int,
    ) {
        val beforeY = scrollY
        // Calls super.scrollTo directly rather than this class's scrollTo, so this change is
        // reported once, here, with the requested x and y.
        super.scrollTo(scrollX + x, scrollY + y)
        if (!suppressScrollCallback && !forwardingFakeTouchScroll && (x != 0 || y != 0)) {
            delegate.scrollByFromMiui(
                x,
                y,
                beforeY,
                "scrollBy",
            )
        }
    }

    override fun scrollTo(
        x: Int,
        y: Int,
    ) {
        val beforeX = scrollX
        val beforeY = scrollY
        super.scrollTo(x, y)
        // Deltas come from the requested coordinates, not from the position after super's call;
        // for example, a move from 100 to 250 reports dy 150 with oldY 100.
        val dx = x - beforeX
        val dy = y - beforeY
        if (!suppressScrollCallback && !forwardingFakeTouchScroll && (dx != 0 || dy != 0)) {
            delegate.scrollByFromMiui(
                dx,
                dy,
                beforeY,
                "scrollTo",
            )
        }
    }

    override fun setDrawingCacheEnabled(enabled: Boolean) {
        super.setDrawingCacheEnabled(enabled)
        delegate.drawingCacheTarget?.isDrawingCacheEnabled = enabled
    }

    private fun armFakeTouchWindow() {
        // Each positive query moves the deadline to now plus 2.5 seconds, so repeated queries keep
        // the window open.
        fakeTouchUntilMs = SystemClock.uptimeMillis() + FAKE_TOUCH_WINDOW_MS
    }

    /** Sets the scroll Y without reporting it to the delegate. */
    fun syncScrollY(y: Int) {
        suppressScrollCallback = true
        try {
            super.scrollTo(0, y)
            // Used when ScrollView clamped the target, for example a negative value or one past
            // the fake content's range.
            if (scrollY != y) {
                forceScrollY(y)
            }
        } finally {
            suppressScrollCallback = false
        }
    }

    // Writes View.mScrollY directly when ScrollView clamps the requested position.
    private fun forceScrollY(y: Int) {
        try {
            // If the field lookup failed, the safe call skips the write but invalidate still runs.
            scrollYField?.setInt(this, y)
            invalidate()
        } catch (e: Throwable) {
            Log.w(
                PERF_TAG,
                "forceScrollY failed target=$y actual=$scrollY",
                e,
            )
        }
    }

    private fun handleMiuiFakeTouch(
        ev: MotionEvent,
    ): Boolean {
        // Every handled event extends the window, so a gesture lasting longer than 2.5 seconds is
        // still treated as fake touch.
        armFakeTouchWindow()
        forwardingFakeTouchScroll = true
        try {
            val beforeY = scrollY
            // ScrollView's drag handling moves the view, and the onScrollChanged calls it triggers
            // report deltas because the flag is set.
            val consumed = super.onTouchEvent(ev)
            if (ENABLE_RAW_LOG) {
                raw(
                    "view.fakeTouchSuper action=${motionActionName(ev.actionMasked)} " +
                        "handled=$consumed beforeY=$beforeY afterY=${scrollY}",
                )
            }
            // Claims every event inside the window regardless of super's result, so the rest of
            // the gesture keeps arriving here.
            return true
        } finally {
            forwardingFakeTouchScroll = false
        }
    }

    /**
     * Uses uptime, so wall-clock changes don't affect the window; a deadline of 0 means inactive.
     */
    private fun isFakeTouchWindowActive(): Boolean = SystemClock.uptimeMillis() <= fakeTouchUntilMs

    companion object {
        private const val FAKE_CONTENT_HEIGHT_PX = 1_000_000

        // How long after a canScrollVertically(>0) callback touch events are treated as MIUI fake touch.
        private const val FAKE_TOUCH_WINDOW_MS = 2_500L

        private const val ENABLE_RAW_LOG = true
        /**
         * Resolved once on first use; it is null if the field can't be found or made accessible,
         * and then forceScrollY only invalidates.
         */
        private val scrollYField: Field? by lazy {
            try {
                View::class.java
                    .getDeclaredField("mScrollY")
                    .apply { isAccessible = true }
            } catch (_: Throwable) {
                null
            }
        }

        private fun raw(message: String) {
            Log.d(
                RAW_TAG,
                message,
            )
        }

        /**
         * Used only for log text; unlisted actions print as their number.
         */
        private fun motionActionName(action: Int): String =
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    "DOWN"
                }

                MotionEvent.ACTION_UP -> {
                    "UP"
                }

                MotionEvent.ACTION_MOVE -> {
                    "MOVE"
                }

                MotionEvent.ACTION_CANCEL -> {
                    "CANCEL"
                }

                else -> {
                    action.toString()
                }
            }

        private fun accessibilityActionName(action: Int): String =
            when (action) {
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> {
                    "SCROLL_FORWARD"
                }

                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> {
                    "SCROLL_BACKWARD"
                }

                else -> {
                    action.toString()
                }
            }
    }
}
