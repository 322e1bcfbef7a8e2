/*
 * Asks for microphone, location and Bluetooth permissions on the current activity. On Android 12
 * (S) and later it uses BLUETOOTH_SCAN and BLUETOOTH_CONNECT; below that it uses the older
 * BLUETOOTH and BLUETOOTH_ADMIN. If every permission is already granted it only logs. Otherwise it
 * requests them and logs the outcome. Nothing is returned to the caller.
 */
package uts.sdk.modules.rt02Permissions

import android.os.Build
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console

val requestAppPermissions: () -> Unit = fun() {
	val activity = UTSAndroid.getUniActivity()
	// Without an activity nothing is checked or requested.
	if (activity == null) {
		return
	}

	val permissions = UTSArray<String>()
	permissions.push("android.permission.RECORD_AUDIO")
	permissions.push("android.permission.ACCESS_FINE_LOCATION")
	permissions.push("android.permission.ACCESS_COARSE_LOCATION")

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		permissions.push("android.permission.BLUETOOTH_SCAN")
		permissions.push("android.permission.BLUETOOTH_CONNECT")
	}
	else {
		permissions.push("android.permission.BLUETOOTH")
		permissions.push("android.permission.BLUETOOTH_ADMIN")
	}

	if (UTSAndroid.checkSystemPermissionGranted(activity, permissions)) {
		console.log("RT02 permissions already granted")
		return
	}

	UTSAndroid.requestSystemPermission(
		activity,
		permissions,
		fun(allAuthorized: Boolean, _: UTSArray<String>) {
			console.log("RT02 permissions granted: " + allAuthorized)
		},
		fun(denied: Boolean, _: UTSArray<String>) {
			console.log("RT02 permissions denied: " + denied)
		}
	)
}
