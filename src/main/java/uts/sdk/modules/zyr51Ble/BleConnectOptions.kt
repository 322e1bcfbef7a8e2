/*
 * Carries a device mac plus callbacks for ready, notify data, disconnect and optional error
 * events.
 */
package uts.sdk.modules.zyr51Ble

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Only mac is marked JsonNotNull; onError defaults to null.
 */
open class BleConnectOptions (
    @JsonNotNull
    open var mac: String,
    open var onReady: (devId: String, name: String) -> Unit,
    open var onNotify: (devId: String, raw: UTSArray<Number>) -> Unit,
    open var onDisconnected: (devId: String, reason: String) -> Unit,
    open var onError: ((devId: String, message: String) -> Unit)? = null
) : UTSObject()
