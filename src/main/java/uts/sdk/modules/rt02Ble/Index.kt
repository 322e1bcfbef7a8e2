/*
 * Exposes module-level functions that let script code scan for, connect to and write to BLE
 * devices, and read the adapter state. Two shared structures hold the state: scanCallback holds
 * the one active scan, and links maps each MAC string to its per-device Rt02GattCallback.
 * startScan and connect both call stopScan first, so a new scan or connection ends any scan in
 * progress. Helpers check runtime permissions, fetch the adapter, convert between number arrays
 * and bytes, and turn GATT and write result codes into readable labels.
 */
package uts.sdk.modules.rt02Ble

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
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import java.util.UUID

/** RT02 BLE UUID */
val UUID_SERVICE: UUID = UUID.fromString("0000FF00-5254-3032-0001-52544F323032");
val UUID_CMD: UUID = UUID.fromString("0000FF01-5254-3032-0001-52544F323032");
val UUID_NOTIFY: UUID = UUID.fromString("0000FF02-5254-3032-0001-52544F323032");
val UUID_STATE: UUID = UUID.fromString("0000FF03-5254-3032-0001-52544F323032");
val UUID_CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
/**
 * Upper bound on the number of entries in links, checked by connect before anything else is
 * created.
 */
val MAX_LINKS: Int = 4;
/** 设备名前缀 */
val NAME_PREFIX: String = "RT02";
/** 请求协商的 MTU */
val MTU_REQUEST: Int = 247;
/** 可接受的最小 MTU */
val MIN_MTU: Int = 30;
/** 单帧最大字节数 */
val MAX_FRAME_BYTES: Int = 27
/** GATT 操作超时（毫秒） */
val OPERATION_TIMEOUT_MS: Int = 8000
/** 连接超时（毫秒） */
val CONNECT_TIMEOUT_MS: Int = 20000
/**
 * Used by runOnMain for posting, and passed to connectGatt on API 26+ so GATT callbacks are
 * delivered on the main looper.
 */
val mainHandler = Handler(Looper.getMainLooper());
/**
 * Null whenever no scan is running; stopScan clears it first, so a second stopScan call returns
 * early.
 */
var scanCallback: Rt02ScanCallback? = null;
/**
 * Keyed by the exact options.mac string; connect stores the entry before the GATT connection is
 * even attempted.
 */
val links = Map<String, Rt02GattCallback>();
/**
 * Runs inline when already on the main thread, so a main-thread caller sees the action finish
 * before return; otherwise it queues it on mainHandler.
 */
fun runOnMain(action: () -> Unit): Unit {
  if (Looper.myLooper() == Looper.getMainLooper()) {
    action();
  } else {
    mainHandler.post(MainThreadTask(action));
  }
}
/**
 * Reports each failed precondition through options.onError and returns without scanning; both
 * permissions are required because stopScan needs the same pair.
 */
val startScan: (options: BleScanOptions) -> Unit = fun(options: BleScanOptions): Unit {
  if (!hasScanPermission() || !hasConnectPermission()) {
    options.onError?.invoke("缺少“附近设备”权限：scan=" + hasScanPermission() + "; connect=" + hasConnectPermission());
    return;
  }
  try {
    val adapter = adapterOf();
    if (adapter == null || !adapter.isEnabled) {
      options.onError?.invoke("蓝牙未开启");
      return;
    }

    // Ends any earlier scan, which also notifies the previous callback, so only one
    // Rt02ScanCallback is ever registered.
    stopScan();
    val scanner = adapter.getBluetoothLeScanner();
    if (scanner == null) {
      options.onError?.invoke("当前设备不支持 BLE 扫描");
      return;
    }
    val callback = Rt02ScanCallback(options);
    scanCallback = callback;
    // No filter list is passed, so every advertisement reaches the callback; a report delay of 0
    // delivers results one by one instead of batched.
    scanner.startScan(null, ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
      .setReportDelay(0L)
      .build(), callback);
  } catch (e: Exception) {
    // scanCallback may already be set above, so this clears it and notifies the callback before
    // the error is reported.
    stopScan();
    options.onError?.invoke("BLE_SCAN " + exceptionText(e));
  }
};
val stopScan: () -> Unit = fun(): Unit {
  val closing = scanCallback;
  scanCallback = null;
  if (closing == null) {
    return;
  }
  // Without permissions the platform stop is skipped, but the callback below is still told the
  // scan ended.
  if (hasScanPermission() && hasConnectPermission()) {
    try {
      val adapter = adapterOf();
      if (adapter != null && adapter.isEnabled) {
        val scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
          scanner.stopScan(closing);
        }
      }
    } catch (e: Exception) {
      Log.w("RT02BLE", "stopScan " + exceptionText(e));
    }
  }
  // notifyStopped always runs on the main thread, whatever happened with permissions, adapter or
  // scanner.
  runOnMain({ closing.notifyStopped() });
};
/**
 * Checks run in order: permission, capacity, then duplicate MAC. With four links open, a request
 * for an already linked MAC gets the limit message, not the duplicate one.
 */
val connect: (options: BleConnectOptions) -> Unit = fun(options: BleConnectOptions): Unit {
  if (!hasConnectPermission()) {
    options.onError?.invoke(options.mac, "缺少“附近设备”权限：BLUETOOTH_CONNECT denied; api=" + Build.VERSION.SDK_INT);
    return;
  }
  if (links.size >= MAX_LINKS) {
    options.onError?.invoke(options.mac, "最多同时连接 " + MAX_LINKS + " 个设备");
    return;
  }
  if (links.has(options.mac)) {
    options.onError?.invoke(options.mac, "该设备已连接");
    return;
  }
  var callback = Rt02GattCallback(options);
  // From here on the MAC counts as connected for isConnected and the capacity check, which is why
  // each failure path below calls dispose.
  links.set(options.mac, callback);
  try {
    val adapter = adapterOf();
    if (adapter == null || !adapter.isEnabled) {
      callback.dispose();
      options.onError?.invoke(options.mac, "蓝牙未开启");
      return;
    }

    var device: BluetoothDevice = adapter.getRemoteDevice(options.mac);
    stopScan();
    var androidContext = UTSAndroid.getAppContext();
    if (androidContext == null) {
      callback.dispose();
      options.onError?.invoke(options.mac, "无法获取 Android Context");
      return;
    }

    var gatt: BluetoothGatt?;
    // The API 26+ overload pins the LE 1M PHY and mainHandler; the older overload takes no
    // handler, so its callback thread is chosen by the platform.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // autoConnect false requests a direct connection.
      gatt = device.connectGatt(androidContext, false, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, mainHandler);
    } else {
      gatt = device.connectGatt(androidContext, false, callback, BluetoothDevice.TRANSPORT_LE);
    }

    if (gatt == null) {
      callback.dispose();
      options.onError?.invoke(options.mac, "发起连接失败：connectGatt returned null");
      return;
    }
    // gatt must be set before start, since the callback works through this handle.
    callback.gatt = gatt;
    callback.start();
  } catch (e: Exception) {
    callback.dispose();
    options.onError?.invoke(options.mac, "connectGatt " + exceptionText(e));
  }
};
/**
 * An unknown MAC is ignored without any error.
 */
val disconnect: (mac: String) -> Unit = fun(mac: String): Unit {
  var callback = links.get(mac);
  if (callback != null) {
    callback.dispose();
  }
};
/**
 * True from the moment connect stores the entry, which is before the GATT link is up.
 */
val isConnected: (mac: String) -> Boolean = fun(mac: String): Boolean {
  return links.has(mac);
};
val connectedCount: () -> Number = fun(): Number {
  return links.size;
};
/**
 * Returns false only when no entry exists for the MAC; otherwise a null key or latestOnly is given
 * its default and the result of enqueueWrite is passed through.
 */
val write: (mac: String, data: UTSArray<Number>, key: String?, latestOnly: Boolean?) -> Boolean = fun(mac: String, data: UTSArray<Number>, key: String?, latestOnly: Boolean?): Boolean {
  var callback = links.get(mac);
  if (callback == null) {
    return false;
  }
  return callback.enqueueWrite(data, key ?: "", latestOnly ?: false);
};
/**
 * Returns -2 without the connect permission, -1 with no adapter or on an exception, else the
 * platform STATE_* code (for example STATE_ON is 12), so the sentinels never collide with a real
 * state.
 */
val adapterState: () -> Number = fun(): Number {
  if (!hasConnectPermission()) {
    return -2;
  }
  try {
    val adapter = adapterOf();
    if (adapter == null) {
      return -1;
    }
    return adapter.state;
  } catch (e: Exception) {
    return -1;
  }
};
/**
 * Without an app context every permission reads as not granted.
 */
fun hasPermission(name: String): Boolean {
  var androidContext = UTSAndroid.getAppContext();
  if (androidContext == null) {
    return false;
  }
  return androidContext.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
}
/**
 * Before Android 12 there is no BLUETOOTH_CONNECT runtime permission, so the check passes.
 */
fun hasConnectPermission(): Boolean {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    return hasPermission("android.permission.BLUETOOTH_CONNECT");
  }
  return true;
}
fun hasScanPermission(): Boolean {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    return hasPermission("android.permission.BLUETOOTH_SCAN");
  }
  return true;
}
fun exceptionText(e: Exception): String {
  return e.toString();
}
/**
 * The cast throws if the service is missing, so every caller shown here calls this inside try.
 */
fun adapterOf(): BluetoothAdapter? {
  var androidContext = UTSAndroid.getAppContext();
  if (androidContext == null) {
    return null;
  }
  val bluetoothManager = androidContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager;
  return bluetoothManager.getAdapter();
}
/** 将数值数组转换为字节数组，每个值限制在 0..255 */
fun toByteArray(data: UTSArray<Number>): ByteArray {
  // Values are clamped, not wrapped: [-5, 300, 128] becomes bytes 0, 255, 128, and 128 is stored
  // as signed -128.
  val bytes = ByteArray(data.length.toInt());
  for (index in 0 until bytes.size) {
    var value: Number = data[index];
    if (value < 0) {
      value = 0;
    }
    if (value > 255) {
      value = 255;
    }
    bytes[index] = value.toByte();
  }
  return bytes;
}
/** 将字节数组转换为无符号数值数组 */
fun toNumberArray(data: ByteArray?): UTSArray<Number> {
  var output: UTSArray<Number> = UTSArray();
  // A null array gives an empty result rather than null.
  if (data == null) {
    return output;
  }
  for (index in 0 until data.size) {
    // Kotlin bytes are signed, so adding 256 restores 0..255; for example byte -1 becomes 255.
    var value = data.get(index).toInt();
    if (value < 0) {
      value = value + 256;
    }
    output.push(value);
  }
  return output;
}
/**
 * Each label keeps the numeric code in parentheses; 133 has no named constant here, so it is
 * matched as a literal, and unmatched codes become GATT_STATUS(n).
 */
fun gattStatusText(status: Int): String {
  return when (status) {
    BluetoothGatt.GATT_SUCCESS -> "GATT_SUCCESS(" + status + ")";
    BluetoothGatt.GATT_READ_NOT_PERMITTED -> "GATT_READ_NOT_PERMITTED(" + status + ")";
    BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> "GATT_WRITE_NOT_PERMITTED(" + status + ")";
    BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> "GATT_INSUFFICIENT_AUTHENTICATION(" + status + ")";
    BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> "GATT_REQUEST_NOT_SUPPORTED(" + status + ")";
    BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> "GATT_INSUFFICIENT_ENCRYPTION(" + status + ")";
    BluetoothGatt.GATT_INVALID_OFFSET -> "GATT_INVALID_OFFSET(" + status + ")";
    BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION -> "GATT_INSUFFICIENT_AUTHORIZATION(" + status + ")";
    BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH -> "GATT_INVALID_ATTRIBUTE_LENGTH(" + status + ")";
    BluetoothGatt.GATT_CONNECTION_CONGESTED -> "GATT_CONNECTION_CONGESTED(" + status + ")";
    BluetoothGatt.GATT_CONNECTION_TIMEOUT -> "GATT_CONNECTION_TIMEOUT(" + status + ")";
    BluetoothGatt.GATT_FAILURE -> "GATT_FAILURE(" + status + ")";
    133 -> "GATT_ERROR(" + status + ")";
    else -> "GATT_STATUS(" + status + ")";
  };
}
/**
 * A single when mixes BluetoothStatusCodes and BluetoothGatt values; the first branch that matches
 * supplies the label, and codes with no branch become UNKNOWN_RESULT(n).
 */
fun writeResultText(result: Int): String {
  return when (result) {
    BluetoothStatusCodes.SUCCESS -> "SUCCESS(" + result + ")";
    BluetoothStatusCodes.ERROR_BLUETOOTH_NOT_ENABLED -> "ERROR_BLUETOOTH_NOT_ENABLED(" + result + ")";
    BluetoothStatusCodes.ERROR_BLUETOOTH_NOT_ALLOWED -> "ERROR_BLUETOOTH_NOT_ALLOWED(" + result + ")";
    BluetoothStatusCodes.ERROR_DEVICE_NOT_BONDED -> "ERROR_DEVICE_NOT_BONDED(" + result + ")";
    4 -> "ERROR_PROFILE_SERVICE_NOT_BOUND(" + result + ")";
    BluetoothStatusCodes.ERROR_MISSING_BLUETOOTH_CONNECT_PERMISSION -> "ERROR_MISSING_BLUETOOTH_CONNECT_PERMISSION(" + result + ")";
    BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED -> "ERROR_GATT_WRITE_NOT_ALLOWED(" + result + ")";
    BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY -> "ERROR_GATT_WRITE_REQUEST_BUSY(" + result + ")";
    133 -> "GATT_ERROR(" + result + ")";
    BluetoothGatt.GATT_CONNECTION_CONGESTED -> "GATT_CONNECTION_CONGESTED(" + result + ")";
    BluetoothGatt.GATT_CONNECTION_TIMEOUT -> "GATT_CONNECTION_TIMEOUT(" + result + ")";
    BluetoothGatt.GATT_FAILURE -> "GATT_FAILURE(" + result + ")";
    -1 -> "LEGACY_WRITE_RETURNED_FALSE(-1)";
    else -> "UNKNOWN_RESULT(" + result + ")";
  };
}
