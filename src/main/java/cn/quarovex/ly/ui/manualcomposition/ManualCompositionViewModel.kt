/*
 * Runs an editor that lays overlay images on a base image and exports the flattened result. All
 * editor state lives in one StateFlow, and every change replaces the whole snapshot with a copy.
 * Layer edits go through updateSelectedLayer or updateSelectedLayers, which push the previous
 * layer list onto the undo stack and drop any rendered results, because those no longer match the
 * layers. generate draws the base and then the visible layers, in list order, onto a new bitmap.
 * Save, share and zip sharing then export the selected results off the main thread, after a
 * license check, and report usage. The export mode and prefix are kept in preferences, and
 * onCleared recycles the bitmaps that are still held.
 */
package cn.quarovex.ly.ui.manualcomposition

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.quarovex.ly.ui.filmapplicator.safeRecycle
import cn.quarovex.ly.util.AppUtils
import cn.quarovex.ly.util.ExportNaming
import cn.quarovex.ly.util.LicenseManager
import cn.quarovex.ly.util.MediaExport
import cn.quarovex.ly.util.ZipExport

import export.ExportMode

import java.util.UUID

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each layer's position is stored as ratios of the base size. A layer at 0.5/0.5 sits at the
 * centre of the base whatever its pixel size. A scale of 1 draws the layer bitmap at its own pixel
 * size.
 */
class ManualCompositionViewModel : ViewModel() {
    companion object {
        /**
         * Public identifiers for the feature and for its source-file format. The extension and
         * MIME type are used when building a source export.
         */
        const val FEATURE_KEY = "manual_composition"
        const val SOURCE_FILE_EXTENSION = "xiaotu"
        const val SOURCE_FILE_MIME_TYPE = "application/x-xiaotu"

        /**
         * Prefix of the preference keys for this tool. resetToDefaults also clears this prefix.
         */
        private const val TOOL_KEY = "manual-composition"
        /**
         * Longest side of a result thumbnail in pixels, passed to createThumbnail by generate.
         */
        internal const val THUMBNAIL_SIZE = 300
        private const val BASE_REFERENCE_SIZE = 4096f
        internal const val DEFAULT_LAYER_BLEND = "overlay"
        /**
         * Most undo steps kept. When recordHistory goes past this, the oldest step is dropped.
         */
        private const val HISTORY_LIMIT = 50

        /**
         * Fits the layer into 42% of the base on both axes and keeps the tighter factor. Example:
         * a 4000x3000 base and a 1000x1000 layer give limits of 1680 and 1260, so the scale is
         * min(1.68, 1.26) = 1.26, which is already inside 0.08..4.
         */
        fun defaultLayerScale(baseBitmap: Bitmap, layerBitmap: Bitmap): Float {
            val maxWidth = baseBitmap.width * 0.42f
            val maxHeight = baseBitmap.height * 0.42f
            val fitScale = min(
                maxWidth / layerBitmap.width.toFloat(),
                maxHeight / layerBitmap.height.toFloat(),
            )
            return fitScale.coerceIn(0.08f, 4f)
        }

        /**
         * Scales the bitmap so its longer side equals size. Example: 1200x600 at size 300 gives a
         * scale of 0.25 and a 300x150 thumbnail. A bitmap that is already small enough is copied
         * rather than returned as is, so the thumbnail can be recycled apart from its source. Each
         * side is at least 1 pixel.
         */
        fun createThumbnail(bitmap: Bitmap, size: Int): Bitmap {
            val scale = size / max(bitmap.width, bitmap.height).toFloat()
            if (scale >= 1f) {
                return bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
            }
            val outW = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
            val outH = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
            return Bitmap.createScaledBitmap(bitmap, outW, outH, true)
        }

        /**
         * Rounds every colour channel to one of [levels] evenly spaced values; alpha is kept.
         * Example: 2 levels turn 100 into 0 and 200 into 255.
         */
        fun posterize(bitmap: Bitmap, levels: Int): Bitmap {
            // With 4 levels, steps is 3, so channel 100 becomes round(100*3/255) = 1 and then
            // round(1*255/3) = 85. A levels value below 2 is clamped to one step, which gives two
            // output values.
            val steps = (levels - 1).coerceAtLeast(1).toFloat()
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            fun level(channel: Int): Int = ((channel * steps / 255f).roundToInt() * 255f / steps).roundToInt()
            for (i in pixels.indices) {
                val c = pixels[i]
                // Keeps the alpha byte and rebuilds red, green and blue from the quantised
                // channels. The result is always a new ARGB_8888 bitmap, and the input is left
                // untouched.
                pixels[i] = (c and 0xFF000000.toInt()) or (level(c shr 16 and 0xFF) shl 16) or
                    (level(c shr 8 and 0xFF) shl 8) or level(c and 0xFF)
            }
            return Bitmap.createBitmap(pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Internal rather than private, so module code outside this class can write state. loadBase
     * and addLayers hand this view model to their actions.
     */
    internal val _state = MutableStateFlow(ManualCompositionState())
    val state: StateFlow<ManualCompositionState> = _state.asStateFlow()

    init {
        val defaults = ManualCompositionState()
        // Restores the persisted export mode, falling back to the default on any failure.
        _state.value = _state.value.copy(
            exportMode = try {
                val default = defaults.exportMode.name
                val stored = AppUtils.prefs.getString("$TOOL_KEY:exportMode", default)
                ExportMode.valueOf(stored ?: default)
            } catch (e: Exception) {
                defaults.exportMode
            },
            exportPrefix = runCatching { AppUtils.prefs.getString("$TOOL_KEY:exportPrefix", null) }.getOrNull() ?: defaults.exportPrefix,
        )
    }

    // Layer lists as they were before each change, for undo and redo.
    private val undoStack = ArrayDeque<List<CompositionLayer>>()
    /**
     * Emptied by every new recordHistory call, so redo only works right after undo.
     */
    private val redoStack = ArrayDeque<List<CompositionLayer>>()
    /**
     * Merge key of the last recorded step, in the form kind:layerId. It is null after a keyless
     * change or after undo and redo, so the next keyed change always records a fresh step.
     */
    private var lastHistoryKey: String? = null

    /**
     * Keeps the layers as they are before a change. Repeated changes of one kind to one layer (a
     * slider, or a canvas gesture's moves, zooms and turns) pass the same key and make a single
     * undo step.
     */
    internal fun recordHistory(key: String? = null) {
        // Example: dragging the opacity slider on layer L1 calls this with key "opacity" many
        // times. Only the first call pushes a snapshot, because the later calls build the same key
        // "opacity:L1". Selecting another layer changes the key and so starts a new step.
        val mergeKey = key?.let { "$it:${_state.value.selectedLayerId}" }
        if (mergeKey != null && mergeKey == lastHistoryKey) return
        lastHistoryKey = mergeKey
        // Stores the current list itself. Edits always build a new list and new layer copies, so
        // the stored snapshot stays as it was.
        undoStack.addLast(_state.value.layers)
        if (undoStack.size > HISTORY_LIMIT) undoStack.removeFirst()
        redoStack.clear()
        _state.value = _state.value.copy(undoCount = undoStack.size, redoCount = 0)
    }

    fun undo() {
        // Nothing happens when there is nothing to undo. The current layers go to the redo stack,
        // so redo can return to them.
        val previous = undoStack.removeLastOrNull() ?: return
        redoStack.addLast(_state.value.layers)
        restoreLayers(previous)
    }

    fun redo() {
        val next = redoStack.removeLastOrNull() ?: return
        // Mirror of undo: the current layers go back onto the undo stack before the redo snapshot
        // is restored.
        undoStack.addLast(_state.value.layers)
        restoreLayers(next)
    }

    // Selection keeps only the ids that still exist in the restored layers.
    private fun restoreLayers(layers: List<CompositionLayer>) {
        // Resetting the merge key means a slider move made after undo records its own step instead
        // of merging into the old one.
        lastHistoryKey = null
        val ids = layers.map { it.id }.toSet()
        _state.value = _state.value.copy(
            layers = layers,
            selectedLayerId = _state.value.selectedLayerId?.takeIf { it in ids },
            selectedLayerIds = _state.value.selectedLayerIds.filter { it in ids }.toSet(),
            results = emptyList(),
            saved = false,
            undoCount = undoStack.size,
            redoCount = redoStack.size,
        )
    }

    private fun buildSourceFileName(): String =
        "manual_composition_${System.currentTimeMillis()}.$SOURCE_FILE_EXTENSION"

    /**
     * Encodes the base bitmap, which may be null, together with the current layers through
     * ManualCompositionCodec, then turns that into bytes.
     */
    private fun buildSourceExportBytes(): ByteArray {
        val baseBitmap = _state.value.baseBitmap
        return AppUtils.toBytes(ManualCompositionCodec.encode(baseBitmap, _state.value.layers))
    }

    /**
     * Only results marked selected are written. With none selected, no work starts and no state
     * changes.
     */
    fun save(context: Context, zipFileName: String? = null) {
        val selected = _state.value.results.filter { it.selected }
        if (selected.isEmpty()) return
        saveBitmaps(context, selected.map { it.bitmap }, zipFileName)
    }

    fun share(context: Context) {
        val selected = _state.value.results.filter { it.selected }
        if (selected.isEmpty()) return
        shareBitmaps(context, selected.map { it.bitmap })
    }

    fun shareAsZip(context: Context, zipFileName: String? = null) {
        val selected = _state.value.results.filter { it.selected }
        if (selected.isEmpty()) return
        shareBitmapsAsZip(context, selected.map { it.bitmap }, zipFileName)
    }

    /**
     * The license check runs before busy is set, so a denied user sees only the error and no busy
     * state. The prefix and export mode are read from state once the coroutine is running, not
     * when save was called.
     */
    private fun saveBitmaps(context: Context, bitmaps: List<Bitmap>, zipFileName: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            if (!LicenseManager.canUse("manual_composition")) {
                _state.value = _state.value.copy(error = LicenseManager.denyMessageFlow.value)
                return@launch
            }
            _state.value = _state.value.copy(busy = true)
            try {
                val prefix = _state.value.exportPrefix
                val baseName = ExportNaming.zipBaseName(prefix)
                // One timestamp shared by all files of this export, so their names differ only by
                // index.
                val timestamp = System.currentTimeMillis()
                when (_state.value.exportMode) {
                    ExportMode.ALBUM -> {
                        bitmaps.forEachIndexed { index, bitmap ->
                            val fileName = ExportNaming.fileName(prefix, index, "png", timestamp)
                            MediaExport.saveBitmap(context, bitmap, fileName)
                        }
                    }
                    ExportMode.ZIP -> {
                        val entries = bitmaps.mapIndexed { index, bitmap ->
                            ExportNaming.fileName(prefix, index, "png", timestamp) to bitmap
                        }
                        // The zip is a temporary file. The finally block deletes it whether or not
                        // copying it to the device succeeded.
                        val zipFile = ZipExport.createZip(context, entries, filePrefix = "manual_composition_")
                        try {
                            val outputName = ExportNaming.zipFileName(zipFileName, baseName + timestamp)
                            withContext(Dispatchers.IO) {
                                MediaExport.saveFile(context, zipFile, outputName, "application/zip")
                            }
                        } finally {
                            runCatching { zipFile.delete() }
                        }
                    }
                }
                // saved becomes true only when every file has been written. Any exception skips
                // this and lands in the catch, which clears busy and sets the error instead.
                _state.value = _state.value.copy(busy = false, saved = true)
                // This runs after busy is cleared. A throw from recordUsage is not caught in
                // reportUsageSafely, so it reaches the catch below.
                reportUsageSafely()
            } catch (e: Exception) {
                AppUtils.logError("manual_composition", "保存失败", null, e)
                _state.value = _state.value.copy(busy = false, error = AppUtils.errorMessage("保存失败", e))
            }
        }
    }

    private fun shareBitmaps(context: Context, bitmaps: List<Bitmap>) {
        viewModelScope.launch(Dispatchers.IO) {
            if (!LicenseManager.canUse("manual_composition")) {
                _state.value = _state.value.copy(error = LicenseManager.denyMessageFlow.value)
                return@launch
            }
            _state.value = _state.value.copy(busy = true)
            try {
                val prefix = _state.value.exportPrefix
                val timestamp = System.currentTimeMillis()
                val entries = bitmaps.mapIndexed { index, bitmap ->
                    ExportNaming.fileName(prefix, index, "png", timestamp) to bitmap
                }
                // All selected bitmaps go out in a single share, each paired with the same prefix,
                // index and timestamp naming used for saving.
                MediaExport.shareBitmaps(context, entries)
                _state.value = _state.value.copy(busy = false)
                reportUsageSafely()
            } catch (e: Exception) {
                AppUtils.logError("manual_composition", "分享失败", null, e)
                _state.value = _state.value.copy(busy = false, error = AppUtils.errorMessage("分享失败", e))
            }
        }
    }

    private fun shareBitmapsAsZip(context: Context, bitmaps: List<Bitmap>, zipFileName: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            if (!LicenseManager.canUse("manual_composition")) {
                _state.value = _state.value.copy(error = LicenseManager.denyMessageFlow.value)
                return@launch
            }
            _state.value = _state.value.copy(busy = true)
            try {
                val prefix = _state.value.exportPrefix
                val baseName = ExportNaming.zipBaseName(prefix)
                val timestamp = System.currentTimeMillis()
                val entries = bitmaps.mapIndexed { index, bitmap ->
                    ExportNaming.fileName(prefix, index, "png", timestamp) to bitmap
                }
                // The zip is built the same way as for the zip export mode in saveBitmaps, but it
                // is handed to a share sheet instead of being stored. It is then deleted in the
                // finally block.
                val zipFile = ZipExport.createZip(context, entries, filePrefix = "manual_composition_")
                try {
                    val outputName = ExportNaming.zipFileName(zipFileName, baseName + timestamp)
                    MediaExport.shareFile(context, zipFile, outputName, "application/zip", "分享压缩包")
                } finally {
                    runCatching { zipFile.delete() }
                }
                _state.value = _state.value.copy(busy = false)
                reportUsageSafely()
            } catch (e: Exception) {
                AppUtils.logError("manual_composition", "分享压缩包失败", null, e)
                _state.value = _state.value.copy(busy = false, error = AppUtils.errorMessage("分享压缩包失败", e))
            }
        }
    }

    // Usage reporting failures are only logged, never shown to the user.
    private suspend fun reportUsageSafely() {
        // Only reportUse is guarded, so a failure in recordUsage still propagates to the caller.
        LicenseManager.recordUsage("manual_composition")
        try {
            LicenseManager.reportUse("manual_composition")
        } catch (e: Throwable) {
            AppUtils.logError("manual_composition", "手工出图使用上报失败", null, e)
        }
    }

    /**
     * Writes the encoded base and layers as a source file. Unlike the bitmap exports, this path
     * has no license check and does not set busy. Failures only set the error.
     */
    fun exportSourceFileToDevice(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val export = buildSourceExport()
                withContext(Dispatchers.IO) {
                    MediaExport.saveBytes(context, export.bytes, export.fileName, export.mimeType)
                }
            } catch (e: Exception) {
                AppUtils.logError("manual_composition", "导出源文件失败", null, e)
                val message = AppUtils.errorMessage("导出源文件失败", e)
                _state.value = _state.value.copy(error = message)
            }
        }
    }

    fun clearResults() {
        // previewIndex -1 is the same value generate sets for a fresh result, used here for no
        // preview.
        _state.value = _state.value.copy(results = emptyList(), previewIndex = -1)
    }

    /**
     * Restores only the export settings, both in preferences and in state. The base, the layers
     * and the undo history are kept.
     */
    fun resetToDefaults() {
        AppUtils.clearToolPrefs(TOOL_KEY)
        val defaults = ManualCompositionState()
        _state.value = _state.value.copy(
            results = emptyList(),
            exportMode = defaults.exportMode,
            exportPrefix = defaults.exportPrefix,
            saved = false,
        )
    }

    /**
     * Decoding runs on the Default dispatcher. LoadBaseAction receives this view model, so it can
     * write the loaded base into state.
     */
    fun loadBase(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.Default) {
            LoadBaseAction(context, uri, this@ManualCompositionViewModel).run()
        }
    }

    fun addLayers(context: Context, uris: List<Uri>) {
        // Layers are positioned relative to the base, so adding them without a base only reports
        // an error and launches nothing.
        val baseBitmap = _state.value.baseBitmap ?: run {
            _state.value = _state.value.copy(error = "请先导入底图")
            return
        }
        viewModelScope.launch(Dispatchers.Default) {
            AddLayersAction(uris, this@ManualCompositionViewModel, context, baseBitmap).run()
        }
    }

    /**
     * A single selection replaces any multi-selection. Passing null clears both the primary layer
     * and the set.
     */
    fun selectLayer(layerId: String?) {
        _state.value = _state.value.copy(
            selectedLayerId = layerId,
            selectedLayerIds = layerId?.let(::setOf) ?: emptySet(),
        )
    }

    fun clearLayerSelection() {
        _state.value = _state.value.copy(selectedLayerId = null, selectedLayerIds = emptySet())
    }

    fun toggleLayerSelection(layerId: String) {
        // The set is a LinkedHashSet, so last() is the most recently added id still selected.
        val nextSelection = _state.value.selectedLayerIds.toMutableSet()
        if (!nextSelection.add(layerId)) {
            nextSelection.remove(layerId)
        }
        // Example: with {A, B} selected and A as primary, toggling A leaves {B}, and B becomes
        // primary. With no primary, toggling C selects it and makes it primary. In other cases the
        // existing primary is kept.
        val nextPrimary = when {
            _state.value.selectedLayerId == layerId && !nextSelection.contains(layerId) ->
                nextSelection.lastOrNull()
            _state.value.selectedLayerId == null && nextSelection.isNotEmpty() ->
                nextSelection.last()
            else -> _state.value.selectedLayerId ?: nextSelection.lastOrNull()
        }
        _state.value = _state.value.copy(selectedLayerId = nextPrimary, selectedLayerIds = nextSelection)
    }

    /**
     * The removed layer's bitmaps are kept, since undo can bring the layer back. Selection moves to
     * the last layer in the list.
     */
    fun removeSelectedLayer() {
        // Does nothing without a primary selection. The history entry is recorded before the list
        // changes.
        val current = _state.value.selectedLayer ?: return
        recordHistory()
        val nextLayers = _state.value.layers.filterNot { it.id == current.id }
        _state.value = _state.value.copy(
            layers = nextLayers,
            selectedLayerId = nextLayers.lastOrNull()?.id,
            selectedLayerIds = nextLayers.lastOrNull()?.id?.let(::setOf).orEmpty(),
            results = emptyList(),
            saved = false,
        )
    }

    /**
     * The bitmaps are copied, so each layer owns its own and recycling one leaves the other
     * intact. The copy is offset by 3% of the base and inserted just after its source in
     * draw order.
     */
    fun duplicateSelectedLayer() {
        val current = _state.value.selectedLayer ?: return
        recordHistory()
        val duplicated = current.copy(
            id = UUID.randomUUID().toString(),
            name = "${current.name} 副本",
            bitmap = current.bitmap.copy(current.bitmap.config ?: Bitmap.Config.ARGB_8888, false),
            thumbnail = current.thumbnail.copy(current.thumbnail.config ?: Bitmap.Config.ARGB_8888, false),
            centerXRatio = (current.centerXRatio + 0.03f).coerceIn(0f, 1f),
            centerYRatio = (current.centerYRatio + 0.03f).coerceIn(0f, 1f),
        )
        val nextLayers = _state.value.layers.toMutableList()
        // If the source is somehow missing from the list, the copy is appended at the end, which
        // means it is drawn on top.
        val sourceIndex = nextLayers.indexOfFirst { it.id == current.id }
        val insertIndex = if (sourceIndex >= 0) sourceIndex + 1 else nextLayers.size
        nextLayers.add(insertIndex, duplicated)
        _state.value = _state.value.copy(
            layers = nextLayers,
            selectedLayerId = duplicated.id,
            results = emptyList(),
            saved = false,
        )
        // Any multi-selection collapses to the new copy alone.
        _state.value = _state.value.copy(selectedLayerIds = duplicated.id.let(::setOf))
    }

    fun renameSelectedLayer(name: String) {
        // A blank name keeps the old one. The "name" key merges a run of edits into one undo step,
        // and a locked layer cannot be renamed.
        updateSelectedLayer(historyKey = "name") { current ->
            current.copy(name = name.ifBlank { current.name })
        }
    }

    /**
     * Moves one place toward the end of the list, which generate draws last and so on top.
     */
    fun moveSelectedLayerUp() {
        moveSelectedLayerByIndex(1)
    }

    fun moveSelectedLayerDown() {
        // Moves one place toward the start of the list, so the layer is drawn earlier and sits
        // further under the others.
        moveSelectedLayerByIndex(-1)
    }

    fun moveSelectedLayerToTop() {
        // Front means the end of the list, which is drawn last.
        moveSelectedLayerAbsolute(toFront = true)
    }

    fun moveSelectedLayerToBottom() {
        moveSelectedLayerAbsolute(toFront = false)
    }

    /**
     * Deltas are fractions of the base size. The "gesture" key is shared with the exact rotation
     * and scale setters, so one pinch that drags, zooms and turns becomes a single undo step.
     */
    fun moveSelectedLayerBy(dx: Float, dy: Float) {
        updateSelectedLayer(historyKey = "gesture") { current ->
            current.copy(
                centerXRatio = (current.centerXRatio + dx).coerceIn(0f, 1f),
                centerYRatio = (current.centerYRatio + dy).coerceIn(0f, 1f),
            )
        }
    }

    /**
     * Uses its own "move" key, so it merges separately from gestures. Example: a centre that
     * reaches 0.49 snaps to 0.5, while 0.47 stays at 0.47.
     */
    fun moveSelectedLayerByWithSnap(dx: Float, dy: Float) {
        updateSelectedLayer(historyKey = "move") { current ->
            current.copy(
                centerXRatio = snapRatio((current.centerXRatio + dx).coerceIn(0f, 1f)),
                centerYRatio = snapRatio((current.centerYRatio + dy).coerceIn(0f, 1f)),
            )
        }
    }

    /**
     * Alignment needs at least two unlocked selected layers. Fewer than that is a no-op and
     * records no history.
     */
    fun alignSelectedLeft() {
        updateSelectedLayers(minimumCount = 2) { layers ->
            alignLeft(layers)
        }
    }

    /**
     * Centres every selected layer on the base's centre line, not on the group's own centre.
     */
    fun alignSelectedHorizontalCenter() {
        updateSelectedLayers(minimumCount = 2) { layers ->
            alignHorizontalCenter(layers)
        }
    }

    fun alignSelectedRight() {
        updateSelectedLayers(minimumCount = 2) { layers ->
            alignRight(layers)
        }
    }

    fun alignSelectedTop() {
        updateSelectedLayers(minimumCount = 2) { layers ->
            alignTop(layers)
        }
    }

    fun alignSelectedVerticalCenter() {
        updateSelectedLayers(minimumCount = 2) { layers ->
            alignVerticalCenter(layers)
        }
    }

    fun alignSelectedBottom() {
        updateSelectedLayers(minimumCount = 2) { layers ->
            alignBottom(layers)
        }
    }

    /**
     * Distribution needs at least three layers, since with two there is nothing between the ends
     * to spread out.
     */
    fun distributeSelectedHorizontally() {
        updateSelectedLayers(minimumCount = 3) { layers ->
            distributeHorizontally(layers)
        }
    }

    fun distributeSelectedVertically() {
        updateSelectedLayers(minimumCount = 3) { layers ->
            distributeVertically(layers)
        }
    }

    fun centerSelectedLayer() {
        updateSelectedLayer { current ->
            current.copy(centerXRatio = 0.5f, centerYRatio = 0.5f)
        }
    }

    /**
     * Needs a base, because the default scale is derived from it. Resets the position, scale and
     * rotation together; flips, opacity and blend are left as they are.
     */
    fun resetSelectedLayerTransform() {
        val baseBitmap = _state.value.baseBitmap ?: return
        updateSelectedLayer { current ->
            current.copy(
                centerXRatio = 0.5f,
                centerYRatio = 0.5f,
                scale = defaultLayerScale(baseBitmap, current.bitmap),
                rotationDegrees = 0f,
            )
        }
    }

    /**
     * Makes the whole layer fit inside the base. Example: a 4000x3000 base and a 2000x1000 layer
     * give min(2, 3) = 2. The result is clamped to 0.01..32, the same range the scale setters use.
     */
    fun fitSelectedLayerContain() {
        val baseBitmap = _state.value.baseBitmap ?: return
        updateSelectedLayer { current ->
            val scale = min(
                baseBitmap.width.toFloat() / current.bitmap.width.toFloat(),
                baseBitmap.height.toFloat() / current.bitmap.height.toFloat(),
            ).coerceIn(0.01f, 32f)
            current.copy(scale = scale)
        }
    }

    /**
     * Matches the layer's width to the base width, even if its height then overflows.
     */
    fun fitSelectedLayerWidth() {
        val baseBitmap = _state.value.baseBitmap ?: return
        updateSelectedLayer { current ->
            val scale = (baseBitmap.width.toFloat() / current.bitmap.width.toFloat())
                .coerceIn(0.01f, 32f)
            current.copy(scale = scale)
        }
    }

    /**
     * Matches the layer's height to the base height, even if its width then overflows.
     */
    fun fitSelectedLayerHeight() {
        val baseBitmap = _state.value.baseBitmap ?: return
        updateSelectedLayer { current ->
            val scale = (baseBitmap.height.toFloat() / current.bitmap.height.toFloat())
                .coerceIn(0.01f, 32f)
            current.copy(scale = scale)
        }
    }

    fun toggleSelectedLayerVisible() {
        // Hiding and locking are allowed on locked layers. Otherwise a locked layer could never be
        // unlocked.
        updateSelectedLayer(allowLockedMutation = true) { current ->
            current.copy(visible = !current.visible)
        }
    }

    fun toggleSelectedLayerLocked() {
        updateSelectedLayer(allowLockedMutation = true) { current ->
            current.copy(locked = !current.locked)
        }
    }

    /**
     * The slider is in percent: 0 to 100, with out-of-range values clamped.
     */
    fun setSelectedLayerOpacity(value: Int) {
        updateSelectedLayer(historyKey = "opacity") {
            it.copy(opacity = value.coerceIn(0, 100))
        }
    }

    /**
     * The name is stored as given. applyBlendMode turns an unknown name into normal drawing.
     */
    fun setSelectedLayerBlendMode(blendMode: String) {
        updateSelectedLayer {
            it.copy(blendMode = blendMode)
        }
    }

    /**
     * Whole degrees from the slider. The value is not wrapped or clamped.
     */
    fun setSelectedLayerRotation(value: Int) {
        updateSelectedLayer(historyKey = "rotation") {
            it.copy(rotationDegrees = value.toFloat())
        }
    }

    fun setSelectedLayerRotationExact(value: Float) {
        updateSelectedLayer(historyKey = "gesture") {
            it.copy(rotationDegrees = value)
        }
    }

    /**
     * Percent to factor: 150 becomes 1.5, clamped to 0.01..32.
     */
    fun setSelectedLayerScale(value: Int) {
        updateSelectedLayer(historyKey = "scale") {
            it.copy(scale = (value / 100f).coerceIn(0.01f, 32f))
        }
    }

    fun setSelectedLayerScaleExact(value: Float) {
        updateSelectedLayer(historyKey = "gesture") {
            it.copy(scale = value.coerceIn(0.01f, 32f))
        }
    }

    /**
     * Percent of the base width: 25 places the centre a quarter of the way across.
     */
    fun setSelectedLayerOffsetX(value: Int) {
        updateSelectedLayer(historyKey = "x") {
            it.copy(centerXRatio = (value / 100f).coerceIn(0f, 1f))
        }
    }

    fun setSelectedLayerOffsetY(value: Int) {
        updateSelectedLayer(historyKey = "y") {
            it.copy(centerYRatio = (value / 100f).coerceIn(0f, 1f))
        }
    }

    fun flipSelectedLayerHorizontal() {
        updateSelectedLayer { it.copy(flipHorizontal = !it.flipHorizontal) }
    }

    fun flipSelectedLayerVertical() {
        updateSelectedLayer { it.copy(flipVertical = !it.flipVertical) }
    }

    fun centerSelectedLayerHorizontally() {
        updateSelectedLayer { it.copy(centerXRatio = 0.5f) }
    }

    fun centerSelectedLayerVertically() {
        updateSelectedLayer { it.copy(centerYRatio = 0.5f) }
    }

    /** Scale 1 draws the layer at its own pixel size. */
    fun normalizeSelectedLayerScale() {
        updateSelectedLayer { it.copy(scale = 1f) }
    }

    /** The ends of the adjust sheet's 5–800 % scale range. */
    fun minimumSelectedLayerScale() {
        updateSelectedLayer { it.copy(scale = 0.05f) }
    }

    fun maximumSelectedLayerScale() {
        updateSelectedLayer { it.copy(scale = 8f) }
    }

    fun minimumSelectedLayerOpacity() {
        updateSelectedLayer { it.copy(opacity = 0) }
    }

    fun maximumSelectedLayerOpacity() {
        updateSelectedLayer { it.copy(opacity = 100) }
    }

    fun clearSelectedLayerRotation() {
        updateSelectedLayer { it.copy(rotationDegrees = 0f) }
    }

    /** Levels per colour channel; below 2 the layer is drawn as it is. */
    fun updateSelectedLayerPosterize(levels: Int) {
        // Example: 1 becomes 0, meaning off, and 40 is capped to 32. Recording is merged under
        // "posterize" while a slider moves.
        updateSelectedLayer(historyKey = "posterize") { it.copy(posterizeLevels = if (levels < 2) 0 else levels.coerceAtMost(32)) }
    }

    fun clearSelectedLayerPosterize() {
        updateSelectedLayerPosterize(0)
    }

    /**
     * 8 levels is the milder preset, since more levels keep more colours.
     */
    fun posterizeSelectedLayerLow() {
        updateSelectedLayerPosterize(8)
    }

    fun posterizeSelectedLayerMedium() {
        updateSelectedLayerPosterize(4)
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    /**
     * Removes only the base and the results. Layers stay, and layerWidthRatio falls back to the
     * 4096 reference until a new base arrives.
     */
    fun clearBase() {
        _state.value = _state.value.copy(baseBitmap = null, results = emptyList(), saved = false)
    }

    fun buildSourceExport(): ManualCompositionSourceExport =
        ManualCompositionSourceExport(
            bytes = buildSourceExportBytes(),
            fileName = buildSourceFileName(),
            mimeType = SOURCE_FILE_MIME_TYPE,
        )

    /**
     * History is recorded only once decoding has succeeded, so a failed import leaves both the
     * state and the undo stack untouched. The undo snapshot holds only the previous layers.
     */
    fun importConfig(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val config = ManualCompositionCodec.importConfig(context, uri)
                recordHistory()
                _state.value = _state.value.copy(
                    baseBitmap = config.baseBitmap,
                    layers = config.layers,
                    selectedLayerId = config.layers.lastOrNull()?.id,
                    selectedLayerIds = config.layers.lastOrNull()?.id?.let(::setOf).orEmpty(),
                    results = emptyList(),
                    error = null,
                )
            } catch (e: Exception) {
                AppUtils.logError("manual_composition", "导入源文件失败", null, e)
                _state.value = _state.value.copy(error = AppUtils.errorMessage("导入配置失败", e))
            }
        }
    }

    fun setPreviewIndex(index: Int) {
        _state.value = _state.value.copy(previewIndex = index)
    }

    fun setExportMode(mode: ExportMode) {
        // Persisted under the same key the init block reads, so the choice survives a new view
        // model.
        _state.value = _state.value.copy(exportMode = mode, saved = false)
        AppUtils.prefs.edit().putString("$TOOL_KEY:exportMode", mode.name).apply()
    }

    fun setExportPrefix(prefix: String) {
        _state.value = _state.value.copy(exportPrefix = prefix, saved = false)
        AppUtils.prefs.edit().putString("$TOOL_KEY:exportPrefix", prefix).apply()
    }

    fun toggleResultSelection(index: Int) {
        val updated = _state.value.results.toMutableList()
        // An index outside the results is ignored.
        if (index in updated.indices) {
            updated[index] = updated[index].copy(selected = !updated[index].selected)
            _state.value = _state.value.copy(results = updated)
        }
    }

    fun generate() {
        // The state is read once before launching. Edits made while rendering do not affect this
        // result, and a missing base means nothing is launched.
        val snapshot = _state.value
        val baseBitmap = snapshot.baseBitmap ?: return
        viewModelScope.launch(Dispatchers.Default) {
            // Uses update rather than plain assignment, because this coroutine runs on a worker
            // dispatcher while the UI may change state at the same time.
            _state.update { it.copy(busy = true) }
            try {
                val result = Bitmap.createBitmap(baseBitmap.width, baseBitmap.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(result)
                // The base is drawn at the origin into a new bitmap of the same size. Layers
                // follow in list order, so later layers cover earlier ones, and hidden layers are
                // skipped.
                canvas.drawBitmap(baseBitmap, 0f, 0f, null)
                snapshot.layers.forEach { layer ->
                    if (!layer.visible) return@forEach
                    drawLayer(canvas, baseBitmap, layer)
                }
                // Replaces any earlier results with the single new image, already selected so save
                // and share can use it at once.
                _state.update { it.copy(
                    busy = false,
                    saved = false,
                    results = listOf(
                        CompositionResultItem(
                            bitmap = result,
                            thumbnail = createThumbnail(result, THUMBNAIL_SIZE),
                            selected = true,
                        ),
                    ),
                    previewIndex = -1,
                ) }
            } catch (e: Exception) {
                AppUtils.logError("manual_composition", "生成失败", null, e)
                val message = AppUtils.errorMessage("生成失败", e)
                _state.update { it.copy(busy = false, error = message) }
            }
        }
    }

    /**
     * Recycles the base, every current layer bitmap and thumbnail, and every result.
     */
    public override fun onCleared() {
        _state.value.baseBitmap?.let(::safeRecycle)
        _state.value.layers.forEach {
            safeRecycle(it.bitmap)
            safeRecycle(it.thumbnail)
        }
        _state.value.results.forEach {
            safeRecycle(it.bitmap)
            safeRecycle(it.thumbnail)
        }
    }

    private fun moveSelectedLayerAbsolute(toFront: Boolean) {
        // Needs a primary selection that is present in the list. History is recorded only after
        // both checks pass.
        val currentId = _state.value.selectedLayerId ?: return
        val nextLayers = _state.value.layers.toMutableList()
        val index = nextLayers.indexOfFirst { it.id == currentId }
        if (index < 0) return
        recordHistory()
        val layer = nextLayers.removeAt(index)
        if (toFront) {
            nextLayers.add(nextLayers.size, layer)
        } else {
            nextLayers.add(0, layer)
        }
        _state.value = _state.value.copy(layers = nextLayers, results = emptyList(), saved = false)
    }

    private fun moveSelectedLayerByIndex(delta: Int) {
        val currentId = _state.value.selectedLayerId ?: return
        val nextLayers = _state.value.layers.toMutableList()
        val index = nextLayers.indexOfFirst { it.id == currentId }
        if (index < 0) return
        // Clamping at the ends turns a move past the first or last place into a no-op. Example: in
        // three layers, index 2 with delta +1 clamps to 2, so the method returns without recording
        // history.
        val nextIndex = (index + delta).coerceIn(0, nextLayers.lastIndex)
        if (nextIndex == index) return
        recordHistory()
        val layer = nextLayers.removeAt(index)
        nextLayers.add(nextIndex, layer)
        _state.value = _state.value.copy(layers = nextLayers, results = emptyList(), saved = false)
    }

    // Snaps to the nearest of 0, 0.5 and 1 when within 0.018 of it.
    private fun snapRatio(value: Float): Float {
        val candidates = listOf(0f, 0.5f, 1f)
        // The candidate list is never empty, so the early return is not reached.
        val nearest = candidates.minByOrNull { anchor -> kotlin.math.abs(anchor - value) } ?: return value
        return if (kotlin.math.abs(nearest - value) <= 0.018f) nearest else value
    }

    private fun alignLeft(layers: List<CompositionLayer>): Map<String, CompositionLayer> {
        // Left edge = centre minus half the width ratio. Example: A at 0.3 with width 0.2 has its
        // left edge at 0.2, and B at 0.6 with width 0.4 has its left edge at 0.4. minLeft is 0.2,
        // so B moves to 0.2 + 0.2 = 0.4.
        val minLeft = layers.minOfOrNull { layer -> layer.centerXRatio - (layerWidthRatio(layer) / 2f) }
            ?: return emptyMap()
        // Clamping the centre to 0..1 can keep a very wide layer from lining up exactly.
        return layers.associate { layer ->
            layer.id to layer.copy(
                centerXRatio = (minLeft + layerWidthRatio(layer) / 2f).coerceIn(0f, 1f),
            )
        }
    }

    private fun alignHorizontalCenter(layers: List<CompositionLayer>): Map<String, CompositionLayer> =
        layers.associate { layer ->
            layer.id to layer.copy(centerXRatio = 0.5f)
        }

    private fun alignRight(layers: List<CompositionLayer>): Map<String, CompositionLayer> {
        // Mirror of alignLeft: finds the rightmost edge and places each layer's right edge on it.
        val maxRight = layers.maxOfOrNull { layer -> layer.centerXRatio + (layerWidthRatio(layer) / 2f) }
            ?: return emptyMap()
        return layers.associate { layer ->
            layer.id to layer.copy(
                centerXRatio = (maxRight - (layerWidthRatio(layer) / 2f)).coerceIn(0f, 1f),
            )
        }
    }

    private fun alignTop(layers: List<CompositionLayer>): Map<String, CompositionLayer> {
        // Same as alignLeft on the vertical axis, using the height ratio.
        val minTop = layers.minOfOrNull { layer -> layer.centerYRatio - (layerHeightRatio(layer) / 2f) }
            ?: return emptyMap()
        return layers.associate { layer ->
            layer.id to layer.copy(
                centerYRatio = (minTop + layerHeightRatio(layer) / 2f).coerceIn(0f, 1f),
            )
        }
    }

    private fun alignVerticalCenter(layers: List<CompositionLayer>): Map<String, CompositionLayer> =
        layers.associate { layer ->
            layer.id to layer.copy(centerYRatio = 0.5f)
        }

    private fun alignBottom(layers: List<CompositionLayer>): Map<String, CompositionLayer> {
        // Finds the lowest bottom edge, then places each layer's bottom edge on it.
        val maxBottom = layers.maxOfOrNull { layer -> layer.centerYRatio + (layerHeightRatio(layer) / 2f) }
            ?: return emptyMap()
        return layers.associate { layer ->
            layer.id to layer.copy(
                centerYRatio = (maxBottom - (layerHeightRatio(layer) / 2f)).coerceIn(0f, 1f),
            )
        }
    }

    private fun distributeHorizontally(layers: List<CompositionLayer>): Map<String, CompositionLayer> {
        // The outermost layers in the comparator's order keep their positions, and the others are
        // spread evenly between them. Example: centres 0.1, 0.2 and 0.7 in that order give a step
        // of 0.3, so the middle layer moves to 0.4. The list is non-empty because the caller
        // requires three layers.
        val sorted = layers.sortedWith(DistributeHorizontalComparator())
        val start = sorted.first().centerXRatio
        val step = (sorted.last().centerXRatio - start) / (sorted.lastIndex.takeIf { it >= 1 } ?: 1)
        return sorted.mapIndexed { index, layer ->
            layer.id to layer.copy(centerXRatio = (start + step * index).coerceIn(0f, 1f))
        }.toMap()
    }

    private fun distributeVertically(layers: List<CompositionLayer>): Map<String, CompositionLayer> {
        // The same spacing on the vertical axis, using its own comparator.
        val sorted = layers.sortedWith(DistributeVerticalComparator())
        val start = sorted.first().centerYRatio
        val step = (sorted.last().centerYRatio - start) / (sorted.lastIndex.takeIf { it >= 1 } ?: 1)
        return sorted.mapIndexed { index, layer ->
            layer.id to layer.copy(centerYRatio = (start + step * index).coerceIn(0f, 1f))
        }.toMap()
    }

    // Scaled layer size relative to the base width that the centre ratios refer to, capped at 1.
    private fun layerWidthRatio(layer: CompositionLayer): Float =
        ((layer.bitmap.width.toFloat() * layer.scale) / (_state.value.baseBitmap?.width?.toFloat() ?: BASE_REFERENCE_SIZE)).coerceAtMost(1f)

    /**
     * This is the vertical counterpart of layerWidthRatio and uses the base height; the 4096px
     * reference stands in only while there is no base.
     */
    private fun layerHeightRatio(layer: CompositionLayer): Float =
        ((layer.bitmap.height.toFloat() * layer.scale) / (_state.value.baseBitmap?.height?.toFloat() ?: BASE_REFERENCE_SIZE)).coerceAtMost(1f)

    /**
     * Does nothing when there is no primary selection, when its id is missing from the list, or
     * when the layer is locked and the caller did not allow it. In those cases no history is
     * recorded. Otherwise history is recorded before the transform and the results are dropped.
     */
    private fun updateSelectedLayer(
        allowLockedMutation: Boolean = false,
        historyKey: String? = null,
        transform: (CompositionLayer) -> CompositionLayer,
    ) {
        val currentId = _state.value.selectedLayerId ?: return
        val nextLayers = _state.value.layers.toMutableList()
        val index = nextLayers.indexOfFirst { it.id == currentId }
        if (index < 0) return
        val current = nextLayers[index]
        if (current.locked && !allowLockedMutation) return
        recordHistory(historyKey)
        nextLayers[index] = transform(current)
        _state.value = _state.value.copy(layers = nextLayers, results = emptyList(), saved = false)
    }

    /**
     * Locked layers are left out before counting. Three selected layers with one locked fall below
     * a minimum of 3 and change nothing.
     */
    private fun updateSelectedLayers(
        minimumCount: Int = 2,
        transform: (List<CompositionLayer>) -> Map<String, CompositionLayer>,
    ) {
        val selectedIds = _state.value.selectedLayerIds
        if (selectedIds.size < minimumCount) return
        val currentLayers = _state.value.layers
        val selectedLayers = currentLayers.filter { selectedIds.contains(it.id) && !it.locked }
        if (selectedLayers.size < minimumCount) return
        val updatedById = transform(selectedLayers)
        // An empty map means nothing changed, so no undo step is recorded.
        if (updatedById.isEmpty()) return
        recordHistory()
        // Rebuilds the list in its original order, swapping in updated layers by id.
        val nextLayers = currentLayers.map { layer ->
            updatedById[layer.id] ?: layer
        }
        _state.value = _state.value.copy(layers = nextLayers, results = emptyList(), saved = false)
    }

    private fun drawLayer(canvas: Canvas, baseBitmap: Bitmap, layer: CompositionLayer) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // Opacity percent to alpha. Example: 50 gives round(127.5) = 128.
        paint.alpha = (layer.opacity / 100f * 255f).roundToInt().coerceIn(0, 255)
        applyBlendMode(paint, layer.blendMode)
        val scaledWidth = layer.bitmap.width.toFloat() * layer.scale
        val scaledHeight = layer.bitmap.height.toFloat() * layer.scale
        val centerX = layer.centerXRatio * baseBitmap.width.toFloat()
        val centerY = layer.centerYRatio * baseBitmap.height.toFloat()
        // The transforms apply to the layer in reverse order: flip, then rotate, then move to the
        // centre. Both the flip and the rotation therefore pivot on the layer's own centre. save
        // and restore keep the next layer from inheriting them.
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(layer.rotationDegrees)
        canvas.scale(if (layer.flipHorizontal) -1f else 1f, if (layer.flipVertical) -1f else 1f)
        // A posterized copy is made on each draw and recycled right after it, so the layer's own
        // bitmap keeps its original colours.
        val source = if (layer.posterizeLevels >= 2) posterize(layer.bitmap, layer.posterizeLevels) else layer.bitmap
        canvas.drawBitmap(
            source,
            null,
            RectF(-scaledWidth / 2f, -scaledHeight / 2f, scaledWidth / 2f, scaledHeight / 2f),
            paint,
        )
        if (source !== layer.bitmap) safeRecycle(source)
        canvas.restore()
    }

    private fun applyBlendMode(paint: Paint, blendMode: String) {
        // Blend names map to platform blend modes. Any unknown name, and "lighter" aside from its
        // own mapping to PLUS, falls back to SRC_OVER for normal drawing.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            when (blendMode) {
                "multiply" -> BlendMode.MULTIPLY
                "screen" -> BlendMode.SCREEN
                "overlay" -> BlendMode.OVERLAY
                "lighten" -> BlendMode.LIGHTEN
                "darken" -> BlendMode.DARKEN
                "color-dodge" -> BlendMode.COLOR_DODGE
                "color-burn" -> BlendMode.COLOR_BURN
                "hard-light" -> BlendMode.HARD_LIGHT
                "soft-light" -> BlendMode.SOFT_LIGHT
                "difference" -> BlendMode.DIFFERENCE
                "exclusion" -> BlendMode.EXCLUSION
                "hue" -> BlendMode.HUE
                "saturation" -> BlendMode.SATURATION
                "color" -> BlendMode.COLOR
                "luminosity" -> BlendMode.LUMINOSITY
                "lighter" -> BlendMode.PLUS
                else -> BlendMode.SRC_OVER
            }
        } else {
            null
        }
        // Before Android Q, no blend mode is set, so the paint keeps its default compositing and
        // the layer's blend setting has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            paint.blendMode = mode
        }
    }

}
