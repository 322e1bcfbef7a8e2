/*
 * Describes one scanned device by name, mac and rssi, all marked non-null for JSON.
 */
package uts.sdk.modules.rt02Ble

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BleScanDevice (
    @JsonNotNull
    open var name: String,
    @JsonNotNull
    open var mac: String,
    @JsonNotNull
    open var rssi: Number
) : UTSObject() {
}
