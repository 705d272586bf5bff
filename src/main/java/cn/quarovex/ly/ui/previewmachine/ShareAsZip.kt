/*
 * Packs the preview result files into a temporary zip and passes it to the share flow, reporting
 * progress, notices and errors through _state. The license is checked first. The sources are then
 * gathered and checked, free space is verified, entries get indexed names sharing one timestamp,
 * and the zip is written with progress callbacks. The zip is shared, then deleted. Any failure
 * clears processing and shows an error message.
 */
package cn.quarovex.ly.ui.previewmachine

import android.util.Log
import cn.quarovex.ly.util.AppUtils
import kotlinx.coroutines.flow.update
import cn.quarovex.ly.util.ExportNaming
import cn.quarovex.ly.util.MediaExport
import android.content.Context
import cn.quarovex.ly.util.BitmapLoader
import cn.quarovex.ly.util.LicenseManager

internal suspend fun PreviewMachineViewModel.shareAsZipTask(context: Context, zipFileName: String) {
    if (!LicenseManager.canUse("preview_machine")) {
        _state.update { it.copy(
            errorMsg = LicenseManager.getRemainingMessage("preview_machine")
        ) }
        return
    }
    _state.update { it.copy(processing = true) }
    try {
        _state.update { it.copy(progressText = "正在准备分享ZIP", progress = 0f) }
        Log.i("PreviewDiagnostic", "export prepare ${diagnosticContext()}")
        val sources = ensureResultFilesForExport(context)
        // This missing-file check runs before the empty check, so an empty list falls through to
        // the notice below.
        sources.forEach { source ->
            if (!source.exists()) throw IllegalStateException("预览结果有缺失，重建失败，未开始打包")
        }
        if (sources.isEmpty()) {
            _state.update { it.copy(processing = false, noticeMsg = "没有可分享的预览结果，请先生成预览") }
            return
        }
        BitmapLoader.ensureFreeSpace(context, "打包预览机分享ZIP", BitmapLoader.totalSize(sources))
        val exportPrefix = _state.value.exportPrefix
        val baseName = ExportNaming.zipBaseName(exportPrefix)
        // One timestamp feeds both the entry names and the zip name.
        val now = System.currentTimeMillis()
        val entries = sources.mapIndexed { index, file ->
            Pair(ExportNaming.fileName(exportPrefix, index, "png", now), file)
        }
        val zipFile = BitmapLoader.writeZip(context, entries, "preview_batch_", true) { done, total ->
            writeZipProgress(done, total)
        }
        try {
            val outputName = ExportNaming.zipFileName(zipFileName, baseName + now)
            MediaExport.shareFile(context, zipFile, outputName, "application/zip", "分享压缩包")
        } finally {
            // The temporary archive is removed whether sharing succeeded or not; delete errors are ignored.
            runCatching { zipFile.delete() }
        }
        // Processing is cleared and usage reported only after sharing returns without throwing.
        _state.update { it.copy(processing = false) }
        reportUsageSafely()
    } catch (t: Throwable) {
        rethrowIfCancellation(t)
        recoverFromPossibleOutOfMemory(t)
        AppUtils.logError("preview_machine", "分享压缩包失败", diagnosticContext(), t)
        _state.update { it.copy(processing = false, errorMsg = AppUtils.errorMessage("分享压缩包失败", t)) }
    }
}

private fun PreviewMachineViewModel.writeZipProgress(done: Int, total: Int) {
    // Total is coerced to at least 1, so a total of 0 gives progress 0 instead of NaN; done 3 of
    // 12 gives 0.25.
    _state.update { it.copy(
        progressText = "正在写入ZIP $done/$total",
        progress = done.toFloat() / total.coerceAtLeast(1).toFloat()
    ) }
}
