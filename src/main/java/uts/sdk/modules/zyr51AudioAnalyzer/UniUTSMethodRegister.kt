/*
 * Registers the zyr51-audio-analyzer bridge handler, which maps numeric method ids to module
 * functions: 0 to startAudioAnalyzer with one options object, and 1 to stopAudioAnalyzer and 2 to
 * getAudioAnalyzerFrame with no arguments. Each branch requires an exact argument count and throws
 * UTSError on a mismatch, as the handler also does for any other id.
 * createUTSStartAudioAnalyzerOptions converts the incoming JSON object into
 * StartAudioAnalyzerOptions before the start call.
 */
package uts.sdk.modules.zyr51AudioAnalyzer

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
                UTSBridge.registerUTSMethod("zyr51-audio-analyzer") { methodId: Number, args: Array<Any?> ->
                        if (numberEquals(methodId, 0)) {
                                if (args.size != 1) {
                                        throw UTSError("startAudioAnalyzer parameters length error, got " + args.size + " parameters")
                                }
                                // The cast throws if the argument is not a UTSJSONObject, so
                                // startAudioAnalyzer is never reached with other input.
                                return@registerUTSMethod startAudioAnalyzer(createUTSStartAudioAnalyzerOptions(args.get(0)  as UTSJSONObject))
                        }
                        else if (numberEquals(methodId, 1)) {
                                if (args.size != 0) {
                                        throw UTSError("stopAudioAnalyzer parameters length error, got " + args.size + " parameters")
                                }
                                return@registerUTSMethod stopAudioAnalyzer()
                        }
                        else if (numberEquals(methodId, 2)) {
                                if (args.size != 0) {
                                        throw UTSError("getAudioAnalyzerFrame parameters length error, got " + args.size + " parameters")
                                }
                                return@registerUTSMethod getAudioAnalyzerFrame()
                        }
                        throw UTSError("methodId " + methodId.toString(10) + " not found in module zyr51-audio-analyzer")
                }
        }
        fun createUTSStartAudioAnalyzerOptions(options: UTSJSONObject): StartAudioAnalyzerOptions {
                return StartAudioAnalyzerOptions(
                        (if (options.hasOwnProperty("onFail") && options.get("onFail") != null) {
                            // A fnJS cached by an earlier conversion of this callback is returned
                            // unchanged; only a null one gets a new wrapper, which looks up onFail
                            // on options again at each invocation.
                            var fnJS = (options.get("onFail") as UTSCallback).fnJS
                            if (fnJS == null) {
                                // 缓存包装后的回调，重复创建时复用同一个函数对象
                                fnJS = fun(arg0: String) {
                                    (options.get("onFail") as UTSCallback).invoke(arg0)
                                }
                                (options.get("onFail") as UTSCallback).fnJS = fnJS
                            }
                            // Unchecked cast to a function taking one String, which is the onFail
                            // type that StartAudioAnalyzerOptions expects.
                            fnJS as (arg0: String) -> Unit
                        } else {
                            null
                        }),
                )
        }
    }
}
