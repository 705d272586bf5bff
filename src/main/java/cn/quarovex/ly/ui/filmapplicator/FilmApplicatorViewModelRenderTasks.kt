/*
 * Renders a batch of film tasks at the same time and returns them in index order. Each task needs
 * a slot from a semaphore with `parallelism` permits, then a memory reservation from
 * MemoryScheduler sized by estimateRenderTaskMemory. Only after both does it call renderTask. The
 * serial variant calls renderTask directly, with no slot, reservation or progress callback. Both
 * paths share the caches they are given.
 */
package cn.quarovex.ly.ui.filmapplicator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import memory.MemoryScheduler

internal suspend fun FilmApplicatorViewModel.renderTasksParallel(
    parallelism: Int,
    tasks: List<FilmApplicatorViewModel.FilmRenderTask>,
    memoryScheduler: MemoryScheduler,
    params: FilmApplicatorState,
    canvasW: Int,
    canvasH: Int,
    context: android.content.Context,
    frameCache: FilmRenderBitmapCache,
    avatarCache: FilmRenderBitmapCache,
    watermarkCache: FilmRenderBitmapCache,
    stripCache: FilmRenderBitmapCache,
    faceMaskCache: FilmApplicatorViewModel.FilmRenderFaceMaskCache,
    onEach: () -> Unit
): List<FilmApplicatorViewModel.RenderedFilmResult> = coroutineScope {
    // `parallelism` must be at least 1, because a kotlinx Semaphore rejects zero or negative
    // permits. For example, 10 tasks with parallelism 3 keep at most 3 renders running.
    val semaphore = Semaphore(parallelism)
    tasks.map { task ->
        async(Dispatchers.Default) {
            semaphore.withPermit {
                // The memory estimate is made only after a permit is held, so at most
                // `parallelism` tasks wait on the scheduler at once.
                val estimated = estimateRenderTaskMemory(task, params, canvasW, canvasH)
                // onEach runs after the render returns and before the permit is released. It can
                // be called from several Default threads.
                memoryScheduler.withMemory(estimated) {
                    renderTask(
                        context = context,
                        task = task,
                        params = params,
                        canvasW = canvasW,
                        canvasH = canvasH,
                        frameCache = frameCache,
                        avatarCache = avatarCache,
                        watermarkCache = watermarkCache,
                        stripCache = stripCache,
                        faceMaskCache = faceMaskCache
                    )
                }.also { onEach() }
            }
        }
    }.awaitAll().sortedBy { it.index }
}

/**
 * Renders a single task with no permit and no memory reservation.
 */
internal suspend fun FilmApplicatorViewModel.renderTaskSerial(
    context: android.content.Context,
    task: FilmApplicatorViewModel.FilmRenderTask,
    params: FilmApplicatorState,
    canvasW: Int,
    canvasH: Int,
    frameCache: FilmRenderBitmapCache,
    avatarCache: FilmRenderBitmapCache,
    watermarkCache: FilmRenderBitmapCache,
    stripCache: FilmRenderBitmapCache,
    faceMaskCache: FilmApplicatorViewModel.FilmRenderFaceMaskCache
): FilmApplicatorViewModel.RenderedFilmResult {
    return renderTask(
        context = context,
        task = task,
        params = params,
        canvasW = canvasW,
        canvasH = canvasH,
        frameCache = frameCache,
        avatarCache = avatarCache,
        watermarkCache = watermarkCache,
        stripCache = stripCache,
        faceMaskCache = faceMaskCache
    )
}
