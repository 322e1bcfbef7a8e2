/*
 * One analyzer snapshot holds a sequence number, a volume, and bar and waveform number arrays,
 * each marked non-null for JSON.
 */
package uts.sdk.modules.rt02AudioAnalyzer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class AudioAnalyzerFrame (
    @JsonNotNull
    var sequence: Number,
    @JsonNotNull
    var volume: Number,
    @JsonNotNull
    var bars: UTSArray<Number>,
    @JsonNotNull
    var waveform: UTSArray<Number>,
) : UTSObject()
