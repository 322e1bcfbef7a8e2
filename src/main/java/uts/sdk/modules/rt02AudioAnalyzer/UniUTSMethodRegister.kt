/*
 * Exposes the audio analyzer to the JS side under the module name "rt02-audio-analyzer".
 * registerUTSMethod installs one dispatcher that maps method id 0 to startAudioAnalyzer, 1 to
 * stopAudioAnalyzer and 2 to getAudioAnalyzerFrame. It rejects wrong argument counts and unknown
 * ids with UTSError. For id 0, createUTSStartAudioAnalyzerOptions first turns the JS options
 * object into StartAudioAnalyzerOptions.
 */
package uts.sdk.modules.rt02AudioAnalyzer

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun createUTSStartAudioAnalyzerOptions(options: UTSJSONObject): StartAudioAnalyzerOptions {
            // A missing or null onFail yields null, so start runs without a failure callback.
            val onFail = if (options.hasOwnProperty("onFail") && options["onFail"] != null) {
                val _onFail = options["onFail"] as UTSCallback
                var fnJS = _onFail.fnJS
                // The lambda is cached on the UTSCallback's fnJS, so converting the same options
                // again reuses one Kotlin function instead of wrapping it anew.
                if (fnJS == null) {
                    // 包装 JS 回调并缓存到 UTSCallback 上
                    val callback: (String) -> Unit = { message: String ->
                        (options["onFail"] as UTSCallback).invoke(message)
                    }
                    fnJS = callback
                    (options["onFail"] as UTSCallback).fnJS = fnJS
                }
                fnJS as (String) -> Unit
            } else {
                null
            }
            return StartAudioAnalyzerOptions(onFail)
        }

        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod(
                "rt02-audio-analyzer",
                fun(methodId: Number, params: Array<Any?>): Any? {
                    when {
                        numberEquals(methodId, 0) -> {
                            // Each id checks its exact argument count before casting, so a wrong
                            // call fails with a message naming the method and the count received.
                            if (params.size != 1) throw UTSError("startAudioAnalyzer parameters length error, got ${params.size} parameters")
                            return startAudioAnalyzer(
                                createUTSStartAudioAnalyzerOptions(
                                    params[0] as UTSJSONObject
                                )
                            )
                        }
                        numberEquals(methodId, 1) -> {
                            if (params.size != 0) throw UTSError("stopAudioAnalyzer parameters length error, got ${params.size} parameters")
                            return stopAudioAnalyzer()
                        }
                        numberEquals(methodId, 2) -> {
                            if (params.size != 0) throw UTSError("getAudioAnalyzerFrame parameters length error, got ${params.size} parameters")
                            return getAudioAnalyzerFrame()
                        }
                        else -> throw UTSError("methodId ${methodId.toString(10)} not found in module rt02-audio-analyzer")
                    }
                }
            )
        }
    }
}
