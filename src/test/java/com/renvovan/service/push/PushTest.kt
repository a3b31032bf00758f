/*
 * Checks the push path under Robolectric: a PUSH_TOKEN broadcast reaches the receiver that
 * PushPlugin registers on the activity, and the cid ends up bound on a local PushServerStub. Every
 * test gets a new stub, app and signed-in user-1 from the initialisers, and tearDown stops the
 * stub.
 */
package com.renvovan.service.push

import android.content.Intent
import com.renvovan.service.account.AccountStore
import com.renvovan.service.push.server.PushServerApi
import example.Example
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pushserver.PushServerStub

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val server = PushServerStub()
    /**
     * Attaching the app registers PushPlugin's receiver; the list sizes don't matter here.
     */
    private val app = Example.App(Example.DartSide(contentHeight = 1000, viewportHeight = 400))

    init {
        // Set before any broadcast, since bindCid reads it on each call.
        System.setProperty(PushServerApi.BASE_URL_PROPERTY, server.baseUrl)
        AccountStore.instance.setUserId("user-1")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * A null cid sends the broadcast with no cid extra.
     */
    private fun pushToken(cid: String?) =
        app.broadcast(Intent(PushPlugin.ACTION_PUSH_TOKEN).apply { cid?.let { putExtra("cid", it) } })

    @Test
    fun theBroadcastCidIsBoundOnThePushServer() {
        pushToken("cid-1")
        assertEquals(listOf("cid-1"), server.boundCids)
    }

    @Test
    fun nothingIsSentWithoutACidOrASignedInUser() {
        pushToken(null)
        AccountStore.instance.setUserId(null)
        pushToken("cid-2")
        assertEquals(emptyList<String>(), server.boundCids)
    }

    @Test
    fun anUnreachableServerFailsTheWorkQuietly() {
        server.stop()
        pushToken("cid-3")
        // The server is down, yet the test expects no exception and expects the last WBYPush log
        // line to be the cid.
        assertEquals("cid-3", ShadowLog.getLogsForTag("WBYPush").last().msg)
    }

    @Test
    fun thePushServiceIsDeclaredAndStarts() {
        assertTrue(Example.declaredService(app.activity, WBYPushService::class.java))
        Robolectric.setupService(WBYPushService::class.java)
    }
}
