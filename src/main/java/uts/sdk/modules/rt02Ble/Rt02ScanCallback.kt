/*
 * Filters Android BLE scan results down to devices whose name starts with NAME_PREFIX and passes
 * them to the options' onDevice callback through runOnMain. Each callback first checks that it is
 * still the shared scanCallback. A missing connect permission, an exception or a platform scan
 * failure calls stopScan and reports through onError.
 */
package uts.sdk.modules.rt02Ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Build

class Rt02ScanCallback(options: BleScanOptions) : ScanCallback() {

	private var onDevice: (BleScanDevice) -> Unit = options.onDevice
	private var onStopped: (() -> Unit)? = options.onStopped
	/**
	 * A missing onError becomes a no-op, so the error paths can call it without a null check.
	 */
	private var onError: (String) -> Unit = options.onError ?: fun(_: String) {}

	fun notifyStopped() {
		val stopped = onStopped
		if (stopped != null) {
			stopped()
		}
	}

	override fun onScanResult(callbackType: Int, result: ScanResult) {
		runOnMain(fun() {
			// Ignore results delivered to a callback that is no longer the active scan
			if (scanCallback != this) {
				return
			}
			if (!hasConnectPermission()) {
				stopScan()
				onError("BLE_SCAN permission=BLUETOOTH_CONNECT denied")
				return
			}
			try {
				val device = result.device
				var name = ""
				val record = result.scanRecord
				if (record != null) {
					name = record.deviceName ?: ""
				}
				// The name from the scan record wins; the device's own name is used only when the
				// record gives none.
				if (name == "") {
					val deviceName = device.name
					if (deviceName != null) {
						name = deviceName
					}
				}
				if (!name.startsWith(NAME_PREFIX)) {
					return
				}
				onDevice(BleScanDevice(name, device.address, result.rssi))
			} catch (error: Exception) {
				stopScan()
				onError("BLE_SCAN " + exceptionText(error))
			}
		})
	}

	override fun onScanFailed(errorCode: Int) {
		runOnMain(fun() {
			if (scanCallback != this) {
				return
			}
			stopScan()
			onError("BLE_SCAN_FAILED code=" + errorCode + "; api=" + Build.VERSION.SDK_INT)
		})
	}
}
