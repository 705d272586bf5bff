package cn.quarovex.ly.ui.previewmachine

import android.graphics.Bitmap
import model.AnnotationBundle
import export.ExportMode
import java.io.File

/**
 * 预览机器主页状态。
 */
data class PreviewMachineState(
    val annotations: AnnotationBundle = AnnotationBundle(),
    val templateBitmap: Bitmap? = null,
    val advancedBackgroundEnabled: Boolean = false,
    val backgroundBitmap: Bitmap? = null,
    val backgroundThumbnail: Bitmap? = null,
    val backgroundBlurEnabled: Boolean = true,
    val backgroundBlurRadius: Int = 18,
    val outputScale: Int = 100,
    val previewGroupScale: Int = 72,
    val previewGroupOffsetX: Int = 0,
    val previewGroupOffsetY: Int = 0,
    val useBackgroundAsRegionFill: Boolean = true,
    val watermarkBitmap: Bitmap? = null,
    val watermarkThumbnail: Bitmap? = null,
    val watermarkEnabled: Boolean = false,
    val watermarkScope: PreviewWatermarkScope = PreviewWatermarkScope.FULL,
    val watermarkBlendMode: PreviewWatermarkBlendMode = PreviewWatermarkBlendMode.OVERLAY,
    val watermarkOpacity: Float = 0.45f,
    val watermarkScale: Int = 100,
    val photos: List<PhotoImage> = emptyList(),
    val regions: List<TransparentRegion> = emptyList(),
    val resultPageFiles: List<File> = emptyList(),
    val resultThumbnails: List<Bitmap> = emptyList(),
    val pageAssignments: List<List<RegionAssignment>> = emptyList(),
    val regionOffsets: Map<Long, Pair<Float, Float>> = emptyMap(),
    val exportMode: ExportMode = ExportMode.ALBUM,
    val exportPrefix: String = "",
    val processing: Boolean = false,
    val progressText: String = "",
    val progress: Float? = null,
    val saved: Boolean = false,
    val errorMsg: String? = null,
    val noticeMsg: String? = null,
    // 图片处理参数。
    val alphaThreshold: Int = 128,
    val minArea: Int = 5000,
    val regionExpandPx: Int = 0,
    val forceSingleRegion: Boolean = false,
    val loading: Boolean = false,
    val singlePhotoFill: Boolean = false,
    val previewIndex: Int = -1,
    // 当前预览页的完整位图。
    val previewFullBitmap: Bitmap? = null
)
