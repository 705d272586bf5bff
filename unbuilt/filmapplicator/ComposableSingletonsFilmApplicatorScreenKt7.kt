package cn.quarovex.ly.ui.filmapplicator

import S.q5_2
import S.q1_2
import g6.P6_2
import g0.n_2
import z.e_2
import z.o0_2
import androidx.compose.foundation.layout.c_2
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

object ComposableSingletonsFilmApplicatorScreenKt7 {
    @Composable
    operator fun invoke(scope: o0_2) {
        // The icon has no description because the text after it, "Add more avatars", names the
        // action.
        q1_2.a(
            imageVector = P6_2.b(),
            contentDescription = null,
            modifier = c_2.o(n_2.b, 16.dp),
        )
        e_2.b(c_2.s(n_2.b, 4.dp))
        q5_2.b("添加更多头像")
    }
}
