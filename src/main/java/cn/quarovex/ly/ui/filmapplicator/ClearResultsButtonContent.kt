/*
 * Draws the "清空" (clear) label for the clear-results button, coloured with the theme's
 * ClearActionColor instead of the default text colour.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import theme.ClearActionColor

internal object ClearResultsButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = "清空", color = ClearActionColor)
    }
}
