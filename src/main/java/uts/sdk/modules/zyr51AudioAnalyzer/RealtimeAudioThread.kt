/*
 * Captures mono 16-bit microphone audio on a dedicated audio-priority thread and turns each chunk
 * it reads into a display frame of volume, log-spaced band levels and a normalized waveform. run()
 * opens and starts AudioRecord, reports setup failures through failCallback, then loops reading
 * chunks into processChunk until stopCapture clears running. processChunk appends samples to a
 * sliding ring window, applies the precomputed Hann table, runs the in-place FFT over the shared
 * fftRe/fftIm arrays, and publishes the result under the object lock that stopCapture also holds.
 * The ring, the FFT arrays and the Hann table are reused for every chunk and are touched only from
 * the capture thread.
 */
package uts.sdk.modules.zyr51AudioAnalyzer

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times

class RealtimeAudioThread(private var failCallback: ((error: String) -> Unit)?) : Thread() {

    /**
     * Volatile so the capture loop sees a stop requested from another thread; it is checked again
     * under the lock before a frame is published.
     */
    @Volatile private var running = true
    private var audioRecord: AudioRecord? = null

    // 环形缓冲区，用于重叠 FFT 窗口
    private val ring = ShortArray(WINDOW_SIZE)
    /**
     * Next slot to overwrite; after each write it also points at the oldest sample, so reading
     * forward from ringIndex yields samples from oldest to newest.
     */
    private var ringIndex = 0

    // FFT 工作数组（预分配复用）
    private val fftRe = DoubleArray(WINDOW_SIZE)
    /**
     * The input is real, so processChunk zeroes these before each FFT; otherwise the previous
     * transform's results would carry over.
     */
    private val fftIm = DoubleArray(WINDOW_SIZE)

    // 汉宁窗系数（预计算）
    private val hann = DoubleArray(WINDOW_SIZE) { i ->
        (0.5 * (1.0 - Math.cos(2.0 * Math.PI * i / (WINDOW_SIZE - 1)))).toDouble()
    }

    override fun run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)

        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a negative error code for an unsupported format, in which case
        // 4096 is used; the result is then raised to at least CHUNK_SIZE * 8. The UTS Math.max
        // yields a Number, hence the toInt.
        val bufferSize = Math.max(if (minBuf > 0) minBuf else 4096, CHUNK_SIZE * 8).toInt()

        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize
        )

        // On either failure the recorder is released and nulled and the thread simply ends;
        // failCallback runs on this capture thread, not on the caller's.
        if (audioRecord!!.state != AudioRecord.STATE_INITIALIZED) {
            failCallback?.invoke("AudioRecord 初始化失败")
            audioRecord!!.release()
            audioRecord = null
            return
        }

        try {
            audioRecord!!.startRecording()
        } catch (e: Throwable) {
            failCallback?.invoke("麦克风启动失败")
            audioRecord!!.release()
            audioRecord = null
            return
        }

        val buf = ShortArray(CHUNK_SIZE)
        while (running) {
            // Zero counts and negative error codes are skipped without ending the loop, so only a
            // cleared running flag stops capture.
            val n = audioRecord!!.read(buf, 0, CHUNK_SIZE)
            if (n > 0) {
                processChunk(buf, n)
            }
        }

        // stop can throw if recording is no longer active; release must still run to free the
        // microphone.
        try { audioRecord!!.stop() } catch (e: Throwable) {}
        audioRecord!!.release()
        audioRecord = null
    }

    @Synchronized
    fun stopCapture() {
        // Cleared under the same lock that processChunk publishes with, so once this returns no
        // further frame is published.
        running = false
        interrupt()
    }

    private fun processChunk(chunk: ShortArray, n: Number) {
        // 写入环形缓冲区
        var pos = 0
        while (pos < n) {
            // If n exceeds WINDOW_SIZE, earlier samples of this chunk are overwritten; until the
            // ring first fills, its initial zeros remain part of the window.
            ring[ringIndex] = chunk[pos]
            ringIndex = (ringIndex + 1) % WINDOW_SIZE
            pos++
        }

        // 去直流并加窗，转为浮点
        // 1. 计算均值
        var mean = 0.0
        for (i in 0 until WINDOW_SIZE) {
            val s = ring[(ringIndex + i) % WINDOW_SIZE].toDouble() / 32768.0
            mean += s
        }
        // Mean of the whole window in [-1, 1) units; it is subtracted below so that a DC offset
        // does not leak into the low bins.
        mean /= WINDOW_SIZE

        // 2. 去直流 + 加窗
        for (i in 0 until WINDOW_SIZE) {
            val s = ring[(ringIndex + i) % WINDOW_SIZE].toDouble() / 32768.0 - mean
            fftRe[i] = s * hann[i]
            fftIm[i] = 0.0
        }

        // 3. FFT
        performFft()

        // 4. 计算音量：从 VOLUME_MIN_FREQ 到奈奎斯特频率的频段做 RMS → dB
        val minBin = Math.ceil((VOLUME_MIN_FREQ * WINDOW_SIZE) / SAMPLE_RATE).toInt().coerceAtLeast(1)
        // Bin k covers k * SAMPLE_RATE / WINDOW_SIZE Hz; the floor of 1 on minBin excludes the DC
        // bin, and the exclusive maxBin skips the Nyquist bin.
        val maxBin = (WINDOW_SIZE / 2)
        var volSumSq = 0.0
        var volCount = 0
        for (bin in minBin until maxBin) {
            val re = fftRe[bin]
            val im = fftIm[bin]
            volSumSq += re * re + im * im
            volCount++
        }
        // RMS of the bin magnitudes, divided by a quarter of the window length; volCount falls
        // back to 1 so that an empty range yields 0 instead of NaN.
        val rms = Math.sqrt(volSumSq / (if (volCount > 0) volCount else 1)) / (WINDOW_SIZE * 0.25)
        // 映射到 0-100 的音量条（动态范围约 60dB）
        val db = 20.0 * Math.log10(rms + 1e-9)
        // Maps -80 dB to 0 and -20 dB to 100; for example, -50 dB gives (30 / 60) * 100 = 50.
        var volume = ((db + 80.0) / 60.0 * 100.0)
        if (volume < 0.0) volume = 0.0
        if (volume > 100.0) volume = 100.0

        // 5. 对数频带能量（合并为 BAR_COUNT 个条）
        val bands = UTSArray<Number>()
        val logMax = MAX_FREQ / MIN_FREQ
        for (b in 0 until BAR_COUNT) {
            // Band edges grow geometrically: each upper edge is (MAX_FREQ / MIN_FREQ)^(1 /
            // BAR_COUNT) times its lower edge, so low bars span few bins and high bars span many.
            val f1 = MIN_FREQ * Math.pow(logMax, b.toDouble() / BAR_COUNT)
            val f2 = MIN_FREQ * Math.pow(logMax, (b + 1).toDouble() / BAR_COUNT)
            var bin1 = Math.round((f1 * WINDOW_SIZE) / SAMPLE_RATE).toInt()
            var bin2 = Math.round((f2 * WINDOW_SIZE) / SAMPLE_RATE).toInt()
            if (bin1 < 1) bin1 = 1
            if (bin2 <= bin1) bin2 = bin1 + 1
            val maxB = WINDOW_SIZE / 2
            // After these clamps each band covers at least one bin unless bin1 already reaches
            // Nyquist; in that case the range is empty, cnt stays 0 and the bar reads 0.
            if (bin2 > maxB) bin2 = maxB

            var sumSq = 0.0
            var cnt = 0
            for (bin in bin1 until bin2) {
                val re = fftRe[bin]
                val im = fftIm[bin]
                sumSq += re * re + im * im
                cnt++
            }
            val v = Math.sqrt(sumSq / (if (cnt > 0) cnt else 1)) / (WINDOW_SIZE * 0.25)
            val bandDb = 20.0 * Math.log10(v + 1e-9)
            // Uses the same -80 to -20 dB span as the volume, scaled to 0..1 rather than 0..100.
            var bandDisplay = ((bandDb + 80.0) / 60.0)
            if (bandDisplay < 0.0) bandDisplay = 0.0
            if (bandDisplay > 1.0) bandDisplay = 1.0
            bands.push(bandDisplay)
        }

        // 6. 波形：环形缓冲区最后 WAVE_POINTS 个样本，归一化保留正负
        val waveData = UTSArray<Number>()
        var peak: Number = 0.0
        for (i in 0 until WAVE_POINTS) {
            // Reads the newest WAVE_POINTS samples in time order; adding WINDOW_SIZE keeps the
            // index non-negative, which requires WAVE_POINTS ≤ WINDOW_SIZE.
            val idx = (ringIndex + WINDOW_SIZE - WAVE_POINTS + i) % WINDOW_SIZE
            val s = ring[idx].toDouble() / 32768.0
            val centered = s - mean
            waveData.push(centered)
            val av = Math.abs(centered)
            if (av > peak) peak = av
        }
        // 归一化：让波形稳定填满画布，但限制最大增益
        if (peak > 0.00001) {
            val gain = 1.0 / peak
            // The cap keeps near-silent noise from being blown up: a peak of 0.5 gives a gain of
            // 2, while a peak of 0.01 would give 100 but is held at 60, so the largest point is
            // 0.6.
            val cappedGain = if (gain > 60.0) 60.0 else gain
            for (i in 0 until WAVE_POINTS) {
                waveData[i] = waveData[i] * cappedGain
            }
        }

        // Published under stopCapture's lock, so no frame lands after a stop has reset it.
        synchronized(this) {
            // The check has to sit inside the lock; a check made outside it could pass just before
            // stopCapture and still publish a frame.
            if (!running) return
            frameSequence++
            latestFrame = AudioAnalyzerFrame(frameSequence, volume, bands, waveData)
        }
    }

    // Cooley-Tukey FFT（原地计算）
    private fun performFft() {
        // Radix-2 in-place transform; the bit-reversal and the doubling stages require WINDOW_SIZE
        // to be a power of two.
        val n = WINDOW_SIZE

        // 位反转重排
        var j = 0
        for (i in 1 until n) {
            // j is kept equal to i with its bits reversed by adding one from the top bit down and
            // clearing carried bits; with n = 8, i = 1 pairs with j = 4 and i = 3 pairs with j =
            // 6.
            var bit = n shr 1
            while ((j and bit) != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            // Swapping only when i < j exchanges each pair once; without the check, every pair
            // would be swapped back.
            if (i < j) {
                var t = fftRe[i]; fftRe[i] = fftRe[j]; fftRe[j] = t
                t = fftIm[i]; fftIm[i] = fftIm[j]; fftIm[j] = t
            }
        }

        // 蝶形运算
        var len = 2
        while (len <= n) {
            val half = len / 2
            val angle = -2.0 * Math.PI / len
            // Twiddle step e^(-2πi/len); cur advances by complex multiplication at each k instead
            // of calling cos and sin for every butterfly.
            val wRe = Math.cos(angle).toDouble()
            val wIm = Math.sin(angle).toDouble()
            var i = 0
            while (i < n) {
                var curRe = 1.0
                var curIm = 0.0
                for (k in 0 until half) {
                    val uRe = fftRe[i + k]
                    val uIm = fftIm[i + k]
                    // v is the upper-half element times the current twiddle; the pair becomes u +
                    // v and u - v.
                    val vRe = fftRe[i + k + half] * curRe - fftIm[i + k + half] * curIm
                    val vIm = fftRe[i + k + half] * curIm + fftIm[i + k + half] * curRe
                    fftRe[i + k] = uRe + vRe
                    fftIm[i + k] = uIm + vIm
                    fftRe[i + k + half] = uRe - vRe
                    fftIm[i + k + half] = uIm - vIm
                    val newCurRe = curRe * wRe - curIm * wIm
                    curIm = curRe * wIm + curIm * wRe
                    curRe = newCurRe
                }
                i += len
            }
            len *= 2
        }
    }
}
