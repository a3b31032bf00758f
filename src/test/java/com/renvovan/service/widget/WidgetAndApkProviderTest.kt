/*
 * Checks the widget rows and the APK provider through Example's helpers on the Robolectric
 * application. Cards stored in shared preferences come back as rows of WidgetCardService's
 * factory. A file written to filesDir comes back, with its type, through the content resolver.
 */
package com.renvovan.service.widget

import android.content.Context
import example.Example
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class WidgetAndApkProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun widgetRowsShowTheStoredCards() {
        Example.storeCards(context, listOf("Mail" to "2 new", "Feedback" to "answered"))
        val rows = Example.widgetRows(context).map { it.first.toString() to it.second.toString() }
        assertEquals(listOf("Mail" to "2 new", "Feedback" to "answered"), rows)
    }

    @Test
    fun noStoredCardsGiveNoRows() {
        // Each test starts with fresh preferences, so no cards are stored and the factory has no
        // rows.
        assertEquals(0, Example.widgetRows(context).size)
    }

    @Test
    fun apkProviderServesTheFileAndItsType() {
        val bytes = byteArrayOf(0x50, 0x4b, 3, 4)
        File(context.filesDir, "update.apk").writeBytes(bytes)
        val uri = Example.apkUri(context, "update.apk")
        assertArrayEquals(bytes, context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        assertEquals("application/vnd.android.package-archive", context.contentResolver.getType(uri))
        // The type depends on the suffix only, so notes.txt need not exist.
        assertEquals("application/octet-stream", context.contentResolver.getType(Example.apkUri(context, "notes.txt")))
    }

    @Test(expected = FileNotFoundException::class)
    fun aMissingFileIsNotFound() {
        // Opening a file that isn't in filesDir must throw FileNotFoundException.
        context.contentResolver.openInputStream(Example.apkUri(context, "missing.apk"))
    }
}
