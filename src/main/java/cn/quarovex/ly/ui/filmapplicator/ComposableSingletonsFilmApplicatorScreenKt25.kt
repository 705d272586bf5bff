package cn.quarovex.ly.ui.filmapplicator

import S.q5_2
import androidx.compose.runtime.Composable

object ComposableSingletonsFilmApplicatorScreenKt25 {
    @Composable
    operator fun invoke() {
        // Title text asking the user to choose a face-protection method.
        q5_2.b("选择人脸保护方式")
    }
}
