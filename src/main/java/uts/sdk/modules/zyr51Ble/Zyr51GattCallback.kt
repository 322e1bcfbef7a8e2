/*
 * Drives one BLE link through a fixed setup sequence: service discovery, one CCCD write per
 * subscribed characteristic, then an MTU request. After that it serializes command writes and
 * buffers incoming notifications for polling. Each Android callback override hands its event to a
 * private handler through runOnMain. Only one GATT step runs at a time: beginOperation records it
 * in operation and arms a timeout, completeOperation sets it back to IDLE, and every pump checks
 * for IDLE before starting more work. Every failure goes through fail, which runs cleanup once and
 * reports through onError before ready or through onDisconnected after it.
 */
package uts.sdk.modules.zyr51Ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.util.Log

import io.dcloud.uts.Date
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * ZYR5.1 单设备 GATT 状态机。
 * CONNECTED → discoverAsync → Notify → CCCD → requestMtuAsync
 * → MTU≥MIN_MTU → onReady → writeCmdAsync。任一异步阶段失败立即 fail。
 */
class Zyr51GattCallback(opt: BleConnectOptions) : BluetoothGattCallback() {
	// 归属设备 MAC。
	var deviceId: String
	// Android GATT 句柄（disconnect/close/write 用）。
	var gatt: BluetoothGatt? = null
	/**
	 * Set only after the command characteristic is found and supports write-without-response;
	 * cleanup nulls it, and rawWrite and enqueueWrite then refuse to write.
	 */
	private var chrCmd: BluetoothGattCharacteristic? = null
	private var cmdProperties: Int = 0
	private var name: String = ""
	/**
	 * Once true it is never reset, so every handler, pump and timer task returns early after
	 * cleanup.
	 */
	private var disposed: Boolean = false
	private var connected: Boolean = false
	private var discoveryStarted: Boolean = false
	private var servicesReady: Boolean = false
	private var ready: Boolean = false
	/**
	 * Holds "IDLE" or the name of the in-flight step (CONNECT, DISCOVER, CCCD, MTU, CMD); each
	 * result handler ignores callbacks that do not match it.
	 */
	private var operation: String = "IDLE"
	private var stage: String = "CONNECT"
	/**
	 * 23 is the default ATT MTU before negotiation; write payloads are limited to this minus 3, so
	 * 20 bytes until a larger MTU is reported.
	 */
	private var negotiatedMtu: Int = 23
	private var operationTask: MainThreadTask? = null
	private var writeTask: MainThreadTask? = null
	private val minWriteGapMs: Number = 20
	/**
	 * Updated only when a command write's asynchronous result succeeds, so the gap is measured
	 * from the last confirmed write.
	 */
	private var lastWriteAt: Number = 0
	/**
	 * Outgoing command frames, capped at 32 entries by enqueueWrite.
	 */
	private var writeQueue: UTSArray<QueuedWrite> = UTSArray()
	/**
	 * Inbound notification payloads waiting for dequeueNotify, capped at 64; it reuses QueuedWrite
	 * with an empty key.
	 */
	private var notifyQueue: UTSArray<QueuedWrite> = UTSArray()
	private var cccdQueue: UTSArray<BluetoothGattDescriptor> = UTSArray()
	private var activeWrite: QueuedWrite? = null
	private var activeCccd: BluetoothGattDescriptor? = null
	/**
	 * cccdIndex and cccdTotal feed only diagnostics, for example cccd=1/2 while the first of two
	 * descriptors is being written.
	 */
	private var cccdIndex: Number = 0
	private var cccdTotal: Number = 0
	private var cccdUuid: String = ""
	private var activeLength: Number = 0
	/**
	 * Appended to diagnostics when non-empty; only rawWrite clears it, so it may still hold an
	 * earlier exception text.
	 */
	private var nativeError: String = ""

	private var onReady: (deviceId: String, name: String) -> Unit
	private var onNotify: (deviceId: String, bytes: UTSArray<Number>) -> Unit
	private var onDisconnected: (deviceId: String, reason: String) -> Unit
	private var onError: (deviceId: String, reason: String) -> Unit

	init {
		// 取出回调与归属 MAC。
		deviceId = opt.mac
		onReady = opt.onReady
		onNotify = opt.onNotify
		onDisconnected = opt.onDisconnected
		// onError is optional; a no-op stands in so fail and the disconnect path can call it
		// unconditionally.
		onError = opt.onError ?: fun(_: String, _: String) { /* ignore */ }
	}

	/**
	 * Only arms the CONNECT timeout. If no STATE_CONNECTED event moves the link to discovery
	 * within CONNECT_TIMEOUT_MS, the timer calls fail. Connection events are ignored unless their
	 * handle equals the public gatt field.
	 */
	fun start() {
		beginOperation("CONNECT", "GATT_CONNECT", CONNECT_TIMEOUT_MS)
	}

	private fun clearOperationTimer() {
		val task = operationTask
		operationTask = null
		if (task != null) mainHandler.removeCallbacks(task)
	}

	/**
	 * Clears the previous timer first, so at most one timeout is pending. The task checks that
	 * operation still equals op, so a task that runs after its step ended or moved on does
	 * nothing.
	 */
	private fun beginOperation(op: String, phase: String, timeoutMs: Number = OPERATION_TIMEOUT_MS) {
		clearOperationTimer()
		operation = op
		stage = phase
		val task = MainThreadTask {
			operationTask = null
			if (disposed || operation != op) return@MainThreadTask
			fail(diagnostics("TIMEOUT"))
		}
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
	 * Builds a one-line state dump such as "phase=CCCD_WRITE; op=CCCD; result=TIMEOUT; cccd=2/2;
	 * ...". During CMD it reports the command characteristic and a fixed writeType of 1. During a
	 * CCCD write it reports that descriptor's characteristic. Otherwise it falls back to the last
	 * cccdUuid.
	 */
	private fun diagnostics(result: String): String {
		// 汇总协议阶段、Descriptor、特征、写类型和 Android 异步结果的现场证据。
		var uuid = cccdUuid
		var props: Number = 0
		var writeType = "-"
		if (operation == "CMD") {
			uuid = UUID_CMD.toString()
			props = cmdProperties
			writeType = "1"
		} else if (activeCccd != null) {
			uuid = activeCccd!!.characteristic.uuid.toString()
			props = activeCccd!!.characteristic.properties
		}
		val s = "phase=${stage}; op=${operation}; result=${result}; cccd=${cccdIndex.toString(10)}/${cccdTotal.toString(10)}; uuid=${uuid}; props=${props.toString(10)}; writeType=${writeType}; len=${activeLength.toString(10)}; mtu=${negotiatedMtu}; queued=${writeQueue.length.toString(10)}; api=${Build.VERSION.SDK_INT}"
		return if (nativeError != "") "${s}; exception=${nativeError}" else s
	}

	/**
	 * Calling it again is a no-op once disposed. ready is captured before cleanup because cleanup
	 * clears it, and that value picks which callback receives the message.
	 */
	private fun fail(msg: String) {
		if (disposed) return
		val wasReady = ready
		Log.e("ZYR51BLE", "${deviceId} ${msg}")
		cleanup()
		if (wasReady) onDisconnected(deviceId, msg)
		else onError(deviceId, msg)
	}

	/**
	 * Disconnect and close each have their own try, so close still runs when disconnect throws.
	 * The links entry is removed only if it still points at this instance, which leaves any newer
	 * link for the same MAC in place.
	 */
	private fun cleanup() {
		// 主动关闭和设备断开共用同一出口，彻底释放 GATT、任务与链路索引。
		disposed = true
		connected = false
		clearOperationTimer()
		val task = writeTask
		writeTask = null
		if (task != null) mainHandler.removeCallbacks(task)
		writeQueue = UTSArray()
		notifyQueue = UTSArray()
		activeWrite = null
		cccdQueue = UTSArray()
		activeCccd = null
		ready = false
		servicesReady = false
		discoveryStarted = false
		operation = "IDLE"
		val g = gatt
		gatt = null
		chrCmd = null
		if (g != null) {
			try { g.disconnect() } catch (e: Exception) { Log.w("ZYR51BLE", "disconnect ${exceptionText(e)}") }
			try { g.close() } catch (e: Exception) { Log.w("ZYR51BLE", "close ${exceptionText(e)}") }
		}
		if (links.get(deviceId) == this) links.delete(deviceId)
	}

	fun dispose() {
		if (!disposed) cleanup()
	}

	/**
	 * Used by the result handlers to drop callbacks from a handle that was already closed or
	 * replaced.
	 */
	private fun isCurrent(g: BluetoothGatt): Boolean {
		return !disposed && gatt != null && gatt == g
	}

	private fun handleConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
		if (disposed || gatt != g) return
		// Any non-success status fails the link, whatever newState says.
		if (status != BluetoothGatt.GATT_SUCCESS) fail("connection status=${gattStatusText(status)}; newState=${newState}; ${diagnostics("CONNECTION_STATE")}")
		else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			val wasReady = ready
			// The message is built before cleanup so diagnostics show the state at the moment of
			// disconnect rather than the cleared state.
			val msg = "connection status=GATT_SUCCESS(0); newState=0; ${diagnostics("DISCONNECTED")}"
			cleanup()
			if (wasReady) onDisconnected(deviceId, msg)
			else onError(deviceId, msg)
		} else if (newState == BluetoothProfile.STATE_CONNECTED) {
			try {
				// Per-connection state is reset here, so the setup sequence starts from zero on
				// each connection.
				connected = true
				servicesReady = false
				discoveryStarted = false
				cccdQueue = UTSArray()
				cccdIndex = 0
				cccdTotal = 0
				cccdUuid = ""
				negotiatedMtu = 23
				g.device.name?.let { name = it }
				// 连接建立后手动触发服务发现。
				discoveryStarted = true
				// Sets operation to DISCOVER before the call because handleServicesDiscovered
				// ignores results unless operation is DISCOVER. This also replaces the CONNECT
				// timeout with the discovery timeout.
				beginOperation("DISCOVER", "SERVICE_DISCOVERY")
				if (!g.discoverServices()) { fail(diagnostics("DISCOVER_RETURNED_FALSE")); return }
			} catch (e: Exception) { nativeError = exceptionText(e); fail(diagnostics("NATIVE_EXCEPTION")) }
		}
	}

	override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
		runOnMain {
			handleConnectionStateChange(gatt, status, newState)
		}
	}

	/**
	 * Checks run in order: presence, notify or indicate support, CCCD presence, then local enable.
	 * Each failure calls fail and returns false so the caller stops. The remote CCCD write is only
	 * queued here; pumpCccd sends it later, one descriptor at a time.
	 */
	private fun enableNotify(g: BluetoothGatt, ch: BluetoothGattCharacteristic?, label: String): Boolean {
		if (ch == null) {
			fail("missing=${label}; ${diagnostics("MISSING_CHARACTERISTIC")}")
			return false
		}
		val properties = ch.properties
		if ((properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
			fail("${label} uuid=${ch.uuid}; props=${properties}; ${diagnostics("NOTIFY_UNSUPPORTED")}")
			return false
		}
		val cccd = ch.getDescriptor(UUID_CCCD)
			?: run {
				fail("${label} missing=CCCD; uuid=${ch.uuid}; ${diagnostics("MISSING_CCCD")}")
				return false
			}
		if (!g.setCharacteristicNotification(ch, true)) {
			fail("${label} uuid=${ch.uuid}; props=${properties}; ${diagnostics("LOCAL_NOTIFY_RETURNED_FALSE")}")
			return false
		}
		cccdQueue.push(cccd)
		return true
	}

	private fun handleServicesDiscovered(g: BluetoothGatt, status: Int) {
		if (!isCurrent(g) || operation != "DISCOVER") return
		if (status != BluetoothGatt.GATT_SUCCESS) {
			fail(diagnostics("discoverAsync=${gattStatusText(status)}"))
			return
		}
		try {
			// If the direct lookup returns null, the loop matches the service by UUID string. The
			// loop also collects every UUID for the MISSING_SERVICE message.
			var svc = g.getService(UUID_SERVICE)
			val discoveredServiceItems = g.services
			var discoveredServices = ""
			for (i in 0 until discoveredServiceItems.size) {
				val service = discoveredServiceItems[i]
				val uuidText = service.uuid.toString()
				discoveredServices += uuidText + ","
				if (svc == null && uuidText == UUID_SERVICE.toString()) svc = service
			}
			if (svc == null) {
				fail("uuid=${UUID_SERVICE}; services=${discoveredServices}; ${diagnostics("MISSING_SERVICE")}")
				return
			}
			var cmd = svc.getCharacteristic(UUID_CMD)
			if (cmd == null) {
				val characteristicItems = svc.characteristics
				for (i in 0 until characteristicItems.size) {
					if (characteristicItems[i].uuid.toString() == UUID_CMD.toString()) {
						cmd = characteristicItems[i]
						break
					}
				}
			}
			if (cmd == null) {
				fail("uuid=${UUID_CMD}; ${diagnostics("MISSING_CMD")}")
				return
			}
			cmdProperties = cmd.properties
			activeLength = 0
			// Requires write-without-response because rawWrite always writes with that type.
			if ((cmdProperties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
				fail("uuid=${UUID_CMD}; props=${cmdProperties}; ${diagnostics("CMD_WRITE_NO_RESPONSE_UNSUPPORTED")}")
				return
			}
			chrCmd = cmd

			cccdQueue = UTSArray()
			cccdIndex = 0
			cccdTotal = 0
			// NOTIFY is queued before STATE, so cccdTotal is 2 when both succeed.
			if (!enableNotify(g, svc.getCharacteristic(UUID_NOTIFY), "NOTIFY")) return
			if (!enableNotify(g, svc.getCharacteristic(UUID_STATE), "STATE")) return
			cccdTotal = cccdQueue.length
			// The step must return to IDLE first, because pumpCccd and startMtu only proceed when
			// operation is IDLE.
			completeOperation()
			servicesReady = true
			pumpCccd()
		} catch (e: Exception) {
			nativeError = exceptionText(e)
			fail(diagnostics("NATIVE_EXCEPTION"))
		}
	}

	override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
		runOnMain {
			handleServicesDiscovered(gatt, status)
		}
	}

	/**
	 * Writes one descriptor and returns. handleDescriptorWrite then completes the step and calls
	 * back in, and an empty queue moves on to startMtu. With two descriptors, cccdIndex goes to 1,
	 * then 2, then the MTU request starts.
	 */
	private fun pumpCccd() {
		if (disposed || !servicesReady || operation != "IDLE") return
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
			val descriptor = cccdQueue.shift()!!
			activeCccd = descriptor
			cccdIndex++
			cccdUuid = descriptor.characteristic.uuid.toString()
			activeLength = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.size
			val properties = descriptor.characteristic.properties
			// When a characteristic supports both notify and indicate, notification is chosen.
			val value = if ((properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else if ((properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
			beginOperation("CCCD", "CCCD_WRITE")
			// On API 33+ the call returns a status code. On older APIs the boolean is mapped to
			// GATT_SUCCESS or -1, so one check covers both.
			val rc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) g.writeDescriptor(descriptor, value) else {
				descriptor.setValue(value)
				if (g.writeDescriptor(descriptor)) BluetoothGatt.GATT_SUCCESS else -1
			}
			if (rc != BluetoothGatt.GATT_SUCCESS) { fail(diagnostics("cccdSync=${writeResultText(rc)}")); return }
		} catch (e: Exception) {
			nativeError = exceptionText(e)
			fail(diagnostics("NATIVE_EXCEPTION"))
		}
	}

	private fun handleDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
		if (!isCurrent(g) || operation != "CCCD" || activeCccd == null) return
		// The match is by the parent characteristic's UUID, not by descriptor identity.
		if (d.characteristic.uuid != activeCccd!!.characteristic.uuid) return
		if (status != BluetoothGatt.GATT_SUCCESS) { fail(diagnostics("cccdAsync=${gattStatusText(status)}")); return }
		completeOperation()
		pumpCccd()
	}

	override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
		runOnMain {
			handleDescriptorWrite(gatt, descriptor, status)
		}
	}

	private fun startMtu() {
		if (disposed || !servicesReady || operation != "IDLE") return
		val g = gatt
		if (g == null || !connected) { fail(diagnostics("GATT_CLOSED")); return }
		try {
			beginOperation("MTU", "MTU_REQUEST")
			activeLength = 0
			// A false return fails at once; otherwise the result comes through handleMtuChanged
			// under the MTU timeout.
			if (!g.requestMtu(MTU_REQUEST)) fail(diagnostics("MTU_RETURNED_FALSE"))
		} catch (e: Exception) { nativeError = exceptionText(e); fail(diagnostics("NATIVE_EXCEPTION")) }
	}

	private fun handleMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
		if (!isCurrent(g)) return
		// Any successful report is recorded, even outside the MTU step, so an MTU change made
		// later by the peer still updates the write length limit.
		if (status == BluetoothGatt.GATT_SUCCESS) negotiatedMtu = mtu
		if (operation != "MTU") return
		if (status != BluetoothGatt.GATT_SUCCESS) { fail(diagnostics("mtuAsync=${gattStatusText(status)}; reportedMtu=${mtu}")); return }
		// A successful negotiation below MIN_MTU is still treated as failure.
		if (mtu < MIN_MTU) { fail(diagnostics("MTU_TOO_SMALL")); return }
		completeOperation()
		completeReady()
	}

	override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
		runOnMain {
			handleMtuChanged(gatt, mtu, status)
		}
	}

	private fun completeReady() {
		// Every setup condition is checked again, and ready is set only once; a second call after
		// ready does nothing.
		if (disposed || !connected || !servicesReady || ready || operation != "IDLE") return
		if (negotiatedMtu < MIN_MTU) { fail(diagnostics("MTU_NOT_READY")); return }
		ready = true
		console.log("[ZYR51] gatt ready mtu=${negotiatedMtu}")
		onReady(deviceId, name)
	}

	/**
	 * Returns GATT_SUCCESS, -1 when the write was refused or the link is closed, or -2 on an
	 * exception; nativeError carries the detail into diagnostics.
	 */
	private fun rawWrite(b: UTSArray<Number>): Int {
		val g = gatt
		val ch = chrCmd
		if (g == null || ch == null || !connected) { nativeError = "GATT_CLOSED_OR_CMD_NULL"; return -1 }
		nativeError = ""
		return try {
			val bytes = toByteArray(b)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) g.writeCharacteristic(ch, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
			else {
				// 命令以 Write Without Response 方式写入。
				ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
				if (!ch.setValue(bytes)) { nativeError = "setValue returned false"; -1 }
				else if (g.writeCharacteristic(ch)) BluetoothGatt.GATT_SUCCESS else -1
			}
		} catch (e: Exception) { nativeError = exceptionText(e); -2 }
	}

	private fun pumpWrites() {
		// A frame is started only when idle, ready and not empty, so at most one command is in
		// flight. handleCharacteristicWrite calls this again after each success.
		if (disposed || !ready || !connected || operation != "IDLE" || gatt == null || chrCmd == null || numberEquals(writeQueue.length, 0)) return
		// 两次命令写入之间保持最小间隔。
		val wait = minWriteGapMs - (Date.now() - lastWriteAt)
		if (wait > 0) {
			if (writeTask != null) return
			val task = MainThreadTask {
				writeTask = null
				pumpWrites()
			}
			writeTask = task
			mainHandler.postDelayed(task, io.dcloud.uts.Math.round(wait).toLong())
			return
		}
		val frame = writeQueue.shift()!!
		activeWrite = frame
		activeLength = frame.data.length
		// Length is checked again because the MTU may have changed since the frame was queued. A
		// frame that is too long fails the whole link.
		if (frame.data.length > MAX_FRAME_BYTES || frame.data.length > negotiatedMtu - 3) { fail(diagnostics("CMD_LENGTH_REJECTED")); return }
		beginOperation("CMD", "CMD_WRITE")
		val rc = rawWrite(frame.data)
		if (rc != BluetoothGatt.GATT_SUCCESS) fail(diagnostics("cmdSync=${writeResultText(rc)}"))
	}

	/**
	 * Returns false without failing when the link is not ready or the queue is full. An
	 * over-length frame fails the link. The data is copied, so the caller may reuse its array.
	 */
	fun enqueueWrite(data: UTSArray<Number>, key: String = "", latestOnly: Boolean = false): Boolean {
		if (disposed || !ready || !connected || gatt == null || chrCmd == null) return false
		activeLength = data.length
		if (data.length > MAX_FRAME_BYTES || data.length > negotiatedMtu - 3) { fail(diagnostics("CMD_LENGTH_REJECTED")); return false }
		val copy: UTSArray<Number> = UTSArray()
		var i: Number = 0
		while (i < data.length) {
			copy.push(data[i])
			i++
		}
		// Coalescing by key, which an empty key turns off. A latestOnly frame replaces the data of
		// a queued latestOnly frame with the same key and keeps its place in the queue. A normal
		// frame takes over a queued latestOnly frame and turns it normal. Two normal frames with
		// the same key are both queued.
		if (key != "") {
			var j: Number = 0
			while (j < writeQueue.length) {
				val item = writeQueue[j]
				j++
				if (item.key != key) continue
				if (latestOnly && item.latestOnly) { item.data = copy; return true }
				if (!latestOnly && item.latestOnly) {
					// 普通命令覆盖同键的易失性命令，并转为普通命令。
					item.data = copy
					item.latestOnly = false
					return true
				}
			}
		}
		// 队列满时拒绝新命令。
		if (writeQueue.length >= 32) return false
		writeQueue.push(QueuedWrite(copy, key, latestOnly))
		pumpWrites()
		return true
	}

	private fun handleCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
		// Only results for the command characteristic during a CMD step are accepted.
		if (!isCurrent(g) || operation != "CMD" || ch.uuid != UUID_CMD) return
		if (status != BluetoothGatt.GATT_SUCCESS) { fail(diagnostics("cmdAsync=${gattStatusText(status)}")); return }
		lastWriteAt = Date.now()
		completeOperation()
		pumpWrites()
	}

	override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
		runOnMain {
			handleCharacteristicWrite(gatt, ch, status)
		}
	}

	private fun dispatchNotify(ch: BluetoothGattCharacteristic, v: ByteArray) {
		// Notifications that arrive before ready, during CCCD or MTU setup, are dropped.
		if (disposed || !ready) return
		if (ch.uuid == UUID_NOTIFY || ch.uuid == UUID_STATE) {
			// Overflow fails the whole link, so the consumer must drain with dequeueNotify often
			// enough to keep fewer than 64 queued.
			if (notifyQueue.length >= 64) { fail(diagnostics("NOTIFY_QUEUE_OVERFLOW")); return }
			notifyQueue.push(QueuedWrite(toNumberArray(v), "", false))
		}
	}

	fun dequeueNotify(): UTSArray<Number> {
		// Returns the oldest payload first, or a new empty array when nothing is queued.
		return if (numberEquals(notifyQueue.length, 0)) UTSArray() else notifyQueue.shift()!!.data
	}

	// Android 12 及以下走这个旧签名。
	override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic) {
		// The characteristic holds only the latest value, so it is read here, before the next one.
		val value = ch.value
		runOnMain {
			dispatchNotify(ch, value)
		}
	}

	// Android 13+ (API 33) 走新签名。
	override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
		// On this API the payload comes as a parameter, so it can be handed over directly.
		runOnMain {
			dispatchNotify(ch, value)
		}
	}

	// 服务表变更后需重新连接。
	override fun onServiceChanged(gatt: BluetoothGatt) {
		runOnMain {
			if (!isCurrent(gatt)) return@runOnMain
			// The existing service handles may no longer be valid, so the link is torn down and
			// the caller has to connect again.
			fail(diagnostics("SERVICE_CHANGED_RECONNECT_REQUIRED"))
		}
	}
}
