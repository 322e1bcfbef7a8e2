/*
 * Carries a device mac plus callbacks for ready, incoming byte notifications, disconnection with a
 * reason, and errors.
 */
package uts.sdk.modules.rt02Ble

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Only onError is nullable and may be omitted.
 */
open class BleConnectOptions (
    @JsonNotNull
    open var mac: String,
    open var onReady: (mac: String, name: String) -> Unit,
    open var onNotify: (mac: String, bytes: UTSArray<Number>) -> Unit,
    open var onDisconnected: (mac: String, reason: String) -> Unit,
    open var onError: ((mac: String, message: String) -> Unit)? = null
) : UTSObject() {
}
