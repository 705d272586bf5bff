/*
 * Converts a FilmApplicatorConfig to and from a JSON string with Gson through a flat DTO. Each
 * bitmap is stored as its width, its height and its PNG bytes in base64. encode copies every field
 * unchanged. decode fills defaults for some missing fields, clamps two ranges and sanitizes the
 * face-sticker settings and bounds. A stored image that cannot be decoded makes the whole decode
 * throw.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.util.Base64

object FilmApplicatorConfigCodec {
    /**
     * One Gson instance is shared by encode and decode.
     */
    private val gson = Gson()

    fun encode(config: FilmApplicatorConfig): String {
        // No value is checked or clamped here; all normalisation happens in decode, so a config
        // round-trips only after decode's rules apply.
        return gson.toJson(
            FilmApplicatorConfigDto(
                faceStickerBitmap = config.faceStickerBitmap?.toDto(),
                faceStickerSettings = config.faceStickerSettings,
                faceStickerContentBounds = config.faceStickerContentBounds,
                frameBitmap = config.frameBitmap?.toDto(),
                watermarks = config.watermarks.map { it.toDto() },
                stripBitmap = config.stripBitmap?.toDto(),
                avatarBlendMode = config.avatarBlendMode,
                avatarBlurMode = config.avatarBlurMode,
                avatarBlurRadius = config.avatarBlurRadius,
                avatarGrainStrength = config.avatarGrainStrength,
                wmBlendMode = config.wmBlendMode,
                wmOpacity = config.wmOpacity,
                avatarScale = config.avatarScale,
                avatarOffsetX = config.avatarOffsetX,
                avatarOffsetY = config.avatarOffsetY,
                wmScale = config.wmScale,
                wmOffsetX = config.wmOffsetX,
                wmOffsetY = config.wmOffsetY,
                stripBlendMode = config.stripBlendMode,
                stripOpacity = config.stripOpacity,
                stripScale = config.stripScale,
                stripOffsetX = config.stripOffsetX,
                stripOffsetY = config.stripOffsetY,
                stripBlurRadius = config.stripBlurRadius,
                faceProtect = config.faceProtect,
                faceMatchMode = config.faceMatchMode,
                faceMargin = config.faceMargin,
                faceFeather = config.faceFeather,
                faceFeatherStrength = config.faceFeatherStrength,
                wmOverlay = config.wmOverlay,
                wmOverlaySettings = config.wmOverlaySettings,
                generationMode = config.generationMode,
                forceAccelerateLargeBatch = config.forceAccelerateLargeBatch,
                exportMode = config.exportMode
            )
        )
    }

    fun decode(json: String): FilmApplicatorConfig {
        val dto = gson.fromJson(json, FilmApplicatorConfigDto::class.java)
        return FilmApplicatorConfig(
            faceStickerBitmap = dto.faceStickerBitmap?.toBitmap(),
            faceStickerSettings = dto.faceStickerSettings?.sanitized() ?: FilmFaceStickerSettings(),
            faceStickerContentBounds = dto.faceStickerContentBounds?.sanitized(),
            frameBitmap = dto.frameBitmap?.toBitmap(),
            watermarks = dto.watermarks.map { it.toBitmap() },
            stripBitmap = dto.stripBitmap?.toBitmap(),
            avatarBlendMode = dto.avatarBlendMode,
            avatarBlurMode = FilmAvatarBlurMode.fromName(dto.avatarBlurMode).name,
            avatarBlurRadius = (dto.avatarBlurRadius ?: 25).coerceIn(1, 100),
            avatarGrainStrength = (dto.avatarGrainStrength ?: 100).coerceIn(0, 300),
            wmBlendMode = dto.wmBlendMode,
            wmOpacity = dto.wmOpacity,
            avatarScale = dto.avatarScale,
            avatarOffsetX = dto.avatarOffsetX,
            avatarOffsetY = dto.avatarOffsetY,
            wmScale = dto.wmScale,
            wmOffsetX = dto.wmOffsetX,
            wmOffsetY = dto.wmOffsetY,
            stripBlendMode = dto.stripBlendMode ?: "overlay",
            stripOpacity = dto.stripOpacity ?: 100,
            stripScale = dto.stripScale ?: 100,
            stripOffsetX = dto.stripOffsetX ?: 0,
            stripOffsetY = dto.stripOffsetY ?: 0,
            stripBlurRadius = dto.stripBlurRadius ?: DEFAULT_STRIP_BLUR_RADIUS,
            faceProtect = dto.faceProtect,
            faceMatchMode = dto.faceMatchMode ?: "PRECISE",
            faceMargin = dto.faceMargin,
            faceFeather = dto.faceFeather ?: DEFAULT_FACE_FEATHER,
            faceFeatherStrength = dto.faceFeatherStrength ?: DEFAULT_FACE_FEATHER_STRENGTH,
            wmOverlay = dto.wmOverlay,
            wmOverlaySettings = dto.wmOverlaySettings,
            generationMode = dto.generationMode,
            forceAccelerateLargeBatch = dto.forceAccelerateLargeBatch,
            exportMode = dto.exportMode
        )
    }

    private fun Bitmap.toDto(): EncodedBitmapDto {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect and the pixels round-trip
        // exactly.
        compress(Bitmap.CompressFormat.PNG, 100, stream)
        return EncodedBitmapDto(
            width = width,
            height = height,
            pngBase64 = Base64.getEncoder().encodeToString(stream.toByteArray())
        )
    }

    private fun EncodedBitmapDto.toBitmap(): Bitmap {
        val bytes = Base64.getDecoder().decode(pngBase64)
        // decodeByteArray returns null for bytes it cannot decode; error() turns that into an
        // IllegalStateException, so decode fails instead of returning a config with an image
        // missing.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: error("贴膜机配置中的图片无法解码")
    }

    /**
     * These defaults are used only when decode finds the matching field absent.
     */
    private const val DEFAULT_FACE_FEATHER = 32
    private const val DEFAULT_FACE_FEATHER_STRENGTH = 80
    private const val DEFAULT_STRIP_BLUR_RADIUS = 16
}
