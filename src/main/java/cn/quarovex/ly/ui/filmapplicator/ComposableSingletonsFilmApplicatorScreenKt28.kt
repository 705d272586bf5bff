package cn.quarovex.ly.ui.filmapplicator

import S.q5_2
import androidx.compose.runtime.Composable

object ComposableSingletonsFilmApplicatorScreenKt28 {
    @Composable
    operator fun invoke() {
        // Exit confirmation warning that imported images and generated results will be lost.
        q5_2.b("当前已导入的图片和生成的结果将会丢失，是否继续退出？")
    }
}
