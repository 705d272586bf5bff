package cn.quarovex.ly.ui.previewmachine

/**
 * 区域包围盒。
 */
data class IntRegionBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
