package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import cn.quarovex.ly.util.AppLogger
import cn.quarovex.ly.util.BitmapLoader
import java.util.concurrent.CancellationException

internal suspend fun FilmApplicatorViewModel.generate(context: Context, s: FilmApplicatorState) {
    // Stored results are cleared before the new state is published, so files from an earlier run
    // never appear beside a fresh one.
    FilmApplicatorResultStore.clear(context)
    // Each write copies the state as it is then, so a change that lands from background work
    // (previews, detection) while this runs is kept.
    update {
        it.copy(
            processing = true,
            resultFiles = emptyList(),
            resultThumbnails = emptyList(),
            previewIndex = -1,
            selectedIndices = emptySet(),
            noticeMsg = null,
            saved = false
        )
    }
    try {
        AppLogger.i(
            "FilmBitmapTrace",
            "generate requested avatars=${s.avatars.size} watermarks=${s.wmImages.size} mode=${s.generationMode} format=${s.exportFormat}"
        )
        validateImageSources(context, s)
        val rc = FilmApplicatorMemoryPolicy.resolveRenderCanvas(context, s)
        val out = renderAllTasks(context, s, rc.width, rc.height)
        val files = out.results.map { it.resultFile }
        val thumbs = out.results.map { it.thumbnail }
        // Notices from canvas sizing and rendering are joined with "；". An empty join becomes
        // null, so no message is shown.
        val memoryMessages = listOfNotNull(rc.noticeMsg, out.noticeMsg)
        // The state is copied as it is rather than from s, so changes made while rendering are
        // kept.
        update {
            it.copy(
                processing = false,
                resultFiles = files,
                resultThumbnails = thumbs,
                noticeMsg = memoryMessages.joinToString("；").let { if (it.isBlank()) null else it },
                progressCurrent = 0,
                progressTotal = 0,
                progressPhase = ""
            )
        }
    } catch (c: CancellationException) {
        // Cancellation is rethrown so it propagates and is never reported as a generation failure.
        throw c
    } catch (t: Throwable) {
        if (t is OutOfMemoryError) System.gc()
        if (BitmapLoader.isKnownFailure(t)) {
            AppLogger.report("贴膜机批量生成", t)
        } else {
            // The log reads the phase and counters before the update below resets them to zero.
            AppLogger.i("FilmBitmapTrace", "贴膜机批量生成失败 phase=${_state.value.progressPhase} completed=${_state.value.progressCurrent} total=${_state.value.progressTotal}", t)
        }
        update {
            it.copy(
                processing = false,
                errorMsg = "生成流程未完成，已中断当前任务。请直接重试，系统会继续按保守策略处理",
                progressCurrent = 0,
                progressTotal = 0,
                progressPhase = ""
            )
        }
    }
}
