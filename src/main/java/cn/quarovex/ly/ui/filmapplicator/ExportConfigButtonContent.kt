/*
 * Lays out the export-config button: a 16 dp export icon, a 6 dp Spacer, then the label "导出配置"
 * (export configuration), emitted in that order into the caller's row. The icon's content
 * description is null, so accessibility services announce only the text label.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import icons.ExportIcon

internal object ExportConfigButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(
            imageVector = ExportIcon, contentDescription = null, modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(text = "导出配置")
    }
}
