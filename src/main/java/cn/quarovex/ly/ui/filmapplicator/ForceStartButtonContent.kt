/*
 * Supplies the fixed text for the force-start button, and the RowScope it receives is never used.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ForceStartButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Label text reads "Force start".
        Text("强制开始")
    }
}
