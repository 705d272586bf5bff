/*
 * Composable that shows a watermark scope's label as plain Text inside a row.
 */
package cn.quarovex.ly.ui.previewmachine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.WatermarkLabel(scope: PreviewWatermarkScope) {
    Text(scope.label)
}
