/*
 * Receives Android BLE scan events and passes them to the callbacks in BleScanOptions. Each event
 * is handled in a block passed to runOnMain. The event is ignored unless this instance is still
 * the one held in scanCallback, so a replaced scan's callback does nothing. Permission loss,
 * exceptions and scan failures stop the scan and send a text message to onError.
 */
package uts.sdk.modules.zyr51Ble

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Build

@SuppressLint("MissingPermission")
class Zyr51ScanCallback(options: BleScanOptions) : ScanCallback() {
    private var onDevice: (BleScanDevice) -> Unit = options.onDevice
    private var onStopped: (() -> Unit)? = options.onStopped
    /**
     * Defaults to a no-op so call sites can call onError without a null check.
     */
    private var onError: (String) -> Unit = options.onError ?: {}

    /**
     * Does nothing when no onStopped was given.
     */
    fun notifyStopped() {
        onStopped?.invoke()
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        runOnMain {
            // Drops results that arrive after another callback has replaced this one.
            if (scanCallback != this) return@runOnMain
            if (!hasConnectPermission()) {
                stopScan()
                onError("BLE_SCAN permission=BLUETOOTH_CONNECT denied")
                return@runOnMain
            }
            try {
                val device = result.device
                val scanRecord = result.scanRecord
                // The advertised name is preferred, and device.name is used only when the record
                // gives none.
                var name = scanRecord?.deviceName ?: ""
                if (name == "") {
                    name = device.name ?: ""
                }
                // Only devices whose name starts with NAME_PREFIX reach onDevice.
                if (!name.startsWith(NAME_PREFIX)) return@runOnMain
                onDevice(BleScanDevice(name, device.address, result.rssi))
            } catch (error: Exception) {
                stopScan()
                onError("BLE_SCAN ${exceptionText(error)}")
            }
        }
    }

    override fun onScanFailed(errorCode: Int) {
        runOnMain {
            if (scanCallback != this) return@runOnMain
            stopScan()
            onError("BLE_SCAN_FAILED code=$errorCode; api=${Build.VERSION.SDK_INT}")
        }
    }
}
