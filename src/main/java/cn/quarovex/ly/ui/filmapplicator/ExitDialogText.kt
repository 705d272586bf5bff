/*
 * Warns in the exit dialog that imported images and generated results would be lost.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ExitDialogText {
    @Composable
    operator fun invoke() {
        Text("当前已导入的图片和生成的结果将会丢失，是否继续退出？")
    }
}
