/*
 * Exercises both BLE modules through the bridge against Robolectric's Bluetooth shadows. It covers
 * scanning filtered by name prefix, link set-up with its notification and MTU requests, paced
 * command writes, notification delivery, links that are refused or fail, and the adapter state.
 * The far end of each link is a Peripheral, created before connect so it can capture the GATT the
 * module opens and record everything that arrives. The four Recorder callbacks are shared by every
 * connect in a test and cleared between phases; tearDown disconnects every MAC and stops scanning
 * on both modules.
 */
package uts.sdk.modules

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattDescriptor
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.rt02Ble.BleScanDevice as Rt02Device
import uts.sdk.modules.zyr51Ble.BleScanDevice as Zyr51Device

/** Both BLE modules take the same paths, so each scenario runs for both. */
@RunWith(RobolectricTestRunner::class)
class BleTest {
    private val rt02 = RT02_BLE
    private val zyr51 = ZYR51_BLE
    private val modules = listOf(rt02, zyr51)
    /**
     * Five MACs, 00:11:22:33:44:01 to :05. Five is one more than the four links a module allows.
     */
    private val macs = (1..5).map { "00:11:22:33:44:0$it" }

    private val onReady = Recorder()
    private val onNotify = Recorder()
    private val onDisconnected = Recorder()
    private val onError = Recorder()

    /**
     * The device name is the prefix, a dash and the MAC's last two digits, for example RT02-01.
     * With withService false the table sits under a random UUID.
     */
    private fun BleModule.peripheral(mac: String, withService: Boolean = true) =
        Peripheral(mac, prefix + "-" + mac.takeLast(2), this, withService)

    /**
     * methodId 2 connects, and the shared recorders receive the callbacks of every link.
     */
    private fun BleModule.connect(mac: String) = Host.call(
        name, 2,
        UTSJSONObject("mac" to mac, "onReady" to onReady, "onNotify" to onNotify, "onDisconnected" to onDisconnected, "onError" to onError),
    )

    /** Connects through the bridge and lets the peripheral answer until the link is ready. */
    private fun BleModule.ready(mac: String): Peripheral = peripheral(mac).also {
        connect(mac)
        // Connecting first lets the peripheral's interceptor capture the new GATT. accept then
        // drives discovery, the CCCD writes and the MTU request through to onReady, which carries
        // the MAC and the device name.
        it.accept()
        assertEquals(listOf(listOf(mac, prefix + "-" + mac.takeLast(2))), onReady.calls)
        // Cleared so assertions that follow see only later onReady calls.
        onReady.calls.clear()
    }

    /**
     * methodId 6 takes the MAC and the bytes, optionally followed by a key and a latestOnly flag.
     */
    private fun BleModule.write(vararg args: Any?) = Host.call(name, 6, *args)

    private fun bytes(vararg values: Int) = UTSArray<Number>().apply { values.forEach { push(it) } }

    @Before
    fun setUp() {
        Host.start()
        Host.grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        bluetoothAdapter()
    }

    @After
    fun tearDown() {
        for (module in modules) {
            // Every MAC is disconnected whether or not the test connected it; methodId 1 then
            // stops the scan.
            macs.forEach { Host.call(module.name, 3, it) }
            Host.call(module.name, 1)
        }
    }

    @Test
    fun scanReportsTheModulesAdvertisers() {
        for (module in modules) {
            // Only the advertiser whose name carries the module's prefix may be reported, so
            // Other-02 must be left out.
            advertise(macs[0], module.prefix + "-01", -40)
            advertise(macs[1], "Other-02", -50)
            val onDevice = Recorder()
            val onStopped = Recorder()
            // Results already queued on the shadow scanner reach onDevice before this call
            // returns, so the recorder can be read at once.
            Host.call(module.name, 0, UTSJSONObject("onDevice" to onDevice, "onStopped" to onStopped, "onError" to onError))
            val found = onDevice.calls.map { (device) ->
                when (device) {
                    is Rt02Device -> listOf(device.name, device.mac, device.rssi)
                    is Zyr51Device -> listOf(device.name, device.mac, device.rssi)
                    else -> device
                }
            }
            assertEquals(listOf(listOf(module.prefix + "-01", macs[0], -40)), found)
            Host.call(module.name, 1)
            // Stopping the scan calls onStopped exactly once.
            assertEquals(1, onStopped.calls.size)
        }
        assertEquals(emptyList<Any>(), onError.calls)
    }

    @Test
    fun connectsAndDisconnects() {
        for (module in modules) {
            val peripheral = module.ready(macs[0])
            val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.toList()
            // Set-up enables notifications on NOTIFY, then on STATE, then asks for an MTU of 247,
            // in that order.
            assertEquals(listOf("CCCD " + module.uuids[2] + " " + enable, "CCCD " + module.uuids[3] + " " + enable, "MTU 247"), peripheral.requests)
            assertEquals(true, Host.call(module.name, 4, macs[0]))
            // methodId 5 counts open links: 1 while connected and 0 after the disconnect.
            assertEquals(1, Host.call(module.name, 5))
            Host.call(module.name, 3, macs[0])
            assertEquals(false, Host.call(module.name, 4, macs[0]))
            assertEquals(0, Host.call(module.name, 5))
        }
        assertEquals(emptyList<Any>(), onError.calls + onDisconnected.calls)
    }

    @Test
    fun writesOneFrameAtATime() {
        for (module in modules) {
            val peripheral = module.ready(macs[0])
            assertEquals(true, module.write(macs[0], bytes(1, 2, 200)))
            assertEquals(listOf(listOf(1, 2, 200)), peripheral.writes)

            // Two latestOnly frames with one key, queued behind an unacknowledged frame, go out as one.
            Thread.sleep(25)
            // With acks held, frame 3 goes out and stays unacknowledged, so frames 4 and 5 wait in
            // the queue. Frame 5 replaces frame 4 because both use key led with latestOnly true.
            peripheral.holdAcks = true
            assertEquals(true, module.write(macs[0], bytes(3)))
            assertEquals(true, module.write(macs[0], bytes(4), "led", true))
            assertEquals(true, module.write(macs[0], bytes(5), "led", true))
            peripheral.holdAcks = false
            peripheral.acknowledge()
            assertEquals(2, peripheral.writes.size) // the next frame waits 20 ms after the acknowledgement
            Thread.sleep(25)
            // Both real time and main-looper time move on 25 ms, so the queued frame goes out
            // whichever clock paces it.
            Host.idle(25)
            assertEquals(listOf(listOf(1, 2, 200), listOf(3), listOf(5)), peripheral.writes)

            // A write to an unknown MAC returns false.
            assertEquals(false, module.write("00:11:22:33:44:99", bytes(1)))
            // A 28-byte frame is refused. The write returns false, the link is dropped, and
            // onDisconnected receives the MAC and a CMD_LENGTH_REJECTED reason.
            assertEquals(false, module.write(macs[0], bytes(*IntArray(28))))
            assertEquals(macs[0], onDisconnected.calls.single()[0])
            assertTrue(onDisconnected.calls.single()[1].toString().contains("CMD_LENGTH_REJECTED"))
            assertEquals(false, Host.call(module.name, 4, macs[0]))
            onDisconnected.calls.clear()
        }
        assertEquals(emptyList<Any>(), onError.calls)
    }

    @Test
    fun deliversNotifications() {
        val peripheral = rt02.ready(macs[0])
        // Each call reaches onNotify at once, as the MAC and the byte list, whether it comes from
        // NOTIFY or from STATE.
        peripheral.notify(rt02.uuids[2], 1, 200)
        peripheral.notify(rt02.uuids[3], 255)
        assertEquals(listOf(listOf(macs[0], listOf(1, 200)), listOf(macs[0], listOf(255))), onNotify.calls)
        onNotify.calls.clear()
        // The older path calls back on another thread. The values are checked after Host.idle(0)
        // runs the main looper's due work, and each arrives as its own call, in order.
        peripheral.notifyBeforeApi33(rt02.uuids[2], 1, 2)
        Host.idle(0)
        assertEquals(listOf(listOf(macs[0], listOf(1)), listOf(macs[0], listOf(2))), onNotify.calls)

        // zyr51-ble also queues each notification. methodId 7 returns the oldest one, then an
        // empty list once the queue is drained, while onNotify still fires for each.
        val queued = zyr51.ready(macs[1])
        queued.notify(zyr51.uuids[2], 1, 200)
        queued.notify(zyr51.uuids[3], 255)
        assertEquals(listOf(1, 200), Host.call(zyr51.name, 7, macs[1]))
        assertEquals(listOf(255), Host.call(zyr51.name, 7, macs[1]))
        assertEquals(emptyList<Any>(), Host.call(zyr51.name, 7, macs[1]))
        assertEquals(2, onNotify.calls.size)
        queued.notifyBeforeApi33(zyr51.uuids[2], 1, 2)
        Host.idle(0)
        assertEquals(listOf(listOf(1), listOf(2)), listOf(Host.call(zyr51.name, 7, macs[1]), Host.call(zyr51.name, 7, macs[1])))
    }

    @Test
    fun refusesOrFailsTheLinksThatCannotBeSetUp() {
        for (module in modules) {
            // The service sits under a random UUID, so set-up fails with MISSING_SERVICE through
            // onError and no link is left counted.
            val stranger = module.peripheral(macs[0], withService = false)
            module.connect(macs[0])
            stranger.accept()
            assertEquals(macs[0], onError.calls.single()[0])
            assertTrue(onError.calls.single()[1].toString().contains("MISSING_SERVICE"))
            assertEquals(0, Host.call(module.name, 5))
            onError.calls.clear()

            // Links that never answer: a second connect to one of them, and a fifth, are refused.
            module.connect(macs[0])
            // The repeated connect to macs[0] is refused while the first is pending. The next
            // three fill the four slots, and macs[4] is refused.
            module.connect(macs[0])
            macs.drop(1).forEach { module.connect(it) }
            assertEquals(listOf(listOf(macs[0], "该设备已连接"), listOf(macs[4], "最多同时连接 4 个设备")), onError.calls)
            assertEquals(4, Host.call(module.name, 5))
            onError.calls.clear()
            // Twenty seconds of looper time let every pending link time out. All four report
            // result=TIMEOUT in connect order, and every slot is freed.
            Host.idle(20_000)
            assertEquals(macs.take(4), onError.calls.map { it[0] })
            assertTrue(onError.calls.all { it[1].toString().contains("result=TIMEOUT") })
            assertEquals(0, Host.call(module.name, 5))
            onError.calls.clear()
        }
    }

    @Test
    fun reportsTheAdapterStateAndRandomBytes() {
        for (module in modules) {
            assertEquals(BluetoothAdapter.STATE_ON, Host.call(module.name, module.adapterStateId))
        }
        // methodId 9 on zyr51-ble returns random bytes: asking for 100 yields 64, and a negative
        // count yields none.
        assertEquals(64, (Host.call(zyr51.name, 9, 100) as UTSArray<*>).size)
        assertEquals(0, (Host.call(zyr51.name, 9, -5) as UTSArray<*>).size)
        // Without BLUETOOTH_CONNECT, the adapter-state call returns -2 instead of a Bluetooth
        // state.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        for (module in modules) {
            assertEquals(-2, Host.call(module.name, module.adapterStateId))
        }
    }
}
