/*
 * Shows the fixed label "统一调整" (adjust all together) as a composable that takes no parameters.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AllFacesChipLabel {
    @Composable
    operator fun invoke() {
        Text("统一调整")
    }
}
