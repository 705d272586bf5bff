package cn.quarovex.ly.ui.previewmachine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.lifecycle.a_2
import androidx.lifecycle.viewModelScope
import cn.quarovex.ly.util.AlbumWriter
import cn.quarovex.ly.util.AppLogger3
import cn.quarovex.ly.util.DiagnosticTags
import cn.quarovex.ly.util.LicenseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.recordDiagnostic

class PreviewMachineViewModel : a_2() {

    companion object {
        private const val FEATURE_TAG = "preview_machine"

        fun detectTransparentRegions(
            bitmap: Bitmap,
            minAlpha: Int = 128,
            minArea: Int = 5000,
            padding: Int = 0,
            mergeSingle: Boolean = false
        ): List<TransparentRegion> {
            val originalWidth = bitmap.width
            val originalHeight = bitmap.height
            val maxDimension = maxOf(originalWidth, originalHeight)
            // The longer side is capped at 1280 before labelling. For example, 4000x3000 gives
            // scaleFactor 0.32 and a 1280x960 working copy.
            val scaleFactor = if (maxDimension > 1280) {
                1280f / maxDimension
            } else {
                1f
            }
            val scaled = scaleFactor < 1f
            val working = if (scaled) {
                val scaledWidth = (originalWidth * scaleFactor).toInt().coerceAtLeast(1)
                val scaledHeight = (originalHeight * scaleFactor).toInt().coerceAtLeast(1)
                Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
            } else {
                bitmap
            }
            // This maps working coordinates back to the original bitmap. For example, 1 / 0.32 =
            // 3.125.
            val coordinateScale = if (scaleFactor > 0f) 1f / scaleFactor else 1f

            val width = working.width
            val height = working.height
            val pixelCount = width * height
            try {
                val pixels = IntArray(pixelCount)
                working.getPixels(pixels, 0, width, 0, 0, width, height)

                // Alpha is the top byte of each ARGB int. Pixels below minAlpha count as
                // transparent, so the default 128 also treats half-transparent pixels as holes.
                val isTransparent = BooleanArray(pixels.size) { (pixels[it] ushr 24) < minAlpha }

                // -1 marks opaque pixels. Any other value indexes labelParents.
                val labels = IntArray(pixelCount) { -1 }
                val labelParents = ArrayList<Int>(1024)

                // 按上方和左侧相邻像素标记连通区域，冲突的标签用并查集合并
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        val index = y * width + x
                        if (!isTransparent[index]) continue

                        val labelTop = if (y > 0) {
                            val topIndex = index - width
                            if (isTransparent[topIndex]) {
                                labels[topIndex]
                            } else {
                                -1
                            }
                        } else {
                            -1
                        }
                        val labelLeft = if (x > 0) {
                            val leftIndex = index - 1
                            if (isTransparent[leftIndex]) {
                                labels[leftIndex]
                            } else {
                                -1
                            }
                        } else {
                            -1
                        }

                        when {
                            labelTop == -1 && labelLeft == -1 -> labels[index] = labelParents.makeLabel()
                            labelTop != -1 && labelLeft == -1 -> labels[index] = labelTop
                            labelTop == -1 && labelLeft != -1 -> labels[index] = labelLeft
                            else -> {
                                labels[index] = labelTop
                                if (labelTop != labelLeft) {
                                    labelParents.union(labelTop, labelLeft)
                                }
                            }
                        }
                    }
                }

                // 收集区域边界框
                val bounds = LinkedHashMap<Int, Rect>()
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        val label = labels[y * width + x]
                        if (label < 0) continue
                        // Each label is rewritten to its final root. buildRegionAlphaMask later
                        // matches pixels against entry.key, which is a root, so this rewrite must
                        // come before the mask is built.
                        val root = labelParents.find(label)
                        labels[y * width + x] = root

                        val rect = bounds.getOrPut(root) {
                            Rect(x, y, x + 1, y + 1)
                        }
                        if (x < rect.left) rect.left = x
                        if (y < rect.top) rect.top = y
                        if (x + 1 > rect.right) rect.right = x + 1
                        if (y + 1 > rect.bottom) rect.bottom = y + 1
                    }
                }

                // minArea is given in original pixels, so it shrinks by the square of the scale.
                // For example, 5000 * 0.32 * 0.32 = 512. It is never less than 1.
                val minAreaScaled = (minArea * scaleFactor * scaleFactor).toInt().coerceAtLeast(1)
                val validEntries = ArrayList<Map.Entry<Int, Rect>>()
                for (entry in bounds.entries) {
                    val rect = entry.value
                    // This is the bounding-box area, not the count of transparent pixels. A thin
                    // diagonal strip can pass the filter.
                    val area = (rect.right - rect.left) * (rect.bottom - rect.top)
                    if (area >= minAreaScaled) validEntries += entry
                }

                // Regions are sorted smallest box first, and sortedIndex becomes the region id.
                // sortedBy is stable, so equal areas keep top-left scan order.
                val sortedEntries = validEntries.sortedBy { entry ->
                    val r = entry.value
                    (r.right - r.left) * (r.bottom - r.top)
                }

                val result = ArrayList<TransparentRegion>(sortedEntries.size)
                sortedEntries.forEachIndexed { sortedIndex, entry ->
                    val label = entry.key
                    val rect = entry.value
                    // Right and bottom get +1 to cover truncation, then are clamped to the
                    // original size. For example, right 640 * 3.125 = 2000 becomes 2001, then is
                    // capped at width.
                    val boundsRect = Rect(
                        (rect.left * coordinateScale).toInt().coerceIn(0, originalWidth),
                        (rect.top * coordinateScale).toInt().coerceIn(0, originalHeight),
                        ((rect.right * coordinateScale).toInt() + 1).coerceIn(0, originalWidth),
                        ((rect.bottom * coordinateScale).toInt() + 1).coerceIn(0, originalHeight)
                    )
                    // Padding applies in original pixels for the bounds. The mask below works in
                    // working pixels.
                    val paddedBounds = expandBounds(boundsRect, padding, originalWidth, originalHeight)
                    // The sign is kept and any nonzero padding stays at least 1 pixel. For
                    // example, 2 * 0.32 truncates to 0, then becomes 1.
                    val scaledPadding = when {
                        padding > 0 -> (padding * scaleFactor).toInt().coerceAtLeast(1)
                        padding < 0 -> (padding * scaleFactor).toInt().coerceAtMost(-1)
                        else -> 0
                    }
                    val maskData = buildRegionAlphaMask(
                        labels,
                        width,
                        height,
                        label,
                        IntRegionBounds(
                            left = rect.left,
                            top = rect.top,
                            right = rect.right,
                            bottom = rect.bottom
                        ),
                        scaledPadding
                    )
                    result += TransparentRegion(
                        sortedIndex,
                        paddedBounds,
                        RegionAlphaMask(
                            maskData.width,
                            maskData.height,
                            maskData.alpha
                        )
                    )
                }
                return if (mergeSingle) {
                    mergeIntoSingleRegion(
                        regions = result,
                        originalWidth = originalWidth,
                        originalHeight = originalHeight
                    )
                }
                else result
            } finally {
                // Only the scaled copy is recycled, never the caller's bitmap. This also runs when
                // labelling throws.
                if (scaled && !working.isRecycled) {
                    working.recycle()
                }
            }
        }

        private fun expandBounds(rect: Rect, padding: Int, width: Int, height: Int): Rect {
            if (padding == 0) return Rect(rect)

            val result = Rect(
                (rect.left - padding).coerceIn(0, width),
                (rect.top - padding).coerceIn(0, height),
                (rect.right + padding).coerceIn(0, width),
                (rect.bottom + padding).coerceIn(0, height)
            )

            // Negative padding can invert the rect. It then falls back to a 1-pixel span at the
            // centre. For example, left 10, right 14, padding -5 gives 15..9, so it becomes
            // 12..13.
            if (result.right <= result.left) {
                val center = ((rect.left + rect.right) / 2).coerceIn(0, width)
                // This keeps left at most width - 1. When width is 0, it stays 0.
                result.left = center.coerceAtMost(width.saturatingSubtract(1))
                result.right = (result.left + 1).coerceAtMost(width)
            }
            if (result.bottom <= result.top) {
                val center = ((rect.top + rect.bottom) / 2).coerceIn(0, height)
                result.top = center.coerceAtMost(height.saturatingSubtract(1))
                result.bottom = (result.top + 1).coerceAtMost(height)
            }

            return result
        }

        private fun Int.saturatingSubtract(other: Int): Int {
            val difference = this - other
            return if (difference < 0) 0 else difference
        }

        private fun mergeIntoSingleRegion(
            regions: List<TransparentRegion>,
            originalWidth: Int,
            originalHeight: Int
        ): List<TransparentRegion> {
            // Zero or one region is returned unchanged, so a lone region keeps its mask.
            if (regions.size <= 1) return regions

            // 合并边界框
            val first = regions.first()
            val minX = first.bounds.left
            val minY = first.bounds.top
            val maxX = first.bounds.right
            val maxY = first.bounds.bottom

            val mergedBounds = Rect().apply {
                left = minX
                top = minY
                right = maxX
                bottom = maxY
                // 使用 Android 原生的 union 方法
                regions.drop(1).forEach { union(it.bounds) }
                // 确保边界有效
                left = left.coerceIn(0, originalWidth)
                top = top.coerceIn(0, originalHeight)
                right = right.coerceIn(0, originalWidth)
                bottom = bottom.coerceIn(0, originalHeight)
            }

            // The merged region is built from bounds only. An empty list results when clamping
            // leaves no area.
            return if (mergedBounds.width() > 0 && mergedBounds.height() > 0) {
                listOf(TransparentRegion(0, mergedBounds))
            } else {
                emptyList()
            }
        }

        /**
         * Labels are list indices. A new label starts as its own parent.
         */
        private fun ArrayList<Int>.makeLabel(): Int {
            val label = size
            add(label)
            return label
        }

        /**
         * Every node on the walked path is repointed straight to the root.
         */
        private fun ArrayList<Int>.find(label: Int): Int {
            var root = label
            while (this[root] != root) root = this[root]
            var current = label
            while (current != root) {
                val next = this[current]
                this[current] = root
                current = next
            }
            return root
        }

        /**
         * root1 is attached under root2 without ranking. find keeps the chains short.
         */
        private fun ArrayList<Int>.union(first: Int, second: Int) {
            val root1 = find(first)
            val root2 = find(second)
            if (root1 != root2) {
                this[root1] = root2
            }
        }
    }

    data class MemoryProfile(val memoryClassMb: Int, val largeMemoryClassMb: Int) {
        val performanceClassMb = maxOf(memoryClassMb, largeMemoryClassMb)
    }

    fun share(context: Context) {
        // With no result files and no assignments, there is nothing to share or rebuild.
        if (_state.value.resultPageFiles.isEmpty() && _state.value.pageAssignments.isEmpty()) return

        viewModelScope.launch(Dispatchers.IO) {
            // A license denial returns before isSaving is set, so the saving flag is never left
            // on.
            if (!LicenseManager.canUse(FEATURE_TAG)) {
                _state.value = _state.value.copy(
                    errorMessage = LicenseManager.getRemainingMessage(FEATURE_TAG)
                )
                return@launch
            }

            _state.value = _state.value.copy(isSaving = true)
            try {
                _state.value = _state.value.copy(message = "正在准备分享", progress = 0f)
                recordDiagnostic(DiagnosticTags.FEATURE, "PreviewDiagnostic", "export prepare ${diagnosticContext()}")

                val files = ensureResultFilesForExport(context)
                // A missing file aborts through the catch block, which logs it and sets a failure
                // message. The empty check only runs when every file exists.
                if (files.any { !it.exists() }) {
                    throw IllegalStateException("预览结果有缺失，重建失败，未开始分享")
                }
                if (files.isEmpty()) {
                    _state.value = _state.value.copy(
                        isSaving = false,
                        errorMessage = "没有可分享的预览结果，请先生成预览"
                    )
                    return@launch
                }

                AlbumWriter.shareFiles(
                    context,
                    files,
                    "分享图片",
                    "image/*"
                )
                _state.value = _state.value.copy(isSaving = false)
                // Usage is reported only after shareFiles returns without throwing.
                reportUsageSafely()
            } catch (e: Throwable) {
                // Catching Throwable also catches coroutine cancellation. It goes to
                // rethrowIfCancellation before any logging or state change.
                rethrowIfCancellation(e)
                recoverFromPossibleOutOfMemory(e)
                AppLogger3.logFailure(FEATURE_TAG, "分享失败", diagnosticContext(), e)
                _state.value = _state.value.copy(
                    isSaving = false,
                    errorMessage = AppLogger3.failureMessage("分享失败", e)
                )
            }
        }
    }

    fun shareAsZip(context: Context, zipName: String) {
        if (_state.value.resultPageFiles.isEmpty() && _state.value.pageAssignments.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            shareAsZipTask(context, zipName)
        }
    }

    fun toggleSinglePhotoFill() {
        // Toggling fill invalidates every rendered page. Old results are recycled before their
        // references are cleared, and resultsReady drops to false.
        recycleOldResults()
        _state.value = _state.value.copy(
            singlePhotoFill = !_state.value.singlePhotoFill,
            uiResultPages = emptyList(),
            resultPageFiles = emptyList(),
            pageAssignments = emptyList(),
            pageResultCache = emptyMap(),
            resultsReady = false
        )
        // This runs after the new singlePhotoFill value is in state.
        saveSettings()
    }

}
