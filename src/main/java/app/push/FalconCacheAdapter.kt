/*
 * Backs the Wsproxy cache interface with app files: each read or save maps the key to a file path,
 * goes through FileUtils' locked read or write, and logs Success or Fail against the key.
 */
package app.push

import app.log.Logger2
import app.logging.WxproxyLogger
import app.util.FileUtils
import world.letsgo.booster.android.application.LetsApplication
import wsproxy.CacheOP

/**
 * Falcon SDK 缓存读写适配器
 */
class FalconCacheAdapter : CacheOP {
    override fun readCache(key: String?): ByteArray? {
        // With the "jaltaBexTester" flag set, keys are read from and written to the "falcon-testV2/"
        // prefix.
        val path = if (LetsApplication.store.getBoolean("jaltaBexTester", false)) "falcon-testV2/$key" else key
        // An empty path skips the file read, so the caller gets null and the read is logged as
        // Fail.
        val bytes: ByteArray? = if (path.isNullOrEmpty()) {
            null
        } else {
            FileUtils.instance.readFileBytesLocked(LetsApplication.instance, path)
        }
        Logger2.instance.log(WxproxyLogger.instance.formatReadCache(key.toString(), if (bytes != null) "Success" else "Fail"))
        return bytes
    }

    override fun saveCache(key: String?, data: ByteArray?) {
        val path = if (LetsApplication.store.getBoolean("jaltaBexTester", false)) "falcon-testV2/$key" else key
        // The result stays null for an empty path, and only a true write result is logged as
        // Success.
        val result: Boolean? = if (path.isNullOrEmpty()) null else {
            FileUtils.instance.writeFileLocked(LetsApplication.instance, path, data)
        }
        Logger2.instance.log(WxproxyLogger.instance.formatSaveCache(key.toString(), if (result == true) "Success" else "Fail"))
    }
}
