package app.util

import android.content.Context
import android.os.Build
import java.io.File
import org.json.JSONObject

/**
 * Tells whether the app runs in an emulator, from the build properties the emulator images set
 * and the QEMU device files they carry. As in DualAppDetector, the verdict comes with a JSON string
 * of each check's result for the log.
 */
object EmulatorDetector {

    private val QEMU_FILES = arrayOf(
        "/dev/socket/qemud",
        "/dev/qemu_pipe",
        "/system/lib/libc_malloc_debug_qemu.so",
        "/sys/qemu_trace",
        "/system/bin/qemu-props",
    )

    fun collectEmulatorInfo(context: Context): Pair<Boolean, String> {
        val isEmulatorBuild = isEmulatorBuild()
        val isEmulatorHardware = isEmulatorHardware()
        val isQemuFiles = hasQemuFiles()
        val isEmulatorResult = isEmulatorBuild || isEmulatorHardware || isQemuFiles

        val debugInfo =
            JSONObject(
                hashMapOf<String, Any>(
                    "isEmulatorBuildResult" to isEmulatorBuild,
                    "isEmulatorHardwareResult" to isEmulatorHardware,
                    "isQemuFilesResult" to isQemuFiles,
                ),
            ).toString()
        return Pair(isEmulatorResult, debugInfo)
    }

    // The fingerprint, model, maker and product names the SDK and Genymotion images report
    fun isEmulatorBuild(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            Build.PRODUCT == "google_sdk" ||
            Build.PRODUCT.startsWith("sdk_gphone")

    fun isEmulatorHardware(): Boolean =
        Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" || Build.HARDWARE.contains("vbox86")

    fun hasQemuFiles(): Boolean = QEMU_FILES.any { File(it).exists() }
}
