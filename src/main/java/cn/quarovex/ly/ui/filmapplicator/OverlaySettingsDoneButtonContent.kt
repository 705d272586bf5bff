/*
 * Supplies the label for the button that closes the per-image overlay settings panel, and the
 * RowScope goes unused.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object OverlaySettingsDoneButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Label text reads "Done".
        Text("完成")
    }
}
