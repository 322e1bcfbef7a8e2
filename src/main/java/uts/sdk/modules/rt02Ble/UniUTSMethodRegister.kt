/*
 * Bridges JS calls into the rt02-ble module. registerUTSMethod registers one dispatcher that maps
 * method ids 0 to 7 to startScan, stopScan, connect, disconnect, isConnected, connectedCount,
 * write and adapterState, after checking the argument count. The two factory methods turn a JSON
 * options object into BleScanOptions or BleConnectOptions, wrapping each UTSCallback as a Kotlin
 * function. Each wrapper is stored back in the callback's fnJS, so converting the same JS callback
 * again reuses one function object.
 */
package uts.sdk.modules.rt02Ble

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals

open class UniUTSMethodRegister {
	companion object {
		fun createUTSBleConnectOptions(options: UTSJSONObject): BleConnectOptions {
			// mac must be a String; a missing or differently typed value throws on the cast.
			val mac = (options.get("mac") as String)
			// This callback is required: the cast throws if onReady is absent or not a
			// UTSCallback. A cached fnJS is cast unchecked to the expected function type.
			// Otherwise a new wrapper is built that looks the callback up again in options on
			// every call.
			val onReady = run {
				val cached = (options.get("onReady") as UTSCallback).fnJS
				if (cached != null) {
					cached as Function2<String, String, Unit>
				} else {
					val wrapper = fun(arg0: String, arg1: String): Unit {
						return (options.get("onReady") as UTSCallback).invoke(arg0, arg1)
					}
					(options.get("onReady") as UTSCallback).fnJS = wrapper
					wrapper
				}
			}
			val onNotify = run {
				val cached = (options.get("onNotify") as UTSCallback).fnJS
				if (cached != null) {
					cached as Function2<String, UTSArray<Number>, Unit>
				} else {
					val wrapper = fun(arg0: String, arg1: UTSArray<Number>): Unit {
						return (options.get("onNotify") as UTSCallback).invoke(arg0, arg1)
					}
					(options.get("onNotify") as UTSCallback).fnJS = wrapper
					wrapper
				}
			}
			val onDisconnected = run {
				val cached = (options.get("onDisconnected") as UTSCallback).fnJS
				if (cached != null) {
					cached as Function2<String, String, Unit>
				} else {
					val wrapper = fun(arg0: String, arg1: String): Unit {
						return (options.get("onDisconnected") as UTSCallback).invoke(arg0, arg1)
					}
					(options.get("onDisconnected") as UTSCallback).fnJS = wrapper
					wrapper
				}
			}
			// Optional callbacks are wrapped only when the key exists and is non-null; otherwise
			// null is passed. This differs from onReady, onNotify and onDisconnected, which must
			// be present.
			val onError: ((String, String) -> Unit)? = if (options.hasOwnProperty("onError") && options.get("onError") != null) {
				(
					run {
						val cached = (options.get("onError") as UTSCallback).fnJS
						if (cached != null) {
							cached as Function2<String, String, Unit>
						} else {
							val wrapper = fun(arg0: String, arg1: String): Unit {
								return (options.get("onError") as UTSCallback).invoke(arg0, arg1)
							}
							(options.get("onError") as UTSCallback).fnJS = wrapper
							wrapper
						}
					}
				)
			} else {
				null
			}
			return BleConnectOptions(mac, onReady, onNotify, onDisconnected, onError)
		}

		/**
		 * Builds scan options the same way: onDevice is required, while onStopped and onError
		 * become null when absent. Rt02ScanCallback treats those as no stop notice and a no-op
		 * error handler.
		 */
		fun createUTSBleScanOptions(options: UTSJSONObject): BleScanOptions {
			val onDevice = run {
				val cached = (options.get("onDevice") as UTSCallback).fnJS
				if (cached != null) {
					cached as Function1<BleScanDevice, Unit>
				} else {
					val wrapper = fun(arg0: BleScanDevice): Unit {
						return (options.get("onDevice") as UTSCallback).invoke(arg0)
					}
					(options.get("onDevice") as UTSCallback).fnJS = wrapper
					wrapper
				}
			}
			val onStopped: (() -> Unit)? = if (options.hasOwnProperty("onStopped") && options.get("onStopped") != null) {
				(
					run {
						val cached = (options.get("onStopped") as UTSCallback).fnJS
						if (cached != null) {
							cached as Function0<Unit>
						} else {
							val wrapper = fun(): Unit {
								return (options.get("onStopped") as UTSCallback).invoke()
							}
							(options.get("onStopped") as UTSCallback).fnJS = wrapper
							wrapper
						}
					}
				)
			} else {
				null
			}
			val onError: ((String) -> Unit)? = if (options.hasOwnProperty("onError") && options.get("onError") != null) {
				(
					run {
						val cached = (options.get("onError") as UTSCallback).fnJS
						if (cached != null) {
							cached as Function1<String, Unit>
						} else {
							val wrapper = fun(arg0: String): Unit {
								return (options.get("onError") as UTSCallback).invoke(arg0)
							}
							(options.get("onError") as UTSCallback).fnJS = wrapper
							wrapper
						}
					}
				)
			} else {
				null
			}
			return BleScanOptions(onDevice, onStopped, onError)
		}

		fun registerUTSMethod() {
			// Dispatches calls from the JS side by method id
			UTSBridge.registerUTSMethod("rt02-ble", fun(methodId: Number, args: Array<Any?>): Any? {
				// Each branch rejects a wrong argument count with a UTSError naming the method,
				// then calls the method and returns its result.
				if (numberEquals(methodId, 0)) {
					if (args.size != 1) {
						throw UTSError("startScan parameters length error, got " + args.size + " parameters")
					}
					return startScan(createUTSBleScanOptions(args[0] as UTSJSONObject))
				}
				if (numberEquals(methodId, 1)) {
					if (args.size != 0) {
						throw UTSError("stopScan parameters length error, got " + args.size + " parameters")
					}
					return stopScan()
				}
				if (numberEquals(methodId, 2)) {
					if (args.size != 1) {
						throw UTSError("connect parameters length error, got " + args.size + " parameters")
					}
					return connect(createUTSBleConnectOptions(args[0] as UTSJSONObject))
				}
				if (numberEquals(methodId, 3)) {
					if (args.size != 1) {
						throw UTSError("disconnect parameters length error, got " + args.size + " parameters")
					}
					return disconnect(args[0] as String)
				}
				if (numberEquals(methodId, 4)) {
					if (args.size != 1) {
						throw UTSError("isConnected parameters length error, got " + args.size + " parameters")
					}
					return isConnected(args[0] as String)
				}
				if (numberEquals(methodId, 5)) {
					if (args.size != 0) {
						throw UTSError("connectedCount parameters length error, got " + args.size + " parameters")
					}
					return connectedCount()
				}
				if (numberEquals(methodId, 6)) {
					// write accepts two to four arguments, and omitted trailing ones are passed as
					// null. For example, three arguments call write(args[0], args[1], args[2],
					// null), while one or five arguments throw.
					when (args.size) {
						2 -> {
							return write(args[0] as String, args[1] as UTSArray<Number>, null, null)
						}
						3 -> {
							return write(args[0] as String, args[1] as UTSArray<Number>, args[2] as String?, null)
						}
						4 -> {
							return write(args[0] as String, args[1] as UTSArray<Number>, args[2] as String?, args[3] as Boolean?)
						}
						else -> {
							throw UTSError("write parameters length error, got " + args.size + " parameters")
						}
					}
				}
				if (numberEquals(methodId, 7)) {
					if (args.size != 0) {
						throw UTSError("adapterState parameters length error, got " + args.size + " parameters")
					}
					return adapterState()
				}
				// Any id outside 0 to 7 ends here, with the id formatted in base 10 in the
				// message.
				throw UTSError("methodId " + io.dcloud.uts.toString(methodId, 10) + " not found in module rt02-ble")
			})
		}
	}
}
