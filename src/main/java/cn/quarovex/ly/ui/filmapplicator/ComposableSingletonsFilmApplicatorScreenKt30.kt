package cn.quarovex.ly.ui.filmapplicator

import S.q5_2
import z.o0_2
import androidx.compose.runtime.Composable

object ComposableSingletonsFilmApplicatorScreenKt30 {
    @Composable
    operator fun invoke(scope: o0_2) {
        // Label text reads "Force start".
        q5_2.b("强制开始")
    }
}
