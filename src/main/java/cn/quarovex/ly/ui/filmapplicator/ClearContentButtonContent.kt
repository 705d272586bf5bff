package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import S.P0_2

@Composable
private fun ClearContentButtonContent(hasContent: Boolean, model: FilmApplicatorViewModel, context: Context, state: FilmApplicatorState) {
    // Disabled when nothing is loaded or while state.processing is true.
    P0_2.o(
        onClick = { model.clearLoadedContent(context) },
        enabled = hasContent && !state.processing,
    ) {
        Text("清空当前素材与结果")
    }
}
