/*
 * Registers the rt02-permissions module with the bridge. Method id 0, called with no arguments,
 * runs requestAppPermissions. Any other id, or a non-empty argument list, throws a UTSError.
 */
package uts.sdk.modules.rt02Permissions

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {
		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("rt02-permissions", fun(methodId: Number, args: Array<Any?>): Any? {
				return when {
					numberEquals(methodId, 0) -> {
						if (args.size != 0) {
							throw UTSError("requestAppPermissions parameters length error, got " + args.size + " parameters")
						}
						requestAppPermissions()
					}
					else -> throw UTSError("methodId " + methodId.toString(10) + " not found in module rt02-permissions")
				}
			})
		}
	}
}
