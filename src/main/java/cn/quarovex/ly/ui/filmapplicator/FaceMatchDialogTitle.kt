/*
 * Shows the face-match dialog title, "选择人脸保护方式" (choose face protection method).
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object FaceMatchDialogTitle {
    @Composable
    operator fun invoke() {
        Text("选择人脸保护方式")
    }
}
