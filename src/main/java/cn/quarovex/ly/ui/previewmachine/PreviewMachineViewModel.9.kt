package cn.quarovex.ly.ui.previewmachine

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.quarovex.ly.util.BitmapLoader
import cn.quarovex.ly.util.DiagnosticTags
import cn.quarovex.ly.util.ErrorReporter
import cn.quarovex.ly.util.ExportStorage
import cn.quarovex.ly.util.FileNames
import cn.quarovex.ly.util.LicenseManager
import cn.quarovex.ly.util.MediaStoreSaver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import logging.AppLog
import model.PreviewExportMode
import java.util.concurrent.atomic.AtomicInteger

class PreviewMachineViewModel : ViewModel() {

    fun save(context: Context, zipFileName: String?) {
        // Checked on the caller's thread before launching, so a save with neither result files nor
        // page assignments starts no coroutine and shows no message.
        if (_state.value.resultPageFiles.isEmpty() && _state.value.pageAssignments.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            // A license refusal only sets saveMessage; isSaving is never raised, so there is
            // nothing to reset.
            if (!LicenseManager.canUse("preview_machine")) {
                _state.value = _state.value.copy(saveMessage = LicenseManager.getRemainingMessage("preview_machine"))
                return@launch
            }
            _state.value = _state.value.copy(isSaving = true)
            try {
                _state.value = _state.value.copy(progressLabel = "正在准备导出", saveProgress = 0f)
                AppLog.log(DiagnosticTags.general, "PreviewDiagnostic", "export prepare ${diagnosticContext()}")
                val files = ensureResultFilesForExport(context)
                if (files.isEmpty()) {
                    _state.value = _state.value.copy(isSaving = false, saveMessage = "没有可导出的预览结果，请先生成预览")
                    return@launch
                }
                ExportStorage.prepare(context)
                val prefix = _state.value.exportPrefix
                // safePrefix is used only for the default ZIP name; page names use the raw prefix.
                val safePrefix = FileNames.sanitizePrefix(prefix)
                // One timestamp is shared by every page name and the ZIP name, so a batch's files
                // match.
                val timestamp = System.currentTimeMillis()
                when (_state.value.exportMode) {
                    PreviewExportMode.ALBUM -> {
                        val parallelism = calculateFileSaveParallelism(files.size)
                        val saveLimiter = Semaphore(parallelism)
                        val progress = AtomicInteger(0)
                        _state.value = _state.value.copy(progressLabel = "正在保存到相册 0/${files.size}", saveProgress = 0f)
                        // Each page save catches its own error and returns it, so one failure
                        // never cancels the other saves; the semaphore caps how many run at once.
                        val errors = coroutineScope {
                            files.mapIndexed { index, file ->
                                async {
                                    saveLimiter.withPermit {
                                        val failure = try {
                                            MediaStoreSaver.save(context, file, FileNames.pageFileName(prefix, index, "png", timestamp), "image/png")
                                            null
                                        } catch (error: Throwable) {
                                            // Cancellation must propagate rather than be turned
                                            // into a per-page failure message.
                                            rethrowIfCancellation(error)
                                            error.message ?: error.toString()
                                        }
                                        // Counted after every attempt, failed or not, so the label
                                        // always ends at n/n.
                                        val current = progress.incrementAndGet()
                                        _state.value = _state.value.copy(
                                            saveProgress = current.toFloat() / files.size,
                                            progressLabel = "正在保存到相册 $current/${files.size}",
                                        )
                                        failure
                                    }
                                }
                            }.awaitAll().filterNotNull()
                        }
                        if (errors.isNotEmpty()) {
                            // For example, 10 files with 3 errors gives "已保存 7/10". A partial save
                            // still counts as success and reports usage if at least one page was
                            // written.
                            val successCount = files.size - errors.size
                            _state.value = _state.value.copy(
                                isSaving = false,
                                saveSuccess = successCount > 0,
                                saveMessage = "已保存 $successCount/${files.size} 张，失败：${errors.joinToString("；")}",
                            )
                            if (successCount > 0) reportUsageSafely()
                            return@launch
                        }
                    }
                    PreviewExportMode.ZIP -> {
                        // Missing pages are rendered again first; the check below reads
                        // resultPageFiles from state instead of `files`.
                        val missingIndexes = files.indices.filter { index -> !files[index].exists() }
                        missingIndexes.forEach { index ->
                            rerenderPageInternal(context, index, true)
                        }
                        val unavailableCount = files.indices.count { index ->
                            val file = _state.value.resultPageFiles.getOrNull(index)
                            file == null || !file.exists()
                        }
                        // A ZIP is never written with pages missing.
                        if (unavailableCount > 0) {
                            throw IllegalStateException("有 $unavailableCount 页预览结果重建失败，未导出不完整文件")
                        }
                        val exportFiles = _state.value.resultPageFiles
                        // Requires twice the pages' total size free; 40 MB of pages needs 80 MB.
                        BitmapLoader.ensureFreeSpace(
                            context,
                            "打包并保存预览机ZIP",
                            BitmapLoader.totalSize(exportFiles) * 2L,
                        )
                        // The first half of the steps is left for preparation and writing fills
                        // the second half. With 5 pages, totalSteps is 10, and writing page 3
                        // shows (5 + 3) / 10 = 0.8.
                        val totalSteps = (exportFiles.size * 2).coerceAtLeast(files.size)
                        _state.value = _state.value.copy(progressLabel = "正在准备打包 0/$totalSteps", saveProgress = 0f)
                        val zipImagesToDelete = BitmapLoader
                        val zipFiles = exportFiles.mapIndexed { index, file ->
                            FileNames.pageFileName(prefix, index, "png", timestamp) to file
                        }
                        val zipTempAsset = zipImagesToDelete.writeZip(
                            context,
                            zipFiles,
                            "preview_batch_",
                            true,
                            { current, _ ->
                                _state.value = _state.value.copy(
                                    saveProgress = (exportFiles.size + current).toFloat() / totalSteps.coerceAtLeast(1),
                                    progressLabel = "正在写入ZIP ${current}/${exportFiles.size}",
                                )
                            },
                        )
                        _state.value = _state.value.copy(progressLabel = "正在保存ZIP $totalSteps/$totalSteps", saveProgress = 1f)
                        try {
                            val zipName = FileNames.resolveFileName(zipFileName, "$safePrefix${timestamp}")
                            withContext(Dispatchers.IO) {
                                MediaStoreSaver.save(context, zipTempAsset, zipName, "application/zip")
                            }
                        } finally {
                            // The temp ZIP is removed whether the save succeeded or threw.
                            // runCatching keeps a failed delete from hiding the save's outcome.
                            zipTempAsset.runCatching { delete() }
                        }
                    }
                }
                // Reached only when every page or the whole ZIP was saved; partial album failures
                // return earlier.
                _state.value = _state.value.copy(isSaving = false, progressLabel = "", saveProgress = null, saveSuccess = true)
                reportUsageSafely()
            } catch (error: Throwable) {
                rethrowIfCancellation(error)
                // Tries to recover from a possible out-of-memory error before reporting, so the
                // report and state update can still run.
                recoverFromPossibleOutOfMemory(error)
                ErrorReporter.report("preview_machine", "保存失败", diagnosticContext(), error)
                _state.value = _state.value.copy(
                    isSaving = false,
                    progressLabel = "",
                    saveProgress = null,
                    saveMessage = ErrorReporter.formatMessage("保存失败", error),
                )
            }
        }
    }
}
