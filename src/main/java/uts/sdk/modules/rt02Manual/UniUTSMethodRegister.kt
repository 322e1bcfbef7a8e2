/*
 * Connects the rt02-manual module to script callers: registerUTSMethod installs a dispatcher keyed
 * by method id. Id 0 converts its single JSON argument into OpenManualOptions and then calls
 * openUserManual. Any other id, or a wrong argument count, throws a UTSError.
 */
package uts.sdk.modules.rt02Manual

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {
		fun createUTSOpenManualOptions(options: UTSJSONObject): OpenManualOptions {
			// A missing or non-string filePath fails this cast and throws.
			var filePath = options["filePath"] as String
			var onError: ((code: String) -> Unit)? = null
			// onError stays null when the key is absent or holds null.
			if (options.hasOwnProperty("onError") && options["onError"] != null) {
				// The wrapper is cached on the callback so repeated conversions reuse it
				var fnJS = (options["onError"] as UTSCallback).fnJS
				if (fnJS == null) {
					fnJS = fun(code: String) {
						(options["onError"] as UTSCallback).invoke(code)
					}
					(options["onError"] as UTSCallback).fnJS = fnJS
				}
				onError = fnJS as (arg0: String) -> Unit
			}
			return OpenManualOptions(filePath, onError)
		}

		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("rt02-manual", fun(methodId: Number, args: Array<Any?>): Any? {
				return when {
					numberEquals(methodId, 0) -> {
						if (args.size != 1) {
							throw UTSError("openUserManual parameters length error, got " + args.size + " parameters")
						}
						openUserManual(createUTSOpenManualOptions(args[0] as UTSJSONObject))
					}
					else -> throw UTSError("methodId " + methodId.toString(10) + " not found in module rt02-manual")
				}
			})
		}
	}
}
