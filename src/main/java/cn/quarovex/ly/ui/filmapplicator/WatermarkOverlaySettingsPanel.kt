/*
 * Draws a scrollable panel with a title, a done button, a hint and one card per watermark image,
 * each showing a thumbnail, its 1-based number, its pixel size, a blend mode row and an opacity
 * slider. The panel keeps no state of its own. Each control shows the value from settings or from
 * the two defaults, and user edits go only to the two callbacks together with the image id. A
 * change therefore appears only after the caller's data behind settings holds it and the panel is
 * composed again.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import components.LabeledSlider

/**
 * “逐图设置”面板内容：列出每张水印图片，可分别设置其混合模式与透明度。
 *
 * @param images 水印列表
 * @param onDismiss 关闭面板回调
 * @param settings 每张水印的设置映射（id -> WatermarkOverlaySetting）
 * @param defaultBlendMode 未单独设置的水印使用的混合模式
 * @param defaultOpacity 未单独设置的水印使用的透明度
 * @param onBlendModeChange 混合模式变更回调（imageId, blendMode）
 * @param onOpacityChange 透明度变更回调（imageId, opacity）
 */
internal class WatermarkOverlaySettingsPanel(
    private val images: List<FilmImage>,
    private val onDismiss: () -> Unit,
    private val settings: Map<String, WatermarkOverlaySetting>,
    private val defaultBlendMode: String,
    private val defaultOpacity: Int,
    private val onBlendModeChange: (String, String) -> Unit,
    private val onOpacityChange: (String, Int) -> Unit,
) {

    /**
     * Being an operator, invoke lets callers compose the panel by calling the instance like a
     * function from composable code.
     */
    @Composable
    operator fun invoke() {
        val largeGap = 16f
        // mediumGap (12) sets the button and thumbnail corners, the card's inner padding and the
        // space under the hint text.
        val mediumGap = 12f
        // smallGap (10) separates the thumbnail from its text, the rows inside a card, and each
        // card from the next.
        val smallGap = 10f
        // largeGap (16) serves as both the panel padding and the card corner size, so changing it
        // affects both.
        // 外层纵向容器
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(largeGap.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // 标题行：标题与关闭按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("逐图设置", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // The button only calls onDismiss; its label comes from
                // FilmApplicatorScreenContents.overlaySettingsDoneButtonContent.
                OutlinedButton(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(mediumGap.dp),
                    content = FilmApplicatorScreenContents.overlaySettingsDoneButtonContent,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "仅在多水印叠加时生效，可分别设置每张水印的混合模式和透明度。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(mediumGap.dp))
            // An empty images list leaves only the title row and the hint text.
            images.forEachIndexed { index, film ->
                // 未单独设置的水印使用默认混合模式和透明度
                val rawSetting = settings[film.id]
                // The fallback is built for display only and never written back. For example, with
                // an id missing from settings and defaultOpacity 80, the slider shows 80 until the
                // caller stores a setting for that id.
                val setting = rawSetting ?: WatermarkOverlaySetting(
                    blendMode = defaultBlendMode,
                    opacity = defaultOpacity,
                )

                // 每张水印的卡片容器
                // The card gets a border of width 1 in the outline colour, with the same 16 corner as
                // its clip, and 12 of inner padding.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(largeGap.dp))
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(largeGap.dp))
                        .padding(mediumGap.dp)
                ) {
                    // 缩略图与信息横向排列
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The thumbnail is converted with asImageBitmap on every composition, then
                        // cropped into a 56 dp square with 12 dp corners.
                        val thumbnail = film.thumbnail
                        Image(
                            thumbnail.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(mediumGap.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(smallGap.dp))
                        // 序号、尺寸与各项设置
                        Column {
                            // The index is zero-based, so the first image is labelled 水印 1.
                            Text("水印 ${index + 1}", style = MaterialTheme.typography.titleSmall)
                            Text(
                                "${film.width}×${film.height}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Spacer(Modifier.height(smallGap.dp))
                    // The lambda captures this iteration's film.id, so BlendModeRow only reports a
                    // mode while the caller still receives the right image.
                    BlendModeRow(
                        "混合模式",
                        setting.blendMode,
                        { mode: String -> onBlendModeChange(film.id, mode) },
                    )
                    Spacer(Modifier.height(smallGap.dp))
                    // The slider runs from 0 to 100 with a "%" suffix, and each change is reported
                    // as (film.id, opacity).
                    LabeledSlider(
                        "透明度",
                        setting.opacity,
                        0,
                        100,
                        "%",
                        { opacity: Int -> onOpacityChange(film.id, opacity) },
                    )
                }
                // This spacer follows every card, including the last, so the list ends with a 10
                // dp gap.
                Spacer(Modifier.height(smallGap.dp))
            }
        }
    }
}
