/*
 * Draws the label "未预检" (not prechecked) at a small 9 sp size in the caller's button row.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object FirstUncheckedButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("未预检", fontSize = 9.sp)
    }
}
