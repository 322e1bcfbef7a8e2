// Stand-in for the host runtime (io.dcloud.uts): written from the modules' calls, not the host's code.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import java.io.File

/** The host's Android side: its Application, its current Activity and runtime permissions. */
object UTSAndroid {
    private var application: Application? = null
    private var activity: Activity? = null
    private val permissionRequests = HashMap<Int, PermissionRequest>()
    private var lastRequestCode = 0x5500

    private class PermissionRequest(
        val activity: Activity,
        val granted: (Boolean, UTSArray<String>) -> Unit,
        val denied: (Boolean, UTSArray<String>) -> Unit,
    )

    /** The host hands over its Application and the Activity in front (null when none). */
    fun attach(application: Application, activity: Activity?) {
        this.application = application
        this.activity = activity
    }

    fun getAppContext(): Context? = application

    fun getUniActivity(): Activity? = activity

    /** A path relative to the app becomes a file under the app's files folder. */
    fun convert2AbsFullPath(path: String): String {
        if (path.startsWith("/")) {
            return path
        }
        return File(application!!.filesDir, path).absolutePath
    }

    fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean =
        permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Asks the user through the activity. The answer comes back through
     * [onRequestPermissionsResult], which the host's activity forwards.
     */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        granted: (allGranted: Boolean, grantedList: UTSArray<String>) -> Unit,
        denied: (doNotAskAgain: Boolean, deniedList: UTSArray<String>) -> Unit,
    ) {
        val requestCode = ++lastRequestCode
        permissionRequests[requestCode] = PermissionRequest(activity, granted, denied)
        activity.requestPermissions(permissions.toTypedArray(), requestCode)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val request = permissionRequests.remove(requestCode) ?: return
        val grantedList = UTSArray<String>()
        val deniedList = UTSArray<String>()
        permissions.forEachIndexed { index, permission ->
            if (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED) {
                grantedList.push(permission)
            } else {
                deniedList.push(permission)
            }
        }
        if (grantedList.isNotEmpty()) {
            request.granted(deniedList.isEmpty(), grantedList)
        }
        if (deniedList.isNotEmpty()) {
            request.denied(deniedList.any { !request.activity.shouldShowRequestPermissionRationale(it) }, deniedList)
        }
    }
}
