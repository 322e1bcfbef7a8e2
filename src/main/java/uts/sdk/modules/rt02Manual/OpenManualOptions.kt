/*
 * Holds the manual's file path and an optional callback for error codes.
 */
package uts.sdk.modules.rt02Manual

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenManualOptions(
	@JsonNotNull
	open var filePath: String,
	open var onError: ((code: String) -> Unit)? = null
) : UTSObject()
