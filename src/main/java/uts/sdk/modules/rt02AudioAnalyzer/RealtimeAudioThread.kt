/*
 * Captures mono 16-bit microphone audio on its own thread and turns it into frames holding a 0–100
 * volume, log-spaced spectrum bars and a normalised waveform. run opens the AudioRecord and reads
 * CHUNK_SIZE blocks until stopCapture clears running. Each block goes to processChunk, which
 * appends it to the ring buffer, windows the whole ring and runs the in-place FFT over fftRe and
 * fftIm. It then publishes the result into latestFrame. The ring, FFT arrays and Hann table are
 * used only by the capture thread, while running and the frame publish are shared with callers
 * under this object's lock.
 */
package uts.sdk.modules.rt02AudioAnalyzer

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times

/**
 * 麦克风采集 + FFT 线程
 *
 * 环形缓冲，手写 Radix-2 Cooley-Tukey FFT。
 */
open class RealtimeAudioThread(
    private var failCallback: ((String) -> Unit)?,
) : Thread() {
    @Volatile private var running = true
    private var audioRecord: AudioRecord? = null

    /**
     * Holds the last WINDOW_SIZE samples; ringIndex is the next write slot, so after a write it
     * also points at the oldest sample.
     */
    private val ring = ShortArray(WINDOW_SIZE)
    private var ringIndex: Int = 0

    /**
     * Real and imaginary halves of the FFT input, overwritten in place with the spectrum on each
     * chunk.
     */
    private val fftRe = DoubleArray(WINDOW_SIZE)
    private val fftIm = DoubleArray(WINDOW_SIZE)
    private val hann = DoubleArray(WINDOW_SIZE)

    init {
        for (i in 0 until WINDOW_SIZE) {
            // Hann window, zero at both ends and near 1 in the middle; dividing by WINDOW_SIZE - 1
            // puts the last sample exactly on zero.
            hann[i] = (0.5 * (1.0 - Math.cos((2.0 * Math.PI * i) / (WINDOW_SIZE - 1)))).toDouble()
        }
    }

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)

        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a negative error code for an unsupported format, so 4096 bytes
        // is used instead, and the size is raised to at least eight chunks.
        val bufSize = Math.max(if (minBuf > 0) minBuf else 4096, CHUNK_SIZE * 8).toInt()

        val rec = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufSize
        )
        audioRecord = rec

        // A recorder that did not initialise cannot record, so the failure is reported and the
        // thread ends without entering the read loop.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            failCallback?.invoke("AudioRecord 初始化失败")
            rec.release()
            audioRecord = null
            return
        }

        try {
            rec.startRecording()
        } catch (e: Throwable) {
            failCallback?.invoke("麦克风启动失败")
            rec.release()
            audioRecord = null
            return
        }

        val chunk = ShortArray(CHUNK_SIZE)
        // read blocks until data arrives; zero or negative results (error codes) are skipped, and
        // the loop notices running = false only once a read returns.
        while (running) {
            val n = rec.read(chunk, 0, CHUNK_SIZE)
            if (n > 0) processChunk(chunk, n)
        }

        try { rec.stop() } catch (e: Throwable) {}
        rec.release()
        audioRecord = null
    }

    @Synchronized
    open fun stopCapture() {
        // Cleared under the lock so the publish block in processChunk sees it and drops any frame
        // still being built.
        running = false
        interrupt()
    }

    private fun processChunk(chunk: ShortArray, count: Int) {
        for (i in 0 until count) {
            ring[ringIndex] = chunk[i]
            ringIndex = (ringIndex + 1) % WINDOW_SIZE
        }

        // The mean over the full window is removed as DC offset before windowing, so a constant
        // bias does not leak into the lowest bins.
        var mean: Double = 0.0
        for (i in 0 until WINDOW_SIZE) {
            mean += ring[(ringIndex + i) % WINDOW_SIZE].toDouble() / 32768.0
        }
        mean /= WINDOW_SIZE

        for (i in 0 until WINDOW_SIZE) {
            val idx = (ringIndex + i) % WINDOW_SIZE
            val v = ring[idx].toDouble() / 32768.0 - mean
            fftRe[i] = v * hann[i]
            // The previous FFT left the spectrum in fftIm, so the imaginary part is reset for this
            // real-valued input.
            fftIm[i] = 0.0
        }
        performFft()

        val eps = 1e-9
        // A full-scale sine windowed by Hann peaks at about WINDOW_SIZE/4 in its bin, so this
        // reference puts such a tone near 0 dB.
        val refWave = WINDOW_SIZE * 0.25

        // Bins below VOLUME_MIN_FREQ are left out of the volume, and bin 0 (DC) always is.
        var kMin = Math.ceil((VOLUME_MIN_FREQ * WINDOW_SIZE) / SAMPLE_RATE).toInt()
        if (kMin < 1) kMin = 1
        val halfLen = WINDOW_SIZE / 2
        var volSum: Double = 0.0
        var volCount = 0
        for (k in kMin until halfLen) {
            val re = fftRe[k]
            val im = fftIm[k]
            volSum += re * re + im * im
            volCount++
        }
        val volRms = Math.sqrt(volSum / if (volCount > 0) volCount else 1)
        // Maps -80 dB..-20 dB onto 0..100: for example -50 dB gives (30/60)*100 = 50. When no bins
        // are summed, eps gives about -180 dB, which clamps to 0.
        var volume = ((20 * Math.log10(volRms / refWave + eps) + 80) / 60) * 100
        if (volume < 0) volume = 0.0
        if (volume > 100) volume = 100.0

        val bars = UTSArray<Number>()
        // Bar b spans MIN_FREQ*ratio^(b/BAR_COUNT) to MIN_FREQ*ratio^((b+1)/BAR_COUNT), so bars
        // are evenly spaced on a log scale; bin k sits at k*SAMPLE_RATE/WINDOW_SIZE Hz.
        val freqRatio = MAX_FREQ / MIN_FREQ
        for (b in 0 until BAR_COUNT) {
            val ta = b.toDouble() / BAR_COUNT
            val tb = (b + 1).toDouble() / BAR_COUNT
            val fa = MIN_FREQ * Math.pow(freqRatio, ta)
            val fb = MIN_FREQ * Math.pow(freqRatio, tb)
            var ka = Math.round((fa * WINDOW_SIZE) / SAMPLE_RATE).toInt()
            var kb = Math.round((fb * WINDOW_SIZE) / SAMPLE_RATE).toInt()
            if (ka < 1) ka = 1
            // Narrow low bars can round to the same bin, so each gets at least one bin; a bar
            // starting at or past halfLen sums nothing and stays at 0.
            if (kb <= ka) kb = ka + 1
            if (kb > halfLen) kb = halfLen

            var s: Double = 0.0
            var c = 0
            for (k in ka until kb) {
                val re = fftRe[k]
                val im = fftIm[k]
                s += re * re + im * im
                c++
            }
            val rms = Math.sqrt(s / if (c > 0) c else 1)
            // Same dB mapping as the volume, but onto 0..1.
            var h = ((20 * Math.log10(rms / refWave + eps) + 80) / 60).toDouble()
            if (h < 0) h = 0.0
            if (h > 1) h = 1.0
            bars.push(h)
        }

        val wave = UTSArray<Number>()
        var maxAbs: Number = 0.0
        for (i in 0 until WAVE_POINTS) {
            // Takes the newest WAVE_POINTS samples, oldest first; this needs WAVE_POINTS <=
            // WINDOW_SIZE.
            val idx = (ringIndex + WINDOW_SIZE - WAVE_POINTS + i) % WINDOW_SIZE
            val v = ring[idx].toDouble() / 32768.0 - mean
            wave.push(v)
            if (Math.abs(v) > maxAbs) maxAbs = Math.abs(v)
        }

        // Scales the waveform so its peak reaches 1, with gain capped at 60: a peak of 0.05 gets
        // gain 20 and reaches 1, while a peak of 0.005 gets 60 and reaches 0.3. Near-silence is
        // left unscaled.
        if (maxAbs > 0.00001) {
            var amp = 1.0 / maxAbs
            if (amp > 60.0) amp = 60.0
            for (i in 0 until WAVE_POINTS) {
                wave[i] = wave[i] * amp
            }
        }

        // Published under stopCapture's lock, so no frame lands after a stop has reset it.
        synchronized(this) {
            if (!running) return
            frameSequence++
            latestFrame = AudioAnalyzerFrame(
                frameSequence,
                volume,
                bars,
                wave,
            )
        }
    }

    /**
     * In-place iterative radix-2 FFT of fftRe/fftIm; WINDOW_SIZE must be a power of two. The first
     * loop reorders the input by bit-reversed index, stepping j as a reversed counter: it clears
     * the set top bits, then sets the first clear one.
     */
    private fun performFft() {
        val n = WINDOW_SIZE
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            // Swapping only when i < j keeps each pair from being swapped back when the loop
            // reaches j.
            if (i < j) {
                var tmp = fftRe[i]; fftRe[i] = fftRe[j]; fftRe[j] = tmp
                tmp = fftIm[i]; fftIm[i] = fftIm[j]; fftIm[j] = tmp
            }
        }

        // Each pass merges pairs of len/2-point transforms into len-point ones. The twiddle w =
        // e^(-2πik/len) is advanced by complex multiplication rather than recomputed for each k.
        var len = 2
        while (len <= n) {
            val ang = (-2.0 * Math.PI) / len
            val wRe = Math.cos(ang)
            val wIm = Math.sin(ang)
            val half = len shr 1
            var i = 0
            while (i < n) {
                var wr: Number = 1.0
                var wi: Number = 0.0
                for (k in 0 until half) {
                    val uRe = fftRe[i + k]
                    val uIm = fftIm[i + k]
                    val vRe = fftRe[i + k + half] * wr - fftIm[i + k + half] * wi
                    val vIm = fftRe[i + k + half] * wi + fftIm[i + k + half] * wr

                    fftRe[i + k] = (uRe + vRe).toDouble()
                    fftIm[i + k] = (uIm + vIm).toDouble()
                    fftRe[i + k + half] = (uRe - vRe).toDouble()
                    fftIm[i + k + half] = (uIm - vIm).toDouble()

                    val nwr = wr * wRe - wi * wIm
                    val nwi = wr * wIm + wi * wRe
                    wr = nwr
                    wi = nwi
                }
                i += len
            }
            len *= 2
        }
    }
}
