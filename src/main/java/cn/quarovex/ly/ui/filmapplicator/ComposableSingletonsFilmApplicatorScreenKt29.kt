package cn.quarovex.ly.ui.filmapplicator

import S.q5_2
import z.o0_2
import androidx.compose.runtime.Composable

object ComposableSingletonsFilmApplicatorScreenKt29 {
    @Composable
    operator fun invoke(scope: o0_2) {
        // Label text reads "Go to pre-check".
        q5_2.b("去预检")
    }
}
