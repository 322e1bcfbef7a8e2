/*
 * Drives all six modules once, end to end, as a host app would, and prints the results instead of
 * asserting them. It registers each module's generated entry by reflection, attaches a Robolectric
 * activity to UTSAndroid, then walks each module through its main path. Permissions, microphone,
 * files and Bluetooth come from Robolectric shadows and the shared helpers Host, microphone,
 * bluetoothAdapter, advertise and Peripheral. Every step runs on the calling thread except audio
 * capture, which is polled. Registration and the attach happen once, before the first bridge call.
 */
package uts.sdk.modules

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.autoregister.UTSAutoRegisterEntry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import uts.sdk.modules.rt02AudioAnalyzer.AudioAnalyzerFrame
import uts.sdk.modules.rt02Ble.BleScanDevice as Rt02Device
import uts.sdk.modules.zyr51Ble.BleScanDevice as Zyr51Device

/**
 * The host's part, under Robolectric as the Android host: it loads the six modules through their
 * generated entries, then calls each one through UTSBridge and prints what comes back. Run it with
 * `mvn -q test -Dtest=UniHostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class UniHostExample {
    /**
     * Suffixes of the generated registration classes. The class name is UtsSdkModules, then the
     * suffix, then AutoRegister, for example UtsSdkModulesRt02BleAutoRegister.
     */
    private val entries = listOf("Rt02Permissions", "Rt02AudioAnalyzer", "Zyr51AudioAnalyzer", "Rt02Manual", "Rt02Ble", "Zyr51Ble")

    /**
     * Builds a host callback that prints the label followed by every argument the module passes,
     * joined by spaces.
     */
    private fun callback(label: String) = UTSCallback { println((listOf(label) + it).joinToString(" ")) }

    @Test
    fun run() {
        for (entry in entries) {
            // Each generated entry is a Kotlin object, so its single instance sits in the static
            // INSTANCE field and is read with a null receiver.
            val type = Class.forName("io.dcloud.uts.generated.module.UtsSdkModules" + entry + "AutoRegister")
            (type.getField("INSTANCE").get(null) as UTSAutoRegisterEntry).registerMethods()
        }
        val application = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.attach(application, activity)

        // rt02-permissions: the user grants everything it asks for.
        UTSBridge.callMethod("rt02-permissions", 0)
        // Robolectric records the runtime permission request instead of showing a dialog, so the
        // answer is fed back by hand below.
        val request = shadowOf(activity).lastRequestedPermission
        println("rt02-permissions asked for " + request.requestedPermissions.joinToString())
        // Granting in the shadow first makes later permission checks pass. The all-granted result
        // array, one entry per requested permission, then answers the pending request.
        Host.grant(*request.requestedPermissions)
        Host.answer(activity, *IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // The module reports the outcome as log entries under the console tag, read back here from
        // ShadowLog.
        ShadowLog.getLogsForTag("console").forEach { println("rt02-permissions log: " + it.msg) }

        // rt02-audio-analyzer: a 1 kHz tone at half scale on the microphone.
        microphone(0.5)
        // methodId 0 with an onFail option starts the analyzer, methodId 2 returns its latest
        // frame and methodId 1 stops it.
        UTSBridge.callMethod("rt02-audio-analyzer", 0, UTSJSONObject("onFail" to callback("rt02-audio-analyzer onFail")))
        var frame = UTSBridge.callMethod("rt02-audio-analyzer", 2) as AudioAnalyzerFrame
        // Capture runs on its own thread, so the frame is polled every 10 ms until its sequence
        // reaches 16, the point the tests treat as settled.
        while (frame.sequence.toInt() < 16) {
            Thread.sleep(10)
            frame = UTSBridge.callMethod("rt02-audio-analyzer", 2) as AudioAnalyzerFrame
        }
        // Index of the loudest bar. For this 1 kHz tone the tests expect bar 36 of 64.
        val highest = frame.bars.indices.maxBy { frame.bars[it].toDouble() }
        println("rt02-audio-analyzer frame " + frame.sequence + ": volume " + frame.volume + ", highest bar " + highest + " of " + frame.bars.size)
        UTSBridge.callMethod("rt02-audio-analyzer", 1)

        // rt02-manual: a small PDF under the app's files.
        File(application.filesDir, "manual.pdf").writeText("%PDF-1.4\n%%EOF\n")
        // filePath is relative to the app's files folder, where the file was just written.
        // Failures arrive through onError.
        UTSBridge.callMethod("rt02-manual", 0, UTSJSONObject("filePath" to "manual.pdf", "onError" to callback("rt02-manual onError")))
        // The shadow activity records the viewer intent instead of launching it.
        val intent = shadowOf(activity).nextStartedActivity
        println("rt02-manual started " + intent.action + " " + intent.data + " " + intent.type)

        // rt02-ble and zyr51-ble: one peripheral each, fed through the Bluetooth shadows.
        for (ble in listOf(RT02_BLE, ZYR51_BLE)) {
            val module = ble.name
            // One MAC per module, ending in its adapterState methodId: 00:11:22:33:44:07 for
            // rt02-ble and 00:11:22:33:44:08 for zyr51-ble.
            val mac = "00:11:22:33:44:0" + ble.adapterStateId
            // Switches the shadow adapter on before adapterState is read.
            bluetoothAdapter()
            println(module + " adapterState " + UTSBridge.callMethod(module, ble.adapterStateId))
            // The advertised name carries the module's prefix; the scan tests show that names
            // without it are not reported.
            advertise(mac, ble.prefix + "-demo", -42)
            // Each module hands over its own BleScanDevice class, so the callback destructures the
            // first argument and matches both.
            val onDevice = UTSCallback { (device) ->
                when (device) {
                    is Rt02Device -> println(module + " found " + device.name + " " + device.mac + " rssi " + device.rssi)
                    is Zyr51Device -> println(module + " found " + device.name + " " + device.mac + " rssi " + device.rssi)
                }
            }
            UTSBridge.callMethod(module, 0, UTSJSONObject("onDevice" to onDevice, "onStopped" to callback("$module scan stopped")))
            // Built before the connect call, so its interceptor is in place when the module opens
            // the GATT link.
            val peripheral = Peripheral(mac, ble.prefix + "-demo", ble)
            val connectOptions = UTSJSONObject(
                "mac" to mac, "onReady" to callback("$module ready"), "onNotify" to callback("$module notify"),
                "onDisconnected" to callback("$module disconnected"), "onError" to callback("$module error"),
            )
            UTSBridge.callMethod(module, 2, connectOptions)
            // accept reports the connection; the rest of set-up then passes through the
            // peripheral's forwarding callbacks until onReady fires.
            peripheral.accept()
            val bytes = UTSArray<Number>().apply { push(1, 2, 3) }
            // methodId 6 sends the bytes as one command frame and returns whether it was taken.
            // writes lists what actually reached the peripheral.
            println(module + " write " + UTSBridge.callMethod(module, 6, mac, bytes) + ", the peripheral got " + peripheral.writes)
            // A notification on the NOTIFY characteristic. zyr51-ble also queues it for methodId 7
            // to read back.
            peripheral.notify(ble.uuids[2], 7, 200)
            if (ble == ZYR51_BLE) println(module + " readNotify " + UTSBridge.callMethod(module, 7, mac))
            // methodId 3 closes the link, so the isConnected check that follows prints false.
            UTSBridge.callMethod(module, 3, mac)
            println(module + " isConnected " + UTSBridge.callMethod(module, 4, mac))
        }
    }
}
