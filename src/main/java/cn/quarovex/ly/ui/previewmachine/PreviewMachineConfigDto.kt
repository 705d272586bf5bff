package cn.quarovex.ly.ui.previewmachine

/**
 * Visible to the codec in this package. Every field except annotationsJson must be passed explicitly, but
 * only alphaThreshold, minArea, regionExpandPx and singlePhotoFill reject null.
 */
internal data class PreviewMachineConfigDto(
    val annotationsJson: String? = null,
    val templateBitmap: EncodedBitmapDto?,
    val backgroundBitmap: EncodedBitmapDto?,
    val advancedBackgroundEnabled: Boolean?,
    val backgroundBlurEnabled: Boolean?,
    val backgroundBlurRadius: Int?,
    val outputScale: Int?,
    val previewGroupScale: Int?,
    val previewGroupOffsetX: Int?,
    val previewGroupOffsetY: Int?,
    val useBackgroundAsRegionFill: Boolean?,
    val watermarkBitmap: EncodedBitmapDto?,
    val watermarkEnabled: Boolean?,
    val watermarkScope: String?,
    val watermarkBlendMode: String?,
    val watermarkOpacity: Float?,
    val watermarkScale: Int?,
    val alphaThreshold: Int,
    val minArea: Int,
    val regionExpandPx: Int,
    val forceSingleRegion: Boolean?,
    val singlePhotoFill: Boolean,
    val exportMode: String?,
)
