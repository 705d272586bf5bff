/*
 * Shows a prompt title asking whether to precheck the avatars first.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PrecheckPromptTitle {
    @Composable
    operator fun invoke() {
        Text("先进行头像预检？")
    }
}
