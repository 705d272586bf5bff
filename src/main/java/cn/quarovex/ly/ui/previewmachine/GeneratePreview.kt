/*
 * Renders preview pages for every photo in a snapshot on viewModelScope and publishes them to
 * _state. Earlier results, pending re-render jobs and cached page files are cleared first. Sources
 * are then validated and photos grouped into per-page region assignments for
 * renderPreviewAssignmentsWithFallback, which gets a parallelism and a memory scheduler sized from
 * the context and template. Any failure except cancellation sets errorMsg instead, and both paths
 * clear processing.
 */
package cn.quarovex.ly.ui.previewmachine

import android.util.Log
import cn.quarovex.ly.util.AppUtils
import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import memory.MemoryPolicies

internal fun PreviewMachineViewModel.generatePreview(
    snapshot: PreviewMachineState,
    context: Context,
    usingPhotoAsBackground: Boolean,
    template: Bitmap
) {
    // Processing stays set until the success or the failure update clears it.
    viewModelScope.launch {
        val total = snapshot.photos.size
        _state.update { it.copy(
            processing = true,
            progressText = "正在生成预览 0/$total",
            progress = 0f
        ) }
        try {
            recycleOldResults()
            // Jobs are cancelled and forgotten before the cache directory is emptied, so none
            // keeps working on files that are being deleted.
            rerenderJobs.values.forEach { it.cancel() }
            rerenderJobs.clear()
            val cacheDir = getResultCacheDir()
            cacheDir.listFiles()?.forEach { it.delete() }
            Log.i("PreviewDiagnostic", "generate requested ${diagnosticContext()}")
            // A failing source goes straight to the catch block before any grouping or rendering.
            validatePreviewSources(context, snapshot)
            val assignments = if (usingPhotoAsBackground) {
                // Each photo becomes its own page with every region showing that photo: 3 photos
                // and 4 regions give 3 pages of 4 assignments each.
                snapshot.photos.map { photo -> snapshot.regions.indices.map { RegionAssignment(it, photo.uri) } }
            } else if (snapshot.singlePhotoFill.not()) {
                // Otherwise pages take regions.size photos each: 7 photos and 3 regions give pages
                // of 3, 3 and 1. An empty region list makes chunked throw, which ends in
                // errorMsg.
                snapshot.photos.chunked(snapshot.regions.size).map { chunk ->
                    chunk.mapIndexed { index, photo -> RegionAssignment(index, photo.uri) }
                }
            } else {
                // Same per-photo grouping as the background case.
                snapshot.photos.map { photo -> snapshot.regions.indices.map { RegionAssignment(it, photo.uri) } }
            }
            val parallelism = calculatePreviewGenerateParallelism(context, assignments.size, template)
            Log.i("PreviewDiagnostic", "generate start pages=${assignments.size} parallelism=$parallelism ${diagnosticContext()}")
            // The scheduler's share drops from 0.62 to 0.52 when advancedBackgroundEnabled is set.
            val sourceBudget = MemoryPolicies.createScheduler(context, parallelism, if (snapshot.advancedBackgroundEnabled) 0.52f else 0.62f)
            val photoByUri = snapshot.photos.associateBy { it.uri }
            val files = renderPreviewAssignmentsWithFallback(
                context = context,
                templateBitmap = template,
                assignments = assignments,
                resultCacheDir = cacheDir,
                snapshot = snapshot,
                photoMap = photoByUri,
                offsetMap = emptyMap(),
                parallelism = parallelism,
                memoryScheduler = sourceBudget,
                renderMessage = "正在生成预览"
            )
            // Each pair holds a page file first and its thumbnail second, and only the files are
            // pruned.
            pruneResultFilesToBudget(context, files.map { it.first })
            // State may have changed while rendering, so the latest value is copied rather than snapshot.
            _state.update { currentState -> currentState.copy(
                resultPageFiles = files.map { it.first },
                resultThumbnails = files.map { it.second },
                pageAssignments = assignments,
                regionOffsets = emptyMap(),
                processing = false,
                progressText = "",
                progress = null,
                noticeMsg = buildPreviewParallelismNotice(context, parallelism, assignments.size)
            ) }
        } catch (throwable: Throwable) {
            // Cancellation is rethrown first so it is never reported as a failure.
            rethrowIfCancellation(throwable)
            recoverFromPossibleOutOfMemory(throwable)
            AppUtils.logError("preview_machine", "生成失败", diagnosticContext(), throwable)
            _state.update { it.copy(
                processing = false,
                progressText = "",
                progress = null,
                errorMsg = AppUtils.errorMessage("生成失败", throwable)
            ) }
        }
    }
}
