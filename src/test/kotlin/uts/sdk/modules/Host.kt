/*
 * Gathers the host-side helpers every test uses. Host registers all six modules, attaches a fresh
 * Robolectric activity, grants permissions, replays permission answers, advances the main looper
 * and forwards calls to UTSBridge. Recorder keeps callback arguments for assertions, and
 * microphone feeds a sine wave to ShadowAudioRecord. A test calls Host.start first, because bridge
 * calls and permission requests need the registered modules and the attached activity.
 */
package uts.sdk.modules

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.generated.module.UtsSdkModulesRt02AudioAnalyzerAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesRt02BleAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesRt02ManualAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesRt02PermissionsAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesZyr51AudioAnalyzerAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesZyr51BleAutoRegister
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

/** The host's part in the tests: it registers every module and calls them through UTSBridge. */
object Host {
    fun start(): Activity {
        listOf(
            UtsSdkModulesRt02PermissionsAutoRegister, UtsSdkModulesRt02AudioAnalyzerAutoRegister,
            UtsSdkModulesZyr51AudioAnalyzerAutoRegister, UtsSdkModulesRt02ManualAutoRegister,
            UtsSdkModulesRt02BleAutoRegister, UtsSdkModulesZyr51BleAutoRegister,
        ).forEach { it.registerMethods() }
        // setup() takes the activity through create, start and resume before it is attached.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.attach(RuntimeEnvironment.getApplication(), activity)
        return activity
    }

    fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** The user answers the last permission dialog; the host's activity forwards the answer. */
    fun answer(activity: Activity, vararg results: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        // The request code and permissions come from the recorded request, so results must be
        // given in the order of requestedPermissions.
        UTSAndroid.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    /** Lets the main looper's clock run on by ms, running what falls due. */
    fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Forwards the call to UTSBridge and passes on its return value or exception unchanged.
     */
    fun call(module: String, methodId: Number, vararg args: Any?): Any? = UTSBridge.callMethod(module, methodId, *args)
}

/** A host callback that keeps the arguments of every call. */
class Recorder(val calls: MutableList<List<Any?>> = mutableListOf()) : UTSCallback({ calls.add(it.toList()) })

/** The microphone under Robolectric: a 1 kHz sine at 24 kHz, at the given fraction of full scale. */
fun microphone(amplitude: Double) {
    // Sample counter shared across reads, so the sine continues without a jump between buffers.
    var t = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            // Each sample is amplitude times 32767 times sin(2π·1000·t/24000), which gives 24
            // samples per cycle. At t = 6 with amplitude 0.5 the sample is 16383, and amplitude 0
            // gives silence.
            for (i in 0 until size) buffer[offset + i] = (amplitude * 32767 * sin(2 * PI * 1000 * t++ / 24000)).toInt().toShort()
            // Always fills the whole request, so no read comes back short.
            return size
        }
    })
}
