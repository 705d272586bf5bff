/*
 * Holds one configuration as a plain value: optional encoded bitmaps for the sticker, frame and
 * strip, a list of watermark bitmaps, and the blend, scale, offset, blur, opacity and face
 * settings applied with them.
 */
package cn.quarovex.ly.ui.filmapplicator

/**
 * Being a data class, equality, hashing and copy use every constructor property. No parameter has
 * a default, so callers pass each one, null included. Mode strings and numbers are not checked
 * here.
 */
internal data class FilmApplicatorConfigDto(
    val faceStickerBitmap: EncodedBitmapDto?,
    val faceStickerSettings: FilmFaceStickerSettings?,
    val faceStickerContentBounds: FilmStickerContentBounds?,
    val frameBitmap: EncodedBitmapDto?,
    val watermarks: List<EncodedBitmapDto>,
    val stripBitmap: EncodedBitmapDto?,
    val avatarBlendMode: String,
    val avatarBlurMode: String?,
    val avatarBlurRadius: Int?,
    val avatarGrainStrength: Int?,
    val wmBlendMode: String,
    val wmOpacity: Int,
    val avatarScale: Int,
    val avatarOffsetX: Int,
    val avatarOffsetY: Int,
    val wmScale: Int,
    val wmOffsetX: Int,
    val wmOffsetY: Int,
    val stripBlendMode: String?,
    val stripOpacity: Int?,
    val stripScale: Int?,
    val stripOffsetX: Int?,
    val stripOffsetY: Int?,
    val stripBlurRadius: Int?,
    val faceProtect: Boolean,
    val faceMatchMode: String?,
    val faceMargin: Int,
    val faceFeather: Int?,
    val faceFeatherStrength: Int?,
    val wmOverlay: Boolean,
    val wmOverlaySettings: List<FilmApplicatorOverlayConfig>,
    val generationMode: String,
    val forceAccelerateLargeBatch: Boolean,
    val exportMode: String
)
