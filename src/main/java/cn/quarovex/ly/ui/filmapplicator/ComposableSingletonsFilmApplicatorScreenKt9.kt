package cn.quarovex.ly.ui.filmapplicator

import S.q5_2
import z.o0_2
import androidx.compose.runtime.Composable

object ComposableSingletonsFilmApplicatorScreenKt9 {
    @Composable
    operator fun invoke(scope: o0_2) {
        // Label text: set blend mode and opacity for each image.
        q5_2.b("逐图设置混合模式和透明度")
    }
}
