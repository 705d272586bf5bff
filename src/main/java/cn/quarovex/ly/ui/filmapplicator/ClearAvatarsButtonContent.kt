package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import theme.TextColorDefaults

object ClearAvatarsButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Label "Clear images", given its own colour from the theme's accent.
        Text("清图", color = TextColorDefaults.accentColor())
    }
}
