/*
 * Stores cache entries on disk through a DiskLruCache whose entries each hold two values, index 0
 * for metadata and index 1 for data. Every caller key goes through hashKey before lookup, so
 * openSnapshot and openEditor address the same entry for the same string, and both return null
 * when the underlying call does.
 */
package app.storage

import Gc.F_2
import wd.T_2
import wd.h_2
import wd.l_2

class FileCache(
  val maxSize: Long,
  val directory: T_2,
  override val fileSystem: l_2,
  cacheClock: F_2
) : Cache {

  /**
   * valueCount = 2 matches the two value indices, 0 and 1, used by FileSnapshot and FileEditor.
   */
  val diskCache: DiskLruCache = DiskLruCache(
      fileSystem = fileSystem,
      directory = directory,
      cacheClock = cacheClock,
      maxSize = maxSize,
      appVersion = 1,
      valueCount = 2
  )

  override fun openSnapshot(key: String): Cache.Snapshot? {
    return diskCache.T(key.hashKey())?.let(::FileSnapshot)
  }

  override fun openEditor(key: String): Cache.Editor? {
    return diskCache.X(key.hashKey())?.let(::FileEditor)
  }

  class FileSnapshot(
    val snapshot: DiskLruCache.Snapshot
  ) : Cache.Snapshot {
    override val metadata: T_2 get() = snapshot.f(0)
    override val data: T_2 get() = snapshot.f(1)

    override fun nextEditor(): FileEditor? {
      return snapshot.c()?.let(::FileEditor)
    }

    override fun abort() = snapshot.a()
  }

  class FileEditor(
    val editor: DiskLruCache.Editor
  ) : Cache.Editor {
    override val metadata: T_2 get() = editor.b(0)
    override val data: T_2 get() = editor.b(1)

    override fun newSnapshot(): FileSnapshot? = editor.a()?.let(::FileSnapshot)

    override fun close() = editor.close()
  }

  fun String.hashKey(): String = h_2.d.d(this).E().o()

  companion object {}

}
