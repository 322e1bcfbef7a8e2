/*
 * Exposes a script-side module named "zyr51-ble" to Kotlin functions. registerUTSMethod installs
 * one handler that picks a function by numeric method id 0 to 9, checks the argument count, casts
 * the arguments and returns that function's result, or Unit for functions that return nothing. The
 * two factory methods turn a JSON options object into BleScanOptions or BleConnectOptions by
 * wrapping each UTSCallback in a Kotlin function. Each wrapper is cached on the callback's fnJS,
 * so later calls with the same callback reuse the same function object. Optional callbacks become
 * null when their key is absent or null, while required ones are cast directly.
 */
package uts.sdk.modules.zyr51Ble

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Has only companion members and keeps no instance state.
 */
class UniUTSMethodRegister {
    companion object {
        // Each callback caches its native function in fnJS; it is created on first use and reused after.
        fun createUTSBleScanOptions(options: UTSJSONObject): BleScanOptions {
            // Unlike onStopped and onError, this key is not checked before the cast, so a missing
            // or non-callback value makes the cast throw.
            var onDevice = (options.get("onDevice") as UTSCallback).fnJS
            if (onDevice == null) {
                // The wrapper looks up the callback in options on every call instead of capturing
                // it once.
                onDevice = fun(arg0: BleScanDevice) {
                    (options.get("onDevice") as UTSCallback).invoke(arg0)
                }
                (options.get("onDevice") as UTSCallback).fnJS = onDevice
            }
            var onStopped: (() -> Unit)? = null
            // Both checks must pass, or onStopped stays null and reaches BleScanOptions as null.
            if (options.hasOwnProperty("onStopped") && options.get("onStopped") != null) {
                var stoppedFn = (options.get("onStopped") as UTSCallback).fnJS
                if (stoppedFn == null) {
                    stoppedFn = fun() {
                        (options.get("onStopped") as UTSCallback).invoke()
                    }
                    (options.get("onStopped") as UTSCallback).fnJS = stoppedFn
                }
                // fnJS carries no function type, so the cached value is cast back to the expected
                // shape.
                onStopped = stoppedFn as () -> Unit
            }
            var onError: ((String) -> Unit)? = null
            if (options.hasOwnProperty("onError") && options.get("onError") != null) {
                var errorFn = (options.get("onError") as UTSCallback).fnJS
                if (errorFn == null) {
                    errorFn = fun(arg0: String) {
                        (options.get("onError") as UTSCallback).invoke(arg0)
                    }
                    (options.get("onError") as UTSCallback).fnJS = errorFn
                }
                onError = errorFn as (String) -> Unit
            }
            // The arguments are positional and must stay in the constructor's order: device,
            // stopped, error.
            return BleScanOptions(
                onDevice as (BleScanDevice) -> Unit,
                onStopped,
                onError
            )
        }

        fun createUTSBleConnectOptions(options: UTSJSONObject): BleConnectOptions {
            // mac must already be a String, because the cast fails on any other type.
            val mac = options.get("mac") as String
            // onReady, onNotify and onDisconnected are required in the same way as onDevice and
            // are cast without a presence check.
            var onReady = (options.get("onReady") as UTSCallback).fnJS
            if (onReady == null) {
                onReady = fun(arg0: String, arg1: String) {
                    (options.get("onReady") as UTSCallback).invoke(arg0, arg1)
                }
                (options.get("onReady") as UTSCallback).fnJS = onReady
            }
            var onNotify = (options.get("onNotify") as UTSCallback).fnJS
            if (onNotify == null) {
                // The string and the number array are passed to the callback unchanged.
                onNotify = fun(arg0: String, arg1: UTSArray<Number>) {
                    (options.get("onNotify") as UTSCallback).invoke(arg0, arg1)
                }
                (options.get("onNotify") as UTSCallback).fnJS = onNotify
            }
            var onDisconnected = (options.get("onDisconnected") as UTSCallback).fnJS
            if (onDisconnected == null) {
                onDisconnected = fun(arg0: String, arg1: String) {
                    (options.get("onDisconnected") as UTSCallback).invoke(arg0, arg1)
                }
                (options.get("onDisconnected") as UTSCallback).fnJS = onDisconnected
            }
            // onError is optional here as in the scan options, but it takes two strings.
            var onError: ((String, String) -> Unit)? = null
            if (options.hasOwnProperty("onError") && options.get("onError") != null) {
                var errorFn = (options.get("onError") as UTSCallback).fnJS
                if (errorFn == null) {
                    errorFn = fun(arg0: String, arg1: String) {
                        (options.get("onError") as UTSCallback).invoke(arg0, arg1)
                    }
                    (options.get("onError") as UTSCallback).fnJS = errorFn
                }
                onError = errorFn as (String, String) -> Unit
            }
            // The order here must match BleConnectOptions: mac, ready, notify, disconnected,
            // error.
            return BleConnectOptions(
                mac,
                onReady as (String, String) -> Unit,
                onNotify as (String, UTSArray<Number>) -> Unit,
                onDisconnected as (String, String) -> Unit,
                onError
            )
        }

        fun registerUTSMethod() {
            // methodId is compared with numberEquals, so any numeric representation of the same id
            // matches the same branch.
            UTSBridge.registerUTSMethod("zyr51-ble") { methodId, args ->
                if (numberEquals(methodId, 0)) {
                    // Each branch rejects a wrong argument count before casting, so a bad call
                    // fails with a named error instead of an index error.
                    if (args.size != 1) {
                        throw UTSError("startScan parameters length error, got ${args.size} parameters")
                    }
                    startScan(createUTSBleScanOptions(args[0] as UTSJSONObject))
                    // Functions with no result return Unit to the bridge.
                    return@registerUTSMethod Unit
                }
                if (numberEquals(methodId, 1)) {
                    if (args.size != 0) {
                        throw UTSError("stopScan parameters length error, got ${args.size} parameters")
                    }
                    stopScan()
                    return@registerUTSMethod Unit
                }
                if (numberEquals(methodId, 2)) {
                    if (args.size != 1) {
                        throw UTSError("connect parameters length error, got ${args.size} parameters")
                    }
                    connect(createUTSBleConnectOptions(args[0] as UTSJSONObject))
                    return@registerUTSMethod Unit
                }
                if (numberEquals(methodId, 3)) {
                    if (args.size != 1) {
                        throw UTSError("disconnect parameters length error, got ${args.size} parameters")
                    }
                    disconnect(args[0] as String)
                    return@registerUTSMethod Unit
                }
                if (numberEquals(methodId, 4)) {
                    if (args.size != 1) {
                        throw UTSError("isConnected parameters length error, got ${args.size} parameters")
                    }
                    // Value-returning functions pass their result back unchanged.
                    return@registerUTSMethod isConnected(args[0] as String)
                }
                if (numberEquals(methodId, 5)) {
                    if (args.size != 0) {
                        throw UTSError("connectedCount parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod connectedCount()
                }
                if (numberEquals(methodId, 6)) {
                    // write takes 2 to 4 arguments, and missing trailing ones become null. For
                    // example, 3 arguments call write(args[0], args[1], args[2], null).
                    when (args.size) {
                        2 -> return@registerUTSMethod write(args[0] as String, args[1] as UTSArray<Number>, null, null)
                        3 -> return@registerUTSMethod write(args[0] as String, args[1] as UTSArray<Number>, args[2] as String?, null)
                        4 -> return@registerUTSMethod write(args[0] as String, args[1] as UTSArray<Number>, args[2] as String?, args[3] as Boolean?)
                    }
                    // Reached for any count other than 2, 3 or 4.
                    throw UTSError("write parameters length error, got ${args.size} parameters")
                }
                if (numberEquals(methodId, 7)) {
                    if (args.size != 1) {
                        throw UTSError("readNotify parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod readNotify(args[0] as String)
                }
                if (numberEquals(methodId, 8)) {
                    if (args.size != 0) {
                        throw UTSError("adapterState parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod adapterState()
                }
                if (numberEquals(methodId, 9)) {
                    if (args.size != 1) {
                        throw UTSError("randomBytes parameters length error, got ${args.size} parameters")
                    }
                    // The single argument must be a Number. It is passed through without
                    // conversion.
                    return@registerUTSMethod randomBytes(args[0] as Number)
                }
                // An unmatched id, such as 10, produces "methodId 10 not found in module
                // zyr51-ble". toString(10) prints the id in base ten.
                throw UTSError("methodId ${methodId.toString(10)} not found in module zyr51-ble")
            }
        }
    }
}
