/*
 * Converts a PreviewMachineConfig to and from a JSON string by way of PreviewMachineConfigDto, so
 * that Gson only handles plain fields. Bitmaps are the one field type that needs conversion.
 * encode stores each non-null bitmap as a lossless PNG in Base64 text along with its size, and
 * decode rebuilds it with BitmapFactory. The two calls are independent and share one stateless
 * Gson instance, and decoded bitmaps are always new Bitmap objects.
 */
package cn.quarovex.ly.ui.previewmachine

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.util.Base64

object PreviewMachineConfigCodec {
    /**
     * Gson keeps no per-call state here, so one instance serves both encode and decode.
     */
    private val gson = Gson()

    fun encode(config: PreviewMachineConfig): String {
        // A null bitmap stays null in the DTO, and Gson by default leaves null fields out of the
        // JSON. decode then reads the missing entry as null and skips toBitmap for it.
        val dto = PreviewMachineConfigDto(
            annotationsJson = config.annotationsJson,
            templateBitmap = config.templateBitmap?.toDto(),
            backgroundBitmap = config.backgroundBitmap?.toDto(),
            advancedBackgroundEnabled = config.advancedBackgroundEnabled,
            backgroundBlurEnabled = config.backgroundBlurEnabled,
            backgroundBlurRadius = config.backgroundBlurRadius,
            outputScale = config.outputScale,
            previewGroupScale = config.previewGroupScale,
            previewGroupOffsetX = config.previewGroupOffsetX,
            previewGroupOffsetY = config.previewGroupOffsetY,
            useBackgroundAsRegionFill = config.useBackgroundAsRegionFill,
            watermarkBitmap = config.watermarkBitmap?.toDto(),
            watermarkEnabled = config.watermarkEnabled,
            watermarkScope = config.watermarkScope,
            watermarkBlendMode = config.watermarkBlendMode,
            watermarkOpacity = config.watermarkOpacity,
            watermarkScale = config.watermarkScale,
            alphaThreshold = config.alphaThreshold,
            minArea = config.minArea,
            regionExpandPx = config.regionExpandPx,
            forceSingleRegion = config.forceSingleRegion,
            singlePhotoFill = config.singlePhotoFill,
            exportMode = config.exportMode
        )
        return gson.toJson(dto)
    }

    /**
     * Gson fills the DTO without running Kotlin constructor defaults, so any field absent from the
     * JSON arrives as null. The elvis fallbacks below restore defaults, and fields without a
     * fallback are passed on as null. A missing export mode becomes an empty name, which the
     * import takes as unknown.
     */
    fun decode(json: String): PreviewMachineConfig {
        // Malformed JSON makes Gson throw before any field is read, so decode returns no partly
        // built config.
        val dto = gson.fromJson(json, PreviewMachineConfigDto::class.java)
        return PreviewMachineConfig(
            annotationsJson = dto.annotationsJson.orEmpty(),
            templateBitmap = dto.templateBitmap?.toBitmap(),
            backgroundBitmap = dto.backgroundBitmap?.toBitmap(),
            advancedBackgroundEnabled = dto.advancedBackgroundEnabled ?: false,
            backgroundBlurEnabled = dto.backgroundBlurEnabled ?: true,
            backgroundBlurRadius = dto.backgroundBlurRadius ?: 18,
            outputScale = dto.outputScale ?: 100,
            previewGroupScale = dto.previewGroupScale ?: 72,
            previewGroupOffsetX = dto.previewGroupOffsetX ?: 0,
            previewGroupOffsetY = dto.previewGroupOffsetY ?: 0,
            useBackgroundAsRegionFill = dto.useBackgroundAsRegionFill ?: true,
            watermarkBitmap = dto.watermarkBitmap?.toBitmap(),
            watermarkEnabled = dto.watermarkEnabled ?: false,
            watermarkScope = dto.watermarkScope ?: "FULL",
            watermarkBlendMode = dto.watermarkBlendMode ?: "OVERLAY",
            watermarkOpacity = dto.watermarkOpacity ?: 0.45f,
            watermarkScale = dto.watermarkScale ?: 100,
            alphaThreshold = dto.alphaThreshold,
            minArea = dto.minArea,
            regionExpandPx = dto.regionExpandPx,
            forceSingleRegion = dto.forceSingleRegion ?: false,
            singlePhotoFill = dto.singlePhotoFill,
            exportMode = dto.exportMode.orEmpty()
        )
    }

    private fun Bitmap.toDto(): EncodedBitmapDto {
        val outputStream = ByteArrayOutputStream()
        // PNG is lossless, so every pixel and its alpha value survive the round trip, and the
        // quality argument has no effect for this format.
        compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        // Width and height are written alongside the image data, but toBitmap never reads them and
        // takes the size from the PNG data itself.
        return EncodedBitmapDto(
            width = width,
            height = height,
            pngBase64 = Base64.getEncoder().encodeToString(outputStream.toByteArray())
        )
    }

    private fun EncodedBitmapDto.toBitmap(): Bitmap {
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException, which
        // escapes from decode.
        val bytes = Base64.getDecoder().decode(pngBase64)
        // decodeByteArray returns null when the bytes are not a readable image. The error call
        // turns that into an IllegalStateException, so one bad bitmap fails the whole decode
        // instead of silently leaving that bitmap null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: error("预览机配置中的模板无法解码")
    }
}
