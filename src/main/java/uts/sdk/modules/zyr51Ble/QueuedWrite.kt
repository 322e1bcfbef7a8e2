/*
 * Holds one pending write: byte values as numbers, a key string, and a latestOnly flag that
 * defaults to false.
 */
package uts.sdk.modules.zyr51Ble

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class QueuedWrite(
  @JsonNotNull
  public open var data: UTSArray<Number>,
  @JsonNotNull
  public open var key: String,
  @JsonNotNull
  public open var latestOnly: Boolean = false,
) : UTSObject()
