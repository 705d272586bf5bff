package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows the fixed label "仅调整此脸" (adjust only this face). It takes no receiver, so changed is
 * tested with 0xb rather than 0x51.
 */
internal object FaceStickerConfigurationContent11 {
    @Composable
    operator fun invoke() {
        Text("仅调整此脸")
    }
}
