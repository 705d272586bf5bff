/*
 * Draws the label "重检并看" (recheck and view) at a small 9 sp size in the caller's button row.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object RecheckAndViewButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("重检并看", fontSize = 9.sp)
    }
}
