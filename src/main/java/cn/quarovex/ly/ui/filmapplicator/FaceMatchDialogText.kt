/*
 * Builds the face-match dialog body as a start-aligned column with 8 dp between lines. It shows a
 * prompt to choose the face-recognition range before a full check. Below that, a smaller note in
 * bodySmall and onSurfaceVariant explains the trade-off: a larger range covers more area but may
 * catch regions that are not faces, and precise matching follows the face outline but may miss
 * faces.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

object FaceMatchDialogText {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("全检前请选择本次人脸识别范围。")
            Text(
                text = "更大范围会包含更多区域，也可能识别到不属于人脸的地方；精准匹配更贴近脸部轮廓，但可能出现识别不到的情况。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
