package cn.quarovex.ly.ui.previewmachine

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import memory.MemoryScheduler

// Renders every assignment group concurrently; results come back in the groups' original order.
private suspend fun renderPreviewAssignments(
    scope: CoroutineScope,
    assignments: List<List<RegionAssignment>>,
    renderSemaphore: Semaphore,
    completed: AtomicInteger,
    memoryScheduler: MemoryScheduler,
    model: PreviewMachineViewModel,
    photosByUri: Map<Uri, PhotoImage>,
    template: Bitmap,
    state: PreviewMachineState,
    progressPrefix: String,
    context: Context,
    offsets: Map<Long, Pair<Float, Float>>,
    resultDir: File,
    photoCache: PreviewMachineViewModel.PreviewRenderBitmapCache,
    fullWatermarkCache: Bitmap?,
): List<File> = assignments
    .mapIndexed { index, assignment ->
        scope.async(Dispatchers.Default) {
            // Every item gets the same semaphore, counter, caches and whole assignments list, and
            // returns a pair whose first value is its own group index, so sorting by it keeps the
            // files in the same order as assignments. If any item throws, awaitAll rethrows that
            // failure and no list is returned.
            renderPreviewAssignmentsItem(
                renderSemaphore = renderSemaphore,
                index = index,
                assignments = assignments,
                completed = completed,
                memoryScheduler = memoryScheduler,
                model = model,
                assignment = assignment,
                photosByUri = photosByUri,
                template = template,
                state = state,
                progressPrefix = progressPrefix,
                context = context,
                offsets = offsets,
                resultDir = resultDir,
                photoCache = photoCache,
                fullWatermarkCache = fullWatermarkCache,
            )
        }
    }
    .awaitAll()
    .sortedBy { it.first }
    .map { it.second }

/** One page of [renderPreviewAssignments]: waits for its turn, renders the page file and counts it. */
private suspend fun renderPreviewAssignmentsItem(
    renderSemaphore: Semaphore,
    index: Int,
    assignments: List<List<RegionAssignment>>,
    completed: AtomicInteger,
    memoryScheduler: MemoryScheduler,
    model: PreviewMachineViewModel,
    assignment: List<RegionAssignment>,
    photosByUri: Map<Uri, PhotoImage>,
    template: Bitmap,
    state: PreviewMachineState,
    progressPrefix: String,
    context: Context,
    offsets: Map<Long, Pair<Float, Float>>,
    resultDir: File,
    photoCache: PreviewMachineViewModel.PreviewRenderBitmapCache,
    fullWatermarkCache: Bitmap?,
): Pair<Int, File> = renderSemaphore.withPermit {
    memoryScheduler.awaitNativeBitmapWorkerTurn()
    val (file, thumbnail) = model.renderPage(
        context, index, assignment, offsets, template, resultDir,
        true, photoCache, photosByUri, fullWatermarkCache, state.regions,
    )
    thumbnail.recycle()
    val done = completed.incrementAndGet()
    model._state.value = model._state.value.copy(
        progressText = "$progressPrefix $done/${assignments.size}",
        progress = done.toFloat() / assignments.size,
    )
    index to file
}
