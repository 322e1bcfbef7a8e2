/*
 * Holds scan callbacks: onDevice takes a BleScanDevice, while onStopped and onError default to
 * null.
 */
package uts.sdk.modules.zyr51Ble

import io.dcloud.uts.UTSObject

open class BleScanOptions (
    open var onDevice: (dev: BleScanDevice) -> Unit,
    open var onStopped: (() -> Unit)? = null,
    open var onError: ((message: String) -> Unit)? = null
) : UTSObject()
