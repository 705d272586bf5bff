/*
 * Turns a composition, an optional base bitmap plus its layers, into a JSON string and back.
 * encode maps each CompositionLayer to a LayerConfigDto, stores each bitmap as Base64 PNG through
 * toDto, and Gson writes the ManualCompositionConfigDto. decode reverses these steps with Gson and
 * toBitmap to build a DecodedCompositionConfig. Both directions use map, so layer order is kept.
 * File import is handed off to ImportConfigAction.
 */
package cn.quarovex.ly.ui.manualcomposition

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.google.gson.Gson

import java.io.ByteArrayOutputStream
import java.util.Base64

object ManualCompositionCodec {
    private val gson = Gson()

    /**
     * A null baseBitmap is written as a null baseImage, so decode later returns a null baseBitmap.
     */
    fun encode(
        baseBitmap: Bitmap?,
        layers: List<CompositionLayer>
    ): String {
        val config = ManualCompositionConfigDto(
            baseImage = baseBitmap?.toDto(),
            layers = layers.map {
                LayerConfigDto(
                    id = it.id,
                    name = it.name,
                    bitmap = it.bitmap.toDto(),
                    centerXRatio = it.centerXRatio,
                    centerYRatio = it.centerYRatio,
                    scale = it.scale,
                    rotationDegrees = it.rotationDegrees,
                    opacity = it.opacity,
                    blendMode = it.blendMode,
                    visible = it.visible,
                    locked = it.locked,
                    flipHorizontal = it.flipHorizontal,
                    flipVertical = it.flipVertical,
                    posterizeLevels = it.posterizeLevels
                )
            }
        )
        return gson.toJson(config)
    }

    fun decode(json: String): DecodedCompositionConfig {
        // Malformed JSON makes Gson throw here; this method catches nothing.
        val config = gson.fromJson(json, ManualCompositionConfigDto::class.java)
        return DecodedCompositionConfig(
            baseBitmap = config.baseImage?.toBitmap(),
            layers = config.layers.map {
                DecodedLayerConfig(
                    id = it.id,
                    name = it.name,
                    bitmap = it.bitmap.toBitmap(),
                    centerXRatio = it.centerXRatio,
                    centerYRatio = it.centerYRatio,
                    scale = it.scale,
                    rotationDegrees = it.rotationDegrees,
                    opacity = it.opacity,
                    blendMode = it.blendMode,
                    visible = it.visible,
                    locked = it.locked,
                    flipHorizontal = it.flipHorizontal,
                    flipVertical = it.flipVertical,
                    posterizeLevels = it.posterizeLevels
                )
            }
        )
    }

    /** Reads a `.xiaotu` file from [uri]; see ImportConfigAction. */
    fun importConfig(context: Context, uri: Uri): ImportedComposition = ImportConfigAction(context, uri).run()

    // Stores the bitmap as lossless PNG, Base64-encoded.
    private fun Bitmap.toDto(): EncodedBitmapDto {
        val output = ByteArrayOutputStream()
        // PNG ignores the quality argument because it is lossless.
        compress(Bitmap.CompressFormat.PNG, 100, output)
        return EncodedBitmapDto(
            width = width,
            height = height,
            pngBase64 = Base64.getEncoder().encodeToString(output.toByteArray())
        )
    }

    private fun EncodedBitmapDto.toBitmap(): Bitmap {
        // Base64 text that is not valid throws IllegalArgumentException here, before any image
        // decoding.
        val bytes = Base64.getDecoder().decode(pngBase64)
        // decodeByteArray returns null for bytes it cannot read; error turns that null into an
        // IllegalStateException with the message given.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: error("配置中的图片无法解码")
    }
}
