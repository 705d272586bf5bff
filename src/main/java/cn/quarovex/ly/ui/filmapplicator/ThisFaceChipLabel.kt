package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows the fixed label "仅调整此脸" (adjust only this face). It takes no receiver.
 */
internal object ThisFaceChipLabel {
    @Composable
    operator fun invoke() {
        Text("仅调整此脸")
    }
}
