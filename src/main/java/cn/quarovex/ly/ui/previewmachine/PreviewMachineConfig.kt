package cn.quarovex.ly.ui.previewmachine

import android.graphics.Bitmap

/**
 * 配置快照。
 */
data class PreviewMachineConfig(
    val annotationsJson: String = "",
    val templateBitmap: Bitmap?,
    val backgroundBitmap: Bitmap?,
    val advancedBackgroundEnabled: Boolean,
    val backgroundBlurEnabled: Boolean,
    val backgroundBlurRadius: Int,
    val outputScale: Int,
    val previewGroupScale: Int,
    val previewGroupOffsetX: Int,
    val previewGroupOffsetY: Int,
    val useBackgroundAsRegionFill: Boolean,
    val watermarkBitmap: Bitmap?,
    val watermarkEnabled: Boolean,
    val watermarkScope: String,
    val watermarkBlendMode: String,
    val watermarkOpacity: Float,
    val watermarkScale: Int,
    val alphaThreshold: Int,
    val minArea: Int,
    val regionExpandPx: Int,
    val forceSingleRegion: Boolean,
    val singlePhotoFill: Boolean,
    val exportMode: String,
)
