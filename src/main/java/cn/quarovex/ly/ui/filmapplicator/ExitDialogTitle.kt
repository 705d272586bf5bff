/*
 * Shows the exit dialog title asking to confirm leaving the film applicator.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ExitDialogTitle {
    @Composable
    operator fun invoke() {
        Text(text = "确认退出贴膜机？")
    }
}
