/*
 * Checks both audio analyzer modules against the same synthetic microphone. A running capture must
 * yield settled frames of 64 bars and 256 waveform samples, with the tone's bar the highest.
 * Stopping must end the capture thread and empty the frame. Start must wait for the answer to the
 * microphone permission before it captures or fails. Frames from either module are copied into one
 * local Frame so the assertions are shared, and tearDown stops both modules and clears the audio
 * source so nothing carries into the next test.
 */
package uts.sdk.modules

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import uts.sdk.modules.rt02AudioAnalyzer.AudioAnalyzerFrame as Rt02Frame
import uts.sdk.modules.rt02AudioAnalyzer.RealtimeAudioThread as Rt02Thread
import uts.sdk.modules.zyr51AudioAnalyzer.AudioAnalyzerFrame as Zyr51Frame
import uts.sdk.modules.zyr51AudioAnalyzer.RealtimeAudioThread as Zyr51Thread

/** Both analyzer modules take the same paths, so each scenario runs for both. */
@RunWith(RobolectricTestRunner::class)
class AudioAnalyzerTest {
    private val modules = listOf("rt02-audio-analyzer", "zyr51-audio-analyzer")
    private lateinit var activity: Activity
    /**
     * One recorder shared by both modules and every start in a test, so it is cleared between
     * phases.
     */
    private val onFail = Recorder()

    /** sequence, volume, bars and waveform of the module's frame. */
    private class Frame(val sequence: Number, val volume: Number, val bars: List<Number>, val waveform: List<Number>)

    /**
     * methodId 2 returns the module's own frame class. Any other value fails the test, with the
     * value as the message.
     */
    private fun frame(module: String): Frame = when (val f = Host.call(module, 2)) {
        is Rt02Frame -> Frame(f.sequence, f.volume, f.bars, f.waveform)
        is Zyr51Frame -> Frame(f.sequence, f.volume, f.bars, f.waveform)
        else -> throw AssertionError(f)
    }

    private fun start(module: String) = Host.call(module, 0, UTSJSONObject("onFail" to onFail))

    /** Waits until the capture thread has filled the 1024-sample window a few times over. */
    private fun settledFrame(module: String): Frame {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 5 ms until the sequence reaches 16. It gives up after 10 s, so a stalled
        // capture fails the caller's assertion instead of hanging.
        while (frame(module).sequence.toInt() < 16 && System.currentTimeMillis() < deadline) Thread.sleep(5)
        return frame(module)
    }

    /** Capture threads still running once each had 5 s to end. */
    private fun captureThreadsAlive() = Thread.getAllStackTraces().keys
        .filter { it is Rt02Thread || it is Zyr51Thread }
        .onEach { it.join(5000) }
        .count { it.isAlive }

    @Before
    fun setUp() {
        activity = Host.start()
    }

    @After
    fun tearDown() {
        // Stops both modules after every test, including ones already stopped, so no capture
        // thread outlives the test.
        modules.forEach { Host.call(it, 1) }
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun analysesTheMicrophoneUntilStopped() {
        // Granted up front, so start captures at once without asking.
        Host.grant(Manifest.permission.RECORD_AUDIO)
        for (module in modules) {
            microphone(0.5)
            start(module)
            val tone = settledFrame(module)
            assertEquals(64, tone.bars.size)
            assertEquals(256, tone.waveform.size)
            assertTrue(tone.bars.all { it.toDouble() in 0.0..1.0 })
            assertTrue(tone.volume.toDouble() in 0.0..100.0)
            // 1 kHz lies in bar 36 of the 64 log-spaced bars from 50 Hz to 10 kHz.
            val highest = tone.bars.indices.maxBy { tone.bars[it].toDouble() }
            assertEquals(module, 36, highest)

            Host.call(module, 1)
            // Stop must have ended every capture thread; each one is joined for up to 5 s before
            // being counted.
            assertEquals(module, 0, captureThreadsAlive())
            val idle = frame(module)
            // After stop the frame is empty: sequence and volume are 0, with no bars and no
            // samples.
            assertEquals(listOf(0, 0, 0, 0), listOf(idle.sequence.toInt(), idle.volume.toInt(), idle.bars.size, idle.waveform.size))

            microphone(0.0)
            start(module)
            // Silence must give a volume of exactly 0, with no tolerance.
            assertEquals(module, 0.0, settledFrame(module).volume.toDouble(), 0.0)
            Host.call(module, 1)
        }
        assertEquals(emptyList<Any>(), onFail.calls)
    }

    @Test
    fun waitsForTheAnswerToTheMicrophonePermission() {
        microphone(0.5)
        for (module in modules) {
            // Denied in the shadow, so start has to ask and then wait for the answer.
            shadowOf(activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
            start(module)
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            // Five seconds of main-looper time pass with no answer, and onFail must stay quiet,
            // showing that start waits rather than timing out.
            Host.idle(5000)
            assertEquals(emptyList<Any>(), onFail.calls)
            // A denied answer produces exactly one onFail call carrying a single message.
            Host.answer(activity, PackageManager.PERMISSION_DENIED)
            assertEquals(listOf(listOf("未授予麦克风权限")), onFail.calls)
            onFail.calls.clear()

            // This start is stopped before its request is answered, and the late denial that
            // follows must not reach onFail.
            start(module)
            Host.call(module, 1)
            Host.answer(activity, PackageManager.PERMISSION_DENIED)
            start(module)
            Host.idle(5000)
            // The grant in the shadow, then the granted answer, let the second start's capture run
            // until it settles.
            Host.grant(Manifest.permission.RECORD_AUDIO)
            Host.answer(activity, PackageManager.PERMISSION_GRANTED)
            assertTrue(module, settledFrame(module).sequence.toInt() >= 16)
            assertEquals(emptyList<Any>(), onFail.calls)
            Host.call(module, 1)
        }
    }
}
