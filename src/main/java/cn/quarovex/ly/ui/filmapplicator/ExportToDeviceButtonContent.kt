/*
 * Draws the button label "导出到本地存储" (export to local storage) in default text style.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ExportToDeviceButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = "导出到本地存储")
    }
}
