/*
 * Draws the cancel-selection button's label, "取消" (cancel), as 11 sp text in the caller's button
 * row.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object CancelSelectionButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = "取消", fontSize = 11.sp)
    }
}
