/*
 * Process-wide mutable values held in one singleton, plus the storage permissions to request,
 * chosen by SDK level.
 */
package app.state

import android.Manifest
import android.os.Build

object GlobalState {
	var token: String? = null
	var region = ""
	var lastUpdate = 0L
	var duration = 0L
	var mediaGranted = false
	var storageGranted = false

	// runtime permissions
	val permissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		/**
		 * From API 33, READ_MEDIA_IMAGES replaces READ_EXTERNAL_STORAGE; WRITE_EXTERNAL_STORAGE is
		 * in both arrays.
		 */
		arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE) else
		arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}
