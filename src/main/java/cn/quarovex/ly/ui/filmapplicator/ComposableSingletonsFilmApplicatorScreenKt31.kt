package cn.quarovex.ly.ui.filmapplicator

import S.q5_2
import androidx.compose.runtime.Composable

object ComposableSingletonsFilmApplicatorScreenKt31 {
    @Composable
    operator fun invoke() {
        // Question asking whether to run the avatar pre-check first.
        q5_2.b("先进行头像预检？")
    }
}
