/*
 * Holds the optional onFail callback that receives a failure message.
 */
package uts.sdk.modules.zyr51AudioAnalyzer

import io.dcloud.uts.UTSObject

open class StartAudioAnalyzerOptions(
    open var onFail: ((error: String) -> Unit)? = null
) : UTSObject()
