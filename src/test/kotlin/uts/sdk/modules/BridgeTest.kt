/*
 * Checks the bridge behaviour that every module shares. A call with the wrong argument count, or
 * with an unknown methodId, is refused with a UTSError whose message names the count or the
 * module. The random-bytes call must return its values through the bridge intact.
 */
package uts.sdk.modules

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @Before
    fun setUp() {
        Host.start()
    }

    @Test
    fun randomBytesThroughTheBridge() {
        // One element per requested byte, each a Number in 0..255.
        val bytes = Host.call("zyr51-ble", 9, 8) as UTSArray<*>
        assertEquals(8, bytes.size)
        assertTrue(bytes.all { (it as Number).toInt() in 0..255 })
    }

    @Test
    fun everyModuleRejectsAWrongArgumentCountAndAnUnknownMethod() {
        // One call per module with an argument too many or too few. The error message must report
        // the count that was actually passed.
        val wrongCalls = listOf(
            Triple("rt02-permissions", 0, arrayOf<Any?>("extra")),
            Triple("rt02-audio-analyzer", 0, arrayOf()),
            Triple("zyr51-audio-analyzer", 2, arrayOf<Any?>("extra")),
            Triple("rt02-manual", 0, arrayOf()),
            Triple("rt02-ble", 6, arrayOf<Any?>("00:11:22:33:44:01")),
            Triple("zyr51-ble", 9, arrayOf()),
        )
        for ((module, methodId, args) in wrongCalls) {
            val error = assertThrows(UTSError::class.java) { Host.call(module, methodId, *args) }
            assertTrue(error.message, error.message!!.contains("parameters length error, got " + args.size + " parameters"))
            // methodId 10 is not registered in any of the six modules.
            val unknown = assertThrows(UTSError::class.java) { Host.call(module, 10) }
            assertEquals("methodId 10 not found in module " + module, unknown.message)
        }
    }
}
