/*
 * Drives MiuiLongScreenshotPlugin through Example's App and DartSide, a 2000 px list in a 400 px
 * viewport that ends at 1600. It uses Dart calls on CHANNEL, the control view's scroll and touch
 * methods, broadcasts and debug intents. Tests compare the control view's scrollY with what
 * DartSide received and where it scrolled. Tests that scroll call ready() first, since without
 * Dart's state the control view snaps back.
 */
package io.github.pelvovo.miui_long_screenshot

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import example.Example
import example.Example.Companion.CHANNEL
import example.Example.Companion.DEBUG_ACTION
import example.Example.Companion.DEBUG_TOKEN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MiuiLongScreenshotPluginTest {
    private val dart = Example.DartSide(contentHeight = 2000, viewportHeight = 400)
    private val app = Example.App(dart)
    /**
     * Looked up anew on each use, so it fails once detach has removed the view.
     */
    private val control get() = app.controlView!!

    /**
     * Reports DartSide's current state on the channel, as Dart would.
     */
    private fun ready() = dart.call(CHANNEL, "updateScrollState", dart.state())

    private fun received(method: String) = dart.received.count { it.method == method }

    private fun debug(cmd: String, vararg extras: Pair<String, Int>, token: String = DEBUG_TOKEN) {
        val intent = Intent(DEBUG_ACTION).putExtra("token", token).putExtra("cmd", cmd)
        extras.forEach { intent.putExtra(it.first, it.second) }
        app.broadcast(intent)
    }

    private fun timeOf(action: () -> Unit): Long {
        val start = SystemClock.uptimeMillis()
        action()
        return SystemClock.uptimeMillis() - start
    }

    /**
     * A touch at x 100 on the control view; the result tells whether the view handled it.
     */
    private fun touch(action: Int, y: Float) =
        control.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100f, y, 0))

    @Test
    fun dartCallsUpdateStateAndResetTheControlView() {
        assertNull(ready())
        assertTrue(control.canScrollVertically(1))
        control.syncScrollY(500)
        assertNull(dart.call(CHANNEL, "resetControlView"))
        assertEquals(0, control.scrollY)
        // A method the plugin doesn't handle answers notImplemented.
        assertEquals(Example.NOT_IMPLEMENTED, dart.call(CHANNEL, "takeScreenshot"))
    }

    @Test
    fun installsOverTheContentAndDetachRemovesAll() {
        assertSame(app.activity.findViewById(android.R.id.content), control.parent)
        val receivers = shadowOf(app.activity.application).registeredReceivers
        // Three receivers are expected on the application, one of them PushPlugin's, and none
        // after detach.
        assertEquals(3, receivers.size)
        app.detach()
        assertNull(app.controlView)
        assertEquals(0, shadowOf(app.activity.application).registeredReceivers.size)
    }

    @Test
    fun longScreenshotScrollsDartToTheEndOfTheContent() {
        ready()
        var steps = 0
        // Steps of 300 px go 300, 600, ..., 1500, then 1800 clamped to 1600. That makes six calls,
        // each sent to Dart as one scrollBy.
        while (control.canScrollVertically(1) && steps++ < 20) control.scrollBy(0, 300)
        assertEquals(1600, dart.position)
        assertEquals(1600, control.scrollY)
        assertEquals(steps, received("scrollBy"))
        assertFalse(control.canScrollVertically(1))
        control.scrollTo(0, 1000)
        assertEquals(1000, dart.position)
        assertEquals(1000, control.scrollY)
    }

    @Test
    fun touchesDragTheListOnlyAfterAScrollDownAnswer() {
        // Before Dart reports its state, the control view doesn't take the touch.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 300f))
        ready()
        // The answer to this query is what lets the drag below through.
        control.canScrollVertically(1)
        // The finger moves up 200 px, so the list scrolls down.
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 100f)
            .forEach { assertTrue(touch(it.first, it.second)) }
        assertTrue(dart.position > 0)
        assertEquals(dart.position, control.scrollY)
    }

    @Test
    fun withoutADartTargetTheControlViewSnapsBack() {
        // With no state from Dart yet, the scroll snaps back and nothing is sent.
        control.scrollBy(0, 300)
        assertEquals(0, control.scrollY)
        assertFalse(control.canScrollVertically(1))
        assertTrue(dart.received.isEmpty())
    }

    @Test
    fun screenshotBroadcastStartsANewSession() {
        ready()
        control.scrollBy(0, 300)
        val asked = received("canScrollVertically")
        // The screenshot broadcast resets scrollY and asks Dart once, with startScreenshot true.
        app.broadcast(Intent("miui.intent.TAKE_SCREENSHOT"))
        assertEquals(0, control.scrollY)
        assertEquals(asked + 1, received("canScrollVertically"))
        assertEquals(true, (dart.received.last().arguments as Map<*, *>)["startScreenshot"])
        val first = timeOf { control.scrollBy(0, 300) }
        val next = timeOf { control.scrollBy(0, 300) }
        // 64 ms separates the first scroll of a session, which waits longer, from the next one.
        assertTrue("a first scroll waits the longer stabilisation: $first, then $next", first >= 64 && next < 64)
    }

    @Test
    fun debugCommandsActWithTheTokenOnly() {
        ready()
        debug("scroll", "y" to 300)
        // Without DUMP the sender is refused, even with the right token.
        assertEquals("a sender without DUMP is no adb shell", 0, dart.position)
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.DUMP)
        debug("scroll", "y" to 300, token = "wrong")
        assertEquals(0, dart.position)
        debug("scroll", "y" to 300)
        assertEquals(300, control.scrollY)
        // scroll is relative and scrollTo is absolute, giving 300 and then 900.
        debug("scrollTo", "y" to 900)
        assertEquals(900, dart.position)
        // reset moves only the control view. Dart stays at 900, so the delayed scroll below ends
        // at 1200.
        debug("reset")
        assertEquals(0, control.scrollY)
        val asked = received("canScrollVertically")
        debug("state")
        assertEquals(asked + 1, received("canScrollVertically"))
        // With delayMs, the scroll waits on the main looper until the clock advances 500 ms.
        debug("scroll", "y" to 300, "delayMs" to 500)
        assertEquals(900, dart.position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1200, dart.position)
    }

    @Test
    @Suppress("DEPRECATION")
    fun drawingCacheCallsGoToTheFlutterView() {
        // Drawing-cache calls on the control view act on flutterView, and getDrawingCache returns
        // flutterView's bitmap.
        control.isDrawingCacheEnabled = true
        assertTrue(app.flutterView.isDrawingCacheEnabled)
        control.buildDrawingCache(true)
        assertNotNull(app.flutterView.getDrawingCache(true))
        assertSame(app.flutterView.getDrawingCache(true), control.getDrawingCache(true))
        control.isDrawingCacheEnabled = false
        control.destroyDrawingCache()
        assertNull(app.flutterView.getDrawingCache(true))
    }

    @Test
    fun withoutTheNativeLibraryNoNativeRequestIsMade() {
        // No native library is loaded under Robolectric, so both requests return false.
        assertFalse(NativeLongScreenshotJni.isLoaded())
        assertFalse(NativeLongScreenshotJni.requestScrollBy(0, 300, 1))
        assertFalse(NativeLongScreenshotJni.requestCanScrollVertically(1, true))
    }
}
