/*
 * Scan callbacks: onDevice receives BleScanDevice values, while onStopped and onError may be
 * omitted.
 */
package uts.sdk.modules.rt02Ble

import io.dcloud.uts.UTSObject

open class BleScanOptions (
    open var onDevice: (BleScanDevice) -> Unit,
    open var onStopped: (() -> Unit)? = null,
    open var onError: ((message: String) -> Unit)? = null
) : UTSObject() {
}
