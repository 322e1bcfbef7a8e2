/*
 * Controls one microphone analysis thread kept in module-level state. startAudioAnalyzer requests
 * RECORD_AUDIO if needed and then calls startInternal, which stops any earlier thread before
 * creating and starting a new RealtimeAudioThread. stopAudioAnalyzer drops the thread and resets
 * the frame to an empty one. getAudioAnalyzerFrame returns whatever latestFrame holds at that
 * moment.
 */
package uts.sdk.modules.zyr51AudioAnalyzer

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals

val SAMPLE_RATE: Int = 24000
val CHUNK_SIZE: Int = 256
val WINDOW_SIZE: Int = 1024
val WAVE_POINTS: Int = 256
val BAR_COUNT: Int = 64
val MIN_FREQ: Number = 50.0
val MAX_FREQ: Number = 10000.0
val VOLUME_MIN_FREQ: Number = 500.0
var audioThread: RealtimeAudioThread? = null
/**
 * Incremented on every stop, so a pending permission callback can tell that a newer start or stop
 * has happened.
 */
var audioGeneration: Number = 0
var frameSequence: Number = 0
var latestFrame: AudioAnalyzerFrame = AudioAnalyzerFrame(0, 0.0, UTSArray(), UTSArray())

fun startInternal(options: StartAudioAnalyzerOptions) {
	stopAudioAnalyzer()
	audioThread = RealtimeAudioThread(options.onFail)
	audioThread?.start()
}

val startAudioAnalyzer: (options: StartAudioAnalyzerOptions) -> Unit = fun(options: StartAudioAnalyzerOptions) {
	val context = UTSAndroid.getAppContext()!!
	if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
		// Stopping first bumps the generation, which makes any earlier pending permission request
		// stale.
		stopAudioAnalyzer()
		val generation = audioGeneration
		val activity = UTSAndroid.getUniActivity()!!

		// Re-check the permission once the user has answered; a stop or restart in between invalidates this check
		val recheck = fun(_: Boolean, _: UTSArray<String>) {
			if (!numberEquals(generation, audioGeneration)) {
				return
			}

			val currentContext = UTSAndroid.getAppContext()!!
			if (ActivityCompat.checkSelfPermission(currentContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				startInternal(options)
				return
			}

			options.onFail?.invoke("未授予麦克风权限")
		}
		val permissions = UTSArray<String>()
		permissions.push(Manifest.permission.RECORD_AUDIO)
		// The same recheck serves both grant and deny because it reads the permission state
		// itself.
		UTSAndroid.requestSystemPermission(activity, permissions, recheck, recheck)
		return
	}

	startInternal(options)
}

val stopAudioAnalyzer: () -> Unit = fun() {
	audioGeneration++

	audioThread?.stopCapture()
	audioThread = null
	frameSequence = 0
	latestFrame = AudioAnalyzerFrame(0, 0.0, UTSArray(), UTSArray())
}

val getAudioAnalyzerFrame: () -> AudioAnalyzerFrame = fun(): AudioAnalyzerFrame {
	return latestFrame
}
