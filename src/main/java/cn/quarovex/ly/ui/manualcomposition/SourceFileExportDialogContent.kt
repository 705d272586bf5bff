/*
 * Builds the body of the prompt dialog for exporting a .xiaotu source file: a title, an
 * explanation, then three full-width buttons that hand the choice to the caller's callbacks for
 * device export, library export or dismissal. The returned lambda runs in a ColumnScope but lays
 * out its own padded Column, so the caller only supplies the surrounding container.
 */
package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import theme.TitleTextColor

/**
 * 导出源文件提示对话框内容。
 */
internal fun SourceFileExportDialogContent(
    onExportToDevice: () -> Unit,
    onExportToLibrary: () -> Unit,
    onDismiss: () -> Unit
): @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier.padding(20.dp)
    ) {
        Text(
            "导出 .xiaotu 源文件",
            color = TitleTextColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        // Spacing is 8dp between related items and 16dp before the button group.
        Spacer(Modifier.height(8.dp))
        Text(
            "会保存当前底图、图层和全部参数，之后导入即可恢复到当前编辑状态。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(16.dp))
        // The filled button marks device export as the primary choice, while the two outlined
        // buttons below are secondary.
        Button(
            onClick = onExportToDevice,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp)
        ) {
            Text("导出到设备")
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = onExportToLibrary,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp)
        ) {
            Text("导出到素材库")
        }
        Spacer(Modifier.height(8.dp))
        // Cancel forwards to onDismiss, since this content holds no dialog state itself.
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp)
        ) {
            Text("取消")
        }
    }
}
