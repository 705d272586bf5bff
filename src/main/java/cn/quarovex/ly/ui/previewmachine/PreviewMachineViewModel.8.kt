package cn.quarovex.ly.ui.previewmachine

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.quarovex.ly.util.AppLogger3
import cn.quarovex.ly.util.BitmapLoader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PreviewMachineViewModel(
    application: Application,
) : AndroidViewModel(application) {

    fun movePhoto(fromIndex: Int, toIndex: Int) {
        val currentPhotos = _state.value.photos.toMutableList()
        if (fromIndex !in currentPhotos.indices) return
        // A target past either end is clamped. With 4 photos, moving 0 to 10 clamps to 3; after
        // the removal 3 items remain, so inserting at 3 appends.
        val clampedToIndex = toIndex.coerceIn(0, currentPhotos.lastIndex)
        // A move onto itself returns before the cached results are thrown away.
        if (fromIndex == clampedToIndex) return
        val item = currentPhotos.removeAt(fromIndex)
        currentPhotos.add(clampedToIndex, item)
        recycleOldResults()
        // Print pages depend on photo order, so every cached result is cleared and must be
        // rebuilt.
        _state.value = _state.value.copy(
            photos = currentPhotos,
            printPages = emptyList(),
            printBitmaps = emptyList(),
            resultThumbnails = emptyList(),
            processedHighResBitmaps = emptyMap(),
            resultsReady = false,
        )
    }

    override fun onCleared() {
        _state.value.templateBitmap?.recycle()
        _state.value.backgroundBitmap?.recycle()
        _state.value.backgroundThumbnail?.recycle()
        _state.value.watermarkBitmap?.recycle()
        _state.value.watermarkThumbnail?.recycle()
        _state.value.previewFullBitmap?.recycle()
        // Result thumbnails that are already recycled are skipped.
        _state.value.resultThumbnails.forEach { if (!it.isRecycled) it.recycle() }
        _state.value.resultPageFiles.forEach { it.delete() }
        _state.value.photos.forEach {
            it.thumbnail.recycle()
            BitmapLoader.deleteUri(getApplication(), it.uri)
        }
        val uriCacheDir = File(getApplication<Application>().cacheDir, "uri_cache")
        if (uriCacheDir.exists()) {
            // Only direct children are deleted; File.delete leaves any subdirectory that is not
            // empty.
            uriCacheDir.listFiles()?.forEach { it.delete() }
        }
    }

    private var detectJob: Job? = null

    fun redetectRegions() {
        // Asks any earlier detection to stop, so a new run is not overwritten by an older one.
        detectJob?.cancel()
        val bg = _state.value.templateBitmap ?: return
        // The job works from this snapshot, and its final write is built from it rather than from
        // the live state.
        val oldState = _state.value
        detectJob = viewModelScope.launch(Dispatchers.Default) {
            // Default annotations are built only when none exist, sized from the thumbnail when
            // there is one and from the full template otherwise.
            val annotations = oldState.annotations ?: run {
                val thumbBg = oldState.templateThumbnail ?: bg
                MachineSettingsSynchronizer.createDefaultAnnotations(
                    bg.width, bg.height,
                    oldState.photos.size, oldState.pageRotated,
                    thumbBg.width, thumbBg.height,
                )
            }
            val photoCount = oldState.photos.size
            val visibleRegions = MachineEngine.detectRegions(
                background = bg,
                photoCount = photoCount,
                rotatePortrait = oldState.pageRotated,
                alphaThreshold = oldState.alphaThreshold,
                minArea = oldState.minArea,
                regionExpandPx = oldState.regionExpandPx,
                forceSingleRegion = oldState.forceSingleRegion,
            )
            val finalRegions = visibleRegions
            // Each detected region gets the key region_0, region_1, and so on, in detection order,
            // with one rect per key.
            val newRecognitionMap = buildMap {
                finalRegions.forEachIndexed { index, rect ->
                    put("region_$index", listOf(rect))
                }
            }

            recycleOldResults()

            // Regions were detected again, so custom regions from the old layout are dropped.
            // Pages per sheet is photos minus one from three photos up, so 4 photos give 3; fewer
            // photos give 0.
            _state.value = oldState.copy(
                annotations = annotations,
                recognitionMap = newRecognitionMap,
                customRegionMap = emptyMap(),
                printPages = emptyList(),
                printBitmaps = emptyList(),
                processedHighResBitmaps = emptyMap(),
                previewFullBitmap = null,
                resultPageFiles = emptyList(),
                resultThumbnails = emptyList(),
                previewPage = 0,
                previewPagesPerSheet = if (oldState.photos.size >= 3) oldState.photos.size - 1 else 0,
            )
        }
    }

    fun removeBackground() {
        val oldState = _state.value
        recycleOldResults()
        _state.value = oldState.copy(
            backgroundBitmap = null,
            backgroundThumbnail = null,
            printPages = emptyList(),
            printBitmaps = emptyList(),
            resultThumbnails = emptyList(),
            processedHighResBitmaps = emptyMap(),
            resultsReady = false,
        )
        // Old bitmaps are passed to scheduleRecycle only after the state no longer references
        // them.
        scheduleRecycle(oldState.backgroundBitmap)
        scheduleRecycle(oldState.backgroundThumbnail)
        saveSettings()
    }

    fun removePhoto(id: String) {
        val currentPhotos = _state.value.photos.toMutableList()
        val index = currentPhotos.indexOfFirst { it.id == id }
        // An unknown id changes nothing.
        if (index < 0) return
        val photoToRemove = currentPhotos[index]
        // The photo's cached copy is deleted before the photo leaves the list.
        BitmapLoader.deleteUri(getApplication(), photoToRemove.uri)
        currentPhotos.removeAt(index)
        recycleOldResults()
        _state.value = _state.value.copy(
            photos = currentPhotos,
            printPages = emptyList(),
            printBitmaps = emptyList(),
            resultThumbnails = emptyList(),
            processedHighResBitmaps = emptyMap(),
            resultsReady = false,
        )
        scheduleRecycle(photoToRemove.thumbnail)
    }

    fun removeTemplate() {
        val oldState = _state.value
        recycleOldResults()
        _state.value = oldState.copy(
            templateBitmap = null,
            regions = emptyList(),
            printPages = emptyList(),
            printBitmaps = emptyList(),
            resultThumbnails = emptyList(),
            processedHighResBitmaps = emptyMap(),
            resultsReady = false,
        )
        scheduleRecycle(oldState.templateBitmap)
    }

    fun removeWatermark() {
        val oldState = _state.value
        recycleOldResults()
        // The watermark is switched off because its bitmap is gone.
        _state.value = oldState.copy(
            watermarkBitmap = null,
            watermarkThumbnail = null,
            watermarkEnabled = false,
            printPages = emptyList(),
            printBitmaps = emptyList(),
            resultThumbnails = emptyList(),
            processedHighResBitmaps = emptyMap(),
            resultsReady = false,
        )
        scheduleRecycle(oldState.watermarkBitmap)
        scheduleRecycle(oldState.watermarkThumbnail)
        saveSettings()
    }

    fun resetToDefaults() {
        // A reset is ignored while processing runs.
        if (_state.value.processing) return
        recycleOldResults()
        AppLogger3.logEvent("preview_machine")
        // Settings go back to their defaults; loaded images and photos are kept.
        val defaults = PreviewMachineState()
        _state.value = _state.value.copy(
            annotations = defaults.annotations,
            advancedBackgroundEnabled = defaults.advancedBackgroundEnabled,
            backgroundBlurEnabled = defaults.backgroundBlurEnabled,
            backgroundBlurRadius = defaults.backgroundBlurRadius,
            outputScale = defaults.outputScale,
            previewGroupScale = defaults.previewGroupScale,
            previewGroupOffsetX = defaults.previewGroupOffsetX,
            previewGroupOffsetY = defaults.previewGroupOffsetY,
            useBackgroundAsRegionFill = defaults.useBackgroundAsRegionFill,
            watermarkEnabled = defaults.watermarkEnabled,
            watermarkScope = defaults.watermarkScope,
            watermarkBlendMode = defaults.watermarkBlendMode,
            watermarkOpacity = defaults.watermarkOpacity,
            watermarkScale = defaults.watermarkScale,
            printPages = emptyList(),
            printBitmaps = emptyList(),
            resultThumbnails = emptyList(),
            exportMode = defaults.exportMode,
            exportPrefix = defaults.exportPrefix,
            resultsReady = false,
            alphaThreshold = defaults.alphaThreshold,
            minArea = defaults.minArea,
            regionExpandPx = defaults.regionExpandPx,
            forceSingleRegion = defaults.forceSingleRegion,
            singlePhotoFill = defaults.singlePhotoFill,
            selectedRegionIndex = -1,
            selectedPhotoId = null,
        )
        // Detection thresholds and annotations were just reset, so regions are detected again with
        // the default values.
        redetectRegions()
    }

}
