package memory

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Memory a piece of work is expected to need. */
data class MemoryEstimate(val bytes: Long, val label: String)

/** Budgets derived from the app's heap limit. */
object MemoryPolicies {
    private const val MB = 1024L * 1024L

    /** The heap the app may use: the larger of the VM limit and the device's memory class. */
    fun heapLimitBytes(context: Context): Long {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val classBytes = (manager?.largeMemoryClass ?: 0) * MB
        return maxOf(Runtime.getRuntime().maxMemory(), classBytes)
    }

    /** [multiplier] ARGB bitmaps of [width]×[height] plus [overheadBytes], named [label]. */
    fun estimate(width: Int, height: Int, multiplier: Int, overheadBytes: Long, label: String): MemoryEstimate =
        MemoryEstimate(width.toLong() * height * 4L * multiplier + overheadBytes, label)

    /** A scheduler letting [parallelism] bitmap workers run while the heap stays within [budgetFraction] of its limit. */
    fun createScheduler(context: Context, parallelism: Int, budgetFraction: Float): MemoryScheduler =
        MemoryScheduler((heapLimitBytes(context) * budgetFraction).toLong(), parallelism.coerceAtLeast(1))

    /** Size of the decoded-photo cache used while rendering: an eighth of the heap, 16–128 MB. */
    fun renderCacheBytes(context: Context): Long =
        (heapLimitBytes(context) / 8L).coerceIn(16L * MB, 128L * MB)
}

/**
 * Lets a bitmap worker start once the heap in use is within [budgetBytes], after asking for a
 * collection; when memory never frees up it still lets the worker go after a bounded wait.
 */
class MemoryScheduler(val budgetBytes: Long, val parallelism: Int) {
    private fun usedBytes(): Long = Runtime.getRuntime().let { it.totalMemory() - it.freeMemory() }

    suspend fun awaitNativeBitmapWorkerTurn() = awaitRoomFor(0L)

    /**
     * Runs [block] once the heap in use leaves room for [estimate] within the budget; work larger
     * than the whole budget still runs after the bounded wait.
     */
    suspend fun <T> withMemory(estimate: MemoryEstimate, block: suspend () -> T): T {
        awaitRoomFor(estimate.bytes)
        return block()
    }

    private suspend fun awaitRoomFor(bytes: Long) {
        var attempts = 0
        while (usedBytes() + bytes > budgetBytes && attempts < 20) {
            if (attempts == 0) System.gc()
            delay(50L)
            attempts++
        }
    }
}

/** A decoded bitmap held by a [BitmapLoadCache] and the number of leases using it. */
class CachedBitmap(val bitmap: Bitmap) {
    internal var users = 0
    val bytes: Long get() = bitmap.allocationByteCount.toLong()
}

/** A lease on a cached bitmap; [close] hands it back to the cache. */
class CloseableBitmapResult(val reference: CachedBitmap, private val release: (CachedBitmap) -> Unit) : AutoCloseable {
    private var closed = false

    override fun close() {
        if (closed) return
        closed = true
        release(reference)
    }
}

/**
 * Least-recently-used bitmap cache bounded by [maxBytes]. Each [getOrLoad] returns a lease; an
 * entry in use is never evicted. Evicted bitmaps are only dropped, [clearAll] recycles the
 * entries nobody uses any more.
 */
class BitmapLoadCache(private val maxBytes: Long) {
    private val entries = LinkedHashMap<String, CachedBitmap>(16, 0.75f, true)
    private val mutex = Mutex()

    suspend fun getOrLoad(key: String, load: suspend () -> Bitmap): CloseableBitmapResult {
        mutex.withLock {
            entries[key]?.let { return lease(it) }
        }
        val loaded = CachedBitmap(load())
        mutex.withLock {
            // Another caller may have loaded the same key meanwhile; the first one stays.
            val entry = entries.getOrPut(key) { loaded }
            if (entry !== loaded) loaded.bitmap.recycle()
            val result = lease(entry)
            trim()
            return result
        }
    }

    private fun lease(entry: CachedBitmap): CloseableBitmapResult {
        entry.users++
        return CloseableBitmapResult(entry) { released -> synchronized(released) { released.users-- } }
    }

    private fun trim() {
        var total = entries.values.sumOf { it.bytes }
        val iterator = entries.entries.iterator()
        while (total > maxBytes && iterator.hasNext()) {
            val entry = iterator.next().value
            if (entry.users > 0) continue
            total -= entry.bytes
            iterator.remove()
        }
    }

    suspend fun clearAll() {
        mutex.withLock {
            entries.values.filter { it.users <= 0 }.forEach { if (!it.bitmap.isRecycled) it.bitmap.recycle() }
            entries.clear()
        }
    }
}
