/*
 * Starts, stops and reads a microphone analyzer kept in module-level state. startAudioAnalyzer
 * checks RECORD_AUDIO, asking the user first if needed, and then startInternal replaces any
 * running RealtimeAudioThread. stopAudioAnalyzer raises audioGeneration, stops the thread and
 * resets latestFrame, so permission answers from an older start are ignored.
 */
package uts.sdk.modules.rt02AudioAnalyzer

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals

val SAMPLE_RATE: Int = 24000

val WINDOW_SIZE: Int = 1024

val BAR_COUNT: Int = 64

val WAVE_POINTS: Int = 256

val CHUNK_SIZE: Int = 256

val MIN_FREQ: Number = 50.0

val MAX_FREQ: Number = 10000.0

val VOLUME_MIN_FREQ: Number = 500.0

var audioThread: RealtimeAudioThread? = null

/**
 * Each stop raises this counter, and a pending permission callback compares it with its captured
 * copy to tell whether its start is still current.
 */
var audioGeneration: Number = 0

var frameSequence: Number = 0

var latestFrame: AudioAnalyzerFrame = AudioAnalyzerFrame(0, 0.0, UTSArray(), UTSArray())

fun startInternal(options: StartAudioAnalyzerOptions): Unit {
    // Stopping first keeps at most one capture thread referenced and makes any pending permission
    // callback stale.
    stopAudioAnalyzer()

    val thread = RealtimeAudioThread(options.onFail)
    audioThread = thread
    thread.start()
}

val startAudioAnalyzer = fun(options: StartAudioAnalyzerOptions): Unit {
    val context = UTSAndroid.getAppContext()!!
    val hasPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    if (!hasPermission) {
        stopAudioAnalyzer()

        // This is captured after the stop above. If it is captured as 3 and a stop runs before the
        // user answers, the counter becomes 4 and recheck does nothing.
        val generation = audioGeneration

        // Permission is checked again once the user has answered the dialog.
        val recheck = fun(_: Boolean, _: UTSArray<String>) {
            // Skip if the analyzer was stopped or restarted while waiting for the permission dialog
            if (numberEquals(generation, audioGeneration)) {
                val permissionGranted = ActivityCompat.checkSelfPermission(UTSAndroid.getAppContext()!!, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

                if (permissionGranted) {
                    startInternal(options)
                } else {
                    options.onFail?.invoke("未授予麦克风权限")
                }
            }
        }
        val permissions = UTSArray<String>()
        permissions.push(Manifest.permission.RECORD_AUDIO)
        // recheck handles both outcomes because it reads the permission state again instead of
        // relying on its arguments.
        UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissions, recheck, recheck)
    } else {
        startInternal(options)
    }
}

val stopAudioAnalyzer = fun(): Unit {
    audioGeneration++

    audioThread?.stopCapture()
    audioThread = null
    frameSequence = 0
    // A read straight after stopping gets an empty frame with sequence 0.
    latestFrame = AudioAnalyzerFrame(0, 0.0, UTSArray(), UTSArray())
}

val getAudioAnalyzerFrame = fun(): AudioAnalyzerFrame {
    return latestFrame
}
