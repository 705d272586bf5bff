/*
 * Draws the plain "取消" (cancel) label for the exit dialog's cancel button, default style.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ExitCancelButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = "取消")
    }
}
