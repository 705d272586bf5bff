package cn.quarovex.ly.ui.filmapplicator

import android.graphics.Bitmap

/**
 * Runtime configuration for the film applicator.
 */
data class FilmApplicatorConfig(
    // ── Bitmaps ──────────────────────────────────────────────────────────────
    val faceStickerBitmap: Bitmap? = null,
    val faceStickerSettings: FilmFaceStickerSettings = FilmFaceStickerSettings(),
    val faceStickerContentBounds: FilmStickerContentBounds? = null,
    val frameBitmap: Bitmap?,
    val watermarks: List<Bitmap>,
    // 竖条贴纸；否为 null
    val stripBitmap: Bitmap? = null,

    // 头像混合模式
    val avatarBlendMode: String,
    // 头像区域模糊模式
    val avatarBlurMode: String = "NONE",
    // 头像羽化模糊半径
    val avatarBlurRadius: Int = 25,
    // 头像区域颗粒强度
    val avatarGrainStrength: Int = 100,
    // 水印混合模式
    val wmBlendMode: String,
    // 水印透明度
    val wmOpacity: Int,

    // 头像缩放
    val avatarScale: Int,
    // 头像水平偏移
    val avatarOffsetX: Int,
    // 头像垂直偏移
    val avatarOffsetY: Int,

    // 水印缩放
    val wmScale: Int,
    // 水印水平偏移
    val wmOffsetX: Int,
    // 水印垂直偏移
    val wmOffsetY: Int,

    // 竖条贴纸混合模式
    val stripBlendMode: String = "overlay",
    // 竖条贴纸透明度
    val stripOpacity: Int = 100,
    // 竖条贴纸缩放
    val stripScale: Int = 100,
    // 竖条贴纸水平偏移
    val stripOffsetX: Int = 0,
    // 竖条贴纸垂直偏移
    val stripOffsetY: Int = 0,
    // 竖条贴纸模糊半径
    val stripBlurRadius: Int = 16,

    // ── 人脸羽化 ─────────────────────────────────────────────────────────────
    val faceProtect: Boolean,
    // 人脸定位模式
    val faceMatchMode: String,
    // 人脸防护边距
    val faceMargin: Int,
    // 羽化宽度
    val faceFeather: Int,
    // 羽化强度
    val faceFeatherStrength: Int,

    // ── 水印叠加 ─────────────────────────────────────────────────────────────
    // 是否叠加水印
    val wmOverlay: Boolean,
    // 水印叠加配置
    val wmOverlaySettings: List<FilmApplicatorOverlayConfig>,

    // ── 生成模式 ─────────────────────────────────────────────────────────────
    val generationMode: String,
    val forceAccelerateLargeBatch: Boolean,

    // ── 导出模式 ─────────────────────────────────────────────────────────────
    val exportMode: String,
)
