package cn.quarovex.ly.ui.filmapplicator

import S.q5_2
import S.D0_2
import S.t5_2
import z.m_2
import g0.b_2
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

object ComposableSingletonsFilmApplicatorScreenKt26 {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = m_2.h(8.dp),
            horizontalAlignment = b_2.m,
        ) {
            q5_2.b("全检前请选择本次人脸识别范围。")
            // Secondary text: a larger range may catch non-face areas, while precise matching
            // follows the face outline but may miss faces.
            q5_2.b(
                text = "更大范围会包含更多区域，也可能识别到不属于人脸的地方；精准匹配更贴近脸部轮廓，但可能出现识别不到的情况。",
                color = D0_2.a.current.s,
                style = t5_2.a.current.l,
            )
        }
    }
}
