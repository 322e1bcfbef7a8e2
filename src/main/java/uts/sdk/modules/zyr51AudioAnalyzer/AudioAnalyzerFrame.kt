/*
 * Holds one analyzer snapshot: a sequence number, a volume, spectrum bar values and waveform
 * samples.
 */
package uts.sdk.modules.zyr51AudioAnalyzer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class AudioAnalyzerFrame(
	@JsonNotNull
	open var sequence: Number,
	@JsonNotNull
	open var volume: Number,
	@JsonNotNull
	open var bars: UTSArray<Number>,
	@JsonNotNull
	open var waveform: UTSArray<Number>
) : UTSObject()
