/*
 * Opens a PDF in an external viewer by resolving the path to a file, wrapping it in a FileProvider
 * content URI and starting an ACTION_VIEW intent with read permission. The stage string records
 * how far it got, so any exception is reported as that stage plus the error text.
 */
package uts.sdk.modules.rt02Manual

import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import io.dcloud.uts.UTSAndroid
import java.io.File

val PROVIDER_SUFFIX: String = ".dc.fileprovider"

fun reportError(options: OpenManualOptions, code: String) {
	Log.e("RT02Manual", code)
	options.onError?.invoke(code)
}

val openUserManual: (options: OpenManualOptions) -> Unit = fun(options: OpenManualOptions) {
	var stage = "PDF_OPEN_FAILED"

	try {
		val activity = UTSAndroid.getUniActivity()
		if (activity == null) {
			reportError(options, "PDF_CONTEXT_NOT_AVAILABLE")
			return
		}

		val context = activity.getApplicationContext()
		stage = "PDF_IO_FAILED"

		val manualFile = File(UTSAndroid.convert2AbsFullPath(options.filePath))
		if (!manualFile.exists()) {
			reportError(options, "PDF_IO_FAILED:${options.filePath}")
			return
		}

		stage = "PDF_PROVIDER_FAILED"

		val manualUri = FileProvider.getUriForFile(
			context,
			context.getPackageName() + PROVIDER_SUFFIX,
			manualFile
		)
		val intent = Intent(Intent.ACTION_VIEW)
		intent.setDataAndType(manualUri, "application/pdf")
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

		activity.startActivity(intent)
	}
	catch (error: Exception) {
		// ActivityNotFoundException comes from startActivity, which runs while stage is still
		// PDF_PROVIDER_FAILED, so no installed app accepts PDFs.
		if (stage == "PDF_PROVIDER_FAILED" && error is ActivityNotFoundException) {
			reportError(options, "PDF_VIEWER_NOT_FOUND")
			return
		}

		reportError(options, "${stage}:${error}")
	}
}
