/*
 * Immutable state for one image layer on a composition canvas. Its position is stored as ratios of
 * the canvas size, so it does not depend on canvas pixel dimensions. Edits produce new instances
 * through copy.
 */
package cn.quarovex.ly.ui.manualcomposition

import android.graphics.Bitmap
import java.util.UUID

/**
 * The id defaults to a fresh random UUID, so separately built layers get distinct ids, while
 * copy() keeps the same id across edits.
 */
data class CompositionLayer(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    /** 图层的位图。 */
    val bitmap: Bitmap,
    /** 图层缩略图的位图。 */
    val thumbnail: Bitmap,
    /** 画布中图层中心的横向比例。 */
    val centerXRatio: Float = 0.5f,
    /** 画布中图层中心的纵向比例。 */
    val centerYRatio: Float = 0.5f,
    /** 图层的缩放倍率。 */
    val scale: Float = 1f,
    /** 图层旋转角度（度）。 */
    val rotationDegrees: Float = 0f,
    /** 图层不透明度。 */
    val opacity: Int = 100,
    /** 图层混合模式。 */
    val blendMode: String = "source-over",
    /** 图层是否可见。 */
    val visible: Boolean = true,
    /** 图层是否锁定。 */
    val locked: Boolean = false,
    /** 图层是否水平、垂直翻转。 */
    val flipHorizontal: Boolean = false,
    val flipVertical: Boolean = false,
    /** 色调分离的色阶数，0 表示不分离。 */
    val posterizeLevels: Int = 0
)
