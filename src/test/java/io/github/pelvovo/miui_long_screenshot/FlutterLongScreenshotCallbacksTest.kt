/*
 * Checks how FlutterLongScreenshotCallbacks pairs a waiting callback with Dart's reply by id. A
 * reply within the wait becomes the result. A late reply, an unknown id or a second reply changes
 * nothing.
 */
package io.github.pelvovo.miui_long_screenshot

import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.concurrent.thread

class FlutterLongScreenshotCallbacksTest {

    @Test
    fun aReplyWithinTheTimeoutIsTheResult() {
        val callback = FlutterLongScreenshotCallbacks.newCallback()
        // The reply comes 20 ms later from another thread, while this one waits.
        thread { Thread.sleep(20); FlutterLongScreenshotCallbacks.handleDartCall(callback.id(), 7) }
        assertEquals(7, callback.waitCallback().result)
    }

    @Test
    fun lateUnknownAndDuplicateRepliesAreIgnored() {
        val late = FlutterLongScreenshotCallbacks.newCallback()
        assertEquals(FlutterLongScreenshotCallbacks.AwaitCallback.RESULT_ERR, late.waitCallback().result)
        FlutterLongScreenshotCallbacks.handleDartCall(late.id(), 5)
        assertEquals(FlutterLongScreenshotCallbacks.AwaitCallback.RESULT_ERR, late.result)
        // An id that no callback has is ignored without throwing.
        FlutterLongScreenshotCallbacks.handleDartCall(Int.MAX_VALUE, 5)
        val answered = FlutterLongScreenshotCallbacks.newCallback()
        FlutterLongScreenshotCallbacks.handleDartCall(answered.id(), 1)
        FlutterLongScreenshotCallbacks.handleDartCall(answered.id(), 2)
        assertEquals(1, answered.waitCallback().result)
    }
}
