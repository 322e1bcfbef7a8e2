/*
 * Provides the Bluetooth side of the BLE tests. BleModule and its two instances describe each
 * module, bluetoothAdapter and advertise prepare the shadow adapter and scanner, and Peripheral
 * plays the far end of one link. A Peripheral must exist before the module connects, because its
 * interceptor puts it in place of the module's GATT callback when that link opens. From then on
 * each event is recorded and forwarded to the module. Command-write acknowledgements can be held
 * and released, which lets tests queue frames behind an unacknowledged one.
 */
package uts.sdk.modules

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** What the tests need of a BLE module: its name, its device-name prefix, its UUIDs and adapterState's methodId. */
class BleModule(val name: String, val prefix: String, val uuids: List<UUID>, val adapterStateId: Int)

/**
 * uuids always run service, CMD, NOTIFY, STATE; the tests and Peripheral index them 0 to 3.
 */
val RT02_BLE = BleModule("rt02-ble", "RT02", listOf(
    uts.sdk.modules.rt02Ble.UUID_SERVICE, uts.sdk.modules.rt02Ble.UUID_CMD, uts.sdk.modules.rt02Ble.UUID_NOTIFY, uts.sdk.modules.rt02Ble.UUID_STATE,
), 7)
val ZYR51_BLE = BleModule("zyr51-ble", "ZYR51v", listOf(
    uts.sdk.modules.zyr51Ble.UUID_SERVICE, uts.sdk.modules.zyr51Ble.UUID_CMD, uts.sdk.modules.zyr51Ble.UUID_NOTIFY, uts.sdk.modules.zyr51Ble.UUID_STATE,
), 8)

/** The Bluetooth adapter under Robolectric, switched on. */
fun bluetoothAdapter(): BluetoothAdapter =
    RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter.also {
        shadowOf(it).setState(BluetoothAdapter.STATE_ON)
    }

/** An advertiser that the scanner will report, with its name in the advertisement. */
fun advertise(mac: String, name: String, rssi: Int) {
    // One advertising structure: a length byte, type 0x09 for the complete local name, then the
    // name bytes. For RT02-01 that is 8, 0x09 and seven bytes.
    val record = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
    // The scan result is queued on the shadow scanner, to be reported by the next scan.
    val result = ScanResult(bluetoothAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(record), rssi, 0L)
    shadowOf(bluetoothAdapter().bluetoothLeScanner).addScanResult(result)
}

/**
 * The peripheral's side of one BLE link, fed through Robolectric's Bluetooth shadows: its service
 * table (CMD allowing write-without-response, NOTIFY and STATE each with a CCCD), and what reaches
 * it. It stands between the shadow's GATT and the module's callback, so the test sees each request
 * and decides when a command write is acknowledged.
 */
class Peripheral(val mac: String, name: String, ble: BleModule, withService: Boolean = true) : BluetoothGattCallback() {
    private val cmd = ble.uuids[1]
    /**
     * Without the service, the table sits under a random UUID, so the module cannot find the
     * service it expects.
     */
    private val table = BluetoothGattService(if (withService) ble.uuids[0] else UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    /**
     * Maps CMD, NOTIFY and STATE to their characteristics. CMD is write-without-response and the
     * other two notify, and all three go into the one service table.
     */
    private val characteristics = ble.uuids.drop(1).associateWith { uuid ->
        val props = if (uuid == cmd) BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE else BluetoothGattCharacteristic.PROPERTY_NOTIFY
        BluetoothGattCharacteristic(uuid, props, BluetoothGattCharacteristic.PERMISSION_WRITE).also { characteristic ->
            if (uuid != cmd) {
                // The standard Client Characteristic Configuration Descriptor UUID, which the
                // module writes to enable notifications.
                characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), BluetoothGattDescriptor.PERMISSION_WRITE))
            }
            table.addCharacteristic(characteristic)
        }
    }
    /**
     * Set only by the interceptor, so accept, notify and acknowledge throw if called before the
     * module connects.
     */
    private lateinit var gatt: BluetoothGatt
    private lateinit var module: BluetoothGattCallback

    /** CCCD writes and MTU requests, in order. */
    val requests = mutableListOf<String>()
    /**
     * Each command write the peripheral saw, as unsigned byte values.
     */
    val writes = mutableListOf<List<Int>>()
    /**
     * While true, write acknowledgements wait in pendingAcks until acknowledge runs.
     */
    var holdAcks = false
    private val pendingAcks = mutableListOf<() -> Unit>()

    init {
        val device = bluetoothAdapter().getRemoteDevice(mac)
        shadowOf(device).setName(name)
        // Runs when the module opens a GATT link to this device. The module's callback is kept and
        // this object takes its place, so every event passes through here first.
        shadowOf(device).setGattConnectionInterceptor { newGatt ->
            gatt = newGatt
            module = shadowOf(newGatt).gattCallback
            shadowOf(newGatt).gattCallback = this
            shadowOf(newGatt).addDiscoverableService(table)
            // Lets the module enable notifications on every characteristic.
            characteristics.values.forEach { shadowOf(newGatt).allowCharacteristicNotification(it) }
        }
    }

    /** The peripheral accepts the connection that the module asked for. */
    fun accept() = shadowOf(gatt).notifyConnection(mac)

    /**
     * Calls the module's callback directly, on the caller's thread, with the value passed as an
     * argument.
     */
    fun notify(uuid: UUID, vararg bytes: Int) =
        module.onCharacteristicChanged(gatt, characteristics.getValue(uuid), ByteArray(bytes.size) { bytes[it].toByte() })

    /** Below API 33 the stack puts each value into the characteristic, then calls back on its own thread. */
    fun notifyBeforeApi33(uuid: UUID, vararg values: Int) = Thread {
        val characteristic = characteristics.getValue(uuid)
        // The characteristic's value is overwritten before each callback, one byte per call.
        values.forEach { characteristic.value = byteArrayOf(it.toByte()); module.onCharacteristicChanged(gatt, characteristic) }
    }.apply { start(); join() }

    fun acknowledge() {
        // Copied and cleared before running. An acknowledgement that sets off the next write adds
        // to pendingAcks, and it must not change the list being walked.
        val acks = pendingAcks.toList()
        pendingAcks.clear()
        acks.forEach { it() }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = module.onConnectionStateChange(gatt, status, newState)

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = module.onServicesDiscovered(gatt, status)

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        // Records the characteristic and the bytes written, for example CCCD, the NOTIFY UUID and
        // [1, 0] when notifications are turned on.
        requests.add("CCCD " + descriptor.characteristic.uuid + " " + descriptor.value.toList())
        module.onDescriptorWrite(gatt, descriptor, status)
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        requests.add("MTU $mtu")
        module.onMtuChanged(gatt, mtu, status)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // Masked with 0xFF, so a byte such as 200, stored as -56, is recorded as 200.
        writes.add(characteristic.value.map { it.toInt() and 0xFF })
        // The module's write callback is deferred so that holdAcks can delay it.
        pendingAcks.add { module.onCharacteristicWrite(gatt, characteristic, status) }
        if (!holdAcks) acknowledge()
    }
}
