/*
 * Starts one IO-dispatched save task per file in the caller's scope and gathers their results.
 * Every task shares the same semaphore and counter, so previewSaveItemTask limits concurrency and
 * tracks progress.
 */
package cn.quarovex.ly.ui.previewmachine

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun CoroutineScope.previewSaveFailures(
    files: List<File>,
    saveSemaphore: Semaphore,
    completed: AtomicInteger,
    saveParallelism: Int,
    model: PreviewMachineViewModel,
    context: Context,
    exportPrefix: String,
    stamp: Long
): List<String> {
    val saveJobs = files.mapIndexed { index, effectiveSourceFile ->
        async(Dispatchers.IO) {
            model.previewSaveItemTask(saveSemaphore, index, files, completed, saveParallelism, effectiveSourceFile, context, exportPrefix, stamp)
        }
    }
    // awaitAll keeps input order, and dropping nulls (successes) leaves only failure messages. An
    // empty list means every page saved.
    return saveJobs.awaitAll().filterNotNull()
}
