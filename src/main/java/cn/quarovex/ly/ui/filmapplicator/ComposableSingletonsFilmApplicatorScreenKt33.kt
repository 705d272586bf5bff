package cn.quarovex.ly.ui.filmapplicator

import S.q5_2
import g6.g0_2
import z.o0_2
import androidx.compose.runtime.Composable

object ComposableSingletonsFilmApplicatorScreenKt33 {
    @Composable
    operator fun invoke(scope: o0_2) {
        // Label "Full check"; uses the same size-9 font as the other short labels.
        q5_2.b("全检", fontSize = g0_2.c(9))
    }
}
