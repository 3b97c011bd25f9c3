package memory

import android.os.Debug
import app.log.Logger2
import world.letsgo.booster.android.application.LetsApplication
import java.io.File

/**
 * Memory and error checks for the debug screen: holds allocated blocks until they are dropped,
 * asks for a collection, writes a heap dump, and throws chosen errors.
 */
class MemoryTester private constructor() {

    private var memoryValue: MutableList<ByteArray>? = null

    /** Allocates and keeps megabytes more memory, one 1 MB block at a time. */
    fun addMemory(megabytes: Long) {
        val blocks = memoryValue ?: mutableListOf<ByteArray>().also { memoryValue = it }
        for (i in 0 until megabytes) {
            blocks.add(ByteArray(1024 * 1024))
        }
        Logger2.log("MemoryTester", "held ${blocks.size} MB, ${usage()}")
    }

    /** Drops every held block, so the next collection can free them. */
    fun clearMemoryValue() {
        memoryValue = null
        Logger2.log("MemoryTester", "memory value cleared, ${usage()}")
    }

    fun runGc() {
        Runtime.getRuntime().gc()
        Logger2.log("MemoryTester", "gc, ${usage()}")
    }

    /** Writes a heap dump to the cache folder; a failure is logged. */
    fun dumpMemory() {
        val file = File(LetsApplication.getContext().cacheDir, "memory-${System.currentTimeMillis()}.hprof")
        runCatching { Debug.dumpHprofData(file.path) }
            .onSuccess { Logger2.log("MemoryTester", "heap dump ${file.path}, ${usage()}") }
            .onFailure { Logger2.log("MemoryTester", "heap dump failed ${it.message}") }
    }

    /**
     * Throws the error of the given type (0 to 4): a null dereference, an index out of range, an
     * illegal state, a division by zero, or an out-of-memory error.
     */
    fun triggerError(type: Long) {
        Logger2.log("MemoryTester", "trigger error type $type")
        when (type) {
            0L -> throw NullPointerException("[TEST]::[Error type 0]")
            1L -> throw IndexOutOfBoundsException("[TEST]::[Error type 1]")
            2L -> throw IllegalStateException("[TEST]::[Error type 2]")
            3L -> throw ArithmeticException("[TEST]::[Error type 3]")
            4L -> throw OutOfMemoryError("[TEST]::[Error type 4]")
        }
    }

    private fun usage(): String {
        val runtime = Runtime.getRuntime()
        val used = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
        return "used $used MB of ${runtime.maxMemory() / (1024 * 1024)} MB"
    }

    companion object {
        @get:JvmName("instanceValue")
        private val instance by lazy { MemoryTester() }

        fun getInstance(): MemoryTester = instance
    }
}
