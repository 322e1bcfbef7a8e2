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
        val bytes = Host.call("zyr51-ble", 9, 8) as UTSArray<*>
        assertEquals(8, bytes.size)
        assertTrue(bytes.all { (it as Number).toInt() in 0..255 })
        val error = assertThrows(UTSError::class.java) { Host.call("zyr51-ble", 42) }
        assertTrue(error.message!!.contains("zyr51-ble"))
    }
}
