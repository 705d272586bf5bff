package cn.quarovex.ly.ui.previewmachine

// Generated equality compares alpha by reference, while hashCode and toString use its contents.
data class RegionAlphaData(
    val width: Int,
    val height: Int,
    val alpha: ByteArray
)
