/*
 * Record for one pending write: byte values as numbers, a key string, and a latestOnly flag that
 * defaults to false.
 */
package uts.sdk.modules.rt02Ble

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class QueuedWrite(
  @JsonNotNull
  open var data: UTSArray<Number>,
  @JsonNotNull
  open var key: String,
  @JsonNotNull
  open var latestOnly: Boolean = false,
) : UTSObject()
