/*
 * Drives one BLE link through a fixed setup sequence, then sends command writes one at a time;
 * each GATT callback is handed to runOnMain before it touches state. start arms a connect timeout.
 * A connection triggers service discovery, discovery queues one CCCD write per notifying
 * characteristic, pumpCccd writes them in turn, and startMtu's result leads to completeReady and
 * onReady. The operation field names the single request awaiting its callback, and handlers drop
 * callbacks that do not match it. After ready, enqueueWrite fills writeQueue and pumpWrites sends
 * one frame per confirmed write; any failure goes through fail and cleanup.
 */
package uts.sdk.modules.rt02Ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.util.Log

import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Nothing resets disposed to false, so after cleanup this object ignores every callback and a new
 * connection needs a new instance.
 */
class Rt02GattCallback(options: BleConnectOptions) : BluetoothGattCallback() {
	/**
	 * Must hold the BluetoothGatt this callback belongs to; isCurrent and
	 * handleConnectionStateChange drop events from any other instance, and cleanup nulls it.
	 */
	var gatt: BluetoothGatt? = null
	var deviceId: String = options.mac

	private var connected = false
	private var disposed = false
	private var servicesReady = false
	private var discoveryStarted = false
	/**
	 * Phase label used only in diagnostics; the operation field, not stage, gates the handlers.
	 */
	private var stage = "CONNECT"
	/**
	 * One of CONNECT, DISCOVER, CCCD, MTU, CMD or IDLE; pumpCccd, startMtu, completeReady and
	 * pumpWrites only start work while it is IDLE.
	 */
	private var operation = "IDLE"
	private var operationTask: MainThreadTask? = null
	private var activeCccd: BluetoothGattDescriptor? = null
	private var activeWrite: QueuedWrite? = null
	private var chrCmd: BluetoothGattCharacteristic? = null
	private var ready = false
	private var name: String = ""
	/**
	 * Starts at the ATT default of 23 and is reset to it on each connect; frames may carry at most
	 * negotiatedMtu - 3 bytes, so 20 until an MTU exchange succeeds.
	 */
	private var negotiatedMtu = 23
	private val minWriteGapMs: Number = 20
	/**
	 * Time of the last confirmed command write in Date.now milliseconds; 0 lets the first write go
	 * at once.
	 */
	private var lastWriteAt: Number = 0
	private var writeQueue: UTSArray<QueuedWrite> = UTSArray<QueuedWrite>()
	private var writeTask: MainThreadTask? = null
	private var cccdQueue: UTSArray<BluetoothGattDescriptor> = UTSArray<BluetoothGattDescriptor>()
	/**
	 * cccdIndex counts descriptors taken from cccdQueue so far and cccdTotal is the queue size
	 * after discovery, giving the cccd=1/2 style field in diagnostics.
	 */
	private var cccdIndex: Number = 0
	private var cccdTotal: Number = 0
	private var cccdUuid = ""
	private var cmdProperties = 0
	/**
	 * Byte count of the write in progress or rejected, for diagnostics; 2 during a CCCD write, 0
	 * during the MTU request.
	 */
	private var activeLength: Number = 0
	/**
	 * Keeps the last caught exception or write error text, appended to every later diagnostics
	 * string until rawWrite clears it.
	 */
	private var nativeError = ""
	private var onReady: (deviceId: String, name: String) -> Unit = options.onReady
	private var onNotify: (deviceId: String, bytes: UTSArray<Number>) -> Unit = options.onNotify
	private var onDisconnected: (deviceId: String, msg: String) -> Unit = options.onDisconnected
	private var onError: (deviceId: String, msg: String) -> Unit = options.onError ?: { _: String, _: String ->
	}

	/**
	 * Only arms the CONNECT timeout; if no connected state arrives before it fires, fail reports
	 * TIMEOUT.
	 */
	fun start() {
		beginOperation("CONNECT", "GATT_CONNECT", CONNECT_TIMEOUT_MS)
	}

	private fun clearOperationTimer() {
		val task = operationTask
		operationTask = null
		if (task != null) {
			mainHandler.removeCallbacks(task)
		}
	}

	/**
	 * Clearing first means only the latest operation can time out. The task also checks operation
	 * == op when it runs, as a second guard against firing for a step already replaced.
	 */
	private fun beginOperation(op: String, stage: String, timeoutMs: Number = OPERATION_TIMEOUT_MS) {
		clearOperationTimer()
		operation = op
		this.stage = stage
		val task = MainThreadTask({
			operationTask = null
			if (!disposed && operation == op) {
				fail(diagnostics("TIMEOUT"))
			}
		})
		operationTask = task
		mainHandler.postDelayed(task, timeoutMs.toLong())
	}

	private fun completeOperation() {
		clearOperationTimer()
		operation = "IDLE"
		activeCccd = null
		activeWrite = null
	}

	/**
	 * For CMD it names the command characteristic; otherwise it uses the characteristic of the
	 * CCCD being written, falling back to the last cccdUuid.
	 */
	private fun diagnostics(result: String): String {
		var uuid = cccdUuid
		var props: Number = 0
		var writeType = "-"
		if (operation == "CMD") {
			uuid = UUID_CMD.toString()
			props = cmdProperties
			writeType = "1"
		} else {
			val activeCccd = this.activeCccd
			if (activeCccd != null) {
				uuid = activeCccd.characteristic.uuid.toString()
				props = activeCccd.characteristic.properties
			}
		}
		val text = "phase=" + stage + "; op=" + operation + "; result=" + result + "; cccd=" + cccdIndex.toString(10) + "/" + cccdTotal.toString(10) + "; uuid=" + uuid + "; props=" + props.toString(10) + "; writeType=" + writeType + "; len=" + activeLength.toString(10) + "; mtu=" + negotiatedMtu.toString() + "; queued=" + writeQueue.length.toString(10) + "; api=" + Build.VERSION.SDK_INT.toString()
		return if (nativeError != "") {
			text + "; exception=" + nativeError
		} else {
			text
		}
	}

	/**
	 * Runs at most once, since cleanup sets disposed. ready is read before cleanup clears it, so a
	 * link that reached onReady reports onDisconnected and one still setting up reports onError.
	 */
	private fun fail(msg: String) {
		if (disposed) {
			return
		}
		val wasReady = ready
		Log.e("RT02BLE", deviceId + " " + msg)
		cleanup()
		if (wasReady) {
			onDisconnected(deviceId, msg)
		} else {
			onError(deviceId, msg)
		}
	}

	/**
	 * Both timers and queues are cleared before the gatt is closed, and disposed is set first so
	 * later callbacks return early; disconnect and close are wrapped separately so a throw from
	 * one still lets the other run.
	 */
	private fun cleanup() {
		disposed = true
		connected = false
		clearOperationTimer()
		val task = writeTask
		writeTask = null
		if (task != null) {
			mainHandler.removeCallbacks(task)
		}
		writeQueue = UTSArray<QueuedWrite>()
		activeWrite = null
		cccdQueue = UTSArray<BluetoothGattDescriptor>()
		activeCccd = null
		ready = false
		servicesReady = false
		discoveryStarted = false
		operation = "IDLE"

		val g = gatt
		gatt = null
		chrCmd = null
		if (g != null) {
			try {
				g.disconnect()
			} catch (e: Exception) {
				Log.w("RT02BLE", "disconnect " + exceptionText(e))
			}
			try {
				g.close()
			} catch (e: Exception) {
				Log.w("RT02BLE", "close " + exceptionText(e))
			}
		}

		// Removes the registry entry only if it still points to this object, leaving a different
		// callback registered under the same deviceId in place.
		if (links.get(deviceId) == this) {
			links.delete(deviceId)
		}
	}

	/**
	 * Tears down without calling onError or onDisconnected, unlike fail.
	 */
	fun dispose() {
		if (!disposed) {
			cleanup()
		}
	}

	private fun isCurrent(g: BluetoothGatt): Boolean {
		return !(disposed || (gatt == null) || (gatt != g))
	}

	override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
		runOnMain(fun() {
			handleConnectionStateChange(gatt, status, newState)
		})
	}

	/**
	 * A non-success status fails whatever the new state; a clean disconnect is reported the way
	 * fail does, and intermediate states such as connecting are ignored.
	 */
	private fun handleConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
		if (disposed || gatt != g) {
			return
		}
		if (status != BluetoothGatt.GATT_SUCCESS) {
			fail("connection status=" + gattStatusText(status) + "; newState=" + newState.toString() + "; " + diagnostics("CONNECTION_STATE"))
			return
		}
		if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			val wasReady = ready
			val msg = "connection status=GATT_SUCCESS(0); newState=0; " + diagnostics("DISCONNECTED")
			cleanup()
			if (wasReady) {
				onDisconnected(deviceId, msg)
			} else {
				onError(deviceId, msg)
			}
			return
		}
		if (newState != BluetoothProfile.STATE_CONNECTED) {
			return
		}
		// Per-connection fields are reset so values from an earlier connection cannot leak into
		// diagnostics or MTU checks.
		try {
			connected = true
			servicesReady = false
			discoveryStarted = false
			cccdQueue = UTSArray<BluetoothGattDescriptor>()
			cccdIndex = 0
			cccdTotal = 0
			cccdUuid = ""
			negotiatedMtu = 23
			val candidate = g.device.name
			if (candidate != null) {
				name = candidate
			}
			discoveryStarted = true
			// DISCOVER is set before discoverServices so the discovery callback finds it in place.
			beginOperation("DISCOVER", "SERVICE_DISCOVERY")
			val accepted = g.discoverServices()
			if (!accepted) {
				fail(diagnostics("DISCOVER_RETURNED_FALSE"))
			}
		} catch (e: Exception) {
			nativeError = exceptionText(e)
			fail(diagnostics("NATIVE_EXCEPTION"))
		}
	}

	/**
	 * Checks in turn that the characteristic exists, can notify or indicate, has a CCCD, and
	 * accepts local notification; the first miss calls fail and returns false. On success only the
	 * descriptor is queued, to be written later by pumpCccd.
	 */
	private fun enableNotify(g: BluetoothGatt, ch: BluetoothGattCharacteristic?, label: String): Boolean {
		if (ch == null) {
			fail("missing=" + label + "; " + diagnostics("MISSING_CHARACTERISTIC"))
			return false
		}
		val props = ch.properties
		if ((props and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
			fail(label + " uuid=" + ch.uuid.toString() + "; props=" + props.toString() + "; " + diagnostics("NOTIFY_UNSUPPORTED"))
			return false
		}
		val d = ch.getDescriptor(UUID_CCCD)
		if (d == null) {
			fail(label + " missing=CCCD; uuid=" + ch.uuid.toString() + "; " + diagnostics("MISSING_CCCD"))
			return false
		}
		val notificationAccepted = g.setCharacteristicNotification(ch, true)
		if (!notificationAccepted) {
			fail(label + " uuid=" + ch.uuid.toString() + "; props=" + props.toString() + "; " + diagnostics("LOCAL_NOTIFY_RETURNED_FALSE"))
			return false
		}
		cccdQueue.push(d)
		return true
	}

	override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
		runOnMain(fun() {
			handleServicesDiscovered(gatt, status)
		})
	}

	private fun handleServicesDiscovered(g: BluetoothGatt, status: Int) {
		// Discovery results outside the DISCOVER step, such as a repeated discovery, are dropped.
		if (!isCurrent(g) || operation != "DISCOVER") {
			return
		}
		if (status != BluetoothGatt.GATT_SUCCESS) {
			fail(diagnostics("discoverAsync=" + gattStatusText(status)))
			return
		}
		try {
			val s = g.getService(UUID_SERVICE)
			if (s == null) {
				fail("uuid=" + UUID_SERVICE.toString() + "; " + diagnostics("MISSING_SERVICE"))
				return
			}
			val ch = s.getCharacteristic(UUID_CMD)
			if (ch == null) {
				fail("uuid=" + UUID_CMD.toString() + "; " + diagnostics("MISSING_CMD"))
				return
			}
			cmdProperties = ch.properties
			activeLength = 0
			// The command characteristic must allow write-without-response, because rawWrite
			// always uses that write type.
			if ((cmdProperties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
				fail("uuid=" + UUID_CMD.toString() + "; props=" + cmdProperties.toString() + "; " + diagnostics("CMD_WRITE_NO_RESPONSE_UNSUPPORTED"))
				return
			}
			chrCmd = ch
			cccdQueue = UTSArray<BluetoothGattDescriptor>()
			cccdIndex = 0
			cccdTotal = 0
			// The && stops at the first failure, so STATE is not checked once NOTIFY has failed.
			// DISCOVER is completed before pumpCccd because that method runs only while IDLE.
			if (enableNotify(g, s.getCharacteristic(UUID_NOTIFY), "NOTIFY") && enableNotify(g, s.getCharacteristic(UUID_STATE), "STATE")) {
				cccdTotal = cccdQueue.length
				completeOperation()
				servicesReady = true
				pumpCccd()
			}
		} catch (e: Exception) {
			nativeError = exceptionText(e)
			fail(diagnostics("NATIVE_EXCEPTION"))
		}
	}

	/**
	 * Writes one queued CCCD per call and is re-entered from handleDescriptorWrite; with two
	 * descriptors it runs three times, the last finding the queue empty and moving on to startMtu.
	 */
	private fun pumpCccd() {
		if (disposed || !servicesReady || operation != "IDLE") {
			return
		}
		if (numberEquals(cccdQueue.length, 0)) {
			startMtu()
			return
		}
		val g = gatt
		if (g == null || !connected) {
			fail(diagnostics("GATT_CLOSED"))
			return
		}
		try {
			val d = cccdQueue.shift()!!
			activeCccd = d
			cccdIndex++
			cccdUuid = d.characteristic.uuid.toString()
			activeLength = 2
			val props = d.characteristic.properties
			// Use indications only when the characteristic cannot notify
			var value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
			if ((props and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 && (props and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
				value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
			}
			beginOperation("CCCD", "CCCD_WRITE")
			// On API 33 and later writeDescriptor returns a status code; earlier versions return a
			// boolean, mapped here to GATT_SUCCESS or -1 so one check covers both.
			val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				g.writeDescriptor(d, value)
			} else {
				d.value = value
				if (g.writeDescriptor(d)) {
					BluetoothGatt.GATT_SUCCESS
				} else {
					-1
				}
			}
			if (result != BluetoothGatt.GATT_SUCCESS) {
				fail(diagnostics("cccdSync=" + writeResultText(result)))
			}
		} catch (e: Exception) {
			nativeError = exceptionText(e)
			fail(diagnostics("NATIVE_EXCEPTION"))
		}
	}

	override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
		runOnMain(fun() {
			handleDescriptorWrite(gatt, descriptor, status)
		})
	}

	private fun handleDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
		// Matched by characteristic UUID, since the active descriptor belongs to one
		// characteristic.
		if (!isCurrent(g) || operation != "CCCD" || activeCccd == null || d.characteristic.uuid != activeCccd!!.characteristic.uuid) {
			return
		}
		if (status != BluetoothGatt.GATT_SUCCESS) {
			fail(diagnostics("cccdAsync=" + gattStatusText(status)))
			return
		}
		completeOperation()
		pumpCccd()
	}

	/**
	 * Reached only once cccdQueue is empty; it is the last request before ready.
	 */
	private fun startMtu() {
		if (disposed || !servicesReady || operation != "IDLE") {
			return
		}
		val g = gatt
		if (g == null || !connected) {
			fail(diagnostics("GATT_CLOSED"))
			return
		}
		try {
			beginOperation("MTU", "MTU_REQUEST")
			activeLength = 0
			val accepted = g.requestMtu(MTU_REQUEST)
			if (!accepted) {
				fail(diagnostics("MTU_RETURNED_FALSE"))
			}
		} catch (e: Exception) {
			nativeError = exceptionText(e)
			fail(diagnostics("NATIVE_EXCEPTION"))
		}
	}

	override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
		runOnMain(fun() {
			handleMtuChanged(gatt, mtu, status)
		})
	}

	/**
	 * A successful MTU is stored even outside the MTU step, so a later change still updates the
	 * frame limit used by writes; only the MTU step can fail or complete setup.
	 */
	private fun handleMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
		if (!isCurrent(g)) {
			return
		}
		if (status == BluetoothGatt.GATT_SUCCESS) {
			negotiatedMtu = mtu
		}
		if (operation != "MTU") {
			return
		}
		if (status != BluetoothGatt.GATT_SUCCESS) {
			fail(diagnostics("mtuAsync=" + gattStatusText(status) + "; reportedMtu=" + mtu.toString()))
			return
		}
		if (mtu < MIN_MTU) {
			fail(diagnostics("MTU_TOO_SMALL"))
			return
		}
		completeOperation()
		completeReady()
	}

	/**
	 * The guards stop a stray call from marking the link ready twice or before the MTU step; ready
	 * then gates enqueueWrite, pumpWrites and dispatchNotify.
	 */
	private fun completeReady() {
		if (disposed || !connected || !servicesReady || ready || operation != "IDLE") {
			return
		}
		if (negotiatedMtu < MIN_MTU) {
			fail(diagnostics("MTU_NOT_READY"))
			return
		}
		ready = true
		console.log("[RT02] gatt ready mtu=" + negotiatedMtu.toString())
		onReady(deviceId, name)
	}

	/**
	 * Returns 0 on success, -1 when the link or command characteristic is gone or a pre-33 call
	 * returns false, and -2 on an exception; on API 33 and later the status code of
	 * writeCharacteristic is passed through.
	 */
	private fun rawWrite(data: UTSArray<Number>): Int {
		val g = gatt
		val ch = chrCmd
		if (g == null || ch == null || !connected) {
			nativeError = "GATT_CLOSED_OR_CMD_NULL"
			return -1
		}
		nativeError = ""
		try {
			val bytes = toByteArray(data)
			return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				g.writeCharacteristic(ch, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
			} else {
				ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
				if (!ch.setValue(bytes)) {
					nativeError = "setValue returned false"
					return -1
				}
				if (g.writeCharacteristic(ch)) {
					0
				} else {
					-1
				}
			}
		} catch (e: Exception) {
			nativeError = exceptionText(e)
			return -2
		}
	}

	/**
	 * Sends at most one frame per call; handleCharacteristicWrite calls it again after each
	 * confirmed write, and the delay timer retries when the gap is too short.
	 */
	private fun pumpWrites() {
		if (disposed || !ready || !connected || operation != "IDLE" || gatt == null || chrCmd == null || numberEquals(writeQueue.length, 0)) {
			return
		}
		// Keep consecutive writes at least minWriteGapMs apart
		val delay = minWriteGapMs - (Date.now() - lastWriteAt)
		// Example: lastWriteAt 1000 and now 1012 give a delay of 20 - 12 = 8, so one timer is
		// posted for 8 ms; a timer already pending is kept rather than doubled.
		if (delay > 0) {
			if (writeTask == null) {
				val task = MainThreadTask({
					writeTask = null
					pumpWrites()
				})
				writeTask = task
				mainHandler.postDelayed(task, Math.round(delay).toLong())
			}
			return
		}
		val item = writeQueue.shift()!!
		activeWrite = item
		activeLength = item.data.length
		// Checked again against the current MTU; an oversized frame fails the whole link rather
		// than being skipped.
		if (item.data.length > MAX_FRAME_BYTES || item.data.length > negotiatedMtu - 3) {
			fail(diagnostics("CMD_LENGTH_REJECTED"))
			return
		}
		beginOperation("CMD", "CMD_WRITE")
		val result = rawWrite(item.data)
		if (result != 0) {
			fail(diagnostics("cmdSync=" + writeResultText(result)))
		}
	}

	/**
	 * Copies data so later changes by the caller do not alter the queued frame. Returns false
	 * without queuing when the link is not ready or the queue holds 32 items; an oversized frame
	 * also tears down the link.
	 */
	fun enqueueWrite(data: UTSArray<Number>, key: String = "", latestOnly: Boolean = false): Boolean {
		if (disposed || !ready || !connected || gatt == null || chrCmd == null) {
			return false
		}
		activeLength = data.length
		if (data.length > MAX_FRAME_BYTES || data.length > negotiatedMtu - 3) {
			fail(diagnostics("CMD_LENGTH_REJECTED"))
			return false
		}
		val bytes = UTSArray<Number>()
		var i = 0
		while (i < data.length) {
			bytes.push(data.get(i))
			i++
		}
		// A keyed write merges into a queued latestOnly item with the same key: a latestOnly write
		// replaces its bytes, a normal one replaces them and clears the flag. Example: queued (k,
		// latestOnly) then enqueueWrite(d2, k, true) leaves one item with d2. Queued normal items
		// are never merged into.
		if (key != "") {
			for (index in 0 until writeQueue.length.toInt()) {
				val item = writeQueue.get(index)
				if (item.key != key) {
					continue
				}
				if (latestOnly && item.latestOnly) {
					item.data = bytes
					return true
				}
				if (!latestOnly && item.latestOnly) {
					item.data = bytes
					item.latestOnly = false
					return true
				}
			}
		}
		// Merging runs before this cap, so an update to a queued key still succeeds when the queue
		// is full.
		if (writeQueue.length >= 32) {
			return false
		}
		writeQueue.push(QueuedWrite(bytes, key, latestOnly))
		pumpWrites()
		return true
	}

	override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
		runOnMain(fun() {
			handleCharacteristicWrite(gatt, ch, status)
		})
	}

	/**
	 * Only a confirmed write advances the queue, and lastWriteAt is taken here, so the gap is
	 * measured from the previous confirmation.
	 */
	private fun handleCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
		if (!isCurrent(g) || operation != "CMD" || ch.uuid != UUID_CMD) {
			return
		}
		if (status != BluetoothGatt.GATT_SUCCESS) {
			fail(diagnostics("cmdAsync=" + gattStatusText(status)))
			return
		}
		lastWriteAt = Date.now()
		completeOperation()
		pumpWrites()
	}

	override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic) {
		// The characteristic holds only the latest value, so it is read here, before the next one.
		val value = ch.value
		runOnMain(fun() {
			dispatchNotify(ch, value)
		})
	}

	/**
	 * Used on API 33 and later, where the value arrives as a parameter.
	 */
	override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
		runOnMain(fun() {
			dispatchNotify(ch, value)
		})
	}

	/**
	 * Notifications before ready, such as during the CCCD or MTU steps, are dropped, as are those
	 * from other characteristics.
	 */
	private fun dispatchNotify(ch: BluetoothGattCharacteristic, value: ByteArray) {
		if (disposed || !ready) {
			return
		}
		val u = ch.uuid
		if (u != UUID_NOTIFY && u != UUID_STATE) {
			return
		}
		onNotify(deviceId, toNumberArray(value))
	}

	/**
	 * A service change is treated as fatal: the link fails and a new connection is needed.
	 */
	override fun onServiceChanged(gatt: BluetoothGatt) {
		runOnMain(fun() {
			if (isCurrent(gatt)) {
				fail(diagnostics("SERVICE_CHANGED_RECONNECT_REQUIRED"))
			}
		})
	}
}
