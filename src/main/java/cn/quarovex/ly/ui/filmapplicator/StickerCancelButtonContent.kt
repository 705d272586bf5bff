/*
 * Renders the fixed text "取消" (cancel) for a row-scoped button body, receiving the RowScope as a
 * plain parameter rather than as a receiver.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object StickerCancelButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("取消")
    }
}
