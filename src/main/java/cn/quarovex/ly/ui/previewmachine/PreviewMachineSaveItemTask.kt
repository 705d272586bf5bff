/*
 * Saves one result page to the gallery while holding a permit of the shared semaphore. If the page
 * file is gone, it re-renders the page first, then advances the shared progress. Returns null on
 * success or a message naming the page on failure. Cancellation is rethrown so it never counts as
 * a page failure.
 */
package cn.quarovex.ly.ui.previewmachine

import android.content.Context
import android.util.Log
import cn.quarovex.ly.util.ExportNaming
import cn.quarovex.ly.util.MediaExport
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun PreviewMachineViewModel.previewSaveItemTask(
    saveSemaphore: Semaphore,
    index: Int,
    files: List<File>,
    completed: AtomicInteger,
    saveParallelism: Int,
    effectiveSourceFile: File,
    context: Context,
    exportPrefix: String,
    stamp: Long
): String? {
    saveSemaphore.withPermit {
        // A failed page yields an error message instead of aborting the whole save
        return try {
            Log.i("PreviewDiagnostic", "album item start index=$index total=${files.size} completed=${completed.get()} parallelism=$saveParallelism bytes=${effectiveSourceFile.length()} exists=${effectiveSourceFile.exists()}")
            // A missing file triggers a re-render, and the new path is read back from state by
            // index. A missing entry raises IllegalStateException, which the catch below turns
            // into a failure message.
            val saveFile = if (effectiveSourceFile.exists()) effectiveSourceFile else {
                rerenderPageInternal(context, index, true)
                _state.value.resultPageFiles.getOrNull(index) ?: error("第 ${index + 1} 页重建后仍无结果文件")
            }
            check(saveFile.exists()) { "第 ${index + 1} 页重建后结果文件仍不存在" }
            val displayName = ExportNaming.fileName(exportPrefix, index, "png", stamp)
            MediaExport.saveFile(
                context,
                saveFile,
                displayName,
                "image/png"
            )
            // The file is deleted only after export, and a failed delete does not fail the page.
            runCatching { saveFile.delete() }
            // Only successful exports count. For example, the third success out of 4 files shows
            // 3/4 with progress 0.75.
            val count = completed.incrementAndGet()
            Log.i("PreviewDiagnostic", "album item done index=$index completed=$count total=${files.size}")
            // The counter is read in the update, so a page that finished earlier never writes a
            // smaller count over a later one.
            _state.update { val done = completed.get(); it.copy(
                progressText = "正在保存到相册 $done/${files.size}",
                progress = done.toFloat() / files.size.coerceAtLeast(1)
            ) }
            null
        } catch (propagating: CancellationException) {
            // This catch comes before the generic one so that cancelling the save stops the task
            // instead of reporting a page error.
            throw propagating
        } catch (throwable: Exception) {
            if (throwable is CancellationException) throw throwable
            Log.w("PreviewDiagnostic", "album item failed index=$index total=${files.size} completed=${completed.get()} ${diagnosticContext()}", throwable)
            "第 ${index + 1} 页: ${throwable.message}"
        }
    }
}
