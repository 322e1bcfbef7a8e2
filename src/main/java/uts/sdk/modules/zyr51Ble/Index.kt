/*
 * Exposes Android BLE operations as top-level function values: scanning through a single active
 * scan callback, GATT connections tracked in links by MAC address, and per-link write and notify
 * queues handled by each link's callback object. Before touching the platform, every entry point
 * checks the runtime Bluetooth permissions, which are only required from Android 12, and usually
 * the adapter state too. Failures are reported as text through the caller's onError instead of
 * being thrown. connect stops any running scan before it connects. The helpers at the end convert
 * between arrays of numbers 0..255 and byte arrays, and turn status codes into readable labels.
 */
package uts.sdk.modules.zyr51Ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo

import java.security.SecureRandom
import java.util.UUID

val UUID_SERVICE: UUID = UUID.fromString("7a5951a0-51a0-4000-8000-000000000000")
val UUID_CMD: UUID = UUID.fromString("7a5951a0-51a0-4000-8000-000000000001")
val UUID_NOTIFY: UUID = UUID.fromString("7a5951a0-51a0-4000-8000-000000000002")
val UUID_STATE: UUID = UUID.fromString("7a5951a0-51a0-4000-8000-000000000003")
val UUID_CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
val MAX_LINKS: Int = 4
val NAME_PREFIX: String = "ZYR51v"
val MTU_REQUEST: Int = 247
val MIN_MTU: Int = 30
val MAX_FRAME_BYTES: Int = 27
val OPERATION_TIMEOUT_MS: Int = 8000
val CONNECT_TIMEOUT_MS: Int = 20000

/**
 * Handler bound to the main looper, used by runOnMain and passed to connectGatt on API 26 and
 * later so GATT callbacks are delivered on the main thread.
 */
val mainHandler = Handler(Looper.getMainLooper())
val secureRandom = SecureRandom()
/**
 * Holds the scan currently running, or null; startScan replaces it through stopScan, so at most
 * one callback is registered at a time.
 */
var scanCallback: Zyr51ScanCallback? = null

val startScan: (options: BleScanOptions) -> Unit = fun(options: BleScanOptions) {
    // Both permissions are required to scan, and the error text reports each flag so the caller
    // can see which one is missing.
    if (!hasScanPermission() || !hasConnectPermission()) {
        options.onError?.invoke("缺少“附近设备”权限：scan=${hasScanPermission()}; connect=${hasConnectPermission()}")
        return
    }
    try {
        val adapter = adapterOf()
        if (adapter == null || !adapter.isEnabled) {
            options.onError?.invoke("蓝牙未开启")
            return
        }
        // Any previous scan is stopped first, so its callback gets notifyStopped before the new
        // one is registered.
        stopScan()
        val scanner = adapter.getBluetoothLeScanner()
        if (scanner == null) {
            options.onError?.invoke("当前设备不支持 BLE 扫描")
            return
        }
        val callback = Zyr51ScanCallback(options)
        scanCallback = callback
        // A null filter list reports every advertising device; low-latency mode with a report
        // delay of 0 delivers each result as it arrives rather than in batches.
        scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build(), callback)
    } catch (e: Exception) {
        // Clears the callback that may already be stored in scanCallback before the error is
        // reported.
        stopScan()
        options.onError?.invoke("BLE_SCAN ${exceptionText(e)}")
    }
}

val stopScan: () -> Unit = fun() {
    val callback = scanCallback
    if (callback == null) {
        return
    }
    // Cleared before the platform call, so a repeated stopScan returns early even if stopping
    // below throws.
    scanCallback = null
    // Without permissions the platform stop is skipped, but the callback is still told it has
    // stopped.
    if (hasScanPermission() && hasConnectPermission()) {
        try {
            val adapter = adapterOf()
            if (adapter != null && adapter.isEnabled()) {
                val scanner = adapter.getBluetoothLeScanner()
                if (scanner != null) {
                    scanner.stopScan(callback)
                }
            }
        } catch (e: Exception) {
            Log.w("ZYR51BLE", "stopScan ${exceptionText(e)}")
        }
    }
    // notifyStopped always runs on the main thread, inline when already there.
    runOnMain {
        callback.notifyStopped()
    }
}

/**
 * One entry per MAC address. An entry counts toward MAX_LINKS, isConnected and connectedCount from
 * the moment connect stores it, before the link is actually up.
 */
val links = Map<String, Zyr51GattCallback>()

val connect: (options: BleConnectOptions) -> Unit = fun(options: BleConnectOptions) {
    if (!hasConnectPermission()) {
        options.onError?.invoke(options.mac, "缺少“附近设备”权限：BLUETOOTH_CONNECT denied; api=${Build.VERSION.SDK_INT}")
        return
    }
    // The limit is checked before the duplicate check, so with four links open even an
    // already-linked MAC gets the limit error.
    if (links.size >= MAX_LINKS) {
        options.onError?.invoke(options.mac, "最多同时连接 ${MAX_LINKS} 个设备")
        return
    }
    if (links.has(options.mac)) {
        options.onError?.invoke(options.mac, "该设备已连接")
        return
    }
    val callback = Zyr51GattCallback(options)
    // Stored before the attempt so a second connect to the same MAC is rejected; each failure path
    // below calls dispose on this callback.
    links.set(options.mac, callback)
    try {
        val adapter = adapterOf()
        if (adapter == null || !adapter.isEnabled) {
            callback.dispose()
            options.onError?.invoke(options.mac, "蓝牙未开启")
            return
        }
        // A malformed address makes getRemoteDevice throw, which ends in the catch block below.
        val device = adapter.getRemoteDevice(options.mac)
        stopScan()
        val context = UTSAndroid.getAppContext()
        if (context == null) {
            callback.dispose()
            options.onError?.invoke(options.mac, "无法获取 Android Context")
            return
        }
        var gatt: BluetoothGatt?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // autoConnect false makes a direct attempt over the LE transport with the 1M PHY, with
            // callbacks posted to mainHandler.
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, mainHandler)
        } else {
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        }
        if (gatt == null) {
            callback.dispose()
            options.onError?.invoke(options.mac, "发起连接失败：connectGatt returned null")
            return
        }
        // gatt is assigned before start so the callback holds the handle when it starts.
        callback.gatt = gatt
        callback.start()
    } catch (e: Exception) {
        callback.dispose()
        options.onError?.invoke(options.mac, "connectGatt ${exceptionText(e)}")
    }
}

val disconnect: (mac: String) -> Unit = fun(mac: String) {
    val callback = links.get(mac)
    if (callback != null) {
        callback.dispose()
    }
}

val isConnected: (mac: String) -> Boolean = fun(mac: String): Boolean {
    return links.has(mac)
}

val connectedCount: () -> Number = fun(): Number {
    return links.size
}

val write: (mac: String, data: UTSArray<Number>, key: String?, latestOnly: Boolean?) -> Boolean = fun(mac: String, data: UTSArray<Number>, key: String?, latestOnly: Boolean?): Boolean {
    val callback = links.get(mac)
    if (callback == null) {
        return false
    }
    // Returns false for an unknown MAC; otherwise a missing key becomes an empty string,
    // latestOnly defaults to false, and the callback's enqueue result is passed back.
    return callback.enqueueWrite(data, key ?: "", latestOnly ?: false)
}

val readNotify: (mac: String) -> UTSArray<Number> = fun(mac: String): UTSArray<Number> {
    val callback = links.get(mac)
    if (callback == null) {
        // An unknown MAC yields an empty array, not an error.
        return UTSArray<Number>()
    }
    return callback.dequeueNotify()
}

/**
 * 蓝牙适配器状态：-2=缺少 BLUETOOTH_CONNECT 权限；-1=无蓝牙适配器/异常；
 * 其余为 BluetoothAdapter.getState() 的返回值。
 */
val adapterState: () -> Number = fun(): Number {
    // The permission check comes first, so -2 is returned even when no adapter exists.
    if (!hasConnectPermission()) {
        return -2
    }
    try {
        val adapter = adapterOf()
        if (adapter == null) {
            return -1
        }
        return adapter.getState()
    } catch (e: Exception) {
        return -1
    }
}

val randomBytes: (size: Number) -> UTSArray<Number> = fun(size: Number): UTSArray<Number> {
    // Rounds, then clamps to 0..64; for example 16.6 gives 17, 70 gives 64 and -3 gives 0.
    val length = Math.max(0, Math.min(64, Math.round(size))).toInt()
    val bytes = ByteArray(length)
    secureRandom.nextBytes(bytes)
    return toNumberArray(bytes)
}

fun hasPermission(name: String): Boolean {
    val context = UTSAndroid.getAppContext() ?: return false
    return context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED
}

fun hasScanPermission(): Boolean {
    // Below API 31 there is no runtime BLUETOOTH_SCAN permission, so the check passes.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || hasPermission("android.permission.BLUETOOTH_SCAN")
}

fun hasConnectPermission(): Boolean {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || hasPermission("android.permission.BLUETOOTH_CONNECT")
}

fun exceptionText(e: Exception): String = e.toString()

fun adapterOf(): BluetoothAdapter? {
    // Returns null when no app context is available; callers treat that like a missing adapter.
    val context = UTSAndroid.getAppContext() ?: return null
    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    return manager.adapter
}

/**
 * Runs the action synchronously when called on the main thread, otherwise posts it to run later.
 */
fun runOnMain(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        action()
        return
    }
    mainHandler.post(MainThreadTask(action))
}

fun toByteArray(data: UTSArray<Number>): ByteArray {
    val length = data.length.toInt()
    val result = ByteArray(length)
    for (i in 0 until length) {
        // 超出 0..255 的值截断到边界
        var v: Number = data[i]
        // Clamps to 0..255, so -5 stores 0 and 300 stores 255; 200 is stored as the signed byte
        // -56, which has the same bits.
        if (v.compareTo(0) < 0) {
            v = 0
        }
        if (v.compareTo(255) > 0) {
            v = 255
        }
        result[i] = v.toByte()
    }
    return result
}

fun toNumberArray(data: ByteArray?): UTSArray<Number> {
    val result = UTSArray<Number>()
    if (data == null) {
        return result
    }
    for (i in 0 until data.size) {
        val value = data[i].toInt()
        // Kotlin bytes are signed, so 256 is added to negatives; -56 comes back as 200, the
        // inverse of toByteArray.
        result.push(if (value < 0) value + 256 else value)
    }
    return result
}

/**
 * Labels a GATT status with its name and number; 133 has no constant here, so it is matched
 * literally, and unlisted codes fall back to GATT_STATUS(n).
 */
fun gattStatusText(status: Int): String = when (status) {
    BluetoothGatt.GATT_SUCCESS -> "GATT_SUCCESS(0)"
    BluetoothGatt.GATT_READ_NOT_PERMITTED -> "GATT_READ_NOT_PERMITTED(2)"
    BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> "GATT_WRITE_NOT_PERMITTED(3)"
    BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> "GATT_INSUFFICIENT_AUTHENTICATION(5)"
    BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> "GATT_REQUEST_NOT_SUPPORTED(6)"
    BluetoothGatt.GATT_INVALID_OFFSET -> "GATT_INVALID_OFFSET(7)"
    BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION -> "GATT_INSUFFICIENT_AUTHORIZATION(8)"
    BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH -> "GATT_INVALID_ATTRIBUTE_LENGTH(13)"
    BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> "GATT_INSUFFICIENT_ENCRYPTION(15)"
    BluetoothGatt.GATT_CONNECTION_CONGESTED -> "GATT_CONNECTION_CONGESTED(143)"
    BluetoothGatt.GATT_CONNECTION_TIMEOUT -> "GATT_CONNECTION_TIMEOUT(147)"
    BluetoothGatt.GATT_FAILURE -> "GATT_FAILURE(257)"
    133 -> "GATT_ERROR(133)"
    else -> "GATT_STATUS(${status})"
}

/**
 * Labels a write result, covering BluetoothStatusCodes values, some GATT statuses and -1 for a
 * legacy write returning false; anything else is UNKNOWN_RESULT(n).
 */
fun writeResultText(result: Int): String = when (result) {
    BluetoothStatusCodes.SUCCESS -> "SUCCESS(0)"
    BluetoothStatusCodes.ERROR_BLUETOOTH_NOT_ENABLED -> "ERROR_BLUETOOTH_NOT_ENABLED(1)"
    BluetoothStatusCodes.ERROR_BLUETOOTH_NOT_ALLOWED -> "ERROR_BLUETOOTH_NOT_ALLOWED(2)"
    BluetoothStatusCodes.ERROR_DEVICE_NOT_BONDED -> "ERROR_DEVICE_NOT_BONDED(3)"
    4 -> "ERROR_PROFILE_SERVICE_NOT_BOUND(4)"
    BluetoothStatusCodes.ERROR_MISSING_BLUETOOTH_CONNECT_PERMISSION -> "ERROR_MISSING_BLUETOOTH_CONNECT_PERMISSION(6)"
    BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED -> "ERROR_GATT_WRITE_NOT_ALLOWED(200)"
    BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY -> "ERROR_GATT_WRITE_REQUEST_BUSY(201)"
    133 -> "GATT_ERROR(133)"
    BluetoothGatt.GATT_CONNECTION_CONGESTED -> "GATT_CONNECTION_CONGESTED(143)"
    BluetoothGatt.GATT_CONNECTION_TIMEOUT -> "GATT_CONNECTION_TIMEOUT(147)"
    BluetoothGatt.GATT_FAILURE -> "GATT_FAILURE(257)"
    -1 -> "LEGACY_WRITE_RETURNED_FALSE(-1)"
    else -> "UNKNOWN_RESULT(${result})"
}
