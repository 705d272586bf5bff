package cn.quarovex.ly.ui.previewmachine

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import annotations.AnnotationLoader
import cn.quarovex.ly.util.AppLogger
import cn.quarovex.ly.util.BitmapLoader
import cn.quarovex.ly.util.writeBytesToDownloads
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.ExportMode

private const val PREVIEW_MACHINE_FONT_DIR = "preview_annotation_fonts"

class PreviewMachineViewModel(
    application: Application,
) : AndroidViewModel(application) {
    val state: StateFlow<PreviewMachineState> = _state.asStateFlow()

    fun adjustRegionOffset(context: Context, photoIndex: Int, subRegionIndex: Int, dx: Float, dy: Float) {
        val key = offsetKey(photoIndex, subRegionIndex)
        // Offsets accumulate per photo and sub-region, starting from (0, 0). For example, two
        // drags of dx = 5 give (10, 0).
        val current = _state.value.regionOffsets[key] ?: Pair(0f, 0f)
        // A fresh map is stored so the new state differs from the old one and is emitted.
        val newOffsets = _state.value.regionOffsets.toMutableMap()
        newOffsets[key] = Pair(
            current.first + dx,
            current.second + dy,
        )
        _state.value = _state.value.copy(regionOffsets = newOffsets, resultSaved = false)
        // The 80 ms delay batches rapid drag updates. finalizeRegionOffset passes 0 to render at
        // once.
        scheduleRerender(context, photoIndex, 80L)
    }

    fun buildSourceExport(): PreviewMachineSourceExport {
        val bytes = buildSourceExportBytes()
        return PreviewMachineSourceExport(
            fileName = "preview_machine_${System.currentTimeMillis()}.xtylj",
            bytes = bytes,
            mimeType = "application/octet-stream",
        )
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun clearNotice() {
        _state.value = _state.value.copy(message = null)
    }

    fun clearPhotos() {
        // The previous state is kept so its thumbnails and URIs can be released after the state
        // stops referring to them.
        val old = _state.value
        recycleOldResults()
        _state.value = old.copy(
            photos = emptyList(),
            previewBitmaps = emptyList(),
            previewImageSizes = emptyList(),
            previewRegions = emptyList(),
            regionOffsets = emptyMap(),
            resultSaved = false,
        )
        old.photos.forEach { photo ->
            scheduleRecycle(photo.thumbnail)
            BitmapLoader.release(getApplication<Application>(), photo.uri)
        }
    }

    fun exportSourceFileToDevice(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            _state.value = _state.value.copy(processing = true)
            try {
                val export = buildSourceExport()
                withContext(Dispatchers.IO) {
                    writeBytesToDownloads(
                        context = context,
                        bytes = export.bytes,
                        fileName = export.fileName,
                        mimeType = export.mimeType,
                    )
                }
                _state.value = _state.value.copy(processing = false)
            } catch (throwable: Throwable) {
                // Cancellation is rethrown before memory recovery and logging, so a cancelled
                // export is not shown as an error.
                rethrowIfCancellation(throwable)
                recoverFromPossibleOutOfMemory(throwable)
                AppLogger.logError("preview_machine", "导出预览机配置失败", diagnosticContext(), throwable)
                _state.value = _state.value.copy(
                    processing = false,
                    error = AppLogger.errorMessage("导出预览机配置失败", throwable),
                )
            }
        }
    }

    fun finalizeRegionOffset(context: Context, photoIndex: Int) {
        scheduleRerender(context, photoIndex, 0L)
    }

    fun generate(context: Context) {
        val current = _state.value
        // A run already in progress, or a load, makes this a no-op. Setting processing before
        // launching keeps repeated taps from starting a second render.
        if (current.processing || current.loading) return
        val template = current.templateBitmap ?: return
        if (current.regions.isEmpty()) return
        val hasBg = current.advancedBackgroundEnabled && current.photos.isNotEmpty()
        if (!hasBg && current.photos.isEmpty()) return
        _state.value = current.copy(
            processing = true,
            resultSaved = false,
        )
        viewModelScope.launch(Dispatchers.Default) {
            // The snapshot taken above is passed in, so later state changes do not alter this
            // run's inputs.
            generatePreview(current, context, hasBg, template)
        }
    }

    fun importConfig(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            _state.value = _state.value.copy(processing = true)
            try {
                val payload = context.contentResolver.openInputStream(uri)?.use { input ->
                    input.readBytes()
                } ?: throw IllegalStateException("无法读取配置文件")
                val decoded = AppLogger.decodeText(payload)
                val config = PreviewMachineConfigCodec.decode(decoded)
                val template = config.templateBitmap
                val watermark = config.watermarkBitmap
                // The old bitmaps are captured before the state is replaced so they can be
                // recycled after the swap.
                val oldTemplate = _state.value.templateBitmap
                val oldBackground = _state.value.backgroundBitmap
                val oldBackgroundThumbnail = _state.value.backgroundThumbnail
                val oldWatermark = _state.value.watermarkBitmap
                val oldWatermarkThumbnail = _state.value.watermarkThumbnail
                val oldPreviewFullBitmap = _state.value.previewFullBitmap
                if (template != null) {
                    // The size check runs before region detection and before any state change, so
                    // a template that is too large ends in the error path with the previous
                    // configuration untouched.
                    ensureTemplateFitsDeviceMemory(context, template.width, template.height)
                }
                val detectedRegions = template?.let {
                    detectTransparentRegions(
                        bitmap = it,
                        alphaThreshold = config.alphaThreshold,
                        minArea = config.minArea,
                        expandPx = config.regionExpandPx,
                        forceSingleRegion = config.forceSingleRegion,
                    )
                } ?: emptyList()
                // The state is read again after this call so that whatever it changed is kept in
                // the copy below.
                recycleOldResults()
                val currentState = _state.value
                // Imported numbers are clamped to the ranges shown, and an unknown enum name falls
                // back to FULL, OVERLAY or the current export mode. The background is never
                // carried over from a config, and the watermark stays disabled when the config has
                // no watermark bitmap.
                _state.value = currentState.copy(
                    templateBitmap = template,
                    advancedBackgroundEnabled = config.advancedBackgroundEnabled,
                    backgroundBitmap = null,
                    backgroundThumbnail = null,
                    backgroundBlurEnabled = config.backgroundBlurEnabled,
                    backgroundBlurRadius = config.backgroundBlurRadius.coerceIn(0, 80),
                    outputScale = config.outputScale.coerceIn(50, 300),
                    previewGroupScale = config.previewGroupScale.coerceIn(20, 120),
                    previewGroupOffsetX = config.previewGroupOffsetX.coerceIn(-100, 100),
                    previewGroupOffsetY = config.previewGroupOffsetY.coerceIn(-100, 100),
                    useBackgroundAsRegionFill = config.useBackgroundAsRegionFill,
                    annotationsCanvasSpec = AnnotationLoader.load(
                        fontDir = File(context.filesDir, PREVIEW_MACHINE_FONT_DIR),
                        annotationsJson = config.annotationsJson,
                    ),
                    watermarkBitmap = watermark,
                    watermarkThumbnail = if (watermark == null) null else createThumbnail(watermark, 512),
                    watermarkEnabled = config.watermarkEnabled && watermark != null,
                    watermarkScope = runCatching { PreviewWatermarkScope.valueOf(config.watermarkScope) }
                        .getOrDefault(PreviewWatermarkScope.FULL),
                    watermarkBlendMode = runCatching { PreviewWatermarkBlendMode.valueOf(config.watermarkBlendMode) }
                        .getOrDefault(PreviewWatermarkBlendMode.OVERLAY),
                    watermarkOpacity = config.watermarkOpacity.coerceIn(0f, 1f),
                    watermarkScale = config.watermarkScale.coerceIn(50, 200),
                    regions = detectedRegions,
                    previewBitmaps = emptyList(),
                    previewImageSizes = emptyList(),
                    previewRegions = emptyList(),
                    regionOffsets = emptyMap(),
                    exportMode = runCatching { ExportMode.valueOf(config.exportMode) }
                        .getOrDefault(currentState.exportMode),
                    processing = false,
                    resultSaved = false,
                    alphaThreshold = config.alphaThreshold.coerceIn(10, 250),
                    minArea = config.minArea.coerceIn(100, 50_000),
                    regionExpandPx = config.regionExpandPx.coerceIn(-120, 200),
                    forceSingleRegion = config.forceSingleRegion,
                    singlePhotoFill = config.singlePhotoFill,
                    selectedPhotoIndex = -1,
                    previewFullBitmap = null,
                )
                // The replaced bitmaps are released only once the state no longer points at them.
                scheduleRecycle(oldTemplate)
                scheduleRecycle(oldBackground)
                scheduleRecycle(oldBackgroundThumbnail)
                scheduleRecycle(oldWatermark)
                scheduleRecycle(oldWatermarkThumbnail)
                scheduleRecycle(oldPreviewFullBitmap)
                saveSettings()
            } catch (throwable: Throwable) {
                // Cancellation must propagate rather than be reported as an import error, so it is
                // checked before anything else.
                rethrowIfCancellation(throwable)
                recoverFromPossibleOutOfMemory(throwable)
                AppLogger.logError("preview_machine", "导入预览机配置失败", diagnosticContext(), throwable)
                _state.value = _state.value.copy(
                    processing = false,
                    error = AppLogger.errorMessage("导入预览机配置失败", throwable),
                )
            }
        }
    }

    fun loadBackground(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.Default) {
            loadBackgroundBitmap(context, uri)
        }
    }

    fun loadTemplate(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.Default) {
            loadTemplateBitmap(context, uri)
        }
    }

    fun loadWatermark(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.Default) {
            loadWatermarkBitmap(context, uri)
        }
    }

}
