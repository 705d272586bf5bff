/*
 * Draws the "全检" (check all) button label at a small 9 sp size in the caller's row.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object CheckAllButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("全检", fontSize = 9.sp)
    }
}
