/*
 * Describes one found device by name, mac and rssi, all marked JsonNotNull.
 */
package uts.sdk.modules.zyr51Ble

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BleScanDevice (
    @JsonNotNull
    open var name: String,
    @JsonNotNull
    open var mac: String,
    @JsonNotNull
    open var rssi: Number
) : UTSObject()
