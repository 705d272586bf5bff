/*
 * Reads a saved composition file through the content resolver and decodes it with
 * ManualCompositionCodec. It then rebuilds each stored layer as an editable CompositionLayer. The
 * result bundles the decoded base bitmap, which may be null, with those layers. run changes no
 * view model state, so the caller decides how to apply it. Errors from reading or decoding
 * propagate out of run.
 */
package cn.quarovex.ly.ui.manualcomposition

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import cn.quarovex.ly.ui.filmapplicator.BLEND_MODE_OPTIONS
import cn.quarovex.ly.util.AppUtils

/** A `.xiaotu` source file read back: the base image and ready-to-edit layers. */
class ImportedComposition(val baseBitmap: Bitmap?, val layers: List<CompositionLayer>)

internal class ImportConfigAction(
    private val context: Context,
    private val uri: Uri,
) {
    /**
     * The whole file is read into memory as bytes and converted to text before decoding.
     */
    fun run(): ImportedComposition {
        // A null stream becomes an exception, which the caller reports as an import error.
        val json = AppUtils.bytesToText((context.contentResolver.openInputStream(uri)
            ?: error("无法读取文件")).use { it.readBytes() })
        val config = ManualCompositionCodec.decode(json)
        // Every stored field, including the id, is copied as is, with two exceptions. The
        // thumbnail is regenerated from the decoded bitmap, and the blend mode is checked against
        // BLEND_MODE_OPTIONS.
        val layers = config.layers.map { layer ->
            CompositionLayer(
                id = layer.id,
                name = layer.name,
                bitmap = layer.bitmap,
                thumbnail = ManualCompositionViewModel.createThumbnail(bitmap = layer.bitmap, size = ManualCompositionViewModel.THUMBNAIL_SIZE),
                centerXRatio = layer.centerXRatio,
                centerYRatio = layer.centerYRatio,
                scale = layer.scale,
                rotationDegrees = layer.rotationDegrees,
                opacity = layer.opacity,
                // Unknown blend modes fall back to overlay
                blendMode = layer.blendMode.takeIf { blendMode -> BLEND_MODE_OPTIONS.any { it.value == blendMode } } ?: ManualCompositionViewModel.DEFAULT_LAYER_BLEND,
                visible = layer.visible,
                locked = layer.locked,
                flipHorizontal = layer.flipHorizontal,
                flipVertical = layer.flipVertical,
                posterizeLevels = layer.posterizeLevels,
            )
        }
        return ImportedComposition(config.baseBitmap, layers)
    }
}
