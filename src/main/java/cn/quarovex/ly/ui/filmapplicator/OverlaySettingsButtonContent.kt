/*
 * Draws the label "逐图设置混合模式和透明度" (set blend mode and opacity per image), default style.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object OverlaySettingsButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("逐图设置混合模式和透明度")
    }
}
