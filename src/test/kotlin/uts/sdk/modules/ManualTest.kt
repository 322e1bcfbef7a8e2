/*
 * Checks the manual module's PDF opening. A file under the app's files folder must be offered to a
 * viewer as a content URI from the module's FileProvider, with read permission granted. Each
 * failure, whether a missing file, no viewer or no activity, must be reported to onError as one
 * coded string. Each test starts its own host and first clears FileProvider's root cache.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ManualTest {
    private lateinit var activity: Activity
    private val onError = Recorder()

    @Before
    fun setUp() {
        activity = Host.start()
        // FileProvider keeps the roots it read in a static cache, but each test has its own files folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    /**
     * filePath is relative to the files folder, as the URI in the first test shows.
     */
    private fun open(filePath: String) =
        Host.call("rt02-manual", 0, UTSJSONObject("filePath" to filePath, "onError" to onError))

    @Test
    fun opensThePdfThroughTheFileProvider() {
        File(RuntimeEnvironment.getApplication().filesDir, "manual").mkdirs()
        File(RuntimeEnvironment.getApplication().filesDir, "manual/rt02.pdf").writeText("%PDF-1.4\n")
        open("manual/rt02.pdf")

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The path under files/ is kept exactly as given, under the module's provider authority.
        assertEquals("content://uts.sdk.modules.dc.fileprovider/files/manual/rt02.pdf", intent.data.toString())
        assertEquals("application/pdf", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(emptyList<Any>(), onError.calls)
    }

    @Test
    fun reportsEachFailureByCode() {
        // A missing file gives PDF_IO_FAILED followed by the path as given.
        open("manual/missing.pdf")
        File(RuntimeEnvironment.getApplication().filesDir, "rt02.pdf").writeText("%PDF-1.4\n")
        // With activity checking on, the shadow finds no activity for the intent, so the module
        // reports PDF_VIEWER_NOT_FOUND.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        open("rt02.pdf")
        // Detaching the activity leaves the module nothing to start from, which gives
        // PDF_CONTEXT_NOT_AVAILABLE.
        UTSAndroid.attach(RuntimeEnvironment.getApplication(), null)
        open("rt02.pdf")

        assertEquals(
            listOf(listOf("PDF_IO_FAILED:manual/missing.pdf"), listOf("PDF_VIEWER_NOT_FOUND"), listOf("PDF_CONTEXT_NOT_AVAILABLE")),
            onError.calls,
        )
    }
}
