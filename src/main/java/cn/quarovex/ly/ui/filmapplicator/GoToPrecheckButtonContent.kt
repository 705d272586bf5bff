/*
 * Supplies the confirm button's fixed text label as row content and ignores the RowScope it is
 * given.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object GoToPrecheckButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Label text reads "Go to pre-check".
        Text("去预检")
    }
}
