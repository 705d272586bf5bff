package cn.quarovex.ly.ui.previewmachine

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.quarovex.ly.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.AnnotationBundle
import model.ExportMode

class PreviewMachineViewModel(application: Application) : AndroidViewModel(application) {
    fun setPreviewIndex(index: Int) {
        // The old bitmap is captured before the launch so that it goes to scheduleRecycle only
        // after the state has stopped holding it.
        val old = _state.value.previewFullBitmap
        if (index in _state.value.resultPageFiles.indices) {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    var file = _state.value.resultPageFiles[index]
                    // A missing page file is rendered again before it is loaded
                    if (!file.exists()) {
                        rerenderPageInternal(getApplication<Application>(), index, true)
                        // Rerendering may replace the file list. If the index is no longer in it,
                        // the file read earlier is loaded instead.
                        file = _state.value.resultPageFiles.getOrNull(index) ?: file
                    }
                    val bmp = loadPreviewBitmap(file)
                        ?: throw IllegalStateException("预览文件无法解码")
                    _state.value = _state.value.copy(previewIndex = index, previewFullBitmap = bmp)
                    // The old bitmap is recycled only after the new one is published, so the state
                    // never holds a recycled bitmap.
                    scheduleRecycle(old)
                } catch (t: Throwable) {
                    // Cancellation is rethrown first, so cancelling viewModelScope does not leave
                    // an error in the state.
                    rethrowIfCancellation(t)
                    recoverFromPossibleOutOfMemory(t)
                    AppLogger.logError("preview_machine", "加载预览失败", diagnosticContext(), t)
                    // Any failure clears the preview; previewIndex -1 means no page is shown.
                    _state.value = _state.value.copy(
                        error = AppLogger.wrapError("加载预览失败", t),
                        previewFullBitmap = null,
                        previewIndex = -1
                    )
                    scheduleRecycle(old)
                }
            }
        } else {
            // An out-of-range index, including any index when resultPageFiles is empty, clears the
            // preview instead of throwing.
            _state.value = _state.value.copy(previewFullBitmap = null, previewIndex = -1)
            scheduleRecycle(old)
        }
    }

    /**
     * Changing a layout setting drops rendered pages and placements, so they must be rendered
     * again; recycleOldResults runs while the state still lists them. For example, 400 is clamped
     * to 300 and 10 to 50.
     */
    fun setOutputScale(scale: Int) {
        recycleOldResults()
        _state.value = _state.value.copy(
            outputScalePercent = scale.coerceIn(50, 300),
            resultPageFiles = emptyList(),
            resultImageInfos = emptyList(),
            previewPlacements = emptyList(),
            exportCompleted = false
        )
        saveSettings()
    }

    fun setPreviewGroupScale(scale: Int) {
        recycleOldResults()
        _state.value = _state.value.copy(
            previewGroupScalePercent = scale.coerceIn(20, 120),
            resultPageFiles = emptyList(),
            resultImageInfos = emptyList(),
            previewPlacements = emptyList(),
            exportCompleted = false
        )
        saveSettings()
    }

    fun setPreviewGroupOffsetX(offsetX: Int) {
        recycleOldResults()
        _state.value = _state.value.copy(
            previewGroupOffsetX = offsetX.coerceIn(-100, 100),
            resultPageFiles = emptyList(),
            resultImageInfos = emptyList(),
            previewPlacements = emptyList(),
            exportCompleted = false
        )
        saveSettings()
    }

    fun setPreviewGroupOffsetY(offsetY: Int) {
        recycleOldResults()
        _state.value = _state.value.copy(
            previewGroupOffsetY = offsetY.coerceIn(-100, 100),
            resultPageFiles = emptyList(),
            resultImageInfos = emptyList(),
            previewPlacements = emptyList(),
            exportCompleted = false
        )
        saveSettings()
    }

    /**
     * Threshold, minimum area and expansion are stored unclamped, and they leave the current
     * results in place.
     */
    fun setAlphaThreshold(threshold: Int) {
        _state.value = _state.value.copy(alphaThreshold = threshold)
        saveSettings()
    }

    fun setMinArea(minArea: Int) {
        _state.value = _state.value.copy(minAreaPixels = minArea)
        saveSettings()
    }

    fun setRegionExpandPx(regionExpandPx: Int) {
        _state.value = _state.value.copy(regionExpandPx = regionExpandPx)
        saveSettings()
    }

    /**
     * Region detection runs again right away, unlike the other detection settings.
     */
    fun setForceSingleRegion(forceSingleRegion: Boolean) {
        _state.value = _state.value.copy(forceSingleRegion = forceSingleRegion)
        saveSettings()
        redetectRegions()
    }

    /**
     * This setter also empties renderCache, as do the advanced background and all watermark
     * setters.
     */
    fun setUseBackgroundAsRegionFill(useBackgroundAsRegionFill: Boolean) {
        recycleOldResults()
        _state.value = _state.value.copy(
            useBackgroundAsRegionFill = useBackgroundAsRegionFill,
            resultPageFiles = emptyList(),
            resultImageInfos = emptyList(),
            previewPlacements = emptyList(),
            renderCache = emptyMap(),
            exportCompleted = false
        )
        saveSettings()
    }

    /**
     * Blur changes drop the rendered pages but keep renderCache.
     */
    fun setBackgroundBlurEnabled(enabled: Boolean) {
        recycleOldResults()
        _state.value = _state.value.copy(
            backgroundBlurEnabled = enabled,
            resultPageFiles = emptyList(),
            resultImageInfos = emptyList(),
            previewPlacements = emptyList(),
            exportCompleted = false
        )
        saveSettings()
    }

    fun setBackgroundBlurRadius(radius: Int) {
        recycleOldResults()
        _state.value = _state.value.copy(
            backgroundBlurRadius = radius.coerceIn(0, 80),
            resultPageFiles = emptyList(),
            resultImageInfos = emptyList(),
            previewPlacements = emptyList(),
            exportCompleted = false
        )
        saveSettings()
    }

    fun setAdvancedBackgroundEnabled(enabled: Boolean) {
        recycleOldResults()
        _state.value = _state.value.copy(
            advancedBackgroundEnabled = enabled,
            resultPageFiles = emptyList(),
            resultImageInfos = emptyList(),
            previewPlacements = emptyList(),
            renderCache = emptyMap(),
            exportCompleted = false
        )
        saveSettings()
    }

    fun setWatermarkEnabled(enabled: Boolean) {
        recycleOldResults()
        _state.value = _state.value.copy(
            watermarkEnabled = enabled,
            resultPageFiles = emptyList(),
            resultImageInfos = emptyList(),
            previewPlacements = emptyList(),
            renderCache = emptyMap(),
            exportCompleted = false
        )
        saveSettings()
    }

    fun setWatermarkScope(scope: PreviewWatermarkScope) {
        recycleOldResults()
        _state.value = _state.value.copy(
            watermarkScope = scope,
            resultPageFiles = emptyList(),
            resultImageInfos = emptyList(),
            previewPlacements = emptyList(),
            renderCache = emptyMap(),
            exportCompleted = false
        )
        saveSettings()
    }

    /**
     * Opacity is clamped to the 0 to 1 range, for example 1.5 becomes 1.
     */
    fun setWatermarkOpacity(opacity: Float) {
        recycleOldResults()
        _state.value = _state.value.copy(
            watermarkOpacity = opacity.coerceIn(0f, 1f),
            resultPageFiles = emptyList(),
            resultImageInfos = emptyList(),
            previewPlacements = emptyList(),
            renderCache = emptyMap(),
            exportCompleted = false
        )
        saveSettings()
    }

    fun setWatermarkBlendMode(blendMode: PreviewWatermarkBlendMode) {
        recycleOldResults()
        _state.value = _state.value.copy(
            watermarkBlendMode = blendMode,
            resultPageFiles = emptyList(),
            resultImageInfos = emptyList(),
            previewPlacements = emptyList(),
            renderCache = emptyMap(),
            exportCompleted = false
        )
        saveSettings()
    }

    fun setWatermarkScale(scalePercent: Int) {
        recycleOldResults()
        _state.value = _state.value.copy(
            watermarkScalePercent = scalePercent.coerceIn(50, 200),
            resultPageFiles = emptyList(),
            resultImageInfos = emptyList(),
            previewPlacements = emptyList(),
            renderCache = emptyMap(),
            exportCompleted = false
        )
        saveSettings()
    }

    fun setAnnotations(annotations: AnnotationBundle) {
        // Annotation changes are ignored while processing is true. The preview bitmap is also
        // cleared and previewIndex is set to -1.
        if (_state.value.processing) return
        recycleOldResults()
        _state.value = _state.value.copy(
            annotations = annotations,
            resultPageFiles = emptyList(),
            resultImageInfos = emptyList(),
            previewFullBitmap = null,
            previewPlacements = emptyList(),
            exportCompleted = false,
            previewIndex = -1
        )
        saveSettings()
    }

    /**
     * Export mode and prefix leave rendered pages alone and only reset exportCompleted.
     */
    fun setExportMode(mode: ExportMode) {
        _state.value = _state.value.copy(exportMode = mode, exportCompleted = false)
        saveSettings()
    }

    fun setExportPrefix(prefix: String) {
        _state.value = _state.value.copy(exportPrefix = prefix, exportCompleted = false)
        saveSettings()
    }

}
