/*
 * Holds every setting for an embossed watermark as one immutable value: the mode, the text, canvas
 * and export size, spacing, effect levels, grays, and the stamps with the optional id of the
 * active one.
 */
package cn.quarovex.ly.ui.embosswatermark

import emboss.EmbossMode
import emboss.Stamp

/**
 * Every field has a default, so a no-argument call builds a complete template, and copy() changes
 * single fields; nothing here checks that activeStampId matches an entry in stamps.
 */
data class EmbossWatermarkTemplate(
    val version: Int = 3,
    val mode: EmbossMode = EmbossMode.Both,
    val text: String = "示例水印",
    val canvasWidth: Int = 2000,
    val canvasHeight: Int = 2000,
    val exportScale: Int = 1,
    val fontSize: Int = 20,
    val gapX: Int = 2,
    val gapY: Int = 2,
    val marginX: Int = 0,
    val marginY: Int = 0,
    val stroke: Int = 1,
    val bevel: Int = 2,
    val strength: Int = 160,
    val opacity: Int = 82,
    val outputBackgroundGray: Int = 178,
    val stampBackgroundGray: Int = 150,
    val stamps: List<Stamp> = emptyList(),
    val activeStampId: String? = null,
    val imageAssets: List<Any> = emptyList(),
)
