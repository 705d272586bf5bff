package cn.quarovex.ly.ui.filmapplicator

import S.q5_2
import O3.d_2
import z.o0_2
import androidx.compose.runtime.Composable

object ComposableSingletonsFilmApplicatorScreenKt32 {
    @Composable
    operator fun invoke(scope: o0_2) {
        // Label "Clear images", given its own colour from d_2.d().
        q5_2.b("清图", color = d_2.d())
    }
}
